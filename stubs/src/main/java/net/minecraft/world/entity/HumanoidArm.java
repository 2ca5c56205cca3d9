// Stand-in for Minecraft's HumanoidArm; the real enum ships with the game.
package net.minecraft.world.entity;

/** Left or right arm. */
public enum HumanoidArm {
    LEFT,
    RIGHT;
}
