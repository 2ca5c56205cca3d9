/*
 * Builds two render pipelines and a RenderType for each: a position-colour glow on the vanilla
 * lightning shaders, and a position-texture-colour beam on the mod's jet_beam shaders. Both use
 * the lightning blend, test depth with less-or-equal without writing it, and disable culling, so
 * overlapping translucent quads stack and show from both sides. registerPipelines has to be hooked
 * to the pipeline registration event for the pipelines to be known. beam() returns null while
 * GravitationalLensing reports a shader pack in use, so callers must handle that case.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.zensavan.singulo.Singulo;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.jspecify.annotations.Nullable;

/**
 * Render types and pipelines for the Jet Forge's glow quads and beam. Client-only.
 */
final class JetForgeRenderTypes {
    private JetForgeRenderTypes() {
    }

    /** Flat glow quad: unlit, lightning blend, no depth write, no culling. */
    private static final RenderPipeline GLOW_PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Singulo.id("pipeline/jet_forge_glow"))
            .withVertexShader("core/rendertype_lightning")
            .withFragmentShader("core/rendertype_lightning")
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();

    /** Beam: the mod's own beam shader with textured, colored quads. */
    private static final RenderPipeline BEAM_PIPELINE = RenderPipeline.builder(
                    RenderPipelines.MATRICES_PROJECTION_SNIPPET,
                    RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Singulo.id("pipeline/jet_forge_beam"))
            .withVertexShader(Singulo.id("core/jet_beam"))
            .withFragmentShader(Singulo.id("core/jet_beam"))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .build();

    /**
     * Glow buffer size is 1 << 12 = 4096.
     */
    static final RenderType GLOW = RenderType.create(
            "singulo_jet_forge_glow",
            RenderSetup.builder(GLOW_PIPELINE).bufferSize(1 << 12).createRenderSetup());
    /**
     * The beam gets four times the glow's buffer, 1 << 14 = 16384, for its textured quads.
     */
    static final RenderType BEAM_TYPE = RenderType.create(
            "singulo_jet_forge_beam",
            RenderSetup.builder(BEAM_PIPELINE).bufferSize(1 << 14).createRenderSetup());

    /** The beam type, or null while a shader pack is in use. */
    static @Nullable RenderType beam() {
        // Callers must null-check the result; GLOW has no such switch.
        return GravitationalLensing.shaderPackInUse() ? null : BEAM_TYPE;
    }

    /** Registers the glow and beam pipelines. */
    static void registerPipelines(final RegisterRenderPipelinesEvent event) {
        // Both static pipelines are registered here, so the class must be loaded and this handler
        // wired before either type is drawn.
        event.registerPipeline(GLOW_PIPELINE);
        event.registerPipeline(BEAM_PIPELINE);
    }
}
