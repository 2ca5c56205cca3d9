// Stand-in for Minecraft's MenuProvider; the real interface ships with the game.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuConstructor;

/** Something that opens a menu with a title. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
