// Stand-in for Minecraft's UseRemainder component; the real class ships with the game.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

/** What is left in hand after the stack is used up. */
public record UseRemainder(ItemStack convertInto) {
}
