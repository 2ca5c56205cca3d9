package io.github.zensavan.singulo.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.level.material.Fluid;

/** A tank gauge in a GUI: the fluid fills the well from the bottom up to its fraction. */
final class FluidGauge {
    private FluidGauge() {}

    /** Fills the bottom {@code fraction} (0..1) of the w x h area at (x, y) with the fluid. */
    static void draw(GuiGraphicsExtractor graphics, int x, int y, int w, int h, double fraction, Fluid fluid) {
        int filled = (int) Math.round(h * Math.clamp(fraction, 0.0, 1.0));
        if (filled > 0) {
            FluidDraw.fill(graphics, fluid, x, y + h - filled, w, filled);
        }
    }
}
