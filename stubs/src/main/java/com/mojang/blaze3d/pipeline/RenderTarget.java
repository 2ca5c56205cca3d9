// Stand-in for Mojang's RenderTarget; the real class ships with the game.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import org.jspecify.annotations.Nullable;

/** A colour and optional depth attachment of some size; the textures are plain descriptions. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    public final boolean useStencil;
    protected final String label;
    protected @Nullable GpuTexture colorTexture;
    protected @Nullable GpuTextureView colorTextureView;
    protected @Nullable GpuTexture depthTexture;
    protected @Nullable GpuTextureView depthTextureView;

    public RenderTarget(String label, boolean useColor, boolean useDepth) {
        this(label, useColor, useDepth, false);
    }

    protected RenderTarget(String label, boolean useColor, boolean useDepth, boolean useStencil) {
        this.label = label;
        this.useDepth = useDepth;
        this.useStencil = useStencil;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    public void createBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        colorTexture = device.createTexture(() -> label + " / Color",
                GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT,
                TextureFormat.RGBA8, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
        if (useDepth) {
            depthTexture = device.createTexture(() -> label + " / Depth",
                    GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT,
                    TextureFormat.DEPTH32, width, height, 1, 1);
            depthTextureView = device.createTextureView(depthTexture);
        }
    }

    public void destroyBuffers() {
        if (colorTextureView != null) {
            colorTextureView.close();
            colorTextureView = null;
        }
        if (colorTexture != null) {
            colorTexture.close();
            colorTexture = null;
        }
        if (depthTextureView != null) {
            depthTextureView.close();
            depthTextureView = null;
        }
        if (depthTexture != null) {
            depthTexture.close();
            depthTexture = null;
        }
    }

    /**
     * This stub leaves the depth unchanged; the game's method copies the other target's depth
     * texture into this one.
     */
    public void copyDepthFrom(RenderTarget other) {
    }

    public @Nullable GpuTexture getColorTexture() {
        return colorTexture;
    }

    public @Nullable GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public @Nullable GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
