// Stand-in for Minecraft's OverlayTexture; the real class ships with the game.
package net.minecraft.client.renderer.texture;

/** Packs the hurt/white-flash overlay coordinates entities are drawn with. */
public final class OverlayTexture {
    /** u 0 and v 10: no flash, no hurt tint. */
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int u(float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? 3 : 10;
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
