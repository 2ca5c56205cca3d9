// Stand-in for Minecraft's ItemLike; the real interface ships with the game.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that names an item (an item or a block). */
public interface ItemLike {
    Item asItem();
}
