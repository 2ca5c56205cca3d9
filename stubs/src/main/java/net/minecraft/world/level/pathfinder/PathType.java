// Stand-in for Minecraft's PathType; the real enum ships with the game.
package net.minecraft.world.level.pathfinder;

/** How a mob's path finder sees a block. */
public enum PathType {
    BLOCKED,
    OPEN,
    WALKABLE,
    WATER,
    LAVA,
    FENCE,
    DOOR_OPEN,
    DOOR_IRON_CLOSED,
    DOOR_WOOD_CLOSED,
    DAMAGE_FIRE,
    DANGER_FIRE,
    TRAPDOOR
}
