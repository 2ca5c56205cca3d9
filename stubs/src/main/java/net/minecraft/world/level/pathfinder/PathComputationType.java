// Stand-in for Minecraft's PathComputationType; the real enum ships with the game.
package net.minecraft.world.level.pathfinder;

/** Whether a path is sought over land, through water or in the air. */
public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
