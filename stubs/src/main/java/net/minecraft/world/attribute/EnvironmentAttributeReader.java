// Stand-in for Minecraft's EnvironmentAttributeReader; the real interface ships with the game.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;

/** Reads environment attributes at a position. */
public interface EnvironmentAttributeReader {
    <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos);
}
