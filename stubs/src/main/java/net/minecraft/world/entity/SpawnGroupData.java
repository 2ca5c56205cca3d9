// Stand-in for Minecraft's SpawnGroupData; the real interface ships with the game.
package net.minecraft.world.entity;

/** Data shared by the mobs of one spawn group. */
public interface SpawnGroupData {
}
