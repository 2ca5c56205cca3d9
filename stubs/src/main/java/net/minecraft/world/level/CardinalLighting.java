// Stand-in for Minecraft's CardinalLighting; the real class ships with the game.
package net.minecraft.world.level;

/**
 * How bright each face of a block is drawn: the top, the bottom, north/south and west/east.
 */
public record CardinalLighting(float down, float up, float north, float west) {
    /** Shading of dimensions with a sky. */
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5f, 1.0f, 0.8f, 0.6f);
    /** Shading of dimensions without a sky: the bottom is as bright as the sides. */
    public static final CardinalLighting NETHER = new CardinalLighting(0.9f, 0.9f, 0.8f, 0.6f);
}
