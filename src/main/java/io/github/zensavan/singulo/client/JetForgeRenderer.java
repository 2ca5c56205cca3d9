/*
 * Draws a forge multiblock's visual effects each frame from its block entity. render builds a
 * Frame (core offset, axis, camera, wrapped time, distance) and takes a JetForgeTimeline snapshot.
 * It wraps the additive buffers in Lazy, DepthSplit and Sides, then calls the draw helpers, gated
 * by formation, ignition and fx.active(). Every helper emits four-vertex quads through col or uv,
 * and DepthSplit's grouping depends on that. The core is handed to GravitationalLensing, with a
 * plain sphere and disk as fallback. Heated items use standalone heat-stage models registered by
 * registerModels, and each entity's disk angle persists in a weak map.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.forge.JetForgeBlockEntity;
import io.github.zensavan.singulo.forge.JetForgeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.GraphicsPreset;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.dispatch.BlockModelRotation;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws the Jet Forge's effects: the core, coils, collimator rings, jets, the
 * field and the worked item.
 *
 * <p>The timing comes from {@link JetForgeTimeline}; this class only draws.
 * {@link #shouldRenderOffScreen} keeps the effects drawn while the block itself
 * is off screen.
 */
public class JetForgeRenderer extends SnapshotBlockRenderer<JetForgeBlockEntity> {

    static final float SHADOW = 0.85f;
    /** Outer radius of the accretion disk. */
    static final float DISK_OUTER = 3.6f;
    /** Each collimator's position along the axis, relative to the core. */
    static final float[] RING_S = {JetForgeLayout.LENS_X[0] - 14, JetForgeLayout.LENS_X[1] - 14, JetForgeLayout.LENS_X[2] - 14};
    /** Where the worked item sits along the axis. */
    static final float TARGET_S = 24f;
    /** Where the forward jet ends, slightly past {@link #TARGET_S}. */
    static final float STOP_S = 28.5f;
    /**
     * Axis position of the heat sink behind the core; drawSinks puts its glowing face at -13.48, a
     * hair in front of this plane toward the core.
     */
    static final float SINK_S = -13.5f;

    /**
     * Colours here are packed 0xRRGGBB with no alpha byte; col and uv split them with shifts and
     * take alpha as a separate 0..1 value.
     */
    private static final int CYAN = 0x8CD2FF;
    private static final int WHITE = 0xFFF8F0;
    private static final int PLASMA = 0x7EA0FF;
    private static final int WARM = 0xFFC48C;
    private static final int AMBER = 0xFFA028;

    /**
     * The context is not kept; everything drawn is derived at render time from the block entity,
     * the timeline and Minecraft.getInstance().
     */
    public JetForgeRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * True lets the effects be drawn even when the block itself is culled, since render places
     * geometry many blocks away from it along the axis.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Effects stay drawn up to 192 blocks away; closer in, Frame.far() (distance over 96) and the
     * 48-block cut in drawJets set the segment counts.
     */
    public int getViewDistance() {
        return 192;
    }

    @Override
    public AABB getRenderBoundingBox(JetForgeBlockEntity entity) {
        // The box is the block's unit cube grown 44 blocks on x and z and 16 on y; for a block at
        // (0, 0, 0) it spans (-44, -16, -44) to (45, 17, 45).
        BlockPos pos = entity.getBlockPos();
        int reach = 44;
        return new AABB(pos).inflate(reach, 16.0, reach);
    }

    /**
     * Local frame of one Jet Forge: everything the helpers need, bundled so
     * their parameter lists stay readable.
     *
     * @param pose   pose the effects are drawn in
     * @param origin core position relative to the block's corner
     * @param axis   unit vector along the forge's axis
     * @param up     world up
     * @param cam    camera position relative to the block's corner
     * @param time   game time in seconds, wrapping once a day
     * @param dist   camera-to-core distance, for level of detail
     * @param far    {@code dist > 96}
     */
    private record Frame(PoseStack.Pose pose, Vec3 origin, Vec3 axis, Vec3 up, Vec3 cam, float time,
                         float dist, boolean far) {
    }

    /** Sends each quad to the far or the near consumer, depending on which side of the core it lies as seen from the camera. */
    private static final class DepthSplit implements VertexConsumer {
        /**
         * Receives quads that lie beyond the split plane, behind the core as seen from the camera;
         * render passes the flat glow here.
         */
        private final VertexConsumer far;
        /**
         * Receives quads on the camera's side of the split plane; render passes the depth-tested
         * glow here.
         */
        private final VertexConsumer near;
        /** Split plane along the camera's forward axis, just in front of the core. */
        private final float front;
        /** Camera's forward axis. */
        private final Vector3f forward;
        /**
         * Target picked by the first vertex of the current quad; every attribute call up to the
         * next quad goes to it, so each quad must start with addVertex.
         */
        private VertexConsumer current;
        /** One quad is four vertices, so the target is picked once per quad. */
        private int vertex;

        /**
         * origin is the core's offset from the camera and rotation the camera's orientation, as
         * render supplies them.
         */
        DepthSplit(VertexConsumer far, VertexConsumer near, Vec3 origin, Quaternionf rotation) {
            this.far = far;
            this.near = near;
            // A camera looks down its local -Z, so rotating (0, 0, -1) by its rotation gives the
            // view direction.
            this.forward = new Vector3f(0f, 0f, -1f).rotate(rotation);
            // front is the core's depth along the view direction, pulled slightly toward the
            // camera, so a quad starting right at the core's depth counts as behind it.
            this.front = forward.dot((float) origin.x, (float) origin.y, (float) origin.z) - 0.32717475f;
        }

        @Override public VertexConsumer setColor(int color) {
            // Unpacks ARGB with alpha in the top byte; >>> keeps alpha positive. For 0x80FF0000
            // this passes r 255, g 0, b 0, a 128.
            return setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24);
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // vertex counts every vertex ever added, so a new target is chosen at vertex 0, 4, 8
            // and so on; this relies on every caller emitting whole quads, or the grouping would
            // shift mid-quad.
            if (vertex++ % 4 == 0) {
                // A quad deeper than front goes far, anything nearer goes near; the whole quad
                // follows its first vertex even if it crosses the plane.
                current = forward.dot(x, y, z) > front ? far : near;
            }
            current.addVertex(x, y, z);
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            current.setColor(r, g, b, a);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) {
            current.setUv(u, v);
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int v) {
            current.setUv1(u, v);
            return this;
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            current.setUv2(u, v);
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            current.setNormal(x, y, z);
            return this;
        }

        @Override public VertexConsumer setLineWidth(float width) {
            current.setLineWidth(width);
            return this;
        }
    }

    /** The consumers for the forward (plus) and backward (minus) jet, picked by which side of the core the camera is on. */
    private record Sides(
            VertexConsumer glowPlus, @Nullable VertexConsumer beamPlus,
            VertexConsumer glowMinus, @Nullable VertexConsumer beamMinus) {

        /**
         * A sign of zero counts as the forward side.
         */
        VertexConsumer glow(float sign) {
            return sign >= 0f ? glowPlus : glowMinus;
        }

        /**
         * Null when the beam render type is unavailable; pathTube then draws plain glow instead.
         */
        @Nullable VertexConsumer beam(float sign) {
            return sign >= 0f ? beamPlus : beamMinus;
        }
    }

    @Override
    public void render(JetForgeBlockEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Without a back side there is no axis or core position, and without a level there is no
        // game time, so nothing can be placed.
        Direction backSide = entity.back();
        if (backSide == null || entity.getLevel() == null) return;
        // Nothing to draw until the forge is formed or shows its core.
        if (!entity.formed() && !entity.shownCore()) return;

        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = entity.getBlockPos();
        // Every position below is built relative to the block's lower corner so it lines up with
        // the pose passed in.
        Vec3 origin = Vec3.atLowerCornerOf(pos);
        Vec3 axis = JetForgeLayout.axis(backSide);
        Vec3 core = JetForgeLayout.core(pos, backSide);
        Vec3 coreLocal = core.subtract(origin);
        // The camera is moved into the same corner-relative space so distance and facing tests
        // compare like with like.
        Vec3 camera = mc.gameRenderer.getMainCamera().position().subtract(origin);

        // Game time modulo one day plus the partial tick, divided by 20 ticks per second; tick
        // 24010 at partial 0.5 gives (10 + 0.5) / 20 = 0.525 s. The value stays under 1200, which
        // keeps float precision for the fast sines.
        float time = (entity.getLevel().getGameTime() % 24000L + partialTick) / 20f;
        float dist = (float) camera.distanceTo(coreLocal);
        JetForgeTimeline fx = JetForgeTimeline.of(entity, partialTick);
        // far turns true past 96 blocks and is what most helpers use to cut segment counts and
        // skip fine detail.
        Frame frame = new Frame(poseStack.last(), coreLocal, axis, new Vec3(0, 1, 0), camera, time, dist, dist > 96f);

        if (fx.active()) {
            // The jet path runs in world coordinates from 14 blocks behind the core to 30 ahead,
            // covering the backward cone (up to 13.2) and the forward jet (up to STOP_S).
            GlowDepth.jetPath(core, core.subtract(axis.scale(14)), core.add(axis.scale(30)));
        }
        // One group per core position; both buffer sources below come from it and differ only in
        // the flag.
        GlowDepth.JetGroup group = GlowDepth.group(core);
        MultiBufferSource bandFlat = GlowDepth.additive(bufferSource, group, false);
        MultiBufferSource bandDepth = GlowDepth.additive(bufferSource, group, true);
        // Wrapped in Lazy so a buffer is only fetched once a helper actually emits a vertex.
        Lazy glowFlat = new Lazy(bandFlat, JetForgeRenderTypes.GLOW);
        Lazy glowDepth = new Lazy(bandDepth, JetForgeRenderTypes.GLOW);
        // beam() may return null; then both beam lazies stay null and pathTube and drawField fall
        // back to plain coloured vertices on the glow consumer.
        RenderType beamType = JetForgeRenderTypes.beam();
        Lazy beamFlat = beamType == null ? null : new Lazy(bandFlat, beamType);
        Lazy beamDepth = beamType == null ? null : new Lazy(bandDepth, beamType);
        // If the camera is on the forward side of the core (offset dotted with the axis >= 0), the
        // forward jet goes to the depth buffers and the backward one to the flat buffers; on the
        // other side the roles swap.
        Sides sides = camera.subtract(coreLocal).dot(axis) >= 0.0
                ? new Sides(glowDepth, beamDepth, glowFlat, beamFlat)
                : new Sides(glowFlat, beamFlat, glowDepth, beamDepth);
        // Flat glow receives quads behind the core and depth glow those in front, per DepthSplit's
        // far/near argument order.
        DepthSplit depthSplit = new DepthSplit(glowFlat, glowDepth, coreLocal.subtract(camera), mc.gameRenderer.getMainCamera().rotation());
        // Any preset other than FAST counts as high quality, which adds the outermost jet layer
        // and wider infall halos.
        boolean highQuality = mc.options.graphicsPreset().get() != GraphicsPreset.FAST;

        // The core can show before formation, which is why this runs ahead of the formed check.
        if (entity.shownCore()) {
            drawCore(entity, frame, fx, core, bufferSource, glowFlat);
        }

        if (!entity.formed()) return;
        // Ignition applies only when blackHole() is 1; the floor of 0.001 makes ignition positive
        // from the first frame, so drawIgnition runs even at progress 0.
        float ignition = entity.blackHole() == 1 ? Math.max(0.001f, entity.ignitionProgress()) : 0f;
        // ignitionA ramps over the first 0.375 of ignition and ignitionB from 0.375 to 0.85; at
        // ignition 0.6, A = 1 and B = 0.225 / 0.475 ≈ 0.47.
        float ignitionA = Mth.clamp(ignition / 0.375f, 0f, 1f);
        float ignitionB = Mth.clamp((ignition - 0.375f) / 0.47500002f, 0f, 1f);
        // Weighted toward the second stage: at A = 1 and B = 0.47 the coils sit at 0.25 + 0.75 ×
        // 0.47 ≈ 0.6.
        float coilLevel = ignition > 0f ? (0.25f * ignitionA + 0.75f * ignitionB) : 0f;
        // Coils are drawn whenever the forge is formed, at least at their floor brightness.
        drawCoils(frame, fx, depthSplit, coilLevel);
        if (ignition > 0f) {
            drawIgnition(frame, beamFlat, glowFlat, core, ignition, entity.ignitionCharged(), backSide, pos, origin, bufferSource);
        }

        // One-shot flash right after formation.
        if (entity.shownCore() && entity.formedAge() >= 0 && entity.formedAge() < FLASH_TICKS) {
            // formedAge below zero means no flash; at age 15 and partial 0 the flash is at 15 / 30
            // = 0.5.
            drawFormationFlash(frame, glowFlat, (entity.formedAge() + partialTick) / FLASH_TICKS);
        }

        // During ignition the infall follows ignitionB, unless the timeline's phase feed is
        // stronger.
        float feed = Math.max(ignition > 0f ? ignitionB : 0f, feedStrength(fx));
        if (feed > 0.01f) {
            drawInfall(frame, beamFlat, glowFlat, feed, highQuality);
        }

        if (fx.active()) {
            // While stalled the jets flicker: the product of two sines lies in -1..1, so stutter
            // swings between 0.05 and 0.65; otherwise it is 1.
            float stutter = fx.stalled()
                    ? 0.35f + 0.3f * Mth.sin(time * 37f) * Mth.sin(time * 13f)
                    : 1f;
            drawJets(frame, fx, sides, stutter, highQuality);
            drawCollimators(frame, fx, depthSplit, stutter);
            drawBeacons(frame, fx, glowFlat, backSide, pos, origin);
            drawField(frame, fx, beamFlat, glowFlat, backSide, pos, origin);
            drawSinks(frame, fx, depthSplit, stutter);
            drawImpact(frame, fx, depthSplit, stutter);
            // drawMaterial pushes and pops its own pose, so the pose held in frame is unchanged
            // for drawFinish after it.
            drawMaterial(entity, frame, fx, poseStack, bufferSource, depthSplit, backSide, pos, origin, partialTick);
            // The finish target is 24 blocks along the axis from the core, in world coordinates,
            // the same spot as TARGET_S.
            drawFinish(frame, fx, depthSplit, core.add(axis.scale(24.0)));
        }
    }

    /**
     * The black hole at the core. When {@link GravitationalLensing} doesn't take
     * it, a plain sphere and disk are drawn instead.
     */
    private void drawCore(JetForgeBlockEntity entity, Frame frame, JetForgeTimeline fx,
                          Vec3 core, MultiBufferSource buffer, VertexConsumer flat) {
        float radius = 0.32717475f * 2.2f;
        // At power 0 denseness is 0.55 and at power 1 it is 1.95.
        float denseness = 0.55f + 1.4f * fx.power();
        // Brighten with the finish flash.
        if (fx.finish() >= 0f) {
            // The boost starts at 1.2 and falls linearly to 0 at finish 10; at finish 5 it adds
            // 0.6.
            denseness += 1.2f * Math.max(0f, 1f - fx.finish() / 10f);
        }
        // Takes the core in world coordinates, unlike the corner-relative geometry drawn below.
        boolean ok = GravitationalLensing.addBlackHole(
                core,
                radius,
                1f,
                LENS_REGION,
                frame.axis(),
                0.93500006f,
                DISK_OUTER,
                0.45f,
                denseness,
                swirlClock(entity, frame.time(), fx.power())
        );
        // When lensing accepted the hole, the sphere and disk below are skipped.
        if (ok) return;

        VertexConsumer buf = FxDraw.glow(buffer);
        // A fresh PoseStack seeded with the frame's matrices lets the sphere be translated to the
        // core without pushing onto the caller's stack.
        PoseStack local = new PoseStack();
        local.last().pose().set(frame.pose().pose());
        local.last().normal().set(frame.pose().normal());
        local.translate(frame.origin().x, frame.origin().y, frame.origin().z);
        FxDraw.sphere(local.last(), buf, 0.63750005f, 0, 15728880);
        // Disk alpha runs from 0.25 × 220 = 55 at power 0 to 0.75 × 220 = 165 at power 1.
        float disk = Mth.clamp(0.25f + 0.5f * fx.power(), 0f, 1f);
        disc(frame, flat, frame.origin(), frame.axis(), 0.93500006f, DISK_OUTER, 48, WARM, (int) (220 * disk), 0, 0);
        // Even the fallback registers a plain lens with the same radius.
        GravitationalLensing.add(core, radius, 1f, LENS_REGION);
    }

    /**
     * The disk's rotation angle, accumulated per frame rather than computed
     * from the time, so changes in spin speed don't make it jump.
     */
    private final Map<JetForgeBlockEntity, float[]> swirlClocks = new WeakHashMap<>();

    /**
     * clock[0] is the last time seen and clock[1] the angle; the first call seeds the time, so the
     * first step is zero. Time wraps once a day, which makes time - clock[0] negative; the clamp
     * turns that into no step rather than a jump backwards. Speed is 0.4 + 1.6 × power radians per
     * second: at power 0.5 and a 0.05 s frame the angle grows by 0.06. The modulo keeps the angle
     * inside a fixed range.
     */
    private float swirlClock(JetForgeBlockEntity entity, float time, float power) {
        // Keys are held weakly, so an entity's clock can go once nothing else references that
        // block entity.
        float[] clock = swirlClocks.computeIfAbsent(entity, key -> new float[] {time, 0f});
        // Clamp the step so a long stall can't spin the disk far.
        float delta = Mth.clamp(time - clock[0], 0f, 1f);
        clock[0] = time;
        clock[1] += delta * (0.4f + 1.6f * power);
        clock[1] %= 2.0943952f;
        // Never exactly zero.
        return Math.max(clock[1], 0.001f);
    }

    /** One pulsing ring on each coil; the two coils turn in opposite directions. */
    private void drawCoils(Frame frame, JetForgeTimeline fx, VertexConsumer stroke, float coilLevel) {
        // Coils never go fully dark: brightness runs from 0.12 to 0.9 with the larger of power and
        // coilLevel.
        float floor = 0.12f + 0.78f * Math.max(fx.power(), coilLevel);
        for (int i = 0; i < 2; i++) {
            // Layout x is shifted by 14 to be relative to the core, as RING_S does for the lenses.
            float x = JetForgeLayout.COIL_X[i] - 14f;
            Vec3 center = frame.origin().add(frame.axis().scale(x));
            float radius = 7.0f;
            float band = 0.62f;
            int segments = frame.far() ? 32 : 72;
            // Coil 0 turns one way and coil 1 the other; speed rises from 1.5 to 7.5 with power.
            float speed = (i == 0 ? 1f : -1f) * (1.5f + 6.0f * fx.power());
            // The band spans radius 7 ± 0.62, with six bright lobes that move as time × speed
            // grows.
            ringSegments(frame, stroke, center, frame.axis(), radius - band, radius + band, segments, CYAN, floor, frame.time() * speed, 6);
        }
    }

    /** Jet radius without any collimator, widening with distance from the core. */
    private static float wideRadius(float shaderS) {
        // Grows 0.26 per block from 0.36 at the core; at 10 blocks it is 2.96. Abs lets the
        // backward side use it too.
        return 0.36f + 0.26f * Math.abs(shaderS);
    }

    /** Extent of the lens effect around the core. */
    static final float LENS_REGION = 5f;

    /** Jet radius with every collimator charged, narrowing from lens to lens. */
    private static float narrowRadius(float shaderS) {
        // Flat at 0.40 up to 0.8, then widening to 1.2 by 4; at 2.4 it is 0.8. From there it
        // narrows linearly to each lens's pinch (0.90, 0.55, 0.28) and stays at 0.28 past the last
        // lens. Each span divides by a lens gap, so the lenses must sit beyond 4 and in increasing
        // order.
        if (shaderS < 4f) {
            return Mth.lerp(Mth.clamp((shaderS - 0.8f) / 3.2f, 0f, 1f), 0.40f, 1.2f);
        }
        if (shaderS < RING_S[0]) {
            return Mth.lerp((shaderS - 4f) / (RING_S[0] - 4f), 1.2f, 0.90f);
        }
        if (shaderS < RING_S[1]) {
            return Mth.lerp((shaderS - RING_S[0]) / (RING_S[1] - RING_S[0]), 0.90f, 0.55f);
        }
        if (shaderS < RING_S[2]) {
            return Mth.lerp((shaderS - RING_S[1]) / (RING_S[2] - RING_S[1]), 0.55f, 0.28f);
        }
        return 0.28f;
    }

    /** Radius the jet is pinched to at each collimator. */
    private static final float[] PINCHED = {0.90f, 0.55f, 0.28f};

    /**
     * How long, in units of punchAge, a closing lens's punch is drawn.
     */
    static final float PUNCH_TICKS = 24f;
    /**
     * Length in ticks of the formation flash that render starts.
     */
    static final int FLASH_TICKS = 30;

    /**
     * How focused the jet is at {@code shaderS}. Past each collimator the focus
     * can only rise as far as that ring and every earlier one are charged.
     */
    private static float focusAt(JetForgeTimeline fx, float shaderS) {
        // Before the first lens, focus rises with distance to at most 0.45 of that lens's charge.
        float held = 0.45f * fx.ring(0) * Mth.clamp(shaderS / RING_S[0], 0f, 1f);
        float gate = 1f;
        for (int i = 0; i < 3; i++) {
            // gate is the smallest charge of this lens and all earlier ones, so an uncharged lens
            // caps every later one.
            gate = Math.min(gate, fx.ring(i));
            // The weight is ease of a value that is 0 at 1.5 blocks before the lens and 1 at 0.5
            // past it; focus only moves upward, toward gate. With all three rings at 1, focus past
            // the last lens reaches 1.
            held = Mth.lerp(JetForgeTimeline.ease((shaderS - RING_S[i] + 1.5f) / 2f), held, Math.max(held, gate));
        }
        return held;
    }

    /**
     * Starts from the wide cone and narrows lens by lens; each step takes min(radius, …), so no
     * lens widens the jet.
     */
    private static float radiusAt(JetForgeTimeline fx, float shaderS) {
        float radius = wideRadius(shaderS);
        if (shaderS < RING_S[0]) {
            // Before the first lens the jet moves up to 60% of the way to the narrow profile,
            // scaled by that lens's charge.
            radius = Mth.lerp(0.6f * fx.ring(0) * JetForgeTimeline.ease(shaderS / RING_S[0]), radius, narrowRadius(shaderS));
        }
        float gate = 1f;
        for (int i = 0; i < 3; i++) {
            gate = Math.min(gate, fx.ring(i));
            // Each lens pinches toward the larger of its pinch radius and the narrow profile,
            // weighted by the ease around the lens times the gate, so an uncharged earlier lens
            // stops the pinching of later ones.
            radius = Mth.lerp(
                    JetForgeTimeline.ease((shaderS - RING_S[i] + 1.5f) / 2f) * gate,
                    radius,
                    Math.min(radius, Math.max(PINCHED[i], narrowRadius(shaderS)))
            );
        }
        return radius;
    }

    private void drawJets(Frame frame, JetForgeTimeline fx, Sides sides, float stutter, boolean highQuality) {
        // Nothing is drawn while the jet is off.
        if (fx.jet() <= 0.001f) return;
        // 72 segments within 48 blocks, 40 up to 96, and 24 beyond.
        int segments = frame.dist() < 48f ? 72 : (frame.far() ? 24 : 40);

        // Forward jet: grows with the jet strength and reaches the stop once focused.
        float reach = 4f + 9f * fx.jet();
        // The end slides from reach (4 to 13 with the jet) toward STOP_S as focus rises; the
        // factor 1.15 makes the ease argument reach 1 at focus ≈ 0.87.
        float exitS = Mth.lerp(JetForgeTimeline.ease(fx.focus() * 1.15f), reach, STOP_S);
        // Only in phase 4 does the jet breathe, by ±12% at about one cycle per second.
        float pulse = fx.phase() == 4 ? 1f + 0.12f * Mth.sin(frame.time() * 6.3f) : 1f;
        float[] s = new float[segments + 1];
        float[] r = new float[s.length];
        float[] alpha = new float[s.length];
        float[] focus = new float[s.length];
        for (int i = 0; i <= segments; i++) {
            // Samples run evenly from 0.9 blocks off the core to exitS.
            float along = 0.9f + (exitS - 0.9f) * i / segments;
            float focused = focusAt(fx, along);
            s[i] = along;
            focus[i] = focused;
            // The radius is 60% of the profile at jet 0 and 100% at jet 1.
            r[i] = radiusAt(fx, along) * pulse * (0.6f + 0.4f * fx.jet());
            // hold fades the jet out over the last 2.5 blocks before exitS.
            float hold = 1f - JetForgeTimeline.ease((along - (exitS - 2.5f)) / 2.5f);
            // Dimmer past the target.
            if (along > 24.4f) hold *= 0.25f;
            alpha[i] = hold * fx.jet() * stutter;
        }
        // Sign 1 places the samples along +axis.
        tube(frame, sides.beam(1f), sides.glow(1f), s, r, alpha, focus, 1, highQuality);

        // Backward cone: half the segments, widening and flaring near its end.
        int back = segments / 2;
        // The backward cone gets half the forward segments; its reach is 3 + 10 × jet, capped at
        // 13.2, so 13 at jet 1.
        float backReach = Math.min(13.2f, 3f + 10f * fx.jet());
        float[] sb = new float[back + 1];
        float[] rb = new float[sb.length];
        float[] ab = new float[sb.length];
        float[] fb = new float[sb.length];
        for (int i = 0; i <= back; i++) {
            float along = 0.9f + (backReach - 0.9f) * i / back;
            sb[i] = along;
            // Base radius grows 0.27 per block, capped at 2.7; flare eases in from 10 blocks over
            // the next 3.2, adding up to 0.5 to the radius and dimming alpha by up to 45%, with
            // the total radius capped at 3.1.
            float base = Math.min(2.7f, 0.38f + 0.27f * along);
            float flare = JetForgeTimeline.ease((along - 10f) / 3.2f);
            rb[i] = Math.min(base + 0.5f * flare, 3.1f) * (0.6f + 0.4f * fx.jet());
            ab[i] = fx.jet() * stutter * (1f - 0.45f * flare);
            // Zero focus keeps the backward cone in the unfocused widths and colours of every
            // layer.
            fb[i] = 0f;
        }
        // Sign -1 mirrors the samples onto -axis.
        tube(frame, sides.beam(-1f), sides.glow(-1f), sb, rb, ab, fb, -1, highQuality);
    }

    /** A jet along the axis as three nested layers; the outermost only at high quality. */
    private void tube(Frame frame, @Nullable VertexConsumer beam, VertexConsumer glow, float[] s, float[] r, float[] alpha, float[] focus, int sign, boolean highQuality) {
        int count = s.length;
        Vec3[] path = new Vec3[count];
        for (int i = 0; i < count; i++) {
            // s values stay positive; sign turns them into positions on the chosen side of the
            // core.
            path[i] = frame.origin().add(frame.axis().scale(s[i] * sign));
        }

        // 8 sides when far, 12 when near.
        int sides = frame.far() ? 8 : 12;
        // Low quality starts at layer 1, dropping the widest halo.
        for (int layer = highQuality ? 0 : 1; layer < 3; layer++) {
            float[] layerRadius = new float[count];
            float[] strength = new float[count];
            int[] color = new int[count];
            for (int i = 0; i < count; i++) {
                // Width, alpha and colour are derived per sample from focus, so a layer's look
                // varies along the jet.
                layerRadius[i] = layerWidth(layer, r[i], focus[i]);
                strength[i] = alpha[i] * layerAlpha(layer, focus[i]);
                color[i] = layerColor(layer, focus[i]);
            }
            // The value passed on only sets pathTube's v band: the outer halo gets band 2 (v 8),
            // the middle layer band 0 (v 0), the core band 1 (v 4).
            pathTube(frame, beam, glow, path, layerRadius, strength, color, s, layer == 0 ? 2 : layer == 1 ? 0 : 1, sides);
        }
    }

    /**
     * Builds a ring of sides + 1 points around each path sample, the last repeating the first to
     * close the tube, then emits one quad between each pair of neighbouring rings. With a beam
     * consumer the vertices carry u = s and v = band + wall term for the shader; without one,
     * alpha alone shapes the glow.
     */
    private static void pathTube(Frame frame, @Nullable VertexConsumer beam, VertexConsumer glow, Vec3[] path, float[] r,
                                 float[] alpha, int[] color, float[] s, int layer, int sides) {
        int count = path.length;
        Vec3[][] ring = new Vec3[count][sides + 1];
        float[][] depth = new float[count][sides + 1];
        Vec3 prevNormal = null;
        for (int i = 0; i < count; i++) {
            // Parallel transport keeps the ring orientation stable along the path.
            Vec3 tangentRaw = path[Math.min(count - 1, i + 1)].subtract(path[Math.max(0, i - 1)]);
            // Coincident neighbours give no direction, so the axis is used instead.
            Vec3 tangent = tangentRaw.lengthSqr() < 1.0e-8 ? frame.axis() : tangentRaw.normalize();
            // Removing the tangent component from the previous normal carries it along the curve
            // without twisting.
            if (prevNormal != null) prevNormal = prevNormal.subtract(tangent.scale(prevNormal.dot(tangent)));
            // The first ring, or a normal that collapsed on a sharp turn, starts from a fresh
            // basis.
            if (prevNormal == null || prevNormal.lengthSqr() < 1.0e-6) prevNormal = basis(tangent)[0];
            else prevNormal = prevNormal.normalize();
            Vec3 normal = prevNormal;
            Vec3 binormal = tangent.cross(normal).normalize();
            // Perpendicular to both the tangent and the view ray, so it points across the tube on
            // screen.
            Vec3 toCam = tangent.cross(path[i].subtract(frame.cam()));
            Vec3 up = toCam.lengthSqr() < 1.0e-8 ? normal : toCam.normalize();
            for (int ring_i = 0; ring_i <= sides; ring_i++) {
                float angle = Mth.TWO_PI * ring_i / sides;
                Vec3 normals = normal.scale(Mth.cos(angle)).add(binormal.scale(Mth.sin(angle)));
                ring[i][ring_i] = path[i].add(normals.scale(r[i]));
                // depth is ±1 on the tube's screen edges and 0 where the surface faces toward or
                // away from the camera.
                depth[i][ring_i] = (float) normals.dot(up);
            }
        }

        // Bands 4 apart keep the layers separate in v, with the wall term spreading each over ±1.
        float vBase = 4.0f * layer;
        for (int i = 0; i < count - 1; i++) {
            // Segments where both ends are nearly invisible are skipped.
            if (alpha[i] <= 0.002f && alpha[i + 1] <= 0.002f) continue;
            for (int j = 0; j < sides; j++) {
                // Corners go ring i, j → j+1 → ring i+1, j+1 → j: one quad per cell, as
                // DepthSplit's grouping needs.
                int[][] quad = {{i, j}, {i, j + 1}, {i + 1, j + 1}, {i + 1, j}};
                for (int[] idx : quad) {
                    float walls = depth[idx[0]][idx[1]];
                    if (beam != null) {
                        // u is the distance along the path and v the band plus wall term.
                        uv(beam, frame, ring[idx[0]][idx[1]], color[idx[0]], alpha[idx[0]] * 0.55f, s[idx[0]], vBase + walls);
                    } else {
                        // 1 - walls² is 1 on the centre line and 0 on the silhouette, so the glow
                        // fades toward the edges; walls 0.5 keeps 75%.
                        col(glow, frame, ring[idx[0]][idx[1]], color[idx[0]], alpha[idx[0]] * 0.45f * (1f - walls * walls));
                    }
                }
            }
        }
    }

    /**
     * Layer 0 is the halo, 1 the body and 2 the core. At r 1 and focus 1 they are 1.8, 0.8 and 0.5
     * wide; at focus 0 they are 2.4, 1.05 and 0.28, so focusing thins halo and body and thickens
     * the core.
     */
    private static float layerWidth(int layer, float r, float focus) {
        return switch (layer) {
            case 0 -> r * (2.4f - 0.6f * focus);
            case 1 -> r * (1.05f - 0.25f * focus);
            default -> r * (0.28f + 0.22f * focus);
        };
    }

    /**
     * Focus blends each layer from its unfocused colour to its focused one.
     */
    private static int layerColor(int layer, float focus) {
        return switch (layer) {
            case 0 -> FxDraw.lerpRgb(0x6A70FF, 0x8CD2FF, focus);
            case 1 -> FxDraw.lerpRgb(0x7EA0FF, 0xBFE6FF, focus);
            default -> FxDraw.lerpRgb(0xFFC48C, WHITE, focus);
        };
    }

    /**
     * The body dims from 0.85 to 0.4 as focus rises while the core goes from 0.35 up to 1.2; col
     * clamps the final alpha to 255.
     */
    private static float layerAlpha(int layer, float focus) {
        return switch (layer) {
            case 0 -> 0.3f + 0.25f * focus;
            case 1 -> 0.85f - 0.45f * focus;
            default -> 0.35f + 0.85f * focus;
        };
    }

    /** Unit vector across the axis and the view ray, so a ribbon along the axis faces the camera. */
    private static Vec3 side(Frame frame, Vec3 point) {
        // The cross product with the axis is zero when looking straight along it; then world up is
        // used.
        Vec3 toPoint = point.subtract(frame.cam());
        Vec3 cross = frame.axis().cross(toPoint);
        double len = cross.length();
        return len < 1.0e-4 ? frame.up() : cross.scale(1.0 / len);
    }

    /** Additive ribbon between two points, with its own half-width, colour and alpha at each end. */
    private static void ribbonGlow(Frame frame, VertexConsumer buf, Vec3 a, Vec3 b, float widthA, float widthB,
                                   int colorA, int colorB, float alphaA, float alphaB) {
        // Each end's half-width scales its own side vector, so a ribbon can taper.
        Vec3 sideA = side(frame, a).scale(widthA);
        Vec3 sideB = side(frame, b).scale(widthB);
        // Two quads, one per side: each runs from the centre line at full alpha to an edge at
        // alpha 0, so the ribbon is brightest along its middle.
        for (int end = -1; end <= 1; end += 2) {
            col(buf, frame, a, colorA, alphaA);
            col(buf, frame, a.add(sideA.scale(end)), colorA, 0f);
            col(buf, frame, b.add(sideB.scale(end)), colorB, 0f);
            col(buf, frame, b, colorB, alphaB);
        }
    }

    /** The collimators: a charge band on each lens, the punch when a lens closes, and arcs on charged lenses. */
    private void drawCollimators(Frame frame, JetForgeTimeline fx, VertexConsumer stroke, float stutter) {
        for (int i = 0; i < 3; i++) {
            float charge = fx.ring(i);
            // Through phase 2 every lens glows faintly at 15% of power even without charge.
            float ambient = fx.phase() <= 2 ? 0.15f * fx.power() : 0f;
            float brightness = Math.max(charge, ambient) * stutter;
            Vec3 center = frame.origin().add(frame.axis().scale(RING_S[i]));
            float lens = JetForgeLayout.LENS_R[i];

            // The punch is drawn before the brightness check, so a lens fires even with no visible
            // band.
            float age = punchAge(fx, i);
            if (age >= 0f && age < PUNCH_TICKS) punch(frame, stroke, center, lens, i, age, stutter);

            if (brightness <= 0.01f) continue;
            // The band spans lens − 0.62 to lens + 0.55, with four lobes whose phase advances at
            // 4, 6 and 8 per second for lenses 0, 1 and 2.
            ringSegments(frame, stroke, center, frame.axis(), lens - 0.62f, lens + 0.55f,
                    (frame.far()) ? 24 : 56, 0xA8E4FF, 0.85f * brightness, frame.time() * (4f + i * 2f), 4);

            // Arcs appear only when near and past 30% charge; they reach 1.2 times the narrow
            // radius at the lens.
            if (!frame.far() && charge > 0.3f) {
                arcs(frame, stroke, center, lens, narrowRadius(RING_S[i]) * 1.2f, i, charge * stutter);
            }
        }
    }

    /** Ticks since collimator {@code i} closed during phase 3, or -1 outside that phase. */
    static float punchAge(JetForgeTimeline fx, int i) {
        // In phase 3 focus runs 0..1 and lens i closes at focus i / 3, so the lenses close 30
        // ticks apart. At focus 0.5 lens 1 is (0.5 − 0.333) × 90 ≈ 15 ticks old and lens 2 is
        // negative, so not yet drawn.
        return fx.phase() == 3 ? (fx.focus() - i / 3f) * 90f : -1f;
    }

    /** The burst fired when a lens closes: a flash, two shock rings, sparks off the rim and a bead sent on to the next lens. */
    private void punch(Frame frame, VertexConsumer stroke, Vec3 center, float lens, int ring, float age, float stutter) {
        // Later lenses punch harder: 0.8, 1.0 and 1.2 for lenses 0, 1 and 2, scaled by the stall
        // flicker.
        float late = (0.8f + 0.2f * ring) * stutter;
        Vec3 axis = frame.axis();

        // Flash over the lens, gone after eight ticks.
        float discF = Math.max(0f, 1f - age / 8f);
        // At age 4 discF is 0.5; alphas past 255 are clamped in col.
        if (discF > 0f) {
            disc(frame, stroke, center, axis, 0f, lens + 0.4f, 48, WHITE,
                    FxSettings.flash((int) (255 * discF * late)), FxSettings.flash((int) (180 * discF * late)), 0);
            // A fainter veil widening outside the rim.
            float veil = lens + 1.6f + 2.4f * (1f - discF);
            disc(frame, stroke, center, axis, lens + 0.4f, veil, 48, 0xCFEFFF,
                    FxSettings.flash((int) (170 * discF * late)), 0, 0);
        }

        // Two shock rings racing outward, the second three ticks later.
        for (int k = 0; k < 2; k++) {
            // Ring 0 runs from age 0 over 16 ticks, ring 1 from age 3 over 22; t outside 0..1
            // means not yet started or already done.
            float t = (age - k * 3) / (k == 0 ? 16f : 22f);
            if (t < 0f || t >= 1f) continue;
            // Ease-out: at t 0.5 the ring is 75% of its way out.
            float ease = 1f - (1f - t) * (1f - t);
            float r = lens + (k == 0 ? 9.0f : 6.5f) * ease;
            float width = (k == 0 ? 0.45f : 0.7f) * (1f - 0.6f * t);
            int base = k == 0 ? WHITE : CYAN;
            float a = (1f - t) * late;
            // Two discs per ring, one fading in toward the leading radius r and one fading out
            // beyond it, so the ring is sharpest at r.
            disc(frame, stroke, center, axis, r - width, r, frame.far() ? 32 : 72, base,
                    0, (int) (255 * a), 0);
            disc(frame, stroke, center, axis, r, r + width * 0.5f, frame.far() ? 32 : 72, base,
                    (int) (255 * a), 0, 0);
        }

        // Sparks thrown off the rim.
        float streak = age / (PUNCH_TICKS * 0.5f);
        // Sparks last half the punch, 12 ticks, and only when near.
        if (!frame.far() && streak < 1f) {
            Vec3[] tangent = basis(axis);
            // Seeded by lens, so the same 22 sparks appear on every frame of a punch and move
            // rather than reshuffle.
            RandomSource rng = RandomSource.create(ring * 7919L + 17L);
            // Spark reach eases out to 6.5 blocks.
            float reach = 6.5f * (1f - (1f - streak) * (1f - streak));
            for (int bolt = 0; bolt < 22; bolt++) {
                // Sparks are spread evenly around the rim, each jittered by up to 0.7 of its slot.
                float roll = (bolt + rng.nextFloat() * 0.7f) * Mth.TWO_PI / 22f;
                float len = reach * (0.55f + 0.45f * rng.nextFloat());
                Vec3 out = tangent[0].scale(Mth.cos(roll)).add(tangent[1].scale(Mth.sin(roll)));
                Vec3 a = center.add(out.scale(lens + 0.3f + len * 0.35f)).add(axis.scale((rng.nextFloat() - 0.5f) * 0.6f));
                Vec3 b = center.add(out.scale(lens + 0.3f + len)).add(axis.scale(len * 0.25f));
                float fade = (1f - streak) * late;
                // Wide band plus a hotter narrow core.
                ribbonGlow(frame, stroke, a, b, 0.18f, 0.04f, 0xBFE8FF, CYAN, 0.6f * fade, 0f);
                ribbonGlow(frame, stroke, a, b, 0.06f, 0.01f, WHITE, WHITE, fade, 0f);
            }
        }

        // A bead travelling from this lens to the next one, or to the target.
        float fly = age / 10f;
        // The bead flies for 10 ticks with smoothstep easing; from the last lens it goes to the
        // target.
        if (fly < 1f) {
            float next = ring < 2 ? RING_S[ring + 1] : TARGET_S;
            float s = Mth.lerp(fly * fly * (3f - 2f * fly), RING_S[ring], next);
            Vec3 bead = frame.origin().add(axis.scale(s));
            float v = (1f - fly * 0.7f) * late;
            disc(frame, stroke, bead, axis, 0f, 1.1f, 32, WHITE, (int) (255 * v), 0, 0);
            disc(frame, stroke, bead, axis, 0f, 2.2f, 32, CYAN, (int) (150 * v), 0, 0);
            ribbonGlow(frame, stroke, bead.subtract(axis.scale(2.5)), bead, 0.05f, 0.9f, CYAN, WHITE, 0f, v);
        }
    }

    /**
     * Jagged bolts from a lens rim.
     *
     * <p>The seed changes every three ticks, so the bolts jump rather than
     * flicker every frame.
     */
    private void arcs(Frame frame, VertexConsumer stroke, Vec3 center, float lens, float reach, int ring, float luminance) {
        Vec3[] tangent = basis(frame.axis());
        // time × 20 / 3 counts three-tick steps; its integer part changes the seed every three
        // ticks, mixed with the lens index so lenses differ.
        RandomSource rng = RandomSource.create((int) (frame.time() * 20f / 3f) * 31L + ring * 977L);
        for (int bolt = 0; bolt < 3; bolt++) {
            float roll = rng.nextFloat() * Mth.TWO_PI;
            Vec3 out = tangent[0].scale(Mth.cos(roll)).add(tangent[1].scale(Mth.sin(roll)));
            Vec3 start = center.add(out.scale(lens - 0.55f));
            Vec3 end = center.add(out.scale(reach)).add(frame.axis().scale(0.6f + rng.nextFloat() * 1.2f));
            Vec3 previous = start;
            int steps = 7;
            // Seven steps per bolt; every step but the last is jittered, by up to 0.32 scaled by a
            // sine that peaks mid-bolt, so both ends stay pinned.
            for (int step = 1; step <= steps; step++) {
                float fraction = step / (float) steps;
                Vec3 point = start.lerp(end, fraction);
                if (step < steps) {
                    float spread = 0.32f * Mth.sin(fraction * Mth.PI);
                    point = point.add(tangent[0].scale((rng.nextFloat() - 0.5f) * spread * 2f))
                            .add(tangent[1].scale((rng.nextFloat() - 0.5f) * spread * 2f))
                            .add(frame.axis().scale((rng.nextFloat() - 0.5f) * spread));
                }
                // A wide dim ribbon under a narrow bright one for each step.
                ribbonGlow(frame, stroke, previous, point, 0.16f, 0.16f, 0x9FD8FF, 0x9FD8FF, 0.5f * luminance, 0.5f * luminance);
                ribbonGlow(frame, stroke, previous, point, 0.05f, 0.05f, WHITE, WHITE, 1f * luminance, 1f * luminance);
                previous = point;
            }
        }
    }

    /** Beacon lights with orbiting streaks; faster and pulsing while priming or stalled, red when stalled. */
    private void drawBeacons(Frame frame, JetForgeTimeline fx, VertexConsumer flat, Direction back,
                             BlockPos pos, Vec3 origin) {
        // Priming (phase 1) and a stall both speed up the spin and make the light pulse.
        boolean falling = fx.phase() == 1 || fx.stalled();
        float spin = frame.time() * (falling ? 5.5f : 2.0f);
        // The pulse is 0.55 ± 0.45, dipping to 0.1; steady light is 0.6.
        float luminance = falling ? (0.55f + 0.45f * Mth.sin(frame.time() * 14f)) : 0.6f;

        // (local x, y, local z) of each beacon body; glow sits just below it.
        double[][] beacons = {{14.0, 15.75, 8.0}, {35.0, 11.75, 5.0}, {35.0, 11.75, 11.0}, {41.0, 11.75, 5.0}, {41.0, 11.75, 11.0}};
        // Red only for a stall outside priming; otherwise amber.
        int heat = fx.stalled() && fx.phase() != 1 ? 0xFF4A30 : AMBER;
        for (int bi = 0; bi < beacons.length; bi++) {
            // Layout coordinates are turned into world positions and then made corner-relative;
            // the glow sits half a block below each body.
            Vec3 bCenter = JetForgeLayout.at(pos, back, beacons[bi][0], beacons[bi][1] - 0.5, beacons[bi][2]).subtract(origin);
            glowBox(frame, flat, bCenter, 0.16f, heat, (int) (255 * luminance));

            billboard(frame, flat, bCenter, 0.9f, heat, (int) (150 * luminance));
            if (!frame.far()) {
                // Each beacon is offset by 1.3 rad so they don't spin in step; its two streaks
                // point opposite ways and tilt slightly down.
                float deg = spin + bi * 1.3f;
                for (int i = 0; i < 2; i++) {
                    float ang = deg + i * Mth.PI;
                    Vec3 dir = new Vec3(Mth.cos(ang), -0.08, Mth.sin(ang)).normalize();
                    ribbonGlow(frame, flat, bCenter, bCenter.add(dir.scale(3.2)), 0.08f, 0.9f, heat, heat, 0.45f * luminance, 0f);
                }
            }
        }
    }

    /**
     * Four glowing panes around the field at the target. On the side facing the
     * camera only their edges glow.
     */
    private void drawField(Frame frame, JetForgeTimeline fx, @Nullable VertexConsumer thick, VertexConsumer flat,
                           Direction back, BlockPos pos, Vec3 origin) {
        // Fades in with prime and out as cool goes from 0.6 to 1.
        float lit = JetForgeTimeline.ease(fx.prime())
                * (1f - JetForgeTimeline.ease((fx.cool() - 0.6f) / 0.4f));
        // Dimmed to 55% in phases 3 to 5.
        if (fx.phase() >= 3 && fx.phase() <= 5) lit *= 0.55f;
        // Flares up at the finish.
        if (fx.finish() >= 0f) lit = Math.min(1.2f, lit + 0.5f * Math.max(0f, 1f - fx.finish() / 8f));
        if (lit <= 0.01f) return;

        // The panes box layout x 35.5 to 40.5 and y, z 8 ± 2.55: two side walls at z = 8 ∓ 2.55,
        // then top and bottom.
        double x0 = 35.5, x1 = 40.5, r = 2.55;
        double cy = 8.0, cz = 8.0;
        Vec3[][] panes = {
                {at(pos, back, origin, x0, cy - r, cz - r), at(pos, back, origin, x1, cy - r, cz - r), at(pos, back, origin, x1, cy + r, cz - r), at(pos, back, origin, x0, cy + r, cz - r)},
                {at(pos, back, origin, x0, cy - r, cz + r), at(pos, back, origin, x1, cy - r, cz + r), at(pos, back, origin, x1, cy + r, cz + r), at(pos, back, origin, x0, cy + r, cz + r)},
                {at(pos, back, origin, x0, cy + r, cz - r), at(pos, back, origin, x1, cy + r, cz - r), at(pos, back, origin, x1, cy + r, cz + r), at(pos, back, origin, x0, cy + r, cz + r)},
                {at(pos, back, origin, x0, cy - r, cz - r), at(pos, back, origin, x1, cy - r, cz - r), at(pos, back, origin, x1, cy - r, cz + r), at(pos, back, origin, x0, cy - r, cz + r)},
        };
        int tint = fx.stalled() ? 0xFF8A50 : 0x7FD0FF;
        float span = (float) (x1 - x0);
        // The centre for facing tests is the target point 24 blocks along the axis.
        Vec3 core = frame.origin().add(frame.axis().scale(24.0));
        for (Vec3[] pane : panes) {
            // A pane whose centre lies toward the camera from that centre counts as the near side.
            boolean camSide = pane[0].add(pane[2]).scale(0.5).subtract(core)
                    .dot(frame.cam().subtract(core)) > 0.0;
            int segments = 8;
            for (int i = 0; i < segments; i++) {
                for (int j = 0; j < segments; j++) {
                    float[][] grid = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                    for (float[] texel : grid) {
                        float u = texel[0] / segments;
                        float v = texel[1] / segments;
                        Vec3 point = pane[0].add(pane[1].subtract(pane[0]).scale(u))
                                .add(pane[3].subtract(pane[0]).scale(v));
                        // edge is 0 at a pane's centre and 1 on its border; the near pane uses
                        // edge⁶, so at edge 0.5 only 1.6% shows and its middle stays clear.
                        float edge = Math.max(Math.abs(u * 2f - 1f), Math.abs(v * 2f - 1f));
                        float shape = camSide ? (float) Math.pow(edge, 6.0) : 1f;
                        if (thick != null) {
                            // u runs along the pane's length in blocks and v is 12 ± 1 across it,
                            // a band of its own for the beam shader.
                            uv(thick, frame, point, tint, 0.50f * lit * shape, u * span, 12f + (v * 2f - 1f));
                        } else {
                            // Without a beam type the pane gets a faint tint instead.
                            col(flat, frame, point, tint, 0.08f * lit * shape);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns layout coordinates into corner-relative positions.
     */
    private static Vec3 at(BlockPos pos, Direction back, Vec3 origin, double x, double y, double z) {
        return JetForgeLayout.at(pos, back, x, y, z).subtract(origin);
    }

    /** Heat glow on the sink behind the core, and on the far side of the target while the jet runs. */
    private void drawSinks(Frame frame, JetForgeTimeline fx, VertexConsumer stroke, float stutter) {
        // Heat follows the jet, or afterwards an afterglow starting at 0.5 that falls to 0 as cool
        // reaches 1.
        float heat = Math.max(fx.jet() * stutter,
                fx.cool() > 0f ? 0.5f * (1f - fx.cool()) : 0f);
        if (heat <= 0.01f) return;
        float flicker = 0.85f + 0.15f * Mth.sin(frame.time() * 9f);

        Vec3[] tangent = basis(frame.axis());
        float halfW = 3.5f;
        float halfH = 3.5f;
        // The face sits 13.48 blocks behind the core, just in front of SINK_S.
        Vec3 pane = frame.origin().add(frame.axis().scale(-13.48f));
        heatFace(frame, stroke, pane, tangent[0], tangent[1], halfW, halfH, 2.3f, heat * flicker, 1f);
        // The four walls around the sink face.
        for (int side = 0; side < 4; side++) {
            Vec3 dir = side < 2 ? tangent[0] : tangent[1];
            dir = dir.scale(side % 2 == 0 ? 1.0 : -1.0);
            Vec3 wallCenter = frame.origin().add(frame.axis().scale(-12.5))
                    .add(dir.scale(halfW - 0.02f));
            Vec3 across = side < 2 ? tangent[1] : tangent[0];
            heatWall(frame, stroke, wallCenter, across, frame.axis(), halfW, 1f, heat * flicker);
        }

        // Exit glow past the target: 70% of the jet in phase 4, 35% otherwise.
        float portGain = fx.jet() * stutter * (fx.phase() == 4 ? 0.7f : 0.35f);
        if (portGain > 0.01f) {
            heatFace(frame, stroke, frame.origin().add(frame.axis().scale(28.48f)), tangent[0], tangent[1], 2.5f, 2.5f, 1.2f, portGain, 0.8f);
        }
    }

    /** A square glow brightest at its centre, falling off with {@code sigma}; {@code hot} pushes the colour toward white. */
    private static void heatFace(Frame frame, VertexConsumer buf, Vec3 center, Vec3 u, Vec3 v,
                                 float halfW, float halfH, float sigma, float intensity, float hot) {
        // An 8 × 8 grid of quads with a Gaussian falloff; with sigma 2.3 the corner (3.5, 3.5)
        // gets exp(-24.5 / 5.29) ≈ 0.01.
        int segments = 8;
        for (int i = 0; i < segments; i++) {
            for (int j = 0; j < segments; j++) {
                float[][] grid = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for (float[] texel : grid) {
                    float uc = -halfW + (2f * halfW) * texel[0] / segments;
                    float vc = -halfH + (2f * halfH) * texel[1] / segments;
                    float falloff = (float) Math.exp(-((uc * uc + vc * vc) / (sigma * sigma)));
                    // hot scales how far the colour moves toward the pale end; falloff 0.5 with
                    // hot 0.8 blends at 0.4.
                    int color = FxDraw.lerpRgb(0xFF5A1E, 0xFFE8B0, Math.min(1f, falloff * hot));
                    col(buf, frame, center.add(u.scale(uc)).add(v.scale(vc)), color, intensity * falloff * 0.9f);
                }
            }
        }
    }

    /**
     * An 8 × 3 grid across a and b. Along a the heat is Gaussian, exp(-u² / 4); along b it falls
     * from 1 at -halfB to 0.25 at +halfB. With b as the forge axis in drawSinks, the hot end is
     * the one at the sink face.
     */
    private static void heatWall(Frame frame, VertexConsumer buf, Vec3 center, Vec3 a, Vec3 b,
                                 float halfA, float halfB, float intensity) {
        int segA = 8;
        int segB = 3;
        for (int i = 0; i < segA; i++) {
            for (int j = 0; j < segB; j++) {
                float[][] grid = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for (float[] texel : grid) {
                    float u = -halfA + (2f * halfA) * texel[0] / segA;
                    float vc = -halfB + (2f * halfB) * texel[1] / segB;
                    // Hottest at the middle of the wall and at its low end.
                    float heatG = (float) Math.exp(-u * u / 4.0) * (0.25f + 0.75f * (1f - (vc + halfB) / (2f * halfB)));
                    col(buf, frame, center.add(a.scale(u)).add(b.scale(vc)), FxDraw.lerpRgb(0xFF5A1E, 0xFFC070, heatG), intensity * heatG * 0.6f);
                }
            }
        }
    }

    /** How strongly matter feeds into the core in each phase. */
    private static float feedStrength(JetForgeTimeline fx) {
        // Ramps in over the first 40 of t in phase 2, stays full in phases 3 and 4, fades over 20
        // of t in phase 5, and is 0 otherwise.
        return switch (fx.phase()) {
            case 2 -> JetForgeTimeline.ease(fx.t() / 40f);
            case 3, 4 -> 1f;
            case 5 -> 1f - JetForgeTimeline.ease(fx.t() / 20f);
            default -> 0f;
        };
    }

    /** Four streams spiralling into the core. */
    private void drawInfall(Frame frame, @Nullable VertexConsumer thick, VertexConsumer flat,
                            float strength, boolean highQuality) {
        Vec3[] tangents = basis(frame.axis());
        int segments = frame.far() ? 20 : 40;
        int sides = frame.far() ? 6 : 8;
        for (int stream = 0; stream < 4; stream++) {
            // Streams start a quarter turn apart.
            float phase = stream * Mth.HALF_PI;
            Vec3[] path = new Vec3[segments + 1];
            float[] r = new float[path.length];
            float[] alpha = new float[path.length];
            int[] color = new int[path.length];
            float[] s = new float[path.length];
            for (int i = 0; i <= segments; i++) {
                float progress = i / (float) segments;
                // Orbit radius shrinks from 6.4 at the start to 1.05 at the core end.
                float radius = 1.05f + 5.35f * (float) Math.pow(1f - progress, 1.3);
                // Each stream winds 1.25 turns on its way in.
                float angle = phase + progress * 1.25f * Mth.TWO_PI;
                Vec3 radial = tangents[0].scale(Mth.cos(angle)).add(tangents[1].scale(Mth.sin(angle)));
                float bend = 0.6f * Mth.sin(progress * Mth.PI);
                // Even streams bow toward +axis and odd ones toward -axis, by up to 0.6 midway,
                // with the bow gone at the end.
                int signValue = stream % 2 == 0 ? 1 : -1;
                path[i] = frame.origin()
                        .add(radial.scale(radius))
                        .add(frame.axis().scale(bend * signValue * (1f - progress)));
                r[i] = (0.6f - 0.32f * progress) * (0.7f + 0.3f * strength);
                // Fades in over the first sixth of the path and loses 60% over the last 15%.
                alpha[i] = strength * Math.min(1f, progress * 6f) * (1f - 0.6f * JetForgeTimeline.ease((progress - 0.85f) / 0.15f));
                color[i] = FxDraw.lerpRgb(0xFF8A3C, 0xFFF0D8, progress);
                // s sets the beam u, from 0 to 9 along the stream.
                s[i] = progress * 9f;
            }
            // Band 0 for the stream body; the halo below uses band 2.
            pathTube(frame, thick, flat, path, r, alpha, color, s, 0, sides);

            // A wider, fainter halo along the same path.
            float[] outerR = new float[r.length];
            float[] outerAlpha = new float[alpha.length];
            int[] outerColor = new int[color.length];
            for (int i = 0; i < outerR.length; i++) {
                // The halo is 2.2 times wider at high quality, 1.6 otherwise.
                outerR[i] = r[i] * (highQuality ? 2.2f : 1.6f);
                outerAlpha[i] = alpha[i] * 0.40f;
                outerColor[i] = FxDraw.lerpRgb(0xFF6A30, 0xFFC890, i / (float) segments);
            }
            pathTube(frame, thick, flat, path, outerR, outerAlpha, outerColor, s, 2, sides);

            // Glow at the outer start of each stream.
            billboard(frame, flat, path[0], 0.75f * strength, 0xFFB070, (int) (200 * strength));
            if (!frame.far()) {
                for (int sparkle = 0; sparkle < 3; sparkle++) {
                    // Three sparkles per stream loop the path every 1 / 0.55 s, staggered by a
                    // third and by stream.
                    float t = (frame.time() * 0.55f + sparkle / 3f + stream * 0.13f) % 1f;
                    billboard(frame, flat, path[Math.min(segments, Math.round(t * segments))], 0.7f * (1f - 0.4f * t), 0xFFE8C8, (int) (130 * strength * Math.min(1f, t * 6f)));
                }
            }
        }
    }

    /**
     * Ignition: the stabilizers light up in turn, streams pull from them into
     * the core, then the core flares and turns solid.
     */
    private void drawIgnition(Frame frame, @Nullable VertexConsumer thick, VertexConsumer flat,
                              Vec3 emitter, float ignition, boolean cutoverReady, Direction back,
                              BlockPos pos, Vec3 origin, MultiBufferSource buffers) {
        // Same split as render: prime over the first 0.375, streak up to 0.85, finalFade over the
        // last 0.15.
        float prime = Mth.clamp(ignition / 0.375f, 0f, 1f);
        float streak = Mth.clamp((ignition - 0.375f) / 0.47500002f, 0f, 1f);
        float finalFade = Mth.clamp((ignition - 0.85f) / 0.15f, 0f, 1f);
        float emission = 0.25f * prime + 0.75f * streak;
        // Until the charge is ready the streams flicker between 0.1 and 1; after that they are
        // steady.
        float carrier = cutoverReady ? 1f : (0.55f + 0.45f * Mth.sin(frame.time() * 46f) * Mth.sin(frame.time() * 14f));
        int color = FxDraw.lerpRgb(0x64DCFF, 0xFFFFFF, Math.min(1f, emission + finalFade));
        Vec3 end = frame.origin();

        int[][] stabilizers = JetForgeLayout.stabilizers();
        for (int i = 0; i < stabilizers.length; i++) {
            // Stabilizer offsets are in layout coordinates around y 8, z 8.
            Vec3 source = JetForgeLayout.at(pos, back, stabilizers[i][0], 8 + stabilizers[i][1], 8 + stabilizers[i][2]).subtract(origin);
            // Stabilizers light in turn: with four stabilizers and prime 0.5, present is 2 − i, so
            // the first two are lit and the rest are off.
            float present = Mth.clamp(prime * stabilizers.length - i, 0f, 1f);
            if (present > 0f) {
                billboard(frame, flat, source, 0.9f + 0.6f * emission, color, (int) (200 * present));
                glowBox(frame, flat, source, 0.55f, color, (int) (90 * present));
            }
            if (streak > 0f) {
                // As finalFade nears 1 each source is drawn in toward the core, ending at 18% of
                // its distance.
                Vec3 pulled = end.add(source.subtract(end).scale(1f - 0.82f * finalFade * finalFade));
                int segments = 10;
                Vec3[] particle = new Vec3[segments + 1];
                float[] r = new float[particle.length];
                float[] alpha = new float[particle.length];
                int[] tint = new int[particle.length];
                float[] s = new float[particle.length];
                for (int j = 0; j <= segments; j++) {
                    float progress = j / (float) segments;
                    particle[j] = pulled.lerp(end, progress);
                    // Streams thicken with streak and finalFade and taper by half toward the core.
                    r[j] = (0.05f + 0.18f * streak + 0.12f * finalFade) * (1f - 0.5f * progress);
                    alpha[j] = (0.25f + 0.75f * streak) * carrier;
                    tint[j] = color;
                    s[j] = progress * 6f;
                }
                // Band 1 for the stream; the halo below reuses r after scaling it in place, so the
                // thin stream must be drawn first.
                pathTube(frame, thick, flat, particle, r, alpha, tint, s, 1, 6);
                // Wider, fainter halo around the stream.
                for (int k = 0; k < r.length; k++) r[k] *= 3.2f;
                float[] halo = new float[alpha.length];
                for (int k = 0; k < alpha.length; k++) halo[k] = alpha[k] * 0.35f;
                pathTube(frame, thick, flat, particle, r, halo, tint, s, 2, 6);
                for (int grain = 0; grain < 2; grain++) {
                    // Two grains per stream loop from source to core, faster as streak and
                    // finalFade rise.
                    float t = (frame.time() * (0.6f + 1.6f * streak + 4.0f * finalFade) + i * 0.137f + grain * 0.5f) % 1f;
                    billboard(frame, flat,
                            pulled.lerp(end, t), 0.25f + 0.35f * streak, 0xFFFFFF,
                            (int) ((120 + 120 * streak) * carrier));
                }
            }
        }

        // Pulsing glow at the core.
        float rate = (0.4f + 1.6f * emission)
                * (1f - (0.55f * finalFade))
                * (1f + (0.12f + 0.25f * finalFade) * Mth.sin(frame.time() * 20f * (0.3f + 1.4f * emission + 4.0f * finalFade)));
        // Three nested glows share rate: the largest and bluest is the faintest, the white core
        // the brightest.
        billboard(frame, flat, end, rate * 3.2f, 0x3A70FF, (int) (40 + 70 * emission));
        billboard(frame, flat, end, rate * 1.8f, 0x64DCFF, (int) (70 + 120 * emission));
        billboard(frame, flat, end, rate, 0xFFFFFF, (int) (170 + 85 * Math.max(emission, finalFade)));

        if (streak > 0f) {
            // Three thin rings spinning around the core.
            float ringRadius = (0.6f + 1.4f * streak) * (1f - 0.7f * finalFade);
            // Reaches 220 at streak and finalFade 1.
            int ringAlpha = (int) (120 * streak + 100 * finalFade);
            float spin = frame.time() * (1f + 4f * finalFade);
            Vec3[] tangents = basis(frame.axis());
            // The first ring lies across the axis; the other two tumble at different rates so they
            // cross.
            Vec3[] planes = {frame.axis(),
                    tangents[0].scale(Mth.cos(spin)).add(frame.axis().scale(Mth.sin(spin))).normalize(),
                    tangents[1].scale(Mth.cos(spin * 1.3f)).add(tangents[0].scale(Mth.sin(spin * 1.3f))).normalize()};
            for (Vec3 normal : planes) {
                disc(frame, flat, end, normal, ringRadius, ringRadius + 0.06f + 0.06f * streak, 48, 0xB8ECFF, ringAlpha, ringAlpha, 0);
            }
        }

        // The solid sphere appears only in the last 45% of finalFade, growing from 0.1 to 0.4 with
        // reveal².
        if (finalFade > 0.55f) {
            float reveal = (finalFade - 0.55f) / 0.45f;
            PoseStack sphere = new PoseStack();
            sphere.last().pose().set(frame.pose().pose());
            sphere.last().normal().set(frame.pose().normal());
            sphere.translate(end.x, end.y, end.z);
            // entitySolid draws the sphere opaque, unlike the additive glows.
            FxDraw.sphere(sphere.last(), buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE)), 0.10f + 0.30f * reveal * reveal, 0, 15728880);
        }

        // Distortion at the core, in world coordinates, grows with prime and finalFade.
        GravitationalLensing.addDistortion(
            emitter,
            0.10f + 0.40f * prime * prime + 0.80f * finalFade,
            0.30f + 0.50f * prime + 0.30f * finalFade,
            4.5f
        );
    }

    /** Flash at the core right after formation: two fading glows and three widening rings. */
    private void drawFormationFlash(Frame frame, VertexConsumer flat, float progress) {
        Vec3 emitter = frame.origin();
        // Both glows shrink as progress rises: the white one from 5 to 0.5, the blue one from 8.5
        // to 1.5.
        billboard(frame, flat, emitter, 0.5f + 4.5f * (1f - progress), 0xFFFFFF, FxSettings.flash((int) (255 * (1f - progress))));
        billboard(frame, flat, emitter, 1.5f + 7.0f * (1f - progress), 0x9ED8FF, FxSettings.flash((int) (150 * (1f - progress))));

        Vec3[] normals = basis(frame.axis());
        // Rings widen from 0.8 to 9.8 with eased progress, each a band 10% of its radius wide.
        float footprint = 0.8f + 9.0f * JetForgeTimeline.ease(progress);
        int alpha = (int) (220 * (1f - progress));
        // Normals along the axis and both tangents give three mutually perpendicular rings.
        Vec3[] plane = {frame.axis(), normals[0], normals[1]};
        for (Vec3 normal : plane) {
            disc(frame, flat, emitter, normal, footprint * 0.9f, footprint, 64, 0xCFEFFF, alpha, (int) (alpha * 0.3f), 0);
        }
    }

    /** Where the jet strikes the target: a glow, a hot ball and, up close, rings spreading from the impact. */
    private void drawImpact(Frame frame, JetForgeTimeline fx, VertexConsumer stroke, float stutter) {
        // Runs in phase 4, or in phase 3 once focus passes 0.8.
        if (fx.phase() != 4 && (fx.phase() != 3 || !(fx.focus() > 0.8f))) return;
        // Just short of the target at 24, on the core side.
        Vec3 hit = frame.origin().add(frame.axis().scale(23.55f));
        float pulse = 0.5f + 0.5f * Mth.sin(frame.time() * 6.3f);
        // In phase 3 strength ramps from 0 at focus 0.8 to 1 at focus 1; at 0.9 it is 0.5.
        float strength = stutter * (fx.phase() == 3 ? (fx.focus() - 0.8f) * 5f : 1f);
        // Moved a block away from the camera so the glow sits behind the balls.
        billboard(frame, stroke, behind(frame, hit, 1f), 0.9f + 0.5f * pulse + 0.6f * fx.irr(), 0xCFEBFF, (int) (170 * strength));
        glowBall(frame, stroke, hit, 0.14f + 0.05f * pulse, WHITE, strength);
        glowBall(frame, stroke, hit, 0.3f + 0.08f * pulse, 0xBFE6FF, 0.35f * strength);
        if (frame.far()) return;

        // Rings repeat every 1.2 s with no shatter, down to 0.5 s at full shatter.
        float period = Mth.lerp(fx.shatter(), 1.2f, 0.5f);
        for (int i = 0; i < 3; i++) {
            // Three rings a third of a period apart.
            float t = (frame.time() / period + i / 3f) % 1f;
            float wave = Math.max(0.25f, fx.shatter()) * strength;
            // Radius grows from 0.4 to 3.8 over a cycle while alpha falls with (1 − t)².
            float r = 0.4f + 3.4f * t;
            int alpha = (int) (200 * wave * (1f - t) * (1f - t));
            if (alpha > 2) {
                disc(frame, stroke, frame.origin().add(frame.axis().scale(23.8f)), frame.axis(),
                        r - 0.18f - 0.3f * t, r, 48, FxDraw.lerpRgb(WHITE, 0x8CC8FF, t), alpha, alpha, 0);
            }
        }
    }

    /** Draws the worked item, one per batch slot around the target. */
    private void drawMaterial(JetForgeBlockEntity entity, Frame frame, JetForgeTimeline fx,
                              PoseStack poseStack, MultiBufferSource buffers, VertexConsumer flat, Direction back,
                              BlockPos pos, Vec3 origin, float partialTick) {
        // At most eight slots are drawn, however large the batch.
        int batch = Math.min(8, entity.batchSize());
        Vec3[] tangent = basis(frame.axis());
        // Guide rings only when several items share the target.
        if (batch > 1) {
            Vec3 restCenter = frame.origin().add(frame.axis().scale(24.0));
            // Two counter-rotating guide rings with one lobe per slot.
            ringSegments(frame, flat, restCenter, frame.axis(), 0.72f, 0.86f, frame.far() ? 24 : 48, CYAN, 0.55f, frame.time() * 1.2f, batch);
            ringSegments(frame, flat, restCenter, frame.axis(), 1.0f, 1.08f, frame.far() ? 24 : 48, WHITE, 0.3f, -frame.time() * 0.7f, batch);
        }
        for (int slot = 0; slot < batch; slot++) {
            // Slots are evenly spaced on a circle of radius 0.9 across the axis; with 4 slots they
            // sit at 0, 90, 180 and 270 degrees. A single item stays on the axis.
            double theta = slot * Math.PI * 2.0 / batch;
            Vec3 slotOffset = batch == 1 ? Vec3.ZERO : tangent[0].scale(Math.cos(theta) * 0.9).add(tangent[1].scale(Math.sin(theta) * 0.9));
            drawOneMaterial(entity, frame, fx, poseStack, buffers, flat, back, pos, origin, partialTick, slotOffset);
            // During phases 3 and 4 a thin beam forks from 21 blocks along the axis to each slot.
            if (batch > 1 && fx.phase() >= 3 && fx.phase() <= 4) {
                Vec3 slotEnd = frame.origin().add(frame.axis().scale(24.0)).add(slotOffset);
                ribbonGlow(frame, flat, frame.origin().add(frame.axis().scale(21.0)), slotEnd, 0.025f, 0.09f, CYAN, WHITE, 0.35f, 0.6f);
            }
        }
    }

    private void drawOneMaterial(JetForgeBlockEntity entity, Frame frame, JetForgeTimeline fx,
                                 PoseStack poseStack, MultiBufferSource buffers, VertexConsumer flat, Direction back,
                                 BlockPos pos, Vec3 origin, float partialTick, Vec3 slotOffset) {
        // From phase 5 on, show the result once there is one.
        ItemStack item = fx.phase() >= 5 && !entity.result().isEmpty() ? entity.result() : entity.working();
        // Nothing to draw when the chosen stack is empty.
        if (item.isEmpty()) return;

        Vec3 restPos = frame.origin().add(frame.axis().scale(24.0));
        // Start of the item's trip: 0.8 above the collector.
        Vec3 emitter = JetForgeLayout.collector(pos, back).subtract(origin).add(0, 0.8, 0);
        Vec3 center = restPos;
        // In phase 1 the factor 1.25 makes the ease argument reach 1 at prime 0.8; in phase 6 the
        // item stays put until cool 0.62 and returns as cool goes to 1.
        if (fx.phase() == 1) {
            // Travels from the collector to the target while priming.
            center = emitter.lerp(restPos, JetForgeTimeline.ease(fx.prime() * 1.25f));
        } else if (fx.phase() == 6) {
            // And back while cooling.
            center = restPos.lerp(emitter, JetForgeTimeline.ease((fx.cool() - 0.62f) / 0.38f));
        }
        float heat = fx.heat();
        // Shaking in phase 4 grows with shatter, up to 0.035.
        float scatter = fx.phase() == 4 ? 0.035f * fx.shatter() * Mth.sin(frame.time() * 61f) : 0f;
        // A bob of 0.06 that shrinks to 40% at heat 1.
        Vec3 bodyCenter = center.add(0, 0.06f * Mth.sin(frame.time() * 2.1f) * (1f - heat * 0.6f) + scatter, 0)
                .add(slotOffset);
        // In phase 4 the item shrinks by up to 18% as irr goes from 0.85 to 1.
        float irradiation = fx.phase() == 4 ? 1f - 0.18f * JetForgeTimeline.ease((fx.irr() - 0.85f) / 0.15f) : 1f;
        // At the finish the item swells by 25%, fading out by finish 6.
        float dragged = fx.finish() >= 0f ? 1f + 0.25f * Math.max(0f, 1f - fx.finish() / 6f) : 1f;
        // A single item is drawn larger (1.35) than batch items (0.8).
        float size = (entity.batchSize() == 1 ? 1.35f : 0.8f) * irradiation * dragged;
        Vec3 direction = frame.cam().subtract(bodyCenter);
        // atan2 of the x and z offsets turns the item toward the camera about y; the sine adds a
        // sway that quickens with heat.
        float facing = (float) Math.atan2(direction.x, direction.z) + Mth.sin(frame.time() * (0.6f + heat)) * 0.5f;

        // Everything up to the matching pop is drawn in the item's own space.
        poseStack.pushPose();
        poseStack.translate(bodyCenter.x, bodyCenter.y, bodyCenter.z);
        poseStack.mulPose(Axis.YP.rotation(facing));
        poseStack.mulPose(Axis.ZP.rotation(Mth.sin(frame.time() * 0.8f) * 0.15f));
        poseStack.scale(size, size, size);
        Minecraft mc = Minecraft.getInstance();
        // renderHeated draws the item itself when it has heat models; only otherwise is the plain
        // item drawn here.
        boolean heated = renderHeated(mc, item, heat, poseStack, buffers, entity);
        if (!heated) {
            // Every render type the item asks for is replaced by entityCutout on the block atlas.
            MultiBufferSource local = type -> buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
            ItemDraw.get().renderStatic(item, ItemDisplayContext.FIXED, 15728880, OverlayTexture.NO_OVERLAY, poseStack, local, entity.getLevel(), 0);
        }
        if (heat > 0.02f) {
            // Glowing shells in the heat colour, slightly larger than the item.
            int tint = heatColor(heat);
            // Heat-stage models already show heat, so the shells are dimmed to 45% over them.
            float luminance = Math.min(1f, 0.4f + heat) * (heated ? 0.45f : 1f);
            // An eyes buffer with each colour scaled by the heat tint times luminance, alpha kept.
            MultiBufferSource glowSource = type -> new Tinted(buffers.getBuffer(RenderTypes.eyes(TextureAtlas.LOCATION_BLOCKS)),
                    (tint >> 16 & 255) * luminance / 255f,
                    (tint >> 8 & 255) * luminance / 255f,
                    (tint & 255) * luminance / 255f,
                    1f);
            // One shell over heat models, three otherwise, each 3.5% wider and 15% deeper than the
            // last.
            for (int layer = 0; layer < (heated ? 1 : 3); layer++) {
                float grow = 1.02f + 0.035f * layer;
                poseStack.pushPose();
                poseStack.scale(grow, grow, 1.2f + 0.15f * layer);
                ItemDraw.get().renderStatic(item, ItemDisplayContext.FIXED, 15728880, OverlayTexture.NO_OVERLAY, poseStack, glowSource, entity.getLevel(), 0);
                poseStack.popPose();
            }
        }
        // Glowing cracks spreading over the item.
        if (fx.crack() > 0f && !frame.far() && fx.phase() <= 5) {
            PoseStack.Pose local = poseStack.last();
            // A frame in the item's pose with axis x and a fixed camera 4 ahead on z, so ribbon
            // widths depend on the item's own space, not the real camera.
            Frame scar = new Frame(local, Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(0, 1, 0),
                    new Vec3(0, 0, 4), frame.time(), frame.dist(), false);
            // Cracks appear one by one: at crack 0.3, 0.3 × 7 = 2.1 rounds up to 3, and the third
            // crack is drawn at 0.1 of its length.
            int stages = Mth.ceil(fx.crack() * 7f);
            // Seeded by block position, so a forge's crack pattern stays the same from frame to
            // frame.
            RandomSource rng = RandomSource.create(entity.getBlockPos().asLong() * 13L);
            int scarColor = heatColor(Math.max(1f, heat + 0.2f));
            for (int fracture = 0; fracture < 7; fracture++) {
                float angle = rng.nextFloat() * Mth.TWO_PI;
                float length = 0.2f + rng.nextFloat() * 0.25f;
                float[] wander = new float[5];
                for (int k = 0; k < 5; k++) wander[k] = (rng.nextFloat() - 0.5f) * 0.5f;
                // Random values are drawn for every crack so each keeps its shape as more appear.
                if (fracture >= stages) continue;
                float reach = Mth.clamp(fx.crack() * 7f - fracture, 0f, 1f) * length;
                Vec3 prev = Vec3.ZERO;
                for (int step = 1; step <= 4; step++) {
                    float along = reach * step / 4f;
                    float theta = angle + wander[step];
                    Vec3 spoke = new Vec3(Mth.cos(theta) * along, Mth.sin(theta) * along, 0);
                    // On both faces of the item.
                    for (float lid : new float[] {0.045f, -0.045f}) {
                        ribbonGlow(scar, flat, prev.add(0, 0, lid), spoke.add(0, 0, lid), 0.022f, 0.012f, scarColor, scarColor, 1f, 0.8f);
                    }
                    prev = spoke;
                }
            }
        }
        // Popped before the glow and shards, which use corner-relative coordinates.
        poseStack.popPose();

        // Glow behind the hot item.
        if (heat > 0.05f) {
            float flicker = 0.9f + 0.1f * Mth.sin(frame.time() * 11f);
            // Two glows pushed behind the item from the camera, the nearer one smaller and hotter.
            billboard(frame, flat, behind(frame, bodyCenter, 0.9f),
                    (1.1f + 1.4f * Math.min(1f, heat)) * flicker, heatColor(heat),
                    (int) (170 * Math.min(1f, 0.3f + heat)));
            billboard(frame, flat, behind(frame, bodyCenter, 0.6f),
                    0.6f + 0.5f * Math.min(1f, heat), heatColor(Math.min(1.2f, heat + 0.25f)),
                    (int) (150 * Math.min(1f, 0.3f + heat)));
        }

        // Shards fly from the resting target, not the moving item, and only when near.
        if (!frame.far()) shards(frame, fx, flat, restPos, entity.getBlockPos().asLong());
    }

    /**
     * Glowing fragments flying off the target while it shatters, and a wider
     * burst during the first 20 ticks of the finish.
     */
    private void shards(Frame frame, JetForgeTimeline fx, VertexConsumer flat, Vec3 coreLocal, long seed) {
        float shatter = fx.shatter();
        boolean dragged = fx.finish() >= 0f && fx.finish() < 20f;
        // Nothing while shatter is negligible and outside the finish burst.
        if (shatter <= 0.01f && !dragged) return;

        // Same seed every frame, so each fragment keeps its direction and start phase.
        RandomSource rng = RandomSource.create(seed);
        Vec3[] t = basis(frame.axis());
        int count = dragged ? 40 : 22;
        float period = 1.4f;
        for (int i = 0; i < count; i++) {
            float roll = rng.nextFloat() * Mth.TWO_PI;
            float out = 0.3f + rng.nextFloat() * 0.7f;
            // along is biased forward, from -0.225 to 0.675 along the axis.
            float along = (rng.nextFloat() - 0.25f) * 0.9f;
            float seedPhase = rng.nextFloat();
            float spin = rng.nextFloat() * 6f;
            Vec3 velocity = t[0].scale(Mth.cos(roll) * out).add(t[1].scale(Mth.sin(roll) * out)).add(frame.axis().scale(along)).normalize();
            float phase;
            float distance;
            // Finish burst: every fragment flies out together over 20 of finish, 9 to 15 blocks
            // far.
            if (dragged) {
                phase = fx.finish() / 20f;
                distance = 9f + rng.nextFloat() * 6f;
            } else {
                // The stronger the shatter, the more fragments show.
                if (rng.nextFloat() > shatter) continue;
                // Each fragment loops every 1.4 s from its own start phase.
                phase = (frame.time() / period + seedPhase) % 1f;
                distance = 2.5f + rng.nextFloat() * 2.5f;
            }
            // Travel slows toward the end: at phase 0.5 and distance 12 the fragment is 0.35 + 12
            // × 0.5 × 0.825 ≈ 5.3 out.
            Vec3 at = coreLocal.add(velocity.scale(0.35f + distance * phase * (1f - 0.35f * phase)));
            float side = (0.05f + 0.07f * rng.nextFloat()) * (1f - phase);
            // Colour runs from heatColor(1.1) down to heatColor(0.2) as it flies, while size and
            // alpha shrink to zero.
            int rgb = heatColor(1.1f - phase * 0.9f);
            glowBox(frame, flat, at, side * (0.8f + 0.2f * Mth.sin(frame.time() * spin)), rgb, (int) (255 * (1f - phase)));
        }
    }

    /** The finish: a flash at the target and two widening rings. */
    private void drawFinish(Frame frame, JetForgeTimeline fx, VertexConsumer flat, Vec3 target) {
        if (fx.finish() < 0f) return;
        float elapsed = fx.finish();
        Vec3 core = frame.origin().add(frame.axis().scale(24.0));
        // The flash lasts 10 of finish: the large white glow grows from 2 to 16 while fading with
        // (1 − charge)².
        float charge = Math.min(1f, elapsed / 10f);
        billboard(frame, flat, core, 2f + 14.0f * charge, WHITE, FxSettings.flash((int) (255 * (1f - charge) * (1f - charge))));
        billboard(frame, flat, core, 1f + 5.0f * charge, 0xCFE8FF, FxSettings.flash((int) (255 * (1f - charge))));

        // Rings grow to 17.8 over 26 of finish, one across the axis and one horizontal.
        float grow = Math.min(1f, elapsed / 26f);
        float radius = 0.8f + 17.0f * JetForgeTimeline.ease(grow);
        int fade = (int) (230 * (1f - grow));
        if (fade > 2) {
            disc(frame, flat, core, frame.axis(), radius * 0.86f, radius, 64, 0xBFE2FF, fade, (int) (fade * 0.3f), 0);
            disc(frame, flat, core, frame.up(), radius * 0.9f, radius, 64, 0xFFE6C0, (int) (fade * 0.8f), (int) (fade * 0.2f), 0);
            // Distortion at the target, in world coordinates, follows the rings and weakens as
            // they fade.
            GravitationalLensing.addDistortion(target, 0.4f + 0.9f * grow, 0.7f * (1f - grow), 1.5f + radius);
        }
    }

    /** Packed RGB for a heat level: dark red through orange and yellow to white, turning bluish above 1. */
    static int heatColor(float progress) {
        // Piecewise blend over bands 0–0.3, 0.3–0.55, 0.55–0.8, 0.8–1 and above 1, with the last
        // blend full by 1.3. At 0.425 it is halfway through the second band: (0.425 − 0.3) / 0.25
        // = 0.5.
        return progress < 0.3f ? FxDraw.lerpRgb(0x501408, 0xC8280A, progress / 0.3f)
                : progress < 0.55f ? FxDraw.lerpRgb(0xC8280A, 0xFF7A1E, (progress - 0.3f) / 0.25f)
                : progress < 0.8f ? FxDraw.lerpRgb(0xFF7A1E, 0xFFD278, (progress - 0.55f) / 0.25f)
                : progress <= 1f ? FxDraw.lerpRgb(0xFFD278, 0xFFFAEB, (progress - 0.8f) / 0.2f)
                : FxDraw.lerpRgb(0xFFFAEB, 0xD8ECFF, Math.min(1f, (progress - 1f) / 0.3f));
    }

    /**
     * addVertex with a pose transforms the point by the frame's matrix before it reaches the
     * consumer. Alpha is 0..1 scaled to 0..255 and clamped, so 1.2 becomes 255 and negatives 0.
     */
    private static void col(VertexConsumer buf, Frame frame, Vec3 point, int color, float a) {
        buf.addVertex(frame.pose(), (float) point.x, (float) point.y, (float) point.z)
                .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, Mth.clamp((int) (255 * a), 0, 255));
    }

    /** As {@link #col}, with a UV. */
    private static void uv(VertexConsumer buf, Frame frame, Vec3 point, int color, float a, float u, float v) {
        buf.addVertex(frame.pose(), (float) point.x, (float) point.y, (float) point.z)
                .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, Mth.clamp((int) (255 * a), 0, 255))
                .setUv(u, v);
    }

    /** Two unit vectors spanning the plane perpendicular to {@code dir}. */
    private static Vec3[] basis(Vec3 dir) {
        // The helper vector is world up unless dir is nearly vertical (|y| ≥ 0.9), where x avoids
        // a near-zero cross product; the second vector is dir × u.
        Vec3 u = dir.cross(Math.abs(dir.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        return new Vec3[]{u, dir.cross(u).normalize()};
    }

    /** Flat annulus normal to {@code normal}, alpha going from {@code alphaIn} at the inner radius to {@code alphaOut} at the outer one. */
    private static void disc(Frame frame, VertexConsumer buf, Vec3 center, Vec3 normal,
                             float rIn, float rOut, int segments, int color, int alphaIn, int alphaOut, int unused) {
        // One quad per segment from rIn to rOut; with rIn 0 it is a filled disc, as billboard
        // uses.
        Vec3[] axes = basis(normal);
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            Vec3 d0 = axes[0].scale(Mth.cos(a0)).add(axes[1].scale(Mth.sin(a0)));
            Vec3 d1 = axes[0].scale(Mth.cos(a1)).add(axes[1].scale(Mth.sin(a1)));
            col(buf, frame, center.add(d0.scale(rIn)), color, alphaIn / 255f);
            col(buf, frame, center.add(d0.scale(rOut)), color, alphaOut / 255f);
            col(buf, frame, center.add(d1.scale(rOut)), color, alphaOut / 255f);
            col(buf, frame, center.add(d1.scale(rIn)), color, alphaIn / 255f);
        }
    }

    /** A ring fading out to both edges, its brightness pulsing in {@code lobes} lobes around it. */
    private static void ringSegments(Frame frame, VertexConsumer buf, Vec3 center, Vec3 normal,
                                     float rIn, float rOut, int segments, int color, float alpha, float phase, int lobes) {
        // Each segment is two quads, from each edge at alpha 0 to the middle radius at full
        // strength.
        Vec3[] axes = basis(normal);
        float rMid = (rIn + rOut) / 2f;
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            // Strength floors at 0.35 and peaks at 1 in lobes places; subtracting phase turns the
            // pattern. With lobes 4 the peaks are 90 degrees apart.
            float s0 = 0.35f + 0.65f * Math.max(0f, Mth.sin(a0 * lobes - phase));
            float s1 = 0.35f + 0.65f * Math.max(0f, Mth.sin(a1 * lobes - phase));
            Vec3 d0 = axes[0].scale(Mth.cos(a0)).add(axes[1].scale(Mth.sin(a0)));
            Vec3 d1 = axes[0].scale(Mth.cos(a1)).add(axes[1].scale(Mth.sin(a1)));
            for (float[] radius : new float[][]{{rIn, rMid}, {rOut, rMid}}) {
                col(buf, frame, center.add(d0.scale(radius[0])), color, 0f);
                col(buf, frame, center.add(d0.scale(radius[1])), color, alpha * s0);
                col(buf, frame, center.add(d1.scale(radius[1])), color, alpha * s1);
                col(buf, frame, center.add(d1.scale(radius[0])), color, 0f);
            }
        }
    }

    /** {@code point} moved {@code toward} further away from the camera. */
    private static Vec3 behind(Frame frame, Vec3 point, float toward) {
        // Moves along the view ray by toward blocks; a point at the camera is returned unchanged.
        Vec3 fromCamera = point.subtract(frame.cam());
        double length = fromCamera.length();
        return length < 1e-4 ? point : point.add(fromCamera.scale(toward / length));
    }

    /** A small sphere of quads around {@code center}. */
    private static void glowBall(Frame frame, VertexConsumer buf, Vec3 center, float radius, int color, float alpha) {
        if (alpha <= 0.01f) return;
        // 6 latitude bands by 10 longitude steps from pole to pole, each vertex at half the given
        // alpha.
        int rings = 6;
        int around = 10;
        for (int ring = 0; ring < rings; ring++) {
            float lat0 = Mth.PI * ring / rings - Mth.HALF_PI;
            float lat1 = Mth.PI * (ring + 1) / rings - Mth.HALF_PI;
            for (int at = 0; at < around; at++) {
                float lon0 = Mth.TWO_PI * at / around;
                float lon1 = Mth.TWO_PI * (at + 1) / around;
                for (float[] c : new float[][]{{lat0, lon0}, {lat1, lon0}, {lat1, lon1}, {lat0, lon1}}) {
                    Vec3 dir = new Vec3(Mth.cos(c[0]) * Mth.cos(c[1]), Mth.sin(c[0]), Mth.cos(c[0]) * Mth.sin(c[1]));
                    col(buf, frame, center.add(dir.scale(radius)), color, alpha * 0.5f);
                }
            }
        }
    }

    /** A disc that always faces the camera. */
    private static void billboard(Frame frame, VertexConsumer buf, Vec3 center, float radius, int color, int alpha) {
        // The normal is the view direction, so the disc faces the camera; alpha falls to 0 at the
        // rim.
        if (alpha <= 2) return;
        Vec3 normal = center.subtract(frame.cam()).normalize();
        disc(frame, buf, center, normal, 0f, radius, 16, color, alpha, 0, 0);
    }

    /** An additive box. */
    private static void glowBox(Frame frame, VertexConsumer buf, Vec3 center, float half, int color, int alpha) {
        if (alpha <= 2) return;
        float a = alpha / 255f;
        Vec3[] corner = new Vec3[8];
        // Bits 0, 1 and 2 of the corner index pick the sign on x, y and z; corner 5 (binary 101)
        // is (+half, -half, +half).
        for (int i = 0; i < 8; i++) {
            corner[i] = center.add(
                    ((i & 1) == 0) ? -half : half,
                    ((i & 2) == 0) ? -half : half,
                    ((i & 4) == 0) ? -half : half);
        }
        // Each face lists its four corners in order around the face.
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        for (int[] face : faces) for (int i : face) col(buf, frame, corner[i], color, a);
    }

    /**
     * Fetches the buffer for its render type at every vertex, so the buffer is
     * only requested once something is actually drawn.
     */
    private static final class Lazy implements VertexConsumer {

        private final MultiBufferSource buffers;
        private final RenderType type;
        /**
         * The buffer returned for the last addVertex; attribute calls go to it, so a vertex must
         * be added first.
         */
        private VertexConsumer current;

        Lazy(MultiBufferSource buffers, RenderType type) {
            this.buffers = buffers;
            this.type = type;
        }

        @Override public VertexConsumer setColor(int color) {
            return setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24);
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // Fetched again for every vertex rather than cached.
            current = buffers.getBuffer(type);
            current.addVertex(x, y, z);
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            current.setColor(r, g, b, a);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) {
            current.setUv(u, v);
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int v) {
            current.setUv1(u, v);
            return this;
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            current.setUv2(u, v);
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            current.setNormal(x, y, z);
            return this;
        }

        @Override public VertexConsumer setLineWidth(float width) {
            current.setLineWidth(width);
            return this;
        }
    }

    /** Items that have heat-stage models. */
    static final List<String> HEATED_ITEMS = List.of("collapsar_billet", "collapsar_ingot");
    /**
     * Stages run from 1 to HEAT_STAGES; below stage 1 the plain item is drawn.
     */
    static final int HEAT_STAGES = 4;

    /** A baked heat-stage model plus its fixed-display transform. */
    private record HeatModel(QuadCollection quads, ItemTransform transform) {
    }

    /**
     * Caches one key per model name, so registration and lookup use the same key object.
     */
    private static final Map<String, StandaloneModelKey<HeatModel>> HEAT_MODELS = new HashMap<>();

    static StandaloneModelKey<HeatModel> heatModel(String item, int stage) {
        // For collapsar_ingot stage 2 the name is collapsar_ingot_heat_2 and the model path
        // singulo:item/collapsar_ingot_heat_2.
        String modelId = item + "_heat_" + stage;
        return HEAT_MODELS.computeIfAbsent(modelId, id -> new StandaloneModelKey<>(() -> "singulo:item/" + id));
    }

    /** Registers the {@code *_heat_N} models as standalone models. */
    static void registerModels(ModelEvent.RegisterStandalone event) {
        // Two items times four stages give eight models.
        for (String item : HEATED_ITEMS) {
            for (int stage = 1; stage <= HEAT_STAGES; stage++) {
                // Baking keeps only the top geometry, unrotated, and its FIXED display transform,
                // which drawHeat applies.
                event.register(heatModel(item, stage), new SimpleUnbakedStandaloneModel<>(
                        Singulo.id("item/" + item + "_heat_" + stage),
                        (model, baker, modelState) -> new HeatModel(
                                model.bakeTopGeometry(model.getTopTextureSlots(), baker, BlockModelRotation.IDENTITY),
                                model.getTopTransforms().getTransform(ItemDisplayContext.FIXED))));
            }
        }
    }

    /** Draws one heat model at {@code alpha} (0..1) into the current pose. */
    private static void drawHeat(HeatModel model, PoseStack poseStack, MultiBufferSource buffers, float alpha) {
        poseStack.pushPose();
        // Applies the FIXED transform to the pose pushed above, so the pop restores the caller's
        // pose.
        model.transform().apply(false, poseStack.last());
        // Opaque stages use cutout; a fading overlay needs the translucent type for its alpha to
        // show.
        VertexConsumer buffer = buffers.getBuffer(alpha >= 0.999f
                ? RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS)
                : RenderTypes.entityTranslucentCullItemTarget(TextureAtlas.LOCATION_BLOCKS));
        QuadInstance instance = new QuadInstance();
        // White leaves the texture colours unchanged and sets only the transparency.
        instance.setColor(ARGB.colorFromFloat(alpha, 1f, 1f, 1f));
        instance.setLightCoords(15728880);
        instance.setOverlayCoords(OverlayTexture.NO_OVERLAY);
        for (BakedQuad quad : model.quads().getAll()) {
            buffer.putBakedQuad(stack(poseStack), quad, instance);
        }
        poseStack.popPose();
    }

    /**
     * Current top pose of the stack; drawHeat passes it with each quad.
     */
    private static PoseStack.Pose stack(PoseStack poseStack) {
        return poseStack.last();
    }

    /**
     * Draws a heated item as its heat-stage models: the current stage opaque
     * (the plain item below stage 1) and the next stage fading in over it.
     * Returns false for items without heat models, or when the current stage's
     * model is missing, so the caller draws the plain item instead.
     */
    private static boolean renderHeated(Minecraft mc, ItemStack stack, float progress,
                                        PoseStack poseStack, MultiBufferSource buffers, JetForgeBlockEntity entity) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // Both the path and the singulo namespace must match.
        if (!HEATED_ITEMS.contains(path) || !"singulo".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())) {
            return false;
        }
        // Progress 0.6 gives position 2.4: stage 2 drawn opaque and stage 3 fading in at 0.4.
        // Progress 1 gives stage 4 with nothing above it.
        float position = Mth.clamp(progress, 0f, 1f) * HEAT_STAGES;
        int stage = Math.min(HEAT_STAGES, (int) Math.floor(position));
        float frac = position - stage;

        ModelManager manager = mc.getModelManager();
        HeatModel base = stage == 0 ? null : manager.getStandaloneModel(heatModel(path, stage));
        // A missing current stage leaves the caller to draw the plain item.
        if (stage != 0 && base == null) return false;
        // Stage 0 draws the plain item here and still returns true.
        if (base == null) {
            ItemDraw.get().renderStatic(stack, ItemDisplayContext.FIXED, 15728880, OverlayTexture.NO_OVERLAY, poseStack, buffers, entity.getLevel(), 0);
        } else {
            drawHeat(base, poseStack, buffers, 1f);
        }
        if (stage < HEAT_STAGES && frac > 0.01f) {
            HeatModel overlay = manager.getStandaloneModel(heatModel(path, stage + 1));
            // A missing next stage is skipped; the base still counts as drawn.
            if (overlay != null) {
                poseStack.pushPose();
                // Slightly larger, most of all in depth, so the overlay sits just outside the
                // base.
                poseStack.scale(1.002f, 1.002f, 1.02f);
                drawHeat(overlay, poseStack, buffers, frac);
                poseStack.popPose();
            }
        }
        return true;
    }

    /** A {@link VertexConsumer} that scales every colour written through it. */
    private static final class Tinted implements VertexConsumer {

        private final VertexConsumer inner;
        /**
         * Factors multiplied into each channel; 1 leaves a channel unchanged.
         */
        private final float r;
        private final float g;
        private final float b;
        private final float a;

        Tinted(VertexConsumer inner, float r, float g, float b, float a) {
            this.inner = inner;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        @Override public VertexConsumer setColor(int color) {
            // Unpacks ARGB with alpha in the top byte and routes it through the scaling setColor.
            return setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24);
        }

        @Override public VertexConsumer setLineWidth(float width) {
            inner.setLineWidth(width);
            return this;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            inner.addVertex(x, y, z);
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // r 200 with factor 0.5 becomes 100; the int cast truncates fractions.
            inner.setColor((int) (r * this.r), (int) (g * this.g), (int) (b * this.b), (int) (a * this.a));
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            inner.setUv2(u, v);
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }
    }
}
