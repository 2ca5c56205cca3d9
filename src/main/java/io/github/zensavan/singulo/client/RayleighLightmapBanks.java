package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalInt;

import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Vector3f;

/**
 * Combines the natural lightmap with a second lightmap rendered under full
 * (noon) sky light into one texture, via the {@code rayleigh_banks} shader.
 */
public final class RayleighLightmapBanks implements AutoCloseable {

    /** Set for the duration of the noon render — see {@link #isNoonPass()}. */
    private static boolean renderingNoon;

    /**
     * Draws with an empty vertex format, so the screenquad vertex shader has to produce the
     * positions itself. The sampler names here must match the names bound in update.
     */
    private static final RenderPipeline COMBINE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("singulo", "pipeline/rayleigh_banks"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath("singulo", "core/rayleigh_banks"))
            .withSampler("NaturalLight")
            .withSampler("NoonLight")
            .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
            .build();

    /**
     * Owned by this instance and released in close().
     */
    private final Lightmap noon = new Lightmap();
    private final GpuTexture texture;
    private final GpuTextureView view;

    /**
     * True while {@link #update} is running the <em>noon</em> pass.
     */
    public static boolean isNoonPass() {
        // Static, so the flag is shared by every instance, not tied to one bank.
        return renderingNoon;
    }

    public RayleighLightmapBanks() {
        // 16 x 512 RGBA8 render target for the combined natural/noon banks.
        this.texture = RenderSystem.getDevice().createTexture(
                "Singulo lightmap banks",
                GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT,
                TextureFormat.RGBA8, 16, 512, 1, 1);
        this.view = RenderSystem.getDevice().createTextureView(this.texture);
    }

    /** Registers the combine pipeline. */
    public static void registerShaders(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(COMBINE);
    }

    public GpuTextureView view() {
        return this.view;
    }

    /**
     * Renders the noon lightmap from the given state and combines it with the
     * natural lightmap view into this texture.
     */
    public void update(GpuTextureView naturalLightmapView, LightmapRenderState state) {
        // The noon pass uses full sky light; everything else is copied from the real state.
        LightmapRenderState noonState = new LightmapRenderState();
        noonState.needsUpdate = true;
        // A sky factor of 1 with white sky light is what makes this the noon bank, whatever the
        // real time of day is.
        noonState.skyFactor = 1f;
        noonState.skyLightColor = new Vector3f(1f, 1f, 1f);
        noonState.ambientColor = new Vector3f(0.039215688f);
        // The block light and effect fields are copied from the real state, so the two banks
        // differ only in sky light.
        noonState.blockFactor = state.blockFactor;
        noonState.blockLightTint = state.blockLightTint;
        noonState.brightness = state.brightness;
        noonState.darknessEffectScale = state.darknessEffectScale;
        noonState.nightVisionEffectIntensity = state.nightVisionEffectIntensity;
        noonState.nightVisionColor = state.nightVisionColor;
        noonState.bossOverlayWorldDarkening = state.bossOverlayWorldDarkening;

        // Flag the noon render so isNoonPass() reports it while it runs.
        renderingNoon = true;
        // The finally block clears the flag even if render throws. Without it, isNoonPass() would
        // stay true for every later caller.
        try {
            noon.render(noonState);
        } finally {
            renderingNoon = false;
        }

        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Singulo natural/noon banks", this.view, OptionalInt.empty())) {
            pass.setPipeline(COMBINE);
            // Nearest filtering with clamp-to-edge reads each lightmap texel as-is, with no
            // blending between neighbouring light levels.
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            pass.bindTexture("NaturalLight", naturalLightmapView, sampler);
            pass.bindTexture("NoonLight", noon.getTextureView(), sampler);
            // Three vertices with no buffer bound; the screenquad shader turns them into a
            // triangle that covers the target.
            pass.draw(0, 3);
        }
    }

    @Override
    public void close() {
        // The view is closed before the texture it was created from.
        this.view.close();
        this.texture.close();
        this.noon.close();
    }
}
