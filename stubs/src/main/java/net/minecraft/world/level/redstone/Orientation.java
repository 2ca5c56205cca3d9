// Stand-in for Minecraft's Orientation; the real class ships with the game.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** The direction a neighbour update travels, with its up vector. */
public record Orientation(Direction front, Direction up) {
}
