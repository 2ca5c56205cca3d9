// Stand-in for Minecraft's WorldGenLevel; the real interface ships with the game.
package net.minecraft.world.level;

/** The level view world generation writes through. */
public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
