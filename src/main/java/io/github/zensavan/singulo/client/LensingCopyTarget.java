/*
 * Render target whose colour texture carries a full mip chain. createBuffers swaps the parent's
 * single-level colour texture for a mipmapped one, then adds a view for each level and a scratch
 * texture for each level above 0. generateMipmaps fills levels 1 and up by linear blits through
 * those scratches, and destroyBuffers closes the views and scratches before the parent releases
 * its own buffers.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.client.renderer.RenderPipelines;

/**
 * Main color with a mip pyramid, each level filled by blitting through a scratch texture.
 */
final class LensingCopyTarget extends RenderTarget {
    private final TextureFormat colorFormat;
    private final List<GpuTextureView> levels = new ArrayList<>();
    private final List<GpuTexture> scratchTextures = new ArrayList<>();
    private final List<GpuTextureView> scratchViews = new ArrayList<>();

    LensingCopyTarget(int width, int height, boolean useDepth, TextureFormat colorFormat) {
        // resize leads into createBuffers, which reads colorFormat, so the field is set before it.
        super("Singulo lens copy", true, useDepth);
        this.colorFormat = colorFormat;
        resize(width, height);
    }

    @Override
    public void createBuffers(int width, int height) {
        super.createBuffers(width, height);
        // The parent's colour texture and view are closed at once and replaced; its depth buffer
        // is kept.
        colorTextureView.close();
        colorTexture.close();

        // The level count follows the smaller side: 1920×1080 gives 11 levels, ending at 1×1.
        int levels = LensingMipLayout.levels(width, height);
        GpuDevice device = RenderSystem.getDevice();
        colorTexture = device.createTexture(() -> "Singulo lens color pyramid",
                GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT
                        | GpuTexture.USAGE_COPY_SRC,
                colorFormat, width, height, 1, levels);
        colorTextureView = device.createTextureView(colorTexture);
        for (int level = 0; level < levels; level++) {
            // levels.get(n) is a view of mip n alone.
            this.levels.add(device.createTextureView(colorTexture, level, 1));
            if (level > 0) {
                GpuTexture scratch = device.createTexture(() -> "Singulo lens mip scratch",
                        GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING
                                | GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_COPY_SRC,
                        colorFormat, Math.max(1, width >> level), Math.max(1, height >> level), 1, 1);
                scratchTextures.add(scratch);
                scratchViews.add(device.createTextureView(scratch));
            }
        }
    }

    /**
     * Each level is drawn from the previous scratch into a new scratch of that level's size, then
     * copied into the pyramid. As a result, no pass samples the texture it renders into.
     */
    void generateMipmaps() {
        GpuTextureView previous = colorTextureView;
        for (int level = 1; level < levels.size(); level++) {
            GpuTextureView horizontal = scratchViews.get(level - 1);
            blit(previous, horizontal);
            blit(horizontal, levels.get(level));
            previous = horizontal;
        }
    }

    private static void blit(GpuTextureView source, GpuTextureView target) {
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Singulo lens mip", target, OptionalInt.empty())) {
            pass.setPipeline(RenderPipelines.TRACY_BLIT);
            pass.bindTexture("InSampler", source,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            // Three vertices, drawn as one triangle with the blit pipeline, fill the target.
            pass.draw(0, 3);
        }
    }

    /**
     * The lists are cleared so the next createBuffers starts empty; otherwise stale views would
     * shift the indices generateMipmaps relies on.
     */
    @Override
    public void destroyBuffers() {
        for (GpuTextureView view : scratchViews) {
            view.close();
        }
        scratchViews.clear();
        for (GpuTexture texture : scratchTextures) {
            texture.close();
        }
        scratchTextures.clear();
        for (GpuTextureView view : levels) {
            view.close();
        }
        levels.clear();
        super.destroyBuffers();
    }
}
