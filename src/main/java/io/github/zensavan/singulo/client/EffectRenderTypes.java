package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.zensavan.singulo.Singulo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Render types for effect geometry: a coloured-vertex family on the
 * {@code rendertype_lightning} shaders whose blend, depth write and culling
 * are pre-baked into one pipeline each, plus textured emissive pipelines and
 * an X-ray line pipeline.
 */
final class EffectRenderTypes {
    /**
     * "add"/"alpha"/"opaque" x depth-write x cull, keyed as
     * {@code blend_depthWrite_cull}.
     */
    private static final Map<String, RenderPipeline> COLORS = new LinkedHashMap<>();

    /**
     * Both emissive pipelines are built once at class load so register() can hand the same
     * instances to the event that emissive(String, Identifier, boolean) later binds.
     */
    private static final RenderPipeline EMISSIVE_DEPTH = emissive("emissive_depth", true);
    private static final RenderPipeline EMISSIVE_XRAY = emissive("emissive_xray", false);

    /**
     * Line pipeline for the X-ray mode: the lines snippet with depth testing
     * disabled so the lines show through blocks.
     */
    private static final RenderPipeline XRAY_LINES = RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
            .withLocation(Singulo.id("pipeline/xray_lines"))
            .withDepthStencilState(Optional.empty())
            .build();

    static {
        // Builds 3 x 2 x 2 = 12 pipelines, each with its blend, depth write and cull fixed; a
        // blend name other than these three has no entry in COLORS.
        for (String blend : List.of("add", "alpha", "opaque")) {
            for (boolean depthWrite : new boolean[] {false, true}) {
                for (boolean cull : new boolean[] {false, true}) {
                    // The key uses Java's boolean text, e.g. "add_false_true", and color() must
                    // build its lookup key in exactly this format.
                    String key = blend + "_" + depthWrite + "_" + cull;
                    // "opaque" keeps the default colour target, "add" uses the LIGHTNING blend and
                    // "alpha" uses TRANSLUCENT.
                    ColorTargetState target = blend.equals("opaque")
                            ? ColorTargetState.DEFAULT
                            : new ColorTargetState(blend.equals("add")
                                    ? BlendFunction.LIGHTNING
                                    : BlendFunction.TRANSLUCENT);
                    COLORS.put(key, RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                            .withLocation(Singulo.id("pipeline/effect_" + key))
                            .withVertexShader("core/rendertype_lightning")
                            .withFragmentShader("core/rendertype_lightning")
                            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
                            .withColorTargetState(target)
                            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, depthWrite))
                            .withCull(cull)
                            .build());
                }
            }
        }
    }

    /**
     * A line {@link net.minecraft.client.renderer.rendertype.RenderType} bound
     * to {@link #XRAY_LINES}.
     */
    static RenderType xrayLines() {
        // Each call creates a new RenderType on the shared pipeline.
        return RenderType.create("singulo_xray_lines",
                RenderSetup.builder(XRAY_LINES).createRenderSetup());
    }

    /**
     * One emissive pipeline on {@code entity_emissive}'s snippet: alpha-blended
     * with alpha cutout, double-sided. {@code depthTest} picks the depth-tested
     * or always-on-top (X-ray) depth rule.
     */
    private static RenderPipeline emissive(String name, boolean depthTest) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                .withLocation(Singulo.id("pipeline/" + name))
                .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .withShaderDefine("PER_FACE_LIGHTING")
                .withSampler("Sampler1")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false);
        if (depthTest) {
            builder.withDepthStencilState(DepthStencilState.DEFAULT);
        } else {
            builder.withDepthStencilState(Optional.empty());
        }
        return builder.build();
    }

    /**
     * A coloured-vertex render type on the pipeline for the given blend, depth
     * write and cull, drawn into {@code target}.
     */
    static RenderType color(String name, String blend, boolean depthWrite, boolean cull,
            boolean sortOnUpload, OutputTarget target) {
        // The pipeline is looked up with the same key format the static block stores.
        RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(
                        COLORS.get(blend + "_" + depthWrite + "_" + cull))
                .bufferSize(1536)
                .setOutputTarget(target);
        if (sortOnUpload) {
            // Translucent geometry composites farthest-first when sorted at upload.
            setup.sortOnUpload();
        }
        return RenderType.create(name, setup.createRenderSetup());
    }

    /** An emissive render type sampling {@code texture}. */
    static RenderType emissive(String name, Identifier texture, boolean depthTest) {
        return RenderType.create(name, RenderSetup.builder(
                        depthTest ? EMISSIVE_DEPTH : EMISSIVE_XRAY)
                .withTexture("Sampler0", texture)
                .useOverlay()
                .sortOnUpload()
                .affectsCrumbling()
                .createRenderSetup());
    }

    /**
     * Every pipeline this class builds is registered here: the 12 COLORS variants plus the three
     * fixed ones. A new pipeline that is not added here is never registered.
     */
    static void register(RegisterRenderPipelinesEvent event) {
        COLORS.values().forEach(event::registerPipeline);
        event.registerPipeline(EMISSIVE_DEPTH);
        event.registerPipeline(EMISSIVE_XRAY);
        event.registerPipeline(XRAY_LINES);
    }
}
