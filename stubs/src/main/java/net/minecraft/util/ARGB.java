// Stand-in for Minecraft's ARGB (packed 0xAARRGGBB colour helpers); the real class ships with the game.
package net.minecraft.util;

/**
 * Offers only a few of the game's packed-colour helpers: channel reads, packing, and float-to-byte
 * conversion.
 */
public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int as8BitChannel(float value) {
        return Mth.floor(Mth.clamp(value, 0.0F, 1.0F) * 255.0F);
    }

    public static int colorFromFloat(float alpha, float red, float green, float blue) {
        return color(as8BitChannel(alpha), as8BitChannel(red), as8BitChannel(green), as8BitChannel(blue));
    }
}
