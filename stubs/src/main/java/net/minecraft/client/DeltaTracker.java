// Stand-in for Minecraft's DeltaTracker; the real interface ships with the game.
package net.minecraft.client;

/** How far the current frame lies between two game ticks. */
public interface DeltaTracker {
    /** A tracker that always reports the start of a tick. */
    DeltaTracker ZERO = ignoreFrozen -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
