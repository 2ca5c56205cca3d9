// Stand-in for Mojang's TextureTarget; the real class ships with the game.
package com.mojang.blaze3d.pipeline;

/** An off-screen render target created at a given size. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth, boolean useStencil) {
        super(label, true, useDepth, useStencil);
        resize(width, height);
    }
}
