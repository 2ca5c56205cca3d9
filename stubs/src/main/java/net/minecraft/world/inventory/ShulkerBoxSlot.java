// Stand-in for Minecraft's ShulkerBoxSlot; the real class ships with the game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A shulker box slot: it takes only stacks that may go inside container items. */
public class ShulkerBoxSlot extends Slot {
    public ShulkerBoxSlot(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return stack.canFitInsideContainerItems();
    }
}
