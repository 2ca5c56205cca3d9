// Stand-in for Minecraft's Enchantment; the real record ships with the game.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** An enchantment: its name and highest level (its effects are data-driven and absent here). */
public record Enchantment(Component description, int maxLevel) {
}
