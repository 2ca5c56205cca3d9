// Stand-in for Minecraft's baked per-vertex colours of a quad; the real type ships with the game.
package net.minecraft.client.resources.model.geometry;

/** Per-vertex ARGB colours baked into a quad; {@link #WHITE} leaves the quad untinted. */
public record BakedColors(int color0, int color1, int color2, int color3) {
    public static final BakedColors WHITE = new BakedColors(-1, -1, -1, -1);
}
