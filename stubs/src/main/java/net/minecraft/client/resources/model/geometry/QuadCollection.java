// Stand-in for Minecraft's QuadCollection; the real class ships with the game.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

/** The baked quads of a model. */
public class QuadCollection {
    public static final QuadCollection EMPTY = new QuadCollection(List.of());
    private final List<BakedQuad> all;

    public QuadCollection(List<BakedQuad> all) {
        this.all = List.copyOf(all);
    }

    public List<BakedQuad> getAll() {
        return all;
    }
}
