// Stand-in for Minecraft's Pose; the real enum ships with the game.
package net.minecraft.world.entity;

/** An entity's body pose. */
public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    DYING
}
