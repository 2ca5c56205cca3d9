// Stand-in for Minecraft's Relative; the real enum ships with the game.
package net.minecraft.world.entity;

/** Which parts of a teleport are relative to the entity's current position and rotation. */
public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT,
    DELTA_X,
    DELTA_Y,
    DELTA_Z,
    ROTATE_DELTA
}
