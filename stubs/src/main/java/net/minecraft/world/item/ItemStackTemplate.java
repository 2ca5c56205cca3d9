// Stand-in for Minecraft's ItemStackTemplate; the real record ships with the game.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;

/** An immutable description of a stack, from which fresh stacks are made. */
public record ItemStackTemplate(Holder<Item> item, int count, DataComponentPatch components) {
    public ItemStack create() {
        return new ItemStack(item, count, components);
    }
}
