// Stand-in for Mojang's VertexFormat; the real class ships with the game.
package com.mojang.blaze3d.vertex;

/** A named vertex layout; only its identity matters here. */
public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** How vertices are assembled into primitives. */
    public enum Mode {
        TRIANGLES, QUADS
    }
}
