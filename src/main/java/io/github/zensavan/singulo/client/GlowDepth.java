package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import io.github.zensavan.singulo.Singulo;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;
import org.jspecify.annotations.Nullable;

/**
 * Deferred, depth-tested drawing for emissive glows, glazed tiles, pipe fluid
 * and jet beams.
 *
 * <p>While a level frame is being rendered (and no shader pack is in use),
 * these draws are held in their own buffers and flushed after the translucent
 * features, with the solid depth captured earlier swapped in where needed.
 * With a shader pack in use everything goes straight to the caller's buffers.
 */
final class GlowDepth {

    private static final RenderPipeline DEPTH_PIPELINE = RenderPipeline
            .builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(Singulo.id("pipeline/glow_depth"))
            .withVertexShader(Singulo.id("core/glow_depth"))
            .withFragmentShader(Singulo.id("core/glow_depth"))
            .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.QUADS)
            .withColorTargetState(new ColorTargetState(Optional.empty(), 0)) // no colour
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false)
            .build();

    /** A translucent, lit tile pipeline with backface culling. */
    private static final RenderPipeline GLAZED_PIPELINE =
            RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
                    .withLocation(Singulo.id("pipeline/glazed"))
                    .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                    .withShaderDefine("PER_FACE_LIGHTING")
                    .withSampler("Sampler1")
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(true)
                    .build();

    private static final Function<Identifier, RenderType> GLAZED =
            Util.memoize(texture -> RenderType.create("singulo_glazed",
                    RenderSetup.builder(GLAZED_PIPELINE)
                            .withTexture("Sampler0", texture)
                            .useLightmap()
                            .useOverlay()
                            .sortOnUpload()
                            .createRenderSetup()));

    private static final RenderPipeline COLOR_PIPELINE = RenderPipeline
            .builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Singulo.id("pipeline/glow_sorted"))
            .withSampler("Sampler1")
            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
            .withShaderDefine("PER_FACE_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            // Tests against the depth pass without writing, so equal depth still passes.
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();

    private static final RenderType TYPE = RenderType.create("singulo_glow_depth",
            RenderSetup.builder(DEPTH_PIPELINE).createRenderSetup());

    private static final RenderType COLOR = RenderType.create("singulo_glow_sorted",
            RenderSetup.builder(COLOR_PIPELINE)
                    .withTexture("Sampler0", FxDraw.WHITE)
                    .useOverlay()
                    .sortOnUpload()
                    .createRenderSetup());

    /** Translucent colour pass for pipe fluid; does not write depth. */
    private static final RenderPipeline FLUID_COLOR_PIPELINE =
            RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
                    .withLocation(Singulo.id("pipeline/pipe_fluid_" + false))
                    .withSampler("Sampler1")
                    .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
                    .withCull(true)
                    .build();

    /** Depth-only pass for pipe fluid, drawn after its colour pass. */
    private static final RenderPipeline FLUID_DEPTH_PIPELINE =
            RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
                    .withLocation(Singulo.id("pipeline/pipe_fluid_" + true))
                    .withSampler("Sampler1")
                    .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                    .withColorTargetState(new ColorTargetState(Optional.empty(), 0))
                    .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
                    .withCull(true)
                    .build();

    private static RenderType fluidType(String name, RenderPipeline pipeline, boolean sorted) {
        RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline)
                .withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
                .useLightmap()
                .useOverlay();
        if (sorted) {
            setup.sortOnUpload();
        }
        return RenderType.create(name, setup.createRenderSetup());
    }

    private static final RenderType FLUID_COLOR = fluidType("singulo_pipe_fluid", FLUID_COLOR_PIPELINE, true);
    private static final RenderType FLUID_DEPTH = fluidType("singulo_pipe_fluid_depth", FLUID_DEPTH_PIPELINE, false);

    /** Holds both fluid passes in one source, colour before depth. */
    private static MultiBufferSource.BufferSource fluidSource() {
        // Insertion order fixes the fluid colour buffer ahead of the depth buffer. Types not in
        // this map share the 1024-byte fallback buffer.
        SequencedMap<RenderType, ByteBufferBuilder> buffers = new LinkedHashMap<>();
        buffers.put(FLUID_COLOR, new ByteBufferBuilder(1 << 18));
        buffers.put(FLUID_DEPTH, new ByteBufferBuilder(1 << 18));
        return MultiBufferSource.immediateWithBuffers(buffers, new ByteBufferBuilder(1024));
    }

    private static final MultiBufferSource.BufferSource FLUID_SOURCE = fluidSource();

    /** Buffer for pipe fluid: deferred colour and depth passes while active, the plain look otherwise. */
    static VertexConsumer fluid(MultiBufferSource main) {
        if (isActive() && !GravitationalLensing.shaderPackInUse()) {
            // Every fluid vertex is written to both the colour and the depth routes.
            return VertexMultiConsumer.create(
                    route(main, FLUID_SOURCE, FLUID_COLOR),
                    route(main, FLUID_SOURCE, FLUID_DEPTH));
        }
        return FluidLook.buffer(main);
    }

    private static boolean jetsPending;

    private static final List<MultiBufferSource.BufferSource> POOL = new ArrayList<>();
    private static int pooled;

    /** Hands out jet sources from a pool that is reset every frame. */
    private static MultiBufferSource.BufferSource pooledSource() {
        // The pool grows only once every pooled source is in use. Because pooled is reset in
        // finishJets, sources are reused across frames.
        if (pooled == POOL.size()) {
            POOL.add(jetSource(1 << 16));
        }
        return POOL.get(pooled++);
    }

    private record JetPath(Vec3 core, Vec3 from, Vec3 to) {}

    private static final List<JetPath> JET_PATHS = new ArrayList<>();
    private static final double JET_REACH = 3.0;

    /** Records a jet's core and the segment it spans, for {@link #behindJet}. */
    static void jetPath(Vec3 core, Vec3 from, Vec3 to) {
        // A path is recorded only when jets are deferred; otherwise behindJet has nothing to test
        // against.
        if (isActive() && !GravitationalLensing.shaderPackInUse()) {
            JET_PATHS.add(new JetPath(core, from, to));
        }
    }

    /**
     * Whether any recorded jet path (other than one whose core is at {@code on})
     * lies between {@code eye} and {@code on}, within a cone widened by
     * {@code plate} plus {@link #JET_REACH}.
     */
    static boolean behindJet(Vec3 eye, Vec3 on, float plate) {
        // This tests a cone with its apex at the eye that widens to plate + JET_REACH at on. For
        // example, with reach 10 and plate 1 the slope is 0.4, so a sample 5 blocks along the ray
        // may sit up to 2 blocks off it.
        Vec3 look = on.subtract(eye);
        double reach = look.length();
        // Eye and on almost coincide here, and dividing by reach would blow up, so nothing counts
        // as in between.
        if (reach < 1e-3) {
            return false;
        }
        Vec3 ray = look.scale(1 / reach);
        double slope = (plate + JET_REACH) / reach;
        for (JetPath path : JET_PATHS) {
            // A path whose core lies within 1 block of on (squared distance under 1) is the
            // target's own jet and is ignored.
            if (path.core.distanceToSqr(on) < 1) {
                continue;
            }
            // Thirty-three evenly spaced samples are taken, and both ends of the segment are
            // included.
            for (int s = 0; s <= 32; s++) {
                Vec3 rel = path.from.lerp(path.to, s / 32.0d).subtract(eye);
                double t = rel.dot(ray);
                // Samples within half a block ahead of the eye, or behind it, are skipped, as are
                // samples at or beyond on.
                if (t > 0.5 && t < reach && rel.subtract(ray.scale(t)).length() / t <= slope) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean inWorld() {
        return isActive();
    }

    private GlowDepth() {
    }

    /** Set between the sky stage and the translucent-features stage of a level frame. */
    private static boolean active;

    /** Nesting count of extraction passes currently running. */
    private static int extractionDepth;

    static void beginExtract() {
        extractionDepth++;
    }

    static void endExtract() {
        extractionDepth--;
    }

    private static boolean isActive() {
        // Draws are deferred either during the level-frame window or while any extraction pass is
        // running, even outside that window.
        return active || extractionDepth > 0;
    }

    private record Route(MultiBufferSource.BufferSource source, RenderType actual) {}

    /**
     * Stand-in render types handed to the main source during extraction, each
     * mapped back to the source and type it really belongs to; see
     * {@link #submitDeferred}.
     */
    private static final Map<RenderType, Route> ROUTES = new IdentityHashMap<>();

    static VertexConsumer route(MultiBufferSource main, MultiBufferSource.BufferSource own, RenderType actual) {
        if (extractionDepth == 0) {
            return own.getBuffer(actual);
        }
        for (var entry : ROUTES.entrySet()) {
            if (entry.getValue().source == own && entry.getValue().actual == actual) {
                return main.getBuffer(entry.getKey());
            }
        }
        RenderType deferred = RenderType.create(
                "singulo_deferred_" + ROUTES.size(),
                RenderSetup.builder(actual.pipeline()).createRenderSetup());
        ROUTES.put(deferred, new Route(own, actual));
        return main.getBuffer(deferred);
    }

    /** Re-emits a snapshot model's flattened batch into its routed real buffer, restoring every channel. */
    static boolean submitDeferred(SnapshotBlockRenderer.Batch batch, PoseStack pose) {
        // A type that was never routed returns false, so the caller can emit the batch its usual
        // way.
        Route route = ROUTES.get(batch.type());
        if (route == null) {
            return false;
        }
        AndroidWeaponLight.noteDeferred(route.source);
        VertexConsumer consumer = route.source.getBuffer(route.actual);
        PoseStack.Pose last = pose.last();
        for (SnapshotBlockRenderer.Vertex vertex : batch.vertices()) {
            consumer.addVertex(last, vertex.x(), vertex.y(), vertex.z())
                    .setColor(vertex.color())
                    .setUv(vertex.u(), vertex.v())
                    .setOverlay(vertex.overlay())
                    .setLight(vertex.light())
                    .setNormal(last, vertex.nx(), vertex.ny(), vertex.nz())
                    .setLineWidth(vertex.width());
        }
        return true;
    }

    /** One source per glazed render type, so a texture change never draws another texture's batch early. */
    private static final Map<RenderType, MultiBufferSource.BufferSource> GLAZED_SOURCES = new LinkedHashMap<>();

    /** Buffers a textured tile for the culled glazed pipeline. */
    static VertexConsumer glazed(MultiBufferSource main, Identifier texture) {
        // Memoizing gives one RenderType per texture, which the identity match in route depends
        // on.
        RenderType type = GLAZED.apply(texture);
        if (isActive() && !GravitationalLensing.shaderPackInUse()) {
            return route(main, GLAZED_SOURCES.computeIfAbsent(type,
                    t -> MultiBufferSource.immediate(new ByteBufferBuilder(1 << 16))), type);
        }
        return main.getBuffer(type);
    }

    /**
     * Routes white emissive quads through the depth and sorted colour passes
     * while active; anything else uses the plain translucent emissive type.
     */
    static VertexConsumer of(MultiBufferSource main, Identifier texture) {
        // Only FxDraw.WHITE quads are deferred; every other texture keeps the plain emissive type.
        if (!isActive() || !FxDraw.WHITE.equals(texture) || GravitationalLensing.shaderPackInUse()) {
            return main.getBuffer(RenderTypes.entityTranslucentEmissive(texture));
        }
        // Each white glow vertex goes to both the depth-only pass and the sorted colour pass.
        return VertexMultiConsumer.create(
                route(main, SOURCE, TYPE),
                route(main, COLOR_SOURCE, COLOR));
    }

    private static final MultiBufferSource.BufferSource SOURCE =
            MultiBufferSource.immediate(new ByteBufferBuilder(1 << 18));

    private static final MultiBufferSource.BufferSource COLOR_SOURCE =
            MultiBufferSource.immediate(new ByteBufferBuilder(1 << 20));

    private static final MultiBufferSource.BufferSource JET_SOURCE = jetSource();

    private static MultiBufferSource.BufferSource jetSource() {
        return jetSource(1 << 20);
    }

    private static MultiBufferSource.BufferSource jetSource(int buffer) {
        SequencedMap<RenderType, ByteBufferBuilder> buffers = new LinkedHashMap<>();
        buffers.put(JetForgeRenderTypes.GLOW, new ByteBufferBuilder(buffer));
        buffers.put(JetForgeRenderTypes.BEAM_TYPE, new ByteBufferBuilder(buffer));
        return MultiBufferSource.immediateWithBuffers(buffers, new ByteBufferBuilder(1024));
    }

    /** One jet's far and near sources, flushed separately. */
    static final class JetGroup {
        final Vec3 core;
        private final MultiBufferSource.BufferSource far;
        private final MultiBufferSource.BufferSource near;
        private boolean farPending;
        private boolean nearPending;

        private JetGroup(Vec3 core, MultiBufferSource.BufferSource far, MultiBufferSource.BufferSource near) {
            this.core = core;
            this.far = far;
            this.near = near;
        }
    }

    private static final List<JetGroup> GROUPS = new ArrayList<>();

    static @Nullable JetGroup group(Vec3 core) {
        if (isActive() && !GravitationalLensing.shaderPackInUse()) {
            // Each group takes two pooled sources, far and near. A null return tells callers to
            // use the shared jet source.
            JetGroup one = new JetGroup(core, pooledSource(), pooledSource());
            GROUPS.add(one);
            return one;
        }
        return null;
    }

    static MultiBufferSource additive(MultiBufferSource main, @Nullable JetGroup group, boolean near) {
        if (group == null) {
            return additive(main);
        }
        return selected -> {
            if (selected == JetForgeRenderTypes.GLOW || selected == JetForgeRenderTypes.BEAM_TYPE) {
                if (near) {
                    group.nearPending = true;
                    return route(main, group.near, selected);
                }
                group.farPending = true;
                return route(main, group.far, selected);
            }
            return main.getBuffer(selected);
        };
    }

    static List<JetGroup> jetGroups() {
        return GROUPS;
    }

    /** Routes the Jet Forge glow and beam types into the frame's shared jet source while active. */
    static MultiBufferSource additive(MultiBufferSource main) {
        return selected -> {
            // The state is checked on every getBuffer call rather than when the wrapper is made,
            // so a wrapper that outlives the active window falls back to the main source.
            if (!isActive() || GravitationalLensing.shaderPackInUse()) {
                return main.getBuffer(selected);
            }
            if (selected == JetForgeRenderTypes.GLOW || selected == JetForgeRenderTypes.BEAM_TYPE) {
                jetsPending = true;
                return route(main, JET_SOURCE, selected);
            }
            return main.getBuffer(selected);
        };
    }

    private static final MultiBufferSource.BufferSource LATE_SOURCE = jetSource(1 << 16);
    private static boolean latePending;

    /** Jet types routed into a source that is flushed last, in {@link #finishJets}. */
    static MultiBufferSource afterLensing(MultiBufferSource main) {
        return selected -> {
            if (isActive() && !GravitationalLensing.shaderPackInUse()
                    && (selected == JetForgeRenderTypes.GLOW || selected == JetForgeRenderTypes.BEAM_TYPE)) {
                latePending = true;
                return route(main, LATE_SOURCE, selected);
            }
            return main.getBuffer(selected);
        };
    }

    private static boolean anyPending() {
        if (jetsPending || latePending) {
            return true;
        }
        for (JetGroup holder : GROUPS) {
            if (holder.farPending || holder.nearPending) {
                return true;
            }
        }
        return false;
    }

    private static @Nullable TextureTarget solidDepth;
    private static @Nullable TextureTarget laterDepth;

    /** Whether {@link #solidDepth} was captured during the current frame. */
    private static boolean solidDepthFresh;

    /**
     * This returns null unless a capture happened this frame, so callers never see a stale depth.
     */
    static @Nullable RenderTarget solidDepthThisFrame() {
        return solidDepthFresh ? solidDepth : null;
    }

    /** Returns {@code held} if it matches {@code of}'s size and stencil, otherwise a fresh target. */
    private static TextureTarget sized(@Nullable TextureTarget held, RenderTarget of) {
        // A held target is kept only while its width, height and stencil match. Otherwise it is
        // destroyed and replaced.
        if (held != null && held.width == of.width && held.height == of.height && held.useStencil == of.useStencil) {
            return held;
        }
        if (held != null) {
            held.destroyBuffers();
        }
        // The fourth argument requests a depth attachment, which copyDepth needs.
        return new TextureTarget("Singulo deferred depth", of.width, of.height, true, of.useStencil);
    }

    private static void copyDepth(RenderTarget from, RenderTarget to) {
        to.copyDepthFrom(from);
    }

    static void registerShaders(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(DEPTH_PIPELINE);
        event.registerPipeline(COLOR_PIPELINE);
        event.registerPipeline(GLAZED_PIPELINE);
        event.registerPipeline(FLUID_COLOR_PIPELINE);
        event.registerPipeline(FLUID_DEPTH_PIPELINE);
    }

    static void onRenderStage(RenderLevelStageEvent event) {
        if (event instanceof RenderLevelStageEvent.AfterSky) {
            // A new frame: start holding draws; no depth captured yet.
            active = true;
            solidDepthFresh = false;
            return;
        }
        if (event instanceof RenderLevelStageEvent.AfterOpaqueFeatures) {
            // Capture the opaque depth for the deferred jets and the lensing.
            if (anyPending() || GravitationalLensing.hasSources()) {
                captureDepth();
            }
            return;
        }
        if (!(event instanceof RenderLevelStageEvent.AfterTranslucentFeatures)) {
            return;
        }
        // This is cleared before flushing, so draws made from here on go straight to the caller's
        // buffers.
        active = false;
        // The main buffers are flushed first, so vanilla translucent geometry is drawn before the
        // deferred passes.
        Minecraft.getInstance().renderBuffers().bufferSource().endBatch();
        Matrix4fStack poses = RenderSystem.getModelViewStack();
        poses.pushMatrix();
        try {
            // The deferred sources are drawn with the frame's model-view matrix. The previous
            // matrix is restored by the pop even if a flush throws.
            poses.set(event.getModelViewMatrix());
            AndroidWeaponLight.afterBlockEntities(event.getModelViewMatrix());
            // In each pair the colour pass is flushed before its depth pass. That way colour
            // fragments test only against depth already present, not against their own. The depth
            // pass then lets later draws be hidden behind fluid and glows.
            FLUID_SOURCE.endBatch(FLUID_COLOR);
            FLUID_SOURCE.endBatch(FLUID_DEPTH);
            // COLOR_SOURCE goes before SOURCE for the same reason as the fluid pair.
            COLOR_SOURCE.endBatch();
            SOURCE.endBatch();
            for (MultiBufferSource.BufferSource glazedSource : GLAZED_SOURCES.values()) {
                glazedSource.endBatch();
            }
        } finally {
            poses.popMatrix();
        }

        // The depth is recaptured so that jets flushed after this stage are tested against depth
        // that includes the fluid and glow depth passes just written.
        if (anyPending()) {
            captureDepth();
        }
    }

    /** Copies the main target's depth into {@link #solidDepth}. */
    private static void captureDepth() {
        RenderTarget world = Minecraft.getInstance().getMainRenderTarget();
        solidDepth = sized(solidDepth, world);
        copyDepth(world, solidDepth);
        solidDepthFresh = true;
    }

    /** Flushes the frame's shared jet source if anything was routed into it. */
    static void drawJets(RenderLevelStageEvent event) {
        if (jetsPending) {
            jetsPending = false;
            flush(event, JET_SOURCE);
        }
    }

    /** Flushes one group's near or far source if anything was routed into it. */
    static void drawJets(RenderLevelStageEvent event, JetGroup one, boolean near) {
        // Nothing was routed into this side, so there is nothing to flush.
        if (near ? !one.nearPending : !one.farPending) {
            return;
        }
        if (near) {
            one.nearPending = false;
        } else {
            one.farPending = false;
        }
        flush(event, near ? one.near : one.far);
    }

    /** Flushes every remaining jet source and resets the per-frame state. */
    static void finishJets(RenderLevelStageEvent event) {
        // The shared source is flushed first, then each group far before near. The late source is
        // flushed after all of them.
        drawJets(event);
        for (JetGroup group : GROUPS) {
            drawJets(event, group, false);
            drawJets(event, group, true);
        }
        // All group sources are flushed above before the pool index resets, so reused sources
        // start empty.
        ROUTES.clear();
        GROUPS.clear();
        pooled = 0;

        // Jet paths only describe the current frame and are cleared along with the groups.
        JET_PATHS.clear();
        if (latePending) {
            latePending = false;
            flush(event, LATE_SOURCE);
        }
    }

    /**
     * Draws one source against the captured solid depth, then restores the
     * main target's own depth. Without a capture this frame it just draws.
     */
    private static void flush(RenderLevelStageEvent event, MultiBufferSource.BufferSource source) {
        // Jets must be occluded only by the depth captured earlier, not by whatever has been drawn
        // since. So the current main depth is parked in laterDepth, the captured depth is swapped
        // in for the draw, and the parked depth is copied back afterwards. Without a capture this
        // frame there is nothing to swap, and the source is drawn against the live depth.
        RenderTarget world = Minecraft.getInstance().getMainRenderTarget();
        if (!solidDepthFresh || solidDepth == null) {
            source.endBatch();
            return;
        }
        laterDepth = sized(laterDepth, world);
        copyDepth(world, laterDepth);
        copyDepth(solidDepth, world);

        Matrix4fStack poses = RenderSystem.getModelViewStack();
        poses.pushMatrix();
        try {
            poses.set(event.getModelViewMatrix());
            source.endBatch();
        } finally {
            poses.popMatrix();
            // The restore sits in the finally block so the main target gets its own depth back
            // even if drawing throws; later passes rely on seeing it.
            copyDepth(laterDepth, world);
        }
    }
}
