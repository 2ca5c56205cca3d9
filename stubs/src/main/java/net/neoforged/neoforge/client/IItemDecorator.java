// Stand-in for NeoForge's IItemDecorator; the real interface ships with NeoForge.
package net.neoforged.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

/** Draws extra marks over an item in a GUI slot; returns whether it changed the drawing state. */
@FunctionalInterface
public interface IItemDecorator {
    boolean render(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int x, int y);
}
