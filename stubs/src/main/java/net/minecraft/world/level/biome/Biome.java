// Stand-in for Minecraft's Biome; the real class ships with the game.
package net.minecraft.world.level.biome;

/** A biome; the stand-in world has no climate, so a biome is only a name in its registry. */
public class Biome {
}
