// Stand-in for Minecraft's LightCoordsUtil (packed block/sky light values); the real class ships with the game.
package net.minecraft.util;

/** Light packed as block light in bits 4-7 and sky light in bits 20-23. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }

    /** The average of four corner lights, per channel (each channel kept in its own bits). */
    public static int smoothBlend(int southEast, int southWest, int northWest, int northEast) {
        return smoothWeightedBlend(southEast, southWest, northEast, northWest, 0.25F, 0.25F, 0.25F, 0.25F);
    }

    public static int smoothWeightedBlend(int southEast, int southWest, int northEast, int northWest,
            float weightSE, float weightSW, float weightNE, float weightNW) {
        int sky = (int) ((southEast >> 16 & 0xFF) * weightSE + (southWest >> 16 & 0xFF) * weightSW
                + (northEast >> 16 & 0xFF) * weightNE + (northWest >> 16 & 0xFF) * weightNW) & 0xFF;
        int block = (int) ((southEast & 0xFF) * weightSE + (southWest & 0xFF) * weightSW
                + (northEast & 0xFF) * weightNE + (northWest & 0xFF) * weightNW) & 0xFF;
        return sky << 16 | block;
    }
}
