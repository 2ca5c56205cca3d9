// Stand-in for Mojang's DefaultVertexFormat; the real class ships with the game.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat EMPTY = new VertexFormat("empty");
    public static final VertexFormat ENTITY = new VertexFormat("entity");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");

    private DefaultVertexFormat() {
    }
}
