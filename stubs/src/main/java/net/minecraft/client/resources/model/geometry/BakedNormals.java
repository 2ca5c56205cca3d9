// Stand-in for Minecraft's baked per-vertex normals of a quad; the real type ships with the game.
package net.minecraft.client.resources.model.geometry;

/** Per-vertex normals baked into a quad; {@link #UNSPECIFIED} uses the face normal. */
public record BakedNormals(int normal0, int normal1, int normal2, int normal3) {
    public static final BakedNormals UNSPECIFIED = new BakedNormals(0, 0, 0, 0);
}
