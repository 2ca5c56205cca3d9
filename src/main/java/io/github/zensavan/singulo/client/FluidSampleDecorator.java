package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.android.work.FluidSamples;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;

/**
 * Stamps a fluid sample item with the amount it holds; an empty sample stays bare.
 */
final class FluidSampleDecorator implements IItemDecorator {
    static final FluidSampleDecorator INSTANCE = new FluidSampleDecorator();

    @Override
    public boolean render(GuiGraphicsExtractor g, Font font, ItemStack stack, int xOffset, int yOffset) {
        long amount = FluidSamples.amount(stack);
        if (amount <= 0) {
            return false; // an empty pouch needs no label
        }
        String label = WorkConsoleScreen.compact(amount);
        // A 34-px label scales to 0.5. A 20-px label would reach 0.85 and stays at 0.6.
        float scale = Math.min(0.6F, 17F / font.width(label)); // at most 0.6, shrunk to fit the slot
        g.pose().pushMatrix();
        // Right- and bottom-aligns the scaled label 17 px into the slot.
        g.pose().translate(xOffset + 17 - font.width(label) * scale, yOffset + 17 - font.lineHeight * scale);
        g.pose().scale(scale, scale);
        g.text(font, label, 0, 0, 0xff9fe4ff, true);
        g.pose().popMatrix();
        return false; // the item keeps its own durability and count decorations
    }
}
