// Stand-in for Minecraft's LightTexture; the real class ships with the game.
package net.minecraft.client.renderer;

/** Packed light values. */
public final class LightTexture {
    /** Full block and sky light (15 and 15). */
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightTexture() {
    }
}
