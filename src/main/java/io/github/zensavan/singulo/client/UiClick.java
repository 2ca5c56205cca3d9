package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.registry.SinguloSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Plays a click sound when a left press lands on a widget region registered
 * in {@link Panel#CLICKABLE}. The registry is cleared before each screen
 * render, so it holds the regions drawn in the last render pass; only one
 * click plays per press.
 */
final class UiClick {

    private UiClick() {}

    static void onRender(ScreenEvent.Render.Pre event) {
        // Clearing before each render drops regions from widgets that are no longer drawn.
        Panel.CLICKABLE.clear();
    }

    static void onMouse(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != 0) {
            return;
        }
        double mx = event.getMouseX();
        double my = event.getMouseY();
        for (int[] region : Panel.CLICKABLE) {
            // Regions are {x0, y0, x1, y1}, with the right and bottom edges excluded.
            if (mx >= region[0] && mx < region[2] && my >= region[1] && my < region[3]) {
                // forUI takes pitch 1.0, then volume 0.5.
                Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SinguloSounds.get("ui.click"), 1.0F, 0.5F));
                // Returning at the first match plays one click even where regions overlap.
                return;
            }
        }
    }
}
