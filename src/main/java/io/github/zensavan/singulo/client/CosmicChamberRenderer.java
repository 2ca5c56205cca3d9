/*
 * Draws the per-frame visuals of a block entity that takes one of three machine forms, picked by
 * its kind: a hanging fluid pendant for kind 0, two plates squeezing a coloured mass for kind 1,
 * and a spool-and-thread rig feeding a black hole for any other kind. render checks the entity and
 * computes a shared time in seconds and a clamped frame delta. It then sets up a pose at the
 * block's floor centre, turned by the back direction's yaw, draws the two port indicators, and
 * hands off to the matching machine method. Smoothed values that must last between frames (fill,
 * flow, spin, core age) live in one Visual object per block entity, kept in a weak map, and each
 * machine method reads and updates it. Lensing effects go to GravitationalLensing at world
 * positions from world, which uses the same height-and-forward axes as the local pose.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.cosmic.CosmicChamberBlockEntity;

import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Quaternionf;

/**
 * Renders the cosmic chamber machines: reservoir, accumulator and spindle.
 */
public final class CosmicChamberRenderer extends SnapshotBlockRenderer<CosmicChamberBlockEntity> {
    /**
     * Packed light value passed to every glow strip, slab and sphere that should ignore the
     * world's lighting.
     */
    private static final int FULL = 0xF000F0;

    /**
     * The context is unused; the renderer keeps no reference to it.
     */
    public CosmicChamberRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Renders up to 128 blocks away, well past the 56-block limit beyond which the machines switch
     * to their cheaper detail level.
     */
    public int getViewDistance() { return 128; }

    /**
     * Kept rendering even when the block itself is off screen, since the effects extend well
     * beyond it.
     */
    public boolean shouldRenderOffScreen() { return true; }

    /**
     * The effects reach well beyond the block itself.
     */
    @Override
    public AABB getRenderBoundingBox(CosmicChamberBlockEntity be) {
        // A 16-block margin in every direction around the one-block box, giving a box 33 blocks
        // wide centred on the machine.
        return new AABB(be.getBlockPos()).inflate(16.0);
    }

    @Override
    public void render(CosmicChamberBlockEntity be, float pt, PoseStack poseStack, MultiBufferSource buf,
                       int packedLight, int packedOverlay) {
        var level = be.getLevel();
        // Nothing is drawn without a level or when status is non-zero, and the Visual entry is not
        // even created or touched then, so the first frame after that gap sees a large step that
        // clamps to 0.25 s.
        if (level == null || be.status() != 0) return;

        // Time in seconds, from game ticks modulo 24000 plus the partial tick, so t runs from 0 up
        // to 1200 and then wraps to 0. Example: tick 24010 with pt 0.5 gives (10 + 0.5) / 20 =
        // 0.525.
        float t = (level.getGameTime() % 24000L + pt) / 20f;
        // Created on the first frame for this entity; later frames reuse the same object.
        var vis = visuals.computeIfAbsent(be, x -> new Visual());
        // The first frame gets dt 0 because lastT starts at -1. After that the step is clamped to
        // [0, 0.25], so neither the wrap at 1200 s nor a long pause causes a jump. Example: lastT
        // 1199.9 and t 0.05 give -1199.85, which clamps to 0.
        float dt = vis.lastT < 0 ? 0f : Mth.clamp(t - vis.lastT, 0f, 0.25f);
        vis.lastT = t;

        var cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Squared distances are compared, so 56 * 56 = 3136 means 56 blocks from camera to block
        // centre. Closer machines get the detailed variants: finer meshes, more beads, motes,
        // sparks and strands.
        boolean near = cam.position().distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) < 56 * 56;

        poseStack.pushPose();
        // Moves to the horizontal centre of the block at floor level, then turns by the back
        // direction's yaw. Every machine method can then draw in fixed local coordinates, whatever
        // way the block faces.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-be.back().toYRot()));

        // Ports are drawn for every kind, before the kind-specific effects.
        ports(be, poseStack, buf, t);

        // Any kind other than 0 or 1 falls through to the spindle.
        switch (be.kind()) {
            case 0 -> reservoir(be, vis, poseStack, buf, packedLight, t, dt, near);
            case 1 -> accumulator(be, vis, poseStack, buf, packedLight, t, dt, near);
            default -> spindle(be, vis, poseStack, buf, packedLight, t, dt, near);
        }
        // Pops the single push above, so the machine methods must leave the stack balanced.
        poseStack.popPose();
    }

    /**
     * Port indicators on both sides of the block, one look per port mode.
     */
    private static void ports(CosmicChamberBlockEntity be, PoseStack poseStack, MultiBufferSource buf, float t) {
        // One glow buffer serves both sides and both port looks.
        var glow = glow(buf);
        for (int side = 0; side < 2; side++) {
            // Side 0 sits at local x = +1 and side 1 at x = -1, both just in front of the face at
            // z = -0.52.
            float sx = side == 0 ? 1f : -1f;
            int mode = be.portMode(side);
            // Teal = into machine; orange = up out of machine; white = fluid pin.
            int tint = mode == 0 ? 0x8FE8FF : mode == 1 ? 0xFFC070 : 0xFFFFFF;
            float z = -0.52f;
            // Only mode 2 gets the plate. Any other mode takes the animated branch, with direction
            // -1 only for mode 0.
            if (mode == 2) {
                // Fluid pin: a steady plate.
                FxDraw.box(poseStack, glow, sx - 0.25f, 0.46f, z, sx + 0.25f, 0.54f, z + 0.01f,
                        FULL, tint, 220);
            } else {
                /*
                 * Entry dots sink into the terminal, exit sparks rise out of it.
                 */
                float dir = mode == 0 ? -1f : 1f;
                // Two chevrons per side, half a cycle apart; each cycle lasts 1 / 0.8 = 1.25 s.
                for (int i = 0; i < 2; i++) {
                    float phase = (t * 0.8f + i * 0.5f) % 1f;
                    // y spans [0.25, 0.75]: for mode 0 (dir -1) it moves from 0.75 down to 0.25,
                    // and for other modes from 0.25 up. Example: phase 0.2 with dir 1 gives 0.5 +
                    // (-0.3)(0.5) = 0.35.
                    float y = 0.5f + dir * (phase - 0.5f) * 0.5f;
                    // A sine of the phase fades each chevron in and out: 0 at phase 0 and 1, and
                    // 235 at phase 0.5.
                    int alpha = (int) (235f * Mth.sin(phase * (float) Math.PI));
                    // The tip leads by 0.09 in the direction of travel, and the two arms trail
                    // from points 0.16 to either side, so the V points the way it moves.
                    Vec3 tip = new Vec3(sx, y + dir * 0.09f, z);
                    FxDraw.beam(poseStack.last(), glow, new Vec3(sx - 0.16f, y - dir * 0.05f, z), tip,
                            0.05f, tint, alpha);
                    FxDraw.beam(poseStack.last(), glow, new Vec3(sx + 0.16f, y - dir * 0.05f, z), tip,
                            0.05f, tint, alpha);
                }
            }
        }
    }

    /**
     * A point in the machine's axes: u = height above the origin, v = forward.
     * This gives effects a single coordinate system regardless of facing.
     */
    private static Vec3 world(CosmicChamberBlockEntity be, double u, double v) {
        // Starts at the centre of the block's bottom face, adds v blocks along the back
        // direction's unit vector, then u blocks upward. Example: back along +x with u 4.5 and v 3
        // gives bottom centre plus (3, 4.5, 0).
        return Vec3.atBottomCenterOf(be.getBlockPos())
                .add(Vec3.atLowerCornerOf(be.back().getUnitVec3i()).scale(v)).add(0, u, 0);
    }

    private static float smooth(float x) {
        // Smoothstep: clamps x to [0, 1] and returns 3x² - 2x³, which has zero slope at both ends.
        // Example: 0.25 gives 0.0625 * 2.5 = 0.15625, and 0.5 gives 0.5.
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /**
     * Per-entity animation state, smoothed between frames.
     */
    private static final class Visual {
        /**
         * lastT and fill start at -1 as "not yet seen" markers, so the first frame gets dt 0 and
         * approach snaps fill straight to its target. swirl starts at 1 rad.
         */
        float lastT = -1, fill = -1, flow, spin, swirl = 1f, progress;
        /**
         * Null until the first spindle frame. The null check in spindle keeps a core that is
         * already present on first sight from replaying the opening.
         */
        Boolean lastCore;
        /**
         * Starts far past SEED_FALL + HOLE_OPEN (2.4 s), so unless core goes from false to true,
         * the hole is drawn fully open at once.
         */
        float coreAge = 100f;
        }
        /**
         * Keyed weakly by block entity, so an entry can be dropped once its entity is no longer
         * referenced elsewhere. The map belongs to this renderer instance, not to the class.
         */
        private final Map<CosmicChamberBlockEntity, Visual> visuals = new WeakHashMap<>();
    private static float approach(float value, float target, float dt, float speed) {
        // Exponential easing that does not depend on frame rate: each call closes 1 -
        // e^(-dt·speed) of the remaining gap. Example: dt 0.05 and speed 2.5 close about 11.8%,
        // and dt 0 leaves the value unchanged. Any negative current value is treated as unset and
        // returns the target directly.
        return value < 0 ? target : Mth.lerp(1f - (float) Math.exp(-dt * speed), value, target);
    }

    private static VertexConsumer glow(MultiBufferSource buf) {
        return GlowDepth.of(buf, FxDraw.WHITE);
    }

    private static VertexConsumer solid(MultiBufferSource buf) {
        // Opaque pieces use entitySolid: plates, posts, pasta, spool, billet and the fallback
        // sphere. See-through effects go through glow instead.
        return buf.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE));
    }

    /**
     * Horizontal ring at the given height and depth.
     */
    private static void hoop(PoseStack poseStack, VertexConsumer buf, float y, float z, float inner, float outer,
                             int color, int alpha) {
        poseStack.pushPose();
        // Moves to height y and depth z on the local axis. The ring receives alpha and a third of
        // it as its two alpha arguments, the reverse of ringGlow.
        poseStack.translate(0, y, z);
        FxDraw.ring(poseStack.last(), buf, inner, outer, color, alpha, alpha / 3);
        poseStack.popPose();
    }

    /**
     * Emits one vertex with explicit colour, UV, light and normal.
     */
    private static void vertex(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z, float u, float v,
                               int color, int alpha, int light, float nx, float ny, float nz) {
        // Splits the 0xRRGGBB colour into bytes and takes alpha separately. The normal is
        // transformed by the pose, so shading follows the machine's rotation.
        buf.addVertex(pose, x, y, z).setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    /**
     * Radius of the pendant at fraction u along its length, with an optional
     * surface ripple.
     */
    private static float dropRadius(float u, float a, float t, float radius, float swell) {
        // Taper from half the radius at the crown (u 0) to the full radius at u ≥ 0.7. Example: u
        // 0.35 gives smooth(0.5) = 0.5, so shrink is 0.75.
        float shrink = 0.5f + 0.5f * smooth(u / 0.7f);
        // Rounded tip over the last 30% of the length.
        float bridge = u <= 0.7f ? 1f : Mth.sqrt(Math.max(0f, 1f - Mth.square((u - 0.7f) / 0.3f)));
        // The ripple is scaled by radius and by bridge, so it grows with the pendant and vanishes
        // at the tip. The result is clamped at 0 so a strong swell never turns the surface inside
        // out. With swell 0 this is just radius·shrink·bridge. Example: u 0.85 gives bridge sqrt(1
        // - 0.25) ≈ 0.866.
        return Math.max(0f, radius * shrink * bridge + swell
                * (Mth.sin(u * 11f - t * 1.7f + a * 2f)
                + 0.6f * Mth.sin(u * 5f + t * 0.8f - a * 3f)) * bridge * radius);
    }

    // ── Reservoir ─────────────────────────────────────────────────────────

    private static final float CROWN_Y = 8f, AXIS_Z = 3f, SPIN_Y = 4.5f, HOLE_Z = 3f;
    /** Spool axis and thread guide positions. */
    private static final float SPOOL_Y = 3.5f, SPOOL_Z = 12f, GUIDE_Z = 10.5f;
    /**
     * The billet centre sits 2.4 in front of the hole axis, at depth 5.4.
     */
    private static final float BILLET_Z = AXIS_Z + 2.4f;
    private static final int THREAD = 0xFFEBC0;
    /**
     * THREAD colours the thread body, and this white marks the moving ticks and the loaded guide
     * eyelet.
     */
    private static final int THREAD_HOT = 0xFFFFFF;
    private static final float SHADOW = 0.62f;
    private static final float DISK_OUTER = 1.75f;
    private static final float REGION = 2.55f;
    /**
     * Durations in seconds of the two opening phases: the seed gather, then the blossom
     * (HOLE_OPEN), 2.4 s in all after the core appears.
     */
    private static final float SEED_FALL = 1.3f;
    private static final float HOLE_OPEN = 1.1f;

    /**
     * direct is the renderer's near flag here. It raises mesh detail and bead count and enables
     * the flow motes.
     */
    private void reservoir(CosmicChamberBlockEntity be, Visual vis, PoseStack poseStack, MultiBufferSource buf,
                           int packedLight, float t, float dt, boolean direct) {
        FluidStack fluid = be.tank().getFluid();
        // Fraction of tank capacity, capped at 1.
        float fill = Math.min(1f, (float) fluid.getAmount() / be.tankCapacity());
        float was = vis.fill;
        vis.fill = approach(vis.fill, fill, dt, 2.5f);
        // Flow is the smoothed fill's change per second, times 3000, clamped to [-1, 1], and
        // positive while filling. It is skipped on the first frame and whenever dt is 0, which
        // would divide by zero. Example: a rise of 0.0002 per second gives 0.6.
        if (was >= 0 && dt > 0f) {
            float observed = (vis.fill - was) / dt;
            vis.flow = approach(vis.flow, Mth.clamp(observed * 3000f, -1f, 1f), dt, 2f);
        }
        // The exponent 0.55 lifts small fills so a nearly empty tank still shows a visible drop.
        // Example: fill 0.1 gives about 0.28, so length is about 0.5 + 5.9 · 0.28 ≈ 2.16 and
        // radius about 0.81.
        float render = (float) Math.pow(vis.fill, 0.55);
        float length = fluid.isEmpty() ? 0f : Mth.lerp(render, 0.5f, 6.4f);
        float radius = fluid.isEmpty() ? 0f : Mth.lerp(render, 0.32f, 2.05f);
        // Height of the pendant's tip, since the pendant hangs down from CROWN_Y.
        float free = CROWN_Y - length;
        // Tint with its alpha byte stripped. An empty tank falls back to a fixed cyan for the
        // beads and stem.
        int base = fluid.isEmpty() ? 0x72DFEF : FluidDraw.tint(fluid.getFluid()) & 0xFFFFFF;
        // Gases are drawn fainter (alpha 130 vs 225) and with a stronger ripple (0.07 vs 0.028).
        boolean gas = !fluid.isEmpty() && FluidDraw.gaseous(fluid.getFluid());

        if (!fluid.isEmpty()) {
            TextureAtlasSprite sprite = FluidDraw.sprite(fluid.getFluid());
            VertexConsumer mesh = buf.getBuffer(
                    RenderTypes.entityTranslucentCullItemTarget(TextureAtlas.LOCATION_BLOCKS));
            // Block light is raised to 11 or to the fluid's own light level, whichever is higher,
            // and sky light passes through unchanged.
            int light = LightCoordsUtil.pack(
                    Math.max(fluid.getFluid().getFluidType().getLightLevel(),
                            Math.max(11, LightCoordsUtil.block(packedLight))),
                    LightCoordsUtil.sky(packedLight));
            // Near machines get 24 segments by 18 rings, far ones 12 by 8.
            pendant(poseStack, mesh, sprite, length, radius, t, base, gas ? 130 : 225,
                    light, gas ? 0.07f : 0.028f, direct ? 24 : 12, direct ? 18 : 8);
        }

        var glow = glow(buf);
        // Rings slide down along the pendant.
        int beads = direct ? 4 : 2;
        for (int i = 0; i < beads; i++) {
            // Each bead takes 1 / 0.09 ≈ 11.1 s to slide, and the beads are spaced evenly in
            // phase.
            float u = (t * 0.09f + i / (float) beads) % 1f;
            // sin(πu) fades each bead's width and alpha to zero at both ends of its slide.
            float sx = Mth.sin(u * (float) Math.PI);
            // With an empty tank the beads fall 6 from just below the crown; with fluid they run
            // from the crown to the pendant tip.
            float y = fluid.isEmpty() ? CROWN_Y - 0.4f - 6f * u
                    : Mth.lerp(u, CROWN_Y - 0.2f, free - 0.2f);
            // Rings follow the pendant's profile 0.2 outside it, with swell 0 so they do not
            // ripple.
            float r = fluid.isEmpty() ? 1.6f : dropRadius(u, 0f, t, radius, 0f) + 0.2f;
            hoop(poseStack, glow, y, AXIS_Z, r, r + 0.05f + 0.04f * sx,
                    0x8FE8FF, (int) ((fluid.isEmpty() ? 50 : 150) * sx));
        }
        // Eight rivets around the crown.
        for (int i = 0; i < 8; i++) {
            // Evenly spaced at 45° with a fixed angular offset, at radius 2.05 around the axis,
            // just under the crown.
            float a = i * (float) (Math.PI * 2) / 8f + 0.3926991f;
            float r = 2.05f;
            float bx = r * Mth.cos(a), bz = AXIS_Z + r * Mth.sin(a);
            // Alpha breathes between 40 and 220, out of phase from one rivet to the next.
            FxDraw.box(poseStack, glow, bx - 0.07f, CROWN_Y - 0.14f, bz - 0.07f,
                    bx + 0.07f, CROWN_Y - 0.01f, bz + 0.07f, FULL, 0xBDF2FF,
                    (int) (130f + 90f * Mth.sin(t * 1.3f + i)));
        }
        // Central stem from the floor up to the fluid, and a ring at its foot.
        float pulse = 0.03f + 0.015f * Mth.sin(t * 2.1f);
        // The stem reaches the pendant tip, or stops 0.5 under the crown when the tank is empty.
        // Its width pulses between 0.015 and 0.045.
        float crown = fluid.isEmpty() ? CROWN_Y - 0.5f : free;
        FxDraw.beam(poseStack.last(), glow, new Vec3(0, 1f, AXIS_Z), new Vec3(0, crown, AXIS_Z),
                pulse, 0x8FE8FF, fluid.isEmpty() ? 50 : 110);
        // Foot ring just above floor height y 1, with an outer radius pulsing between 0.45 and
        // 0.65.
        hoop(poseStack, glow, 1.02f, AXIS_Z, 0.1f, 0.55f + 0.1f * Mth.sin(t * 1.1f), 0x8FE8FF, 170);

        // Motes need the near flag, some fluid, and |flow| above 0.08, so a tank that holds steady
        // shows none.
        if (direct && !fluid.isEmpty() && Math.abs(vis.flow) > 0.08f) {
            // Motes travel between the floor and the fluid in the direction of flow.
            var mote = glow(buf);
            boolean filling = vis.flow > 0f;
            // Between 2 and 7 motes: flow 0.1 gives 2 and flow 1 gives 7.
            int drops = 2 + (int) (Math.abs(vis.flow) * 5f);
            for (int i = 0; i < drops; i++) {
                // A fixed angular step per mote spreads them around the axis, and the whole set
                // turns at 0.4 rad/s.
                float a = i * 2.399f;
                // Filling motes cycle every 1 / 0.55 ≈ 1.8 s; draining ones cycle faster, every 1
                // / 0.9 ≈ 1.1 s.
                float u = (t * (filling ? 0.55f : 0.9f) + i / (float) drops) % 1f;
                // Filling uses u², so motes speed up as they rise. Draining uses 0.6u³ + 0.4u,
                // which also runs from 0 to 1.
                float w = filling ? u * u : u * u * u * 0.6f + u * 0.4f;
                float y = filling ? Mth.lerp(w, 1.1f, free)
                        : Mth.lerp(w, free, 1.1f);
                // Rising motes narrow from radius 0.52 at the floor to 0.1 at the fluid; falling
                // ones widen the other way.
                float r = 0.1f + 0.42f * (filling ? 1f - w : w);
                float mx = r * Mth.cos(a + t * 0.4f), mz = AXIS_Z + r * Mth.sin(a + t * 0.4f);
                float size = 0.05f + 0.035f * Mth.sin(u * (float) Math.PI);
                poseStack.pushPose();
                poseStack.translate(mx, y, mz);
                FxDraw.octahedron(poseStack.last(), mote, size, size * 1.5f, base, 235);
                poseStack.popPose();
                // A draining mote that reaches the floor leaves a ripple.
                if (!filling && u > 0.96f) {
                    hoop(poseStack, mote, 1.04f, AXIS_Z, 0.3f,
                            0.3f + (u - 0.96f) * 12f, base, 170);
                }
            }
        }
    }

    /**
     * Textured fluid pendant hanging from the crown: rings along its length,
     * segments around it.
     */
    private static void pendant(PoseStack poseStack, VertexConsumer buf, TextureAtlasSprite sprite, float length,
                                float radius, float t, int tint, int alpha, int light, float noise, int segments, int rings) {
        var pose = poseStack.last();
        // Each quad takes a quarter tile of the sprite.
        float su0 = sprite.getU0(), sv0 = sprite.getV0();
        // Each quad maps to a quarter of the sprite in each direction, chosen by s % 4 and r % 4,
        // so the texture repeats every four segments and every four rings.
        float su = (sprite.getU1() - su0) / 4f, sv = (sprite.getV1() - sv0) / 4f;
        // Slow sway of the lower part.
        float tx = 0.05f * Mth.sin(t * 0.55f);
        // Sway offsets are multiplied by u² per ring, so the crown stays fixed and the tip moves
        // by up to 0.05.
        float tz = 0.05f * Mth.cos(t * 0.43f);
        for (int r = 0; r < rings; r++) {
            float u0 = r / (float) rings, u1 = (r + 1) / (float) rings;
            // Rings are evenly spaced from the crown (u 0) down to the tip (u 1).
            float y0 = CROWN_Y - length * u0, y1 = CROWN_Y - length * u1;
            // Colour blends toward white, from 3% at the crown to 28% at the tip.
            int c0 = FxDraw.lerpRgb(tint, 0xFFFFFF, 0.03f + 0.25f * u0 * u0);
            int c1 = FxDraw.lerpRgb(tint, 0xFFFFFF, 0.03f + 0.25f * u1 * u1);
            for (int s = 0; s < segments; s++) {
                float a0 = s * (float) (Math.PI * 2) / segments;
                float a1 = (s + 1) * (float) (Math.PI * 2) / segments;
                // All four corners are sampled separately so the angle-dependent ripple stays
                // continuous between neighbouring quads.
                float r00 = dropRadius(u0, a0, t, radius, noise);
                float r01 = dropRadius(u0, a1, t, radius, noise);
                float r10 = dropRadius(u1, a0, t, radius, noise);
                float r11 = dropRadius(u1, a1, t, radius, noise);
                float v0 = u0 * u0, v1 = u1 * u1;
                float tu = su0 + su * (s % 4), tv = sv0 + sv * (r % 4);
                // Normals are horizontal and radial at each corner; the taper's slope is not
                // included.
                float c0a = Mth.cos(a0), s0a = Mth.sin(a0);
                float c1a = Mth.cos(a1), s1a = Mth.sin(a1);
                // Corner order is upper ring at a0, upper at a1, lower at a1, lower at a0, giving
                // one quad per segment.
                vertex(buf, pose, tx * v0 + c0a * r00, y0, AXIS_Z + tz * v0 + s0a * r00, tu, tv, c0, alpha, light, c0a, 0f, s0a);
                vertex(buf, pose, tx * v0 + c1a * r01, y0, AXIS_Z + tz * v0 + s1a * r01, tu + su, tv, c0, alpha, light, c1a, 0f, s1a);
                vertex(buf, pose, tx * v1 + c1a * r11, y1, AXIS_Z + tz * v1 + s1a * r11, tu + su, tv + sv, c1, alpha, light, c1a, 0f, s1a);
                vertex(buf, pose, tx * v1 + c0a * r10, y1, AXIS_Z + tz * v1 + s0a * r10, tu, tv + sv, c1, alpha, light, c0a, 0f, s0a);
            }
        }
    }

    // ── Accumulator ───────────────────────────────────────────────────────

    /**
     * Colour of the stored mass by fill level, darkened by grain.
     */
    private static int pastaColor(float fill, float grain) {
        // The three colours mark fill 0, 0.5 and 1.
        int flour = 0x6A4CFF, venn = 0xE85AC0, crema = 0xFFE0A0;
        // Example: fill 0.25 gives the midpoint of the first two colours, and fill 0.75 the
        // midpoint of the last two.
        int base = fill < 0.5f ? FxDraw.lerpRgb(flour, venn, fill * 2f)
                : FxDraw.lerpRgb(venn, crema, (fill - 0.5f) * 2f);
        // grain 0 keeps the base colour; pasta passes 0.38 on alternate layers.
        return FxDraw.lerpRgb(base, 0x201030, grain);
    }

    private void accumulator(CosmicChamberBlockEntity be, Visual vis, PoseStack poseStack, MultiBufferSource buf,
                             int packedLight, float t, float dt, boolean direct) {
        // Stored over capacity, smoothed at speed 2 and not capped here.
        float target = (float) be.stored() / be.capacity();
        vis.fill = approach(vis.fill, target, dt, 2f);
        float fill = vis.fill;
        // Recent input and output divided by 2000; any positive value counts as active.
        float shove = be.lastIn() / 2000f, yank = be.lastOut() / 2000f;

        // The two plates move apart as the store fills and shake while energy moves.
        float rise = smooth(fill);
        // A shake of ±0.02 at 9 rad/s while either rate is positive, applied in opposite
        // directions to the two plates.
        float thud = (shove > 0 || yank > 0) ? 0.02f * Mth.sin(t * 9f) : 0f;
        // cover is the top face of the lower plate, rising from 1.2 to 2.7 as fill goes from 0 to
        // 1. base is the underside of the upper plate, falling from 7.8 to 6.3. The gap between
        // them shrinks from 6.6 when empty to 3.6 when full, and pasta fills it.
        float cover = Mth.lerp(rise, 1.2f, 2.7f) + thud;
        float base = Mth.lerp(rise, 7.8f, 6.3f) - thud;

        var solid = solid(buf);
        int oak = 0x332E48;
        for (int i = 0; i < 2; i++) {
            // i 0 is the lower plate, 0.26 thick with its top at cover, and i 1 is the upper plate
            // with its bottom at base. Both span x ±2.4 and z 0.6 to 5.4 around the axis at z 3.
            FxDraw.box(poseStack, solid, -2.4f, i == 0 ? cover - 0.26f : base, 0.6f, 2.4f,
                    i == 0 ? cover : base + 0.26f, 5.4f, packedLight, oak);
            // Four posts holding each plate.
            for (int c = 0; c < 4; c++) {
                float cx = c % 2 == 0 ? -1.5f : 1.5f, cz = c < 2 ? 1.5f : 4.5f;
                // Lower-plate posts run from the floor at y 1 up to cover, and upper-plate posts
                // from base up to y 8, at x ±1.5 and z 1.5 or 4.5.
                FxDraw.box(poseStack, solid, cx - 0.12f, i == 0 ? 1f : base, cz - 0.12f,
                        cx + 0.12f, i == 0 ? cover : 8f, cz + 0.12f, packedLight, 0x7E7A9E);
            }
        }

        // top is cover and bottom is base, so the mass fills exactly the gap between the plates.
        pasta(poseStack, solid, fill, cover, base, t, direct);

        var glow = glow(buf);
        // Rim colour follows fill, with no grain.
        int dough = pastaColor(fill, 0f);

        // Glowing rims around both plates.
        for (int i = 0; i < 2; i++) {
            // The lower rim sits just above the lower plate and the upper rim just below the upper
            // plate.
            float z = i == 0 ? cover + 0.01f : base - 0.03f;
            // Alpha rises from 90 when empty to 240 when full.
            int a = (int) (90f + 150f * fill);
            // Four thin strips make the rectangular frame: the front and back edges, then the two
            // sides.
            FxDraw.box(poseStack, glow, -2.42f, z, 0.58f, 2.42f, z + 0.02f, 0.66f, FULL, dough, a);
            FxDraw.box(poseStack, glow, -2.42f, z, 5.34f, 2.42f, z + 0.02f, 5.42f, FULL, dough, a);
            FxDraw.box(poseStack, glow, -2.42f, z, 0.58f, -2.34f, z + 0.02f, 5.42f, FULL, dough, a);
            FxDraw.box(poseStack, glow, 2.34f, z, 0.58f, 2.42f, z + 0.02f, 5.42f, FULL, dough, a);
        }

        // Inflow and outflow markers travelling down the four corners.
        int helix = direct ? 3 : 1;
        for (int i = 0; i < 4; i++) {
            // Corners at x ±3 and z 0 or 6, just outside the plates.
            float cx = i % 2 == 0 ? -3f : 3f, cz = i < 2 ? 0f : 6f;
            for (int h = 0; h < helix; h++) {
                if (shove > 0) {
                    // Inflow markers fall from y 8 to 1, faster as shove grows. A phase offset of
                    // 0.17 per corner keeps the corners out of step.
                    float p = (t * (0.7f + 1.2f * shove) + h / (float) helix + i * 0.17f) % 1f;
                    float y = Mth.lerp(p, 8f, 1f);
                    FxDraw.box(poseStack, glow, cx - 0.36f, y, cz - 0.36f, cx + 0.36f, y + 0.16f, cz + 0.36f,
                            FULL, 0x9CE8FF, (int) (220f * Mth.sin(p * (float) Math.PI)));
                }
                if (yank > 0) {
                    // Outflow markers have a faster base rate and a 0.31 corner offset, and fall
                    // from y 7 to 0.5 in a warmer colour.
                    float p = (t * (0.9f + 1.6f * yank) + h / (float) helix + i * 0.31f) % 1f;
                    float y = Mth.lerp(p, 7f, 0.5f);
                    FxDraw.box(poseStack, glow, cx - 0.36f, y, cz - 0.36f, cx + 0.36f, y + 0.2f, cz + 0.36f,
                            FULL, 0xFFD890, (int) (235f * Mth.sin(p * (float) Math.PI)));
                }
            }
        }

        // Sparks arc from the corners to the plates while charging.
        if (direct && shove > 0) {
            for (int i = 0; i < 2; i++) {
                // The seed combines the current twelfth of a second, the arc index and the block
                // position. Each arc holds for 1/12 s and then jumps, and neighbouring machines
                // differ.
                var rng = new Random((int) (t * 12) * 31L + i * 7L + be.getBlockPos().asLong());
                float sx = rng.nextBoolean() ? -2.95f : 2.95f;
                // Each arc starts near one of the four vertical corner edges, at a random height
                // between 2 and 7.
                float sz = rng.nextBoolean() ? 0.05f : 5.95f;
                float top = 2f + rng.nextFloat() * 5f;
                Vec3 a = new Vec3(sx, top, sz);
                // It ends on either plate face, at 0.8 of the start's x and a random depth between
                // 0.8 and 5.2.
                Vec3 b = new Vec3(sx * 0.8f, rng.nextBoolean() ? cover : base, 0.8f + rng.nextFloat() * 4.4f);
                // The midpoint is jittered by up to ±0.25 on each axis, so each arc is a kinked
                // line of two beams.
                Vec3 m = a.lerp(b, 0.5).add((rng.nextFloat() - 0.5f) * 0.5f,
                        (rng.nextFloat() - 0.5f) * 0.5f, (rng.nextFloat() - 0.5f) * 0.5f);
                int loom = 0xBFEFFF;
                FxDraw.beam(poseStack.last(), glow, a, m, 0.03f, loom, 210);
                FxDraw.beam(poseStack.last(), glow, m, b, 0.03f, loom, 210);
            }
        }

        // Lensing distortion grows with the fill.
        if (fill > 0.05f) {
            // mass ranges from 0.1 to 0.3 and is passed twice. The point is 4.5 up and 3 forward,
            // between the plates at the axis depth.
            float mass = 0.1f + 0.2f * fill;
            GravitationalLensing.addDistortion(
                    world(be, 4.5, 3), mass, mass, 2.9f);
        }
    }

    /**
     * The stored mass between the plates: loose pieces at low fill, then
     * flattened strands, then solid layers.
     */
    private static void pasta(PoseStack poseStack, VertexConsumer consumer, float fill, float top, float bottom,
                              float t, boolean direct) {
        int layers = 5;
        int strand = direct ? 5 : 3;
        // Five layers, with 5 strands per layer near and 3 far. lx is the half-width of the mass
        // and lz the strand pitch, so strand × lz = 4.2 = 2·lx. Example: 5 strands give a pitch of
        // 0.84.
        float lx = 2.1f, lz = 4.2f / strand;
        // flat ramps from 0 at fill 0.22 to 1 at fill 0.48; for example, fill 0.35 gives 0.5.
        float flat = smooth((fill - 0.22f) / 0.26f);   // pieces → strands
        // heap ramps from 0 at fill 0.58 to 1 at fill 0.86.
        float heap = smooth((fill - 0.58f) / 0.28f);   // strands → solid layers
        // Layers stack upward from top, the lower plate's face, so slice is positive while bottom
        // lies above top.
        float slice = (bottom - top) / layers;
        // Loose pieces jitter; the jitter fades as they flatten.
        float quiver = (1f - flat) * 0.09f;

        for (int i = 0; i < layers; i++) {
            float cy = top + slice * (i + 0.5f);
            // Layer half-thickness goes from 0.17 as pieces to 0.13 as strands, then to the
            // smaller of 0.09 and a fifth of the slice as layers merge.
            float ry = Mth.lerp(heap, Mth.lerp(flat, 0.17f, 0.13f), Math.min(0.09f, slice * 0.2f));
            int tint = pastaColor(fill, 0.38f * (i % 2)); // alternate layers are darker
            int alpha = 235;

            // Three drawing levels, cheapest first: one slab per layer once fully heaped, one bar
            // per strand once fully flat, and otherwise a strand × strand grid of pieces, which is
            // 125 pieces per frame near.
            if (heap >= 1f) {
                // Fully merged: one slab per layer.
                FxDraw.box(poseStack, consumer, -lx, cy - ry, AXIS_Z - lx,
                        lx, cy + ry, AXIS_Z + lx, FULL, tint, alpha);
                continue;
            }
            for (int s = 0; s < strand; s++) {
                float cz = AXIS_Z - lx + lz * (s + 0.5f);
                // Strand half-depth grows toward lz / 2, where neighbouring strands touch, as heap
                // rises.
                float rz = Mth.lerp(heap, Mth.lerp(flat, 0.17f, 0.12f), lz / 2f);
                if (flat >= 1f) {
                    FxDraw.box(poseStack, consumer, -lx, cy - ry, cz - rz, lx, cy + ry, cz + rz,
                            FULL, tint, alpha);
                    continue;
                }
                for (int k = 0; k < strand; k++) {
                    // Pieces use the same pitch along x, so the grid covers -2.1 to 2.1.
                    float cx = -lx + lz * (k + 0.5f);
                    // Jitter is deterministic per (layer, strand, piece): stable between frames.
                    float seed = i * 3.1f + s * 1.7f + k * 2.3f;
                    float qx = quiver * Mth.sin(t * 1.1f + seed);
                    float qy = quiver * Mth.sin(t * 0.9f + seed * 1.3f);
                    float qz = quiver * Mth.cos(t * 1.3f + seed * 0.7f);
                    // At zero flatness pieces are small octahedra. Once flat is above 0 they
                    // become boxes stretching along x from 0.17 toward half the pitch.
                    if (flat <= 0f) {
                        poseStack.pushPose();
                        poseStack.translate(cx + qx, cy + qy, cz + qz);
                        FxDraw.octahedron(poseStack.last(), consumer, 0.2f, 0.2f, tint, alpha);
                        poseStack.popPose();
                    } else {
                        float l = Mth.lerp(flat, 0.17f, lz / 2f);
                        FxDraw.box(poseStack, consumer, cx + qx - l, cy + qy - ry, cz + qz - rz,
                                cx + qx + l, cy + qy + ry, cz + qz + rz, FULL, tint, alpha);
                    }
                }
            }
        }

    }

    // ── Spindle ───────────────────────────────────────────────────────────

    private void spindle(CosmicChamberBlockEntity be, Visual vis, PoseStack poseStack, MultiBufferSource buf,
                         int packedLight, float t, float dt, boolean direct) {
        // A non-empty reserved stack means the spindle holds a billet.
        boolean carrying = !be.reserved().isEmpty();
        // Progress fraction, or 0 when duration is 0, which also avoids dividing by zero.
        float target = be.duration() > 0 ? be.progress() / (float) be.duration() : 0f;
        float was = vis.progress;
        // Drops straight to the target when it falls, such as a new job starting back at 0, but
        // rises smoothly at speed 3.
        vis.progress = target < vis.progress ? target : approach(vis.progress, target, dt, 3f);
        float progress = vis.progress;
        // The spool turns only while work is actually advancing.
        boolean paying = carrying
                && (target > was + 1e-6f || be.duration() > 0
                && be.progress() < be.duration() && be.stored() > 0);
        // The turning rate goes from 2.4 rad/s at the start to 3.6 near completion.
        float goal = paying ? 2.4f + 1.2f * progress : 0f;
        // spin accumulates without wrapping and stays put while not paying.
        vis.spin += goal * dt;

        // Restart the opening animation when the core appears.
        if (vis.lastCore != null && be.core() && !vis.lastCore) vis.coreAge = 0f;
        // Only a false-to-true change seen across two frames restarts the opening at age 0,
        // because the check above needs a previous value.
        vis.lastCore = be.core();
        // coreAge keeps growing every frame, whether or not a core exists.
        vis.coreAge += dt;
        // The hole appears once the 1.3 s gather is over, so it overlaps the 1.1 s blossom.
        if (be.core() && vis.coreAge >= SEED_FALL) {
            // The hole swirls faster while something is loaded.
            float eager = carrying ? 1f : 0.35f;
            // Swirl advances at 2.1 rad/s when loaded and about 1.06 when idle, wrapping every
            // third of a turn.
            vis.swirl = (vis.swirl + dt * (0.5f + 1.6f * eager)) % (float) (Math.PI * 2 / 3);
            hole(be, vis, poseStack, buf, eager);
        }
        // The wound radius grows from 0.5 to 1.45 with progress.
        float wind = 0.50f + 0.95f * progress;
        var solid = solid(buf);
        spool(poseStack, solid, wind, vis.spin, packedLight, carrying);
        // The thread guide rocks side to side while the spool turns.
        float shuttle = (paying || carrying) ? 1.15f * tri(vis.spin * 0.35f) : 0f;
        // A fixed rail across the guide position; the shuttle block hangs below it from 4.75 to
        // 5.68.
        FxDraw.box(poseStack, solid, -2.3f, 5.68f, 10.42f,
                2.3f, 5.84f, 10.58f, packedLight, 0x4E4A68);
        // The shuttle moves along x by ±1.15 following tri, and changes only while spin does.
        FxDraw.box(poseStack, solid, shuttle - 0.16f, 4.75f, 10.38f,
                shuttle + 0.16f, 5.68f, 10.62f, packedLight, 0x8884A8);

        var glow = glow(buf);

        // Thread path: two rings, the guide, then onto the spool.
        Vec3 skyPort = new Vec3(0, SPIN_Y, 7f);
        // The thread runs from inside the billet's far end, through the ring at z 7 and the ring
        // at z 9, to the eyelet under the shuttle. It then lands on top of the wound layer at
        // height SPOOL_Y + wind, near the spool axis depth.
        Vec3 coil = new Vec3(0, SPIN_Y, 9f);
        Vec3 beam = new Vec3(shuttle, 4.7f, GUIDE_Z);
        Vec3 bead = new Vec3(shuttle, SPOOL_Y + wind, 11.8f);
        // Ring brightness is 200 when loaded, 70 with a core but nothing loaded, and 25 otherwise.
        int alpha = carrying ? 200 : be.core() ? 70 : 25;
        ringGlow(poseStack, glow, 7f, 0.82f, 1.38f, alpha, t * 0.8f);
        // The two rings turn in opposite directions at different rates.
        ringGlow(poseStack, glow, 9f, 0.20f, 0.50f, alpha, -t * 1.3f);
        // Guide eyelet: bright while loaded, dim when empty.
        FxDraw.box(poseStack, glow, shuttle - 0.05f, 4.62f, GUIDE_Z - 0.05f,
                shuttle + 0.05f, 4.76f, GUIDE_Z + 0.05f, FULL,
                carrying ? THREAD_HOT : 0x8E8AAE, carrying ? 240 : 120);

        if (carrying) {
            billet(poseStack, solid(buf), progress, t);
            var thread = glow(buf);
            // Thickness tapers across the four segments from 0.15 to 0.04, and each segment ends
            // where the next begins.
            thread(poseStack, thread, new Vec3(0, SPIN_Y, 6.15f - 0.25f * progress), skyPort,
                    0.15f, 0.08f, t, paying);
            thread(poseStack, thread, skyPort, coil, 0.08f, 0.05f, t, paying);
            thread(poseStack, thread, coil, beam, 0.05f, 0.04f, t, paying);
            thread(poseStack, thread, beam, bead, 0.04f, 0.04f, t, paying);
            /*
             * Spiralling strands from the front of the billet into the hole.
             */
            Vec3 mouth = new Vec3(0, SPIN_Y, 4.65f + 0.30f * progress);
            int strands = direct ? 3 : 1;
            for (int s = 0; s < strands; s++) {
                // Strands are spread evenly around the axis and rotate together at 2.2 rad/s.
                float theta = t * 2.2f + s * (float) (Math.PI * 2) / strands;
                Vec3 previous = mouth;
                for (int k = 1; k <= 6; k++) {
                    float along = k / 6f;
                    // The orbit bulges to 0.77 halfway and returns to 0.22 at the hole. With the
                    // (1 - 0.6·along²) factor, the last point sits at radius 0.088.
                    float orbit = 0.22f + 0.55f * Mth.sin(along * (float) Math.PI);
                    // Five extra radians of twist over the length, a little under one full turn.
                    float angle = theta + along * 5f;
                    Vec3 point = new Vec3(orbit * Mth.cos(angle) * (1f - along * along * 0.6f),
                            SPIN_Y + orbit * Mth.sin(angle) * (1f - along * along * 0.6f),
                            Mth.lerp(along, (float) mouth.z, AXIS_Z + 0.2f));
                    // Width and alpha shrink toward the hole, while the colour shifts from thread
                    // colour toward violet.
                    FxDraw.beam(poseStack.last(), thread, previous, point,
                            0.07f * (1f - along * 0.6f),
                            FxDraw.lerpRgb(THREAD, 0xB070FF, along), (int) (220f * (1f - along * 0.5f)));
                    previous = point;
                }
            }
        }

        // Opening animation while the core forms.
        if (be.core() && vis.coreAge < SEED_FALL + HOLE_OPEN) opening(poseStack, buf, vis.coreAge, t);
    }

    private static void opening(PoseStack poseStack, MultiBufferSource buf, float age, float t) {
        var glow = glow(buf);
        // The camera's rotation lets the blossom flash billboard face the viewer.
        Quaternionf cam = Minecraft.getInstance().getEntityRenderDispatcher().camera.rotation();
        if (age < SEED_FALL) {
            // In the gather phase, p runs from 0 to 1 over SEED_FALL seconds.
            float p = age / SEED_FALL;
            // Gather: sparks converge on the centre while the seed shrinks.
            float size = 0.30f * (1f - p * p * p);
            poseStack.pushPose();
            poseStack.translate(0, SPIN_Y, HOLE_Z);
            // The seed's spin speeds up from 2 to 12 rad/s, while its size, 0.30·(1 - p³), shrinks
            // to 0 at p = 1.
            poseStack.mulPose(Axis.YP.rotation(t * (2f + 10f * p)));
            FxDraw.octahedron(poseStack.last(), glow, size, size * 1.4f, 0xD0B0FF, 245);
            poseStack.popPose();
            for (int i = 0; i < 8; i++) {
                float a = i * (float) (Math.PI * 2) / 8 + t * 0.8f;
                // Each spark sweeps inward 1.6 times over the phase, at radius 2.3·(1 - u).
                float u = (p * 1.6f + i * 0.13f) % 1f;
                float r = 2.3f * (1f - u);
                Vec3 at = new Vec3(r * Mth.cos(a), SPIN_Y + r * Mth.sin(a), HOLE_Z);
                // Each spark is a dash 0.3 long pointing at the centre.
                Vec3 aim = new Vec3(0, SPIN_Y, HOLE_Z).subtract(at).normalize().scale(0.3f);
                // Alpha is scaled by p, so the sparks fade in as the gather goes on.
                FxDraw.beam(poseStack.last(), glow, at, at.add(aim), 0.05f, 0xC8B8FF,
                        (int) (220f * p * Mth.sin(u * (float) Math.PI)));
            }
            // The gathering ring shrinks from radius 2.45 to 0.25 and brightens from 120 to 230.
            hoopZ(poseStack, glow, 2.45f - 2.2f * p * p, 0.06f, 0xC8B8FF, (int) (120f + 110f * p));
        } else {
            // One-shot blossom: expanding ring followed by a fading flash.
            float p = (age - SEED_FALL) / HOLE_OPEN;
            // Ring radius grows from 0.4 to 2.4, its width thins from 0.22 to 0.1, and alpha falls
            // from 240 to 0.
            hoopZ(poseStack, glow, 0.4f + 2f * p, 0.1f + 0.12f * (1f - p), 0xF0E4FF, (int) (240f * (1f - p)));
            poseStack.pushPose();
            poseStack.translate(0, SPIN_Y, HOLE_Z);
            // Flash size is 1.5·(1 - p)², so it shrinks faster than it fades.
            FxDraw.billboard(poseStack, glow, cam, 1.5f * (1f - p) * (1f - p), 0xF4ECFF, (int) (235f * (1f - p)));
            poseStack.popPose();
        }
    }

    /** A ring facing along z around the hole centre. */
    private static void hoopZ(PoseStack poseStack, VertexConsumer buf, float radius, float width, int color, int alpha) {
        poseStack.pushPose();
        poseStack.translate(0, SPIN_Y, HOLE_Z);
        // A 90° turn about x makes the ring from FxDraw.ring face along z, centred on the hole.
        poseStack.mulPose(Axis.XP.rotationDegrees(90f));
        FxDraw.ring(poseStack.last(), buf, radius, radius + width, color, alpha, alpha / 4);
        poseStack.popPose();
    }

    /** Triangular wave in [-1,1] with period 2PI. */
    private static float tri(float x) {
        float u = x / (float) (Math.PI * 2);
        // f is the position within one period, in [0, 1), and stays non-negative for negative x
        // because floor rounds down.
        float f = u - Mth.floor(u);
        // The wave rises from -1 at f 0 to 1 at f 0.5 and falls back. Example: f 0.25 and f 0.75
        // both give 0.
        return f < 0.5f ? 4f * f - 1f : 3f - 4f * f;
    }

    /**
     * Black hole at the chamber centre: gravitational lensing when available,
     * otherwise a dark sphere with an accretion ring.
     */
    private static void hole(CosmicChamberBlockEntity be, Visual vis, PoseStack poseStack, MultiBufferSource buf,
                      float energy) {
        // About 0.525, used as the lens radius before and after easing.
        float r = 0.2386451f * 2.2f;
        Vec3 back = Vec3.atLowerCornerOf(be.back().getUnitVec3i());
        // ease ramps from 0 to 1 across the blossom, so the hole grows in as the flash fades.
        float ease = smooth((vis.coreAge - SEED_FALL) / HOLE_OPEN);
        // The lens radius and strength are scaled by ease, and swirl is floored at 0.001. The
        // boolean result decides whether the fallback below is drawn.
        boolean lens =
                GravitationalLensing.addBlackHole(world(be, SPIN_Y, HOLE_Z), r * ease, 1.0f, 2.55f,
                        back, 0.713f, 1.75f, 0.45f,
                        (0.5f + 1.1f * energy) * ease, Math.max(vis.swirl, 1e-3f));
        if (lens) {
            return;
        }
        var solid = solid(buf);
        poseStack.pushPose();
        poseStack.translate(0, SPIN_Y, HOLE_Z);
        // Fallback: a solid sphere growing to radius 0.465 with ease.
        FxDraw.sphere(poseStack.last(), solid, 0.465f * ease, 0, FULL);
        var ring = glow(buf);
        poseStack.mulPose(Axis.XP.rotationDegrees(90f));
        // The accretion ring uses the same 0.713 to 1.75 radii given to the lens call. Its alpha
        // is 240 when loaded and about 188 when idle.
        FxDraw.ring(poseStack.last(), ring, 0.713f, 1.75f, 0xFFC890, (int) (160f + 80f * energy), 20);
        poseStack.popPose();
        // In the fallback the hole is also registered, with the unscaled radius r.
        GravitationalLensing.add(world(be, SPIN_Y, HOLE_Z), r, 1.0f, 2.55f);
    }
    /** A slowly turning glow ring around the thread axis at depth z. */
    private static void ringGlow(PoseStack poseStack, VertexConsumer buf, float z, float inner, float outer,
                                 int alpha, float spin) {
        poseStack.pushPose();
        poseStack.translate(0, SPIN_Y, z);
        poseStack.mulPose(Axis.XP.rotationDegrees(90f));
        // Tips the ring to face along z, then spins it about its own axis. The two alpha arguments
        // are alpha/3 and alpha, the reverse of hoop.
        poseStack.mulPose(Axis.YP.rotation(spin));
        FxDraw.ring(poseStack.last(), buf, inner, outer, 0xC8B8FF, alpha / 3, alpha);
        poseStack.popPose();
    }

    /**
     * The billet being consumed: a rod that shrinks, shortens and heats up
     * with progress.
     */
    private static void billet(PoseStack poseStack, VertexConsumer buf, float progress, float t) {
        int segment = 7;
        // The half-length shrinks from 0.85 to 0.6, so the rod shortens from 1.7 to 1.2, centred
        // on BILLET_Z.
        float reach = 0.85f - 0.25f * progress;
        // The half-thickness falls from 0.54 at the start to 0.156 at full progress.
        float strength = 0.48f * (1f - 0.8f * progress) + 0.06f;
        for (int i = 0; i < segment; i++) {
            float u0 = i / (float) segment, u1 = (i + 1) / (float) segment;
            float v = (u0 + u1) / 2f * 2f - 1f;                  // position along the rod in [-1, 1]
            // Example: the end segments have v = ±6/7, which gives about 0.375 of the full gauge.
            float gauge = strength * (1f - 0.85f * v * v);       // thicker in the middle
            // A quick sideways shiver of 0.012 along x, different for each segment.
            float quiver = 0.012f * Mth.sin(t * 23f + i * 2f);
            // Fully lit, with the colour moving from the dark one toward the warm one by 0.25 +
            // 0.75·progress.
            FxDraw.box(poseStack, buf, -gauge + quiver, SPIN_Y - gauge, BILLET_Z - reach + 2f * reach * u0,
                    gauge + quiver, SPIN_Y + gauge, BILLET_Z - reach + 2f * reach * u1,
                    LightCoordsUtil.pack(15, 15), FxDraw.lerpRgb(0x4A4060, 0xF0B070, 0.25f + 0.75f * progress));
        }
    }

    /**
     * One thread segment, tapering from thick to tip, with bright ticks running
     * along it while work advances.
     */
    private static void thread(PoseStack poseStack, VertexConsumer buf, Vec3 from, Vec3 to, float thick, float tip,
                               float t, boolean paying) {
        // Drawn as two halves so the far half can be thinner, at the mean of thick and tip.
        Vec3 mid = from.lerp(to, 0.5);
        FxDraw.beam(poseStack.last(), buf, from, mid, thick, THREAD, 235);
        FxDraw.beam(poseStack.last(), buf, mid, to, (thick + tip) / 2f, THREAD, 235);

        // Three bright ticks per segment, a third of a cycle apart, each cycle lasting 1.25 s;
        // they show only while paying.
        if (paying) for (int i = 0; i < 3; i++) {
            float u = (t * 0.8f + i / 3f) % 1f;
            Vec3 p = from.lerp(to, u);
            // Each tick is 0.14 long in the from-to direction and slightly wider than the thread.
            FxDraw.beam(poseStack.last(), buf, p, p.add(to.subtract(from).normalize().scale(0.14f)),
                    thick * 1.5f + 0.01f, THREAD_HOT, (int) (255f * Mth.sin(u * (float) Math.PI)));
        }
    }

    /** The spool: flanges, hub, axle and the wound thread whose radius is r. */
    private static void spool(PoseStack poseStack, VertexConsumer buf, float r, float angle, int packedLight,
                              boolean wire) {
        int copper = 0x6A668A, warm = 0x8A86AC;
        // Two flanges of radius 1.72 at the ends, a hub of 0.42 between them, and an axle of 0.16
        // across the whole width. Every part except the axle turns with angle.
        cylinder(poseStack, buf, -1.45f, -1.3f, 1.72f, angle, copper, warm, packedLight, 255);
        cylinder(poseStack, buf, 1.3f, 1.45f, 1.72f, angle, copper, warm, packedLight, 255);
        cylinder(poseStack, buf, -1.3f, 1.3f, 0.42f, angle, 0x2A2738, 0x35324A, packedLight, 255);
        cylinder(poseStack, buf, -1.5f, 1.5f, 0.16f, 0f, 0x7E7A9E, 0x7E7A9E, packedLight, 255);
        // Wound thread: shown while loaded or once enough has been wound.
        if (wire || r > 0.5f) {
            cylinder(poseStack, buf, -1.28f, 1.28f, r, angle, 0xE8C088, 0xC89C68, LightCoordsUtil.pack(15, 15), 255);
        }
    }

    /** Cylinder along x around the spool axis, with alternating stripe colours. */
    private static void cylinder(PoseStack poseStack, VertexConsumer buf, float x0, float x1, float r, float a0,
                                 int c0, int c1, int packedLight, int alpha) {
        var pose = poseStack.last();
        // Sixteen segments, alternating c0 and c1 stripes, so the rotation can be seen.
        int segment = 16;
        for (int i = 0; i < segment; i++) {
            // a0 offsets every segment, which turns the stripes with the spool.
            float u0 = a0 + i * (float) (Math.PI * 2) / segment;
            float u1 = a0 + (i + 1) * (float) (Math.PI * 2) / segment;
            // A circle in the y-z plane around (SPOOL_Y, SPOOL_Z); the cylinder runs along x from
            // x0 to x1.
            float y0 = SPOOL_Y + r * Mth.cos(u0), z0 = SPOOL_Z + r * Mth.sin(u0);
            float y1 = SPOOL_Y + r * Mth.cos(u1), z1 = SPOOL_Z + r * Mth.sin(u1);
            int c = i % 2 == 0 ? c0 : c1;
            // Side normals point radially through each segment's middle angle.
            float nx = 0f, ny = Mth.cos((u0 + u1) / 2f), nz = Mth.sin((u0 + u1) / 2f);
            // UV is fixed at the centre of the texture for every vertex.
            vertex(buf, pose, x0, y0, z0, 0.5f, 0.5f, c, alpha, packedLight, nx, ny, nz);
            vertex(buf, pose, x0, y1, z1, 0.5f, 0.5f, c, alpha, packedLight, nx, ny, nz);
            vertex(buf, pose, x1, y1, z1, 0.5f, 0.5f, c, alpha, packedLight, nx, ny, nz);
            vertex(buf, pose, x1, y0, z0, 0.5f, 0.5f, c, alpha, packedLight, nx, ny, nz);
            // Caps: degenerate quads fanning out from the axis.
            vertex(buf, pose, x0, SPOOL_Y, SPOOL_Z, 0.5f, 0.5f, c0, alpha, packedLight, -1f, 0f, 0f);
            vertex(buf, pose, x0, y1, z1, 0.5f, 0.5f, c0, alpha, packedLight, -1f, 0f, 0f);
            vertex(buf, pose, x0, y0, z0, 0.5f, 0.5f, c0, alpha, packedLight, -1f, 0f, 0f);
            vertex(buf, pose, x0, SPOOL_Y, SPOOL_Z, 0.5f, 0.5f, c0, alpha, packedLight, -1f, 0f, 0f);
            // The far cap lists its rim vertices in reverse order, so the two caps face opposite
            // ways.
            vertex(buf, pose, x1, SPOOL_Y, SPOOL_Z, 0.5f, 0.5f, c0, alpha, packedLight, 1f, 0f, 0f);
            vertex(buf, pose, x1, y0, z0, 0.5f, 0.5f, c0, alpha, packedLight, 1f, 0f, 0f);
            vertex(buf, pose, x1, y1, z1, 0.5f, 0.5f, c0, alpha, packedLight, 1f, 0f, 0f);
            vertex(buf, pose, x1, SPOOL_Y, SPOOL_Z, 0.5f, 0.5f, c0, alpha, packedLight, 1f, 0f, 0f);
        }
    }

}
