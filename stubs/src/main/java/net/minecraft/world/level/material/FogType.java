// Stand-in for Minecraft's FogType; the real enum ships with the game.
package net.minecraft.world.level.material;

/** What the camera is inside of, for fog. */
public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
