/*
 * Builds the render pipelines and render types for weapon blade, core and glow geometry, and in
 * the world reroutes them into a private batch that is drawn later in the frame. worldBuffers
 * wraps a caller's buffer source so the three public types map to layered twins, handed to
 * GlowDepth.route together with the shared BATCH. noteDeferred sets queued when BATCH receives
 * work. With shader transparency, afterBlockEntities flushes the batch; otherwise beginTerrain
 * starts a WeaponTransparency pass that flushes it with the view saved by afterBlockEntities, and
 * finishTerrain closes that pass.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.zensavan.singulo.Singulo;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.jspecify.annotations.Nullable;

/**
 * Weapon blade, core and glow render types. In the world they are redirected into a separate
 * batch that is drawn after block entities (shader transparency) or during translucent terrain.
 */
public final class AndroidWeaponLight {
    private AndroidWeaponLight() {}

    /**
     * The supplier picks the item-entity target when shader transparency is on, and otherwise the
     * target supplied by WeaponTransparency.
     */
    private static final OutputTarget LAYER =
            new OutputTarget(
                    "singulo_weapon",
                    () ->
                            Minecraft.useShaderTransparency()
                                    ? Minecraft.getInstance().levelRenderer.getItemEntityTarget()
                                    : WeaponTransparency.weaponTarget());

    /**
     * The plain blade pipeline is used by types on the main target and skips depth writes; the
     * layered one is used by types on LAYER and writes depth.
     */
    private static final RenderPipeline BLADE_PIPELINE = blade(false);
    private static final RenderPipeline LAYER_BLADE_PIPELINE = blade(true);
    /**
     * Additive glow, chosen only under shader transparency: colour blends ONE/ONE, and alpha
     * becomes srcA + dstA*(1-srcA), so 0.5 over 0.5 gives 0.75.
     */
    private static final RenderPipeline FABULOUS_GLOW_PIPELINE =
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Singulo.id("pipeline/fabulous_weapon_glow"))
                    .withVertexShader("core/rendertype_lightning")
                    .withFragmentShader(Singulo.id("core/fabulous_weapon_glow"))
                    .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
                    .withColorTargetState(
                            new ColorTargetState(
                                    new BlendFunction(
                                            SourceFactor.ONE,
                                            DestFactor.ONE,
                                            SourceFactor.ONE,
                                            DestFactor.ONE_MINUS_SRC_ALPHA)))
                    .withDepthStencilState(DepthStencilState.DEFAULT)
                    .withCull(false)
                    .build();

    /**
     * Registers the same three pipeline instances that the render types below are built from.
     */
    static void register(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(BLADE_PIPELINE);
        event.registerPipeline(LAYER_BLADE_PIPELINE);
        event.registerPipeline(FABULOUS_GLOW_PIPELINE);
    }

    /**
     * Translucent emissive blade pipeline with culling disabled. The layered variant writes depth,
     * the plain one does not.
     */
    private static RenderPipeline blade(boolean transparent) {
        return RenderPipeline.builder(net.minecraft.client.renderer.RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                .withLocation(Singulo.id(transparent ? "pipeline/weapon_blade_layer" : "pipeline/weapon_blade"))
                .withSampler("Sampler1")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withDepthStencilState(
                        new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, transparent))
                .withCull(false)
                .build();
    }

    /**
     * Callers use these three; worldBuffers swaps each one for the matching LAYER_ type below.
     */
    static final RenderType BLADE = material("blade", true, false);
    static final RenderType CORE = material("core", false, false);
    static final RenderType GLOW = material("glow", false, false);
    private static final RenderType LAYER_BLADE = material("blade", true, true);
    private static final RenderType LAYER_CORE = material("core", false, true);
    private static final RenderType LAYER_GLOW = material("glow", false, true);
    /**
     * Uses the same LAYER target as the other layered types, but with the additive glow pipeline.
     */
    private static final RenderType FABULOUS_GLOW =
            RenderType.create(
                    "singulo_fabulous_weapon_glow",
                    RenderSetup.builder(FABULOUS_GLOW_PIPELINE)
                            .setOutputTarget(LAYER)
                            .sortOnUpload()
                            .bufferSize(1536)
                            .createRenderSetup());
    /**
     * Holds its own builders for the four layered types, so their geometry accumulates here until
     * flush instead of drawing with the caller's buffers.
     */
    private static final MultiBufferSource.BufferSource BATCH = weaponBuffers();
    /**
     * queued is set by noteDeferred and cleared by whichever flush path consumes it;
     * drawingTerrain marks an open WeaponTransparency pass.
     */
    private static boolean queued;
    private static boolean drawingTerrain;
    /**
     * The view last given to afterBlockEntities, reused when the terrain pass flushes later.
     */
    private static final Matrix4f terrainView = new Matrix4f();

    private static MultiBufferSource.BufferSource weaponBuffers() {
        LinkedHashMap<RenderType, ByteBufferBuilder> buffers = new LinkedHashMap<>();
        // The LinkedHashMap keeps the listed order, and each of the four types gets a 1536-byte
        // builder; the 256-byte builder serves any other type requested from this source.
        for (RenderType type : List.of(LAYER_BLADE, LAYER_CORE, LAYER_GLOW, FABULOUS_GLOW)) {
            buffers.put(type, new ByteBufferBuilder(1536));
        }

        return MultiBufferSource.immediateWithBuffers(buffers, new ByteBufferBuilder(256));
    }

    private static RenderType material(String name, boolean textured, boolean transparent) {
        // For example, "core" with transparent true gives singulo_weapon_core_layered on LAYER;
        // with false it gives singulo_weapon_core on the main target.
        String id = "singulo_weapon_" + name + (transparent ? "_layered" : "");
        OutputTarget target = transparent ? LAYER : OutputTarget.MAIN_TARGET;
        // Core and glow come from EffectRenderTypes.color in "add" mode; only the blade uses the
        // custom pipelines and the blade texture.
        if (!textured) {
            return EffectRenderTypes.color(id, "add", transparent, false, true, target);
        }

        return RenderType.create(
                id,
                RenderSetup.builder(transparent ? LAYER_BLADE_PIPELINE : BLADE_PIPELINE)
                        .setOutputTarget(target)
                        .withTexture("Sampler0", AndroidRenderer.Variant.BLADE.texture)
                        .useOverlay()
                        .sortOnUpload()
                        .bufferSize(1536)
                        .createRenderSetup());
    }

    static MultiBufferSource worldBuffers(MultiBufferSource main) {
        // Returns main unchanged outside the world, during GUI rendering, with a shader pack, or
        // when neither shader transparency nor the terrain hook can draw the batch later.
        if (!GlowDepth.inWorld()
                || AndroidRenderer.inGui
                || GravitationalLensing.shaderPackInUse()
                || (!Minecraft.useShaderTransparency() && !WeaponTerrainHook.active())) {
            return main;
        }

        // The wrapper compares by identity, so only the exact BLADE, CORE and GLOW instances are
        // rerouted; any other type goes straight to main.
        return type -> {
            RenderType target;
            if (type == BLADE) {
                target = LAYER_BLADE;
            } else if (type == CORE) {
                target = LAYER_CORE;
            } else if (type == GLOW) {
                // Under shader transparency glow takes the additive fabulous type; otherwise it
                // takes the layered colour type.
                target = Minecraft.useShaderTransparency() ? FABULOUS_GLOW : LAYER_GLOW;
            } else {
                return main.getBuffer(type);
            }

            return GlowDepth.route(main, BATCH, target);
        };
    }

    /**
     * Sources other than BATCH are ignored, so only work written to the weapon batch marks it
     * pending.
     */
    static void noteDeferred(MultiBufferSource.BufferSource source) {
        if (source == BATCH) queued = true;
    }

    /**
     * Sets view as the model-view matrix just for endBatch; the finally pops even if endBatch
     * throws, so the stack depth is unchanged.
     */
    private static void flush(org.joml.Matrix4fc view) {
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        try {
            stack.set(view);
            BATCH.endBatch();
        } finally {
            stack.popMatrix();
        }
    }

    static void afterBlockEntities(org.joml.Matrix4fc view) {
        // The view is stored on every call, even when nothing is flushed here, so that a later
        // beginTerrain can flush with it.
        terrainView.set(view);
        // Without shader transparency queued stays set, leaving the batch for beginTerrain.
        if (queued && Minecraft.useShaderTransparency()) {
            queued = false;
            flush(view);
        }
    }

    /**
     * Without shader transparency, starts the weapon transparency pass that draws the queued
     * weapon batch; returns whether it was started.
     */
    public static boolean beginTerrain() {
        // Returns false when nothing is queued or when shader transparency already flushed the
        // batch in afterBlockEntities.
        if (!queued || Minecraft.useShaderTransparency()) return false;
        queued = false;
        // The flush is passed as a callback and runs with the view saved in afterBlockEntities,
        // not the current one.
        WeaponTransparency.begin(
                Minecraft.getInstance().getMainRenderTarget(), () -> flush(terrainView));
        // Set only after the pass begins, so finishTerrain closes nothing unless this method
        // returned true.
        drawingTerrain = true;
        return true;
    }

    public static void finishTerrain() {
        if (drawingTerrain) {
            drawingTerrain = false;
            WeaponTransparency.finish(Minecraft.getInstance().getMainRenderTarget());
        }
    }

    /**
     * Returns null when no weapon transparency pass is open.
     */
    public static @Nullable RenderTarget terrainTarget() {
        return drawingTerrain ? WeaponTransparency.terrainTarget() : null;
    }
}
