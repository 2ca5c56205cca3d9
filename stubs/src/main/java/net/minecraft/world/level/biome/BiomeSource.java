// Stand-in for Minecraft's BiomeSource; the real class ships with the game.
package net.minecraft.world.level.biome;

/** Picks the biome of each place; no world-gen noise runs here. */
public class BiomeSource {
}
