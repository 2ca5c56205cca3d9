// Stand-in for Mojang's GlTexture; the real class ships with the game.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.concurrent.atomic.AtomicInteger;

/** An OpenGL texture: a GpuTexture with a GL name, handed out in sequence. */
public class GlTexture extends GpuTexture {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();

    public GlTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels);
    }

    public int glId() {
        return id;
    }
}
