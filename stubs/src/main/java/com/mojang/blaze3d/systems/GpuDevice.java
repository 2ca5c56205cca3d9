// Stand-in for Mojang's GpuDevice; the real class ships with the game.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.function.Supplier;

/** Hands out texture objects and command encoders; nothing reaches a GPU. */
public class GpuDevice {
    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        return createTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTexture createTexture(String label, int usage, TextureFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        // Only an object holding the description is made here; the game's device also allocates
        // GPU storage for the texture.
        return new GlTexture(usage, label, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }

    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
