// Stand-in for Minecraft's ItemOwner; the real interface ships with the game.
package net.minecraft.world.entity;

/** Something that holds an item stack in the world (an entity, a display). */
public interface ItemOwner {
}
