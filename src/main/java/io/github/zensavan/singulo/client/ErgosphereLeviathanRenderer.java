/*
 * Draws a segmented boss entity and all of its visual effects each frame, working in coordinates
 * relative to the entity's interpolated position. render reads per-frame values from the entity
 * (emergence and death progress, state, form, segment positions), draws the hub vortex and the
 * hatchling first, then stops early while the body has not yet come out or late in state 10.
 * Otherwise it builds a point chain of the head plus twelve segments and draws the segments from
 * tail to head in one of three styles. It then draws the head, the wings for form 3 and, while
 * alive, the effects for the current state. Every helper shares one PoseStack whose pushes and
 * pops must stay balanced, and several of them register world positions with GravitationalLensing.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.ruin.ErgosphereLeviathan;
import io.github.zensavan.singulo.ruin.LeviathanSegment;

import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps no per-entity fields: everything drawn is recomputed in render from the entity, the frame
 * time and the static colour and size constants, so one instance can serve every leviathan.
 */
public class ErgosphereLeviathanRenderer extends SnapshotEntityRenderer<ErgosphereLeviathan> {

    /* Seam palette: dormant vs hot seam, plus core, eye, bone, gold and awakened tones. */
    static final int SEAM = 0x8A5CFF;
    /**
     * Replaces SEAM as the live seam colour when the state is 1 or 2, and also tints the vortex
     * flash rings, the skeletal tail fin and the hatchling's highlights and sparks.
     */
    static final int SEAM_HOT = 0x6FE3FF;
    /**
     * Used for the tail core billboards, the inner mouth rim, the beam core in state 4, the tail
     * glow in state 5, the innermost vortex ring and the void tail ring.
     */
    static final int CORE = 0xFFD27A;
    /**
     * Pupil colour for forms 1 and 2 while not awakened, and the hatchling's eye colour.
     */
    static final int EYE = 0x9BF5FF;
    /**
     * Bone tone for skeletal rings, spine beams and jaw crescents, the form 2 wake and the state 7
     * spokes.
     */
    static final int BONE = 0xBFF6FF;
    /**
     * Accent for form 3 (wings, horns, crest, mouth rim, wake), the void rings and the reignite
     * and jet beams.
     */
    static final int GOLD = 0xFFC860;
    /**
     * Takes the place of GOLD or the pupil colour on wings, horns and eyes once
     * leviathan.awakened() is true, and colours the dorsal fins.
     */
    static final int AWAKE = 0xFF3C78;

    @Override
    public boolean shouldRender(final ErgosphereLeviathan entity, final Frustum camera,
                                final double camX, final double camY, final double camZ) {
        // Returns true for every frustum, so the entity is never culled by its own box; the
        // segment chain, wake and move effects are drawn at offsets from the entity position, with
        // rays up to 24 blocks and jets 36 blocks long.
        return true;
    }

    public ErgosphereLeviathanRenderer(final EntityRendererProvider.Context context) {
        super(context);
        // No ground shadow is drawn for the entity itself.
        this.shadowRadius = 0.0F;
    }

    public Identifier getTextureLocation(final ErgosphereLeviathan entity) {
        // The same texture that every RenderTypes.entitySolid call in this class binds; colours
        // are passed per draw call instead.
        return FxDraw.WHITE;
    }

    /**
     * The leviathan: hub vortex and hatchling while emerging, then the segmented body in one of
     * three forms (armoured, skeletal, void), the head, wings for form 3, and move telegraphs.
     */
    @Override
    public void render(final ErgosphereLeviathan leviathan, final float yaw, final float partialTick,
                       final PoseStack pose, final MultiBufferSource buffers, final int packedLight) {
        // Continuous animation time in ticks; adding partialTick keeps the sine-driven motions
        // smooth between game ticks.
        final float t = leviathan.tickCount + partialTick;
        final float hatching = leviathan.emergeProgress(partialTick);
        // Maps emergence progress 0..1 onto a 0..230 scale that render, renderVortex,
        // renderHatchling and mouthOpen all test against. For example hatching 0.5 gives emergeY
        // 115.
        final float emergeY = hatching * 230.0F;
        final float death = leviathan.deathProgress(partialTick);
        // The interpolated entity position. The pose stack arrives already at the entity, so every
        // helper subtracts root from world positions before drawing.
        final Vec3 root = leviathan.getPosition(partialTick);
        // The camera rotation, passed as bb to every billboard so the quads face the viewer.
        final Quaternionf bb = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
        // One block above the bottom centre of the home block; the vortex and the hatchling path
        // are anchored here.
        final Vec3 hubPos = Vec3.atBottomCenterOf(leviathan.homePos()).add(0, 1.0, 0);
        // A home position of BlockPos.ZERO is treated as having no hub; renderMoves repeats the
        // same test before drawing the states 7, 14, 16 and 17 effects.
        final boolean hasHub = !leviathan.homePos().equals(BlockPos.ZERO);
        final int state = leviathan.state();
        final int form = leviathan.form();
        final BlockDraw bd = BlockDraw.get();
        final BlockState plate = ErgosphereLeviathan.plate();

        // The vortex and the hatchling are drawn before the early return below, so they still show
        // while the body itself is hidden.
        if (hasHub) {
            renderVortex(leviathan, hatching, emergeY, death, state, t, partialTick, hubPos, root, bb, pose, buffers);
            // The hatchling is drawn only while emergeY is in [30, 133); renderHatchling fades it
            // out itself between 125 and 130 through its intro factor.
            if (hatching < 1.0F && emergeY >= 30.0F && emergeY < 133.0F) {
                renderHatchling(leviathan, emergeY, t, hubPos, root, bb, pose, buffers, bd, plate, packedLight);
            }
        }

        // Since && binds tighter than ||, this returns in two cases: emergence still under way
        // with emergeY below 125, or state 10 with stateTicks above 46. Hatching 0.5 (emergeY 115)
        // returns; hatching 0.55 (emergeY 126.5) draws the body alongside the fading hatchling. In
        // state 10 stateTicks above 46 is the same as renderVortex's elapsed below 34, the pulsing
        // phase.
        if (hatching < 1.0F && emergeY < 125.0F
                || state == 10 && leviathan.stateTicks() > 46) {
            return;
        }

        // The loop below indexes segs[i] directly, so this count must not exceed the length of
        // leviathan.segments().
        final int segments = 12;

        /* Body point chain: the head, then the segments. */
        final Vec3[] points = new Vec3[segments + 1];
        // Point 0 is the head, at the middle of the entity's bounding box height.
        points[0] = root.add(0, leviathan.getBbHeight() / 2, 0);
        final LeviathanSegment[] segs = leviathan.segments();
        for (int i = 0; i < segments; i++) {
            // Each segment point is lifted by radius(i), the same value later passed as that
            // segment's drawn radius, so its centre sits one radius above the segment entity's
            // position.
            points[i + 1] = segs[i].getPosition(partialTick).add(0, ErgosphereLeviathan.radius(i), 0);
        }

        // States 1 and 2 switch the seam to SEAM_HOT and add the pulsing head glow in renderHead.
        final boolean hot = state == 1 || state == 2;
        int liveColor = hot ? SEAM_HOT : SEAM;
        // Glows are scaled by unfade, which is 1 while alive and reaches 0 at death 1/1.4 ≈ 0.714;
        // death 0.5 gives 0.3.
        final float unfade = death > 0 ? Math.max(0.0F, 1.0F - death * 1.4F) : 1.0F;
        float jitter = 0.0F;
        if (state == 6 && leviathan.stateTicks() > 40) {
            // Shake in the later part of state 6. stateTicks 80 gives shake 0 and jitter 0.05;
            // stateTicks 40 gives shake 1 and jitter 0.30. From 88 up, jitter is zero or less and the
            // offsets are skipped.
            final float shake = 1.0F - (leviathan.stateTicks() - 40) / 40.0F;
            // jitter only moves the drawn position of each segment below; the points array stays
            // untouched, so directions, the head and the state 6 flash use the true positions.
            jitter = 0.05F + 0.25F * shake;
            /* Seam flashes to white on some frames while the segments shake. */
            if ((int) (t * 2) % 3 == 0) {
                // (int)(t * 2) is a multiple of 3 for half a tick out of every 1.5 ticks; for
                // example t from 0 to 0.5 and from 1.5 to 2.0 give white.
                liveColor = 0xFFFFFF;
            }
        }

        // The wake is drawn before the segments, under the body.
        renderWake(leviathan, form, root, t, pose, buffers);

        // Runs from the tail (i = 11) to the first segment; point i + 1 is segment i and point i
        // is the one ahead of it, so dir points toward the head.
        for (int i = segments - 1; i >= 0; i--) {
            final Vec3 wp = points[i + 1];
            final Vec3 dir = points[i].subtract(wp);
            // Each segment gets its own point in the tail-first death sweep; see fade.
            final float fade = fade(death, i, segments);
            // Segment position relative to the entity, the frame the pose stack is in.
            Vec3 local = wp.subtract(root);

            // Offsets follow sines with per-segment phases, so neighbouring segments shake out of
            // step.
            if (jitter > 0) {
                local = local.add(
                        Mth.sin(t * 3.1F + i) * jitter,
                        Mth.cos(t * 2.7F + i) * jitter,
                        Mth.sin(t * 2.3F - i) * jitter);
            }

            final float r = ErgosphereLeviathan.radius(i);
            switch (form) {
                case 1 -> armorSegment(i, segments, local, dir, r, fade,
                        liveColor, unfade, t, bb, pose, buffers, bd, plate, packedLight);
                // The skeletal form also receives the point ahead, relative to root, as the end of
                // its spine beam.
                case 2 -> skeletonSegment(i, segments, local, points[i].subtract(root),
                        dir, r, fade, unfade, t, bb, pose, buffers);
                // Any form other than 1 or 2, including 3, uses the void style.
                default -> voidSegment(leviathan, i, segments, local, dir, r, fade, unfade, t,
                        root, bb, pose, buffers);
            }

            /* Awakened: dorsal fins on every segment not yet fully faded. */
            if (leviathan.awakened() && fade < 1.0F) {
                // Drawn in addition to the form's own segment, so awakened armoured, skeletal and
                // void bodies all carry fins.
                dorsalFin(local, dir, r, fade, t, i, pose, buffers);
            }
        }

        /* Flash over every other segment early in state 6. */
        if (state == 6 && leviathan.stateTicks() <= 40) {
            // Worked through with partialTick 0: stateTicks 40 gives flash 1; stateTicks 32 gives
            // (8 / 16) = 0.5 and flash 0.5; stateTicks 24 or less gives 0. So the flash is visible
            // only for stateTicks 25 to 40, growing from size 3 to 6 as it dims.
            final float flash = 1.0F - Mth.clamp((40 - leviathan.stateTicks() + partialTick) / 16.0F, 0, 1);
            if (flash > 0) {
                final VertexConsumer ad = FxDraw.glow(buffers);
                // Steps by two, so six billboards land on segments 0, 2, 4, 6, 8 and 10.
                for (int i = 0; i < segments; i += 2) {
                    final Vec3 lp = points[i + 1].subtract(root);
                    pose.pushPose();
                    pose.translate(lp.x, lp.y, lp.z);
                    FxDraw.billboard(pose, ad, bb, 3.0F + 3.0F * (1.0F - flash), 0xFFFFFF,
                            FxSettings.flash((int) (220 * flash)));
                    pose.popPose();
                }
            }
        }

        // Direction from the first segment to the head, used instead of the view rotation while
        // dying or dead.
        final Vec3 headFwd = points[0].subtract(points[1]);
        // Passing segment -1 to fade puts the head after segment 0 in the sweep: with 12 segments
        // its fade starts at death (4 + 7 * 12) / 120 ≈ 0.733, the last of all.
        renderHead(leviathan, form, points[0].subtract(root),
                leviathan.deathTime > 0 || !leviathan.isAlive() ? headFwd
                        : Vec3.directionFromRotation(
                        leviathan.getViewXRot(partialTick), leviathan.getViewYRot(partialTick)),
                fade(death, -1, segments), hot, unfade, emergeY, hatching,
                t, partialTick, root, bb, pose, buffers, bd, plate, packedLight);

        // Wings hang from the first segment and face along the line from the second segment to the
        // head; they stop once death passes 0.8.
        if (form == 3 && death < 0.8F) {
            renderWings(points[1].subtract(root), points[0].subtract(points[2]), unfade, t,
                    leviathan.awakened(), pose, buffers);
        }

        if (leviathan.isAlive()) {
            // State effects are skipped entirely once the entity is no longer alive.
            renderMoves(leviathan, state, form, points, root, t, partialTick, bb, pose, buffers);
        }
    }

    /* ---------- death erasure ---------- */

    /** Death fade sweeps tail-first, segment by segment. */
    static float fade(final float death, final int segment, final int count) {
        // No death in progress means no fade for any segment.
        if (death <= 0) return 0.0F;
        // The tail (segment count - 1) starts at 4/120 ≈ 0.033 and each segment toward the head
        // starts 7/120 later; with 12 segments segment 0 starts at 81/120 = 0.675.
        final float start = (4 + 7.0F * (count - 1 - segment)) / 120.0F;
        // Each fade runs over 0.10 of death progress. For example segment 11 at death 0.0833 gives
        // (0.0833 - 0.0333) / 0.1 = 0.5.
        return Mth.clamp((death - start) / 0.10F, 0.0F, 1.0F);
    }

    /**
     * Draws one block model as a stretched plate. Applied to the block's vertices in reverse call
     * order: it is shifted by -0.5 in x and z so its footprint centres on the axis, scaled to
     * thick by height by width, tilted by pitch about x, moved out by liftY and forward by frontZ,
     * then turned by rotZ around the z axis. Because y is not centred, each plate grows outward
     * from liftY.
     */
    static void plate(final PoseStack pose, final MultiBufferSource buffers, final BlockDraw bd,
                      final BlockState state, final int packedLight,
                      final float rotZ, final float liftY, final float frontZ, final float pitch,
                      final float thick, final float height, final float width) {
        // Pushed and popped here so the caller's pose is unchanged after each plate.
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(rotZ));
        pose.translate(0, liftY, frontZ);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.scale(thick, height, width);
        pose.translate(-0.5, 0, -0.5);
        bd.renderSingleBlock(state, pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /* ---------- armoured body ---------- */

    /**
     * A plated segment: dark shell, block plates that peel away as the segment fades, and a
     * pulsing seam ring.
     */
    private static void armorSegment(final int i, final int segments, final Vec3 local, final Vec3 dir, final float radius,
                                     final float fade, final int liveColor, final float unfade, final float t, final Quaternionf bb,
                                     final PoseStack pose, final MultiBufferSource buffers, final BlockDraw bd,
                                     final BlockState plate, final int packedLight) {
        // Every size below scales with the segment radius that render passes in.
        final Quaternionf rot = FxDraw.orient(dir);
        // A slow roll of up to 8 degrees either way; the phase shift of 0.5 per segment makes the
        // twist travel along the body.
        final float roll = Mth.sin(t * 0.12F - i * 0.5F) * 8.0F;

        pose.pushPose();
        pose.translate(local.x, local.y, local.z);
        pose.mulPose(rot);
        pose.mulPose(Axis.ZP.rotationDegrees(roll));

        // Near-black shell sphere at 0.62 of the radius, inside the plates and seam ring.
        FxDraw.sphere(pose.last(), buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE)),
                radius * 0.62F, 0x050208, 0);

        /* Plates that lift and rip away as the segment fades. */
        if (fade < 1.0F) {
            // gone shrinks all plate dimensions to zero as fade reaches 1.
            final float gone = 1.0F - fade;
            // Four plates 90 degrees apart; odd segments add 45 degrees so plates alternate
            // between neighbours.
            for (int k = 0; k < 4; k++) {
                // As fade rises each plate lifts by up to 2.5, tilts from -14 to -134 degrees and
                // shrinks. For example fade 0.5 gives lift radius * 0.55 + 1.25, pitch -74 and
                // half-size plates.
                plate(pose, buffers, bd, plate, packedLight, k * 90 + (i % 2) * 45,
                        radius * 0.55F + fade * 2.5F, 0,
                        -14.0F - fade * 120.0F,
                        radius * 1.25F * gone, radius * 0.30F * gone, radius * 1.35F * gone);
            }
        }

        final VertexConsumer ad = FxDraw.glow(buffers);

        /* Pulsing seam ring. */
        final int seamAlpha = (int) ((150 + 60 * Mth.sin(t * 0.25F - i * 0.6F)) * unfade);
        // The seam alpha swings between 90 and 210 before unfade; the threshold skips the ring
        // once unfade has nearly reached zero.
        if (seamAlpha > 4) {
            pose.pushPose();
            pose.translate(0, 0, 0.765F);
            pose.mulPose(Axis.XP.rotationDegrees(90));
            FxDraw.ring(pose.last(), ad, radius * 0.62F, radius * 0.98F, liveColor, seamAlpha, 0);
            pose.popPose();
        }

        /* The last segment carries the tail fin. */
        if (i == segments - 1) {
            // The last segment's fin is drawn inside the rolled frame, so it follows the segment's
            // roll.
            tailFin(pose, ad, radius * 0.8F, 1.4F, 0.9F, 0.2F, 12.0F, liveColor, (int) (200 * unfade), t);
        }
        // Closes the segment frame; tailCore below works from local again in the entity frame.
        pose.popPose();

        /* Glowing core at the tail. */
        if (i == segments - 1 && unfade > 0.05F) {
            // The core pulses by 0.2 around 2.6 radii; it disappears once unfade drops to 0.05.
            tailCore(local, radius * 2.6F + 0.2F * Mth.sin(t * 0.4F), radius * 1.2F,
                    (int) (210 * unfade), (int) (230 * unfade), bb, pose, ad);
        }
    }

    /** Two crossed, swaying crescents at (0,0,-size). */
    private static void tailFin(final PoseStack pose, final VertexConsumer ad, final float size,
                                final float len, final float wid, final float swaySpeed, final float turn,
                                final int liveColor, final int alpha, final float t) {
        // swaySpeed sets the sway speed and turn the sway amplitude in degrees. The two crescents sit 90
        // degrees apart.
        pose.pushPose();
        // The fin sits size units along negative z of the caller's frame.
        pose.translate(0, 0, -size);
        for (int k = 0; k < 2; k++) {
            pose.pushPose();
            // Both crescents sway together; k adds 90 degrees so the second crosses the first.
            pose.mulPose(Axis.ZP.rotationDegrees(k * 90 + Mth.sin(t * swaySpeed) * turn));
            FxDraw.crescent(pose.last(), ad, 120, 240, len, wid, liveColor, alpha);
            pose.popPose();
        }
        pose.popPose();
    }

    /** Core billboard plus white inner halo. */
    private static void tailCore(final Vec3 local, final float coreSize, final float haloSize,
                                 final int alpha, final int haloAlpha, final Quaternionf bb,
                                 final PoseStack pose, final VertexConsumer ad) {
        // Translated without rotation, so both billboards stay camera-facing through bb.
        pose.pushPose();
        pose.translate(local.x, local.y, local.z);
        FxDraw.billboard(pose, ad, bb, coreSize, CORE, alpha);
        FxDraw.billboard(pose, ad, bb, haloSize, 0xFFFFFF, haloAlpha);
        pose.popPose();
    }

    /* ---------- skeletal body ---------- */

    /**
     * A bone segment: a thin dark core, flickering bone rings, and a glowing spine beam to the
     * next point.
     */
    private static void skeletonSegment(final int i, final int segments, final Vec3 local, final Vec3 localEnd, final Vec3 dir,
                                        final float radius, final float fade, final float unfade, final float t,
                                        final Quaternionf bb, final PoseStack pose, final MultiBufferSource buffers) {
        // intact is the share of the segment still standing, 1 alive and 0 fully faded.
        final float intact = 1.0F - fade;
        // A fully faded bone segment draws nothing at all, its tail fin and tail core included.
        if (intact <= 0.01F) return;
        final Quaternionf rot = FxDraw.orient(dir);

        pose.pushPose();
        pose.translate(local.x, local.y, local.z);
        pose.mulPose(rot);

        // A thin dark core at 0.35 of the radius, shrinking with intact.
        FxDraw.sphere(pose.last(), buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE)),
                radius * 0.35F * intact, 0x020104, 0);

        final VertexConsumer ad = FxDraw.glow(buffers);

        /* Rib rings on both sides, flickering. */
        final float flicker = 0.75F + 0.25F * Mth.sin(t * 0.3F - i * 0.7F);
        // side takes -1 and 1, tilting the two rib rings 25 degrees either way plus a 6-degree
        // sway.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(side * 25 + Mth.sin(t * 0.1F + i) * 6.0F));
            pose.mulPose(Axis.XP.rotationDegrees(90));
            // The inner bone ring's alpha flickers between 0.5 and 1.0 of its base, from a flicker
            // factor of 0.75 ± 0.25.
            FxDraw.ring(pose.last(), ad, radius * 0.8F * intact, radius * 0.92F * intact,
                    BONE, (int) (220 * unfade * flicker), (int) (160 * unfade * flicker));
            // A faint seam halo outside the bone ring, not flickering.
            FxDraw.ring(pose.last(), ad, radius * 0.92F * intact, radius * 1.25F * intact,
                    SEAM, (int) (90 * unfade), 0);
            pose.popPose();
        }
        if (i == segments - 1) {
            // Unlike the armoured fin, this alpha also falls with intact.
            tailFin(pose, ad, radius * 0.8F, 1.4F, 0.9F, 0.2F, 12.0F, SEAM_HOT, (int) (200 * unfade * intact), t);
        }
        // The segment frame is popped before the beams because their end points are given in the
        // entity frame.
        pose.popPose();

        /* Spine beam to the next point. */
        FxDraw.beam(pose.last(), ad, local, localEnd, 0.22F * intact, BONE, (int) (230 * unfade));
        // Drawn twice: a thin bright bone core and a wider faint seam glow around it.
        FxDraw.beam(pose.last(), ad, local, localEnd, 0.60F * intact, SEAM, (int) (80 * unfade));

        if (i == segments - 1 && unfade > 0.05F) {
            // Same layout as the armoured tail core, but shrinking with intact as well.
            tailCore(local, radius * intact * 2.6F + 0.2F * Mth.sin(t * 0.4F), radius * intact * 1.2F,
                    (int) (210 * unfade), (int) (230 * unfade), bb, pose, ad);
        }
    }

    /* ---------- void body ---------- */

    /** Void segment: a black core, halo, spinning rings, and a lensing point at the tail. */
    private static void voidSegment(final ErgosphereLeviathan leviathan, final int i, final int segments,
                                    final Vec3 local, final Vec3 dir, final float radius, final float fade,
                                    final float unfade, final float t, final Vec3 root, final Quaternionf bb,
                                    final PoseStack pose, final MultiBufferSource buffers) {
        final float intact = 1.0F - fade;
        // A fully faded void segment draws nothing, and its tail lensing point is not registered.
        if (intact <= 0.01F) return;
        final Quaternionf rot = FxDraw.orient(dir);

        pose.pushPose();
        pose.translate(local.x, local.y, local.z);

        // Colour 0 makes this core black, at 0.8 of the radius.
        FxDraw.sphere(pose.last(), buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE)),
                radius * 0.80F * intact, 0, 0);

        // The halo is drawn before rot is applied, so the billboard stays camera-facing.
        final VertexConsumer ad = FxDraw.glow(buffers);

        /* Halo. */
        FxDraw.billboard(pose, ad, bb, radius * 3.0F * intact, 0x3A1670, (int) (120 * unfade));

        /* Two rings spinning around the segment axis. */
        pose.mulPose(rot);
        pose.mulPose(Axis.XP.rotationDegrees(90));
        // Spins at 4 degrees per tick with a 20-degree phase step per segment.
        pose.mulPose(Axis.YP.rotationDegrees(t * 4.0F + i * 20));
        FxDraw.ring(pose.last(), ad, radius * 0.82F * intact, radius * 0.95F * intact,
                GOLD, (int) (230 * unfade), (int) (230 * unfade));
        FxDraw.ring(pose.last(), ad, radius * 0.95F * intact, radius * 1.5F * intact,
                SEAM, (int) (110 * unfade), 0);
        // Closes the segment frame; the tail core below pushes a fresh one.
        pose.popPose();

        /* The last segment holds a small core behind it. */
        if (i == segments - 1) {
            pose.pushPose();
            pose.translate(local.x, local.y, local.z);
            pose.mulPose(rot);
            // The tail core sits 1.4 radii along negative z of the segment frame.
            pose.translate(0, 0, -radius * 1.4F);
            FxDraw.sphere(pose.last(), buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE)),
                    0.45F * intact, 0, 0);
            final VertexConsumer core = FxDraw.glow(buffers);
            pose.mulPose(Axis.XP.rotationDegrees(70));
            pose.mulPose(Axis.YP.rotationDegrees(t * 9.0F));
            // The core ring is tilted 70 degrees and spins at 9 degrees per tick.
            FxDraw.ring(pose.last(), core, 0.55F * intact, 1.2F * intact, CORE, (int) (220 * unfade), 0);
            pose.popPose();

            /* Register the tail core's world position for lensing. */
            final Vector3f p = rot.transform(new Vector3f(0.0F, 0.0F, -radius * 1.4F));
            // The same 1.4-radius offset is rotated by hand and added to root plus local, so the
            // lensing point lands in world space on the drawn core; its size falls with intact.
            GravitationalLensing.add(root.add(local).add(p.x, p.y, p.z),
                    0.8F * intact, 0.6F);
        }
    }

    /* ---------- wings ---------- */

    /** Two flapping wings of six blades each, oriented along the horizontal heading. */
    private static void renderWings(final Vec3 mid, final Vec3 forward, final float unfade, final float t,
                                    final boolean awake, final PoseStack pose, final MultiBufferSource buffers) {
        // Both wings draw into this one glow buffer.
        final VertexConsumer ad = FxDraw.glow(buffers);
        // Flattens the heading to the horizontal plane; if the horizontal part is below 0.01 in
        // length it falls back to +z, so steep or zero directions still give a valid rotation.
        final Quaternionf heading = FxDraw.orient(
                new Vec3(forward.x, 0, forward.z).lengthSqr() < 1e-4 ? new Vec3(0, 0, 1)
                        : new Vec3(forward.x, 0, forward.z));
        // Flap of ±18 degrees with a period of 2π / 0.09, about 70 ticks.
        final float flap = Mth.sin(t * 0.09F) * 18.0F;

        // side -1 and 1 mirror every angle below for the two wings.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            // Raised 0.40 above the first segment's centre.
            pose.translate(mid.x, mid.y + 0.40, mid.z);
            pose.mulPose(heading);
            // Each wing leans 12 degrees plus the current flap, mirrored by side.
            pose.mulPose(Axis.ZP.rotationDegrees(side * (12.0F + flap)));
            for (int band = 0; band < 6; band++) {
                pose.pushPose();
                // Blades fan out from 8 degrees for band 0 to 73 degrees for band 5.
                pose.mulPose(Axis.YP.rotationDegrees(-side * (8 + band * 13)));
                pose.mulPose(Axis.ZP.rotationDegrees(side * (band * 6 - 10)));
                // Lengths peak in the middle bands: band 0 gives 4.95, bands 1 and 2 give 5.65,
                // band 5 gives 3.55.
                final float length = 6.0F - Math.abs(band - 1.5F) * 0.7F;
                // The blade shape is shared from LastArchivistRenderer; colour turns from GOLD to
                // AWAKE once awakened.
                LastArchivistRenderer.blade(pose, ad, side, length, 0.9F,
                        awake ? AWAKE : GOLD, (int) (200 * unfade), SEAM, 0);
                /* Bright inner filament. */
                LastArchivistRenderer.blade(pose, ad, side, length * 0.9F, 0.25F,
                        0xFFFFFF, (int) (220 * unfade), GOLD, 0);
                pose.popPose();
            }
            pose.popPose();
        }
    }

    /** Awakened body: a dorsal fin on a segment, shrinking as it fades. */
    private static void dorsalFin(final Vec3 local, final Vec3 dir, final float radius, final float fade,
                                  final float t, final int i, final PoseStack pose, final MultiBufferSource buffers) {
        final VertexConsumer ad = FxDraw.glow(buffers);
        pose.pushPose();
        pose.translate(local.x, local.y, local.z);
        pose.mulPose(FxDraw.orient(dir));
        // Lifted 0.75 radii above the segment axis before tilting.
        pose.translate(0, radius * 0.75F, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(90));
        // The fin leans back 30 degrees and sways 8 degrees either way, out of phase along the
        // body.
        pose.mulPose(Axis.YP.rotationDegrees(-30 + Mth.sin(t * 0.2F - i * 0.5F) * 8.0F));
        final float intact = 1.0F - fade;
        // Length keeps a 0.3 base while width falls to zero with intact.
        LastArchivistRenderer.blade(pose, ad, 1, radius * 1.6F * intact + 0.3F, 0.5F * intact,
                AWAKE, 220, CORE, 0);
        pose.popPose();
    }

    /** Head plates: rotZ, lift, thickness, height, width, pitch. */
    private static final float[][] HEAD_PLATES = {
            /* Top plate. */
            {0, 0.62F, 1.7F, 0.34F, 2.00F, -8.0F},
            /* Side plates. */
            {+68.0F, 0.60F, 1.3F, 0.30F, 1.80F, -10.0F},
            {-68.0F, 0.60F, 1.3F, 0.30F, 1.80F, -10.0F}
    };

    /**
     * Colour of the rift walls and the tide vortex.
     */
    static final int VOID = 0x7A3CFF;

    /**
     * 144 rays are 2.5 degrees apart; each ray does a block clip per height each frame, 144 during
     * the build and 432 after it.
     */
    static final int REIGNITE_RAYS = 144;

    /**
     * Chain points for the hatchling: index 0 is the head, 1 to 6 are body beads.
     */
    private static final int HATCH_SEGMENTS = 7;
    /**
     * Each chain point samples the path 2.2 emergeY units behind the one ahead, so the tail bead
     * trails the head by 13.2.
     */
    private static final float HATCH_LAG = 2.2F;

    /** Block plates around the head; the bottom plate is the jaw, hinged by lift and pitch. */
    static void headPlates(final PoseStack pose, final MultiBufferSource buffers, final BlockDraw bd,
                           final BlockState plate, final int packedLight,
                           final float lift, final float pitch, final float fade) {
        // Passing fade 0, as the hatchling does, draws full-size plates with no lift or tilt
        // offset.
        final float gone = 1.0F - fade;
        for (final float[] field : HEAD_PLATES) {
            // Every plate lifts by up to 2.5 and tilts back by up to 100 degrees as fade grows,
            // then shrinks by gone; after the loop a fifth plate turned 180 degrees forms the jaw,
            // using the caller's lift and pitch.
            plate(pose, buffers, bd, plate, packedLight, field[0], field[1] + fade * 2.5F, 0.15F,
                    field[5] - fade * 100.0F,
                    field[2] * gone, field[3] * gone, field[4] * gone);
        }
        /* Jaw plate. */
        plate(pose, buffers, bd, plate, packedLight, 180.0F, lift + fade * 2.5F, 0.15F,
                pitch - fade * 100.0F, 1.2F * gone, 0.28F * gone, 1.6F * gone);
    }

    /**
     * Draws the head in two frames. Core, plates, form extras and the mouth go into a frame pushed
     * at local and rotated by FxDraw.orient(dir); that frame is popped before the eyes and head
     * glow, whose offsets are rotated by hand with rot so their billboards stay camera-facing.
     * Open mouths also register a lensing point.
     */
    private static void renderHead(final ErgosphereLeviathan leviathan, final int form, final Vec3 local, final Vec3 dir, final float fade,
                                   final boolean hot, final float unfade, final float emergeY, final float hatching,
                                   final float t, final float partialTick, final Vec3 root, final Quaternionf bb,
                                   final PoseStack pose, final MultiBufferSource buffers, final BlockDraw bd,
                                   final BlockState plate, final int packedLight) {
        final Quaternionf rot = FxDraw.orient(dir);
        // opening is the mouth opening, from 0 (closed) to 1 (wide). It drives the jaw plates, jaw
        // crescents, orifice size, rim spin and lensing.
        final float opening = mouthOpen(leviathan, hatching, emergeY, partialTick);
        final float gone = 1.0F - fade;
        pose.pushPose();
        pose.translate(local.x, local.y, local.z);
        pose.mulPose(rot);

        /* Head core. */
        final float headR = (form == 2 ? 0.60F : 0.78F) * gone;
        FxDraw.sphere(pose.last(), buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE)),
                headR, form == 3 ? 0x000000 : 0x050208, 0);

        /* Armoured form: block plates around the head. */
        if (form == 1 && fade < 1.0F) {
            // Fully open, the jaw lifts from 0.55 to 0.80 and pitches from -6 to -24 degrees.
            headPlates(pose, buffers, bd, plate, packedLight, 0.55F + 0.25F * opening, -6.0F - 18.0F * opening, fade);
        }

        final VertexConsumer ad = FxDraw.glow(buffers);

        /* Skeletal form: bone jaw crescents. */
        if (form == 2) {
            for (int side = -1; side <= 1; side += 2) {
                pose.pushPose();
                // The two crescents part from 0.25 to 0.60 from the centre as the mouth opens, and
                // tilt from 8 to 33 degrees.
                pose.translate(0, side * (0.25F + 0.35F * opening), 0.4F);
                pose.mulPose(Axis.XP.rotationDegrees(side * (8.0F + 25.0F * opening)));
                FxDraw.crescent(pose.last(), ad, 150, 210, 1.2F * gone, 0.35F * gone,
                        BONE, (int) (230 * unfade));
                pose.popPose();
            }
        }

        /* Form 3: horn blades and a crest crescent. */
        if (form == 3) {
            for (int side = -1; side <= 1; side += 2) {
                pose.pushPose();
                pose.translate(side * 0.35F, 0.50F, 0.0F);
                // Horns yaw side * 120 degrees, sweeping back on either side.
                pose.mulPose(Axis.YP.rotationDegrees(side * 90 + side * 30));
                pose.mulPose(Axis.ZP.rotationDegrees(side * 25));
                LastArchivistRenderer.blade(pose, ad, side, 3.0F * gone, 0.35F * gone,
                        leviathan.awakened() ? AWAKE : GOLD, (int) (240 * unfade), 0xFFFFFF, 0);
                pose.popPose();
            }
            pose.pushPose();
            pose.translate(0, 0.6F, -0.1F);
            FxDraw.crescent(pose.last(), ad, 140, 220, 0.9F * gone, 0.30F * gone, GOLD, (int) (230 * unfade));
            pose.popPose();
        }

        /* The mouth: a black orifice that widens with the open amount, ringed by spinning rims. */
        final float orifice = (0.32F + 0.45F * opening) * gone;
        // The orifice sits 0.7 forward on the smaller skeletal head and 1.0 on the others.
        pose.pushPose();
        pose.translate(0, -0.05F, form == 2 ? 0.7F : 1.0F);
        // Orifice radius runs from 0.32 closed to 0.77 fully open, times gone.
        FxDraw.sphere(pose.last(), buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE)),
                orifice, 0, 0);
        final VertexConsumer mouth = FxDraw.glow(buffers);
        pose.mulPose(Axis.XP.rotationDegrees(90));
        // Rims spin at 6 degrees per tick closed, up to 26 fully open.
        pose.mulPose(Axis.YP.rotationDegrees(t * (6.0F + 20.0F * opening)));
        FxDraw.ring(pose.last(), mouth, orifice * 1.15F, orifice * 1.90F,
                form == 3 ? GOLD : SEAM, (int) (180 * unfade), 0);
        // The inner rim brightens with opening: at opening 1 its alpha is 140 * 1.3 = 182.
        FxDraw.ring(pose.last(), mouth, orifice * 1.05F, orifice * 1.30F, CORE,
                (int) (140 * unfade * (0.3F + opening)), 0);
        pose.popPose();
        // Two pops: the mouth frame, then the head frame pushed before the core.
        pose.popPose();

        /* The eyes. */
        final VertexConsumer glow = FxDraw.glow(buffers);
        // Awakened takes priority, then form 3, then the normal eye colour.
        final int pupil = leviathan.awakened() ? AWAKE : form == 3 ? GOLD : EYE;
        if (unfade > 0.05F) {
            for (int side = -1; side <= 1; side += 2) {
                // Eyes sit 0.5 either side and 0.3 up, 0.45 forward on the skeletal head and 0.72
                // otherwise.
                final Vector3f e = rot.transform(new Vector3f(
                        side * 0.5F, 0.3F, form == 2 ? 0.45F : 0.72F));
                pose.pushPose();
                pose.translate(local.x + e.x, local.y + e.y, local.z + e.z);
                FxDraw.billboard(pose, glow, bb, 0.55F, pupil, (int) (230 * unfade));
                pose.popPose();
            }
        }
        /* Hot states: a pulsing glow around the head. */
        if (hot) {
            pose.pushPose();
            pose.translate(local.x, local.y, local.z);
            // The glow pulses between 2.8 and 3.6 in size.
            FxDraw.billboard(pose, glow, bb, 3.2F + 0.4F * Mth.sin(t * 0.8F),
                    form == 3 ? GOLD : SEAM_HOT, 110);
            pose.popPose();
        }
        /* An open mouth bends light. */
        if (opening > 0.05F && leviathan.isAlive()) {
            // Same offset as the mouth sphere on non-skeletal heads, rotated into world space and
            // added to root plus local.
            final Vector3f lp = rot.transform(new Vector3f(0, -0.05F, 1.0F));
            GravitationalLensing.add(root.add(local).add(lp.x, lp.y, lp.z),
                    0.4F + 0.9F * opening, 0.4F + 0.4F * opening);
        }

    }

    /** How far the mouth is open: a brief gape while emerging, otherwise by state. */
    static float mouthOpen(final ErgosphereLeviathan leviathan, final float hatching, final float emergeY,
                           final float partialTick) {
        // While emerging the mouth gapes only for emergeY in [125, 135).
        if (hatching < 1.0F) {
            if (emergeY >= 125.0F && emergeY < 135.0F) {
                // k runs 0 to 1 across that window.
                final float k = (emergeY - 125.0F) / 10.0F;
                // Fully open until k 0.45 (emergeY 129.5), closed again at k 0.65 (emergeY 131.5);
                // for example emergeY 130.5 gives k 0.55 and 0.5 open.
                return k < 0.45F ? 1.0F : Math.max(0.0F, 1.0F - (k - 0.45F) / 0.2F);
            }
            return 0.0F;
        }
        return switch (leviathan.state()) {
            // stateTicks 0 gives 1 and stateTicks 40 or more gives 0; for example stateTicks 20
            // with partialTick 0 gives 0.5.
            case 3 -> Mth.clamp(1.0F - Math.max(0.0F, leviathan.stateTicks() - partialTick) / 40.0F, 0.0F, 1.0F);
            // States 4 and 8 hold the mouth fully open; every other state keeps it closed.
            case 4, 8 -> 1.0F;
            default -> 0.0F;
        };
    }

    /** Three parallel rift walls: a blinking telegraph, then rising wall beams. */
    private static void riftWalls(final ErgosphereLeviathan leviathan, final Vec3 root, final float t, final float remain,
                                  final PoseStack pose, final VertexConsumer ad) {
        final int ready = 34;
        final int rup = 24;
        // Three 34-tick cycles counted from remain 102. Each cycle is 24 ticks of telegraph
        // followed by 10 ticks of risen wall. For example, remain 80 gives f 22, still a
        // telegraph; remain 75 gives f 27 and wall 0.7.
        final float f = (ready * 3 - remain) % ready;
        // Walls sit 1.05 above the bottom centre of the home block.
        final Vec3 hubTop = Vec3.atBottomCenterOf(leviathan.homePos()).add(0, 1.05, 0);
        final double ang = leviathan.riftAngle();
        // Horizontal unit vector at riftAngle in radians; span below is it turned 90 degrees in
        // the same plane.
        final Vec3 along = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        final Vec3 span = new Vec3(-along.z, 0, along.x);
        final double half = 20.0;
        // Three walls, 6 blocks apart across span, each 40 blocks long.
        for (int k = -1; k <= 1; k++) {
            final Vec3 base = hubTop.add(span.scale(k * 6.0));
            final Vec3 a = base.add(along.scale(-half)).subtract(root);
            final Vec3 b = base.add(along.scale(half)).subtract(root);
            if (f < rup) {
                // telegraph rises from 0 to 1 over the 24-tick warning.
                final float telegraph = f / rup; /* telegraphed walls */
                // Blinks every 2 ticks, then stays lit once telegraph passes 0.7 (f above 16.8), when
                // the colour also switches.
                final boolean blink = (int) (f / 2) % 2 == 0 || telegraph > 0.7F;
                // The warning band widens from 0.96 to 3.2 as telegraph grows.
                FxDraw.beam(pose.last(), ad, a, b, 3.2F * (0.3F + 0.7F * telegraph),
                        telegraph > 0.7F ? 0xFF5AD8 : VOID, blink ? (int) (60 + 150 * telegraph) : 30);
                FxDraw.beam(pose.last(), ad, a, b, 0.08F, 0xFFFFFF, (int) (120 * telegraph));
            } else {
                // wall falls from 1 at f 24 to 0.1 at f 33.
                final float wall = 1.0F - (f - rup) / (float) (ready - rup); /* risen wall */
                // Peak height 6.5 at wall 1, about 3.0 at wall 0.1.
                final float h = 6.5F * (0.4F + 0.6F * wall);
                // One vertical beam per block from -20 to 20, 41 in all, each wobbling between 0.2
                // and 1.0 of h.
                for (double d = -half; d <= half; d += 1.0) {
                    final Vec3 p = base.add(along.scale(d)).subtract(root);
                    final float wob = 0.6F + 0.4F * Mth.sin(t * 1.3F + (float) d);
                    FxDraw.beam(pose.last(), ad, p, p.add(0, h * wob, 0), 0.9F * wall,
                            VOID, (int) (200 * wall));
                }
                // A bright core line and a wider dark band just above it run the full wall length.
                FxDraw.beam(pose.last(), ad, a, b, 0.6F * wall, 0xFFFFFF, (int) (255 * wall));
                FxDraw.beam(pose.last(), ad, a.add(0, 0.05, 0), b.add(0, 0.05, 0), 2.4F * wall,
                        0x1A0030, (int) (180 * wall));
            }
        }
    }

    /**
     * Tide vortex: four spiral arms into the hub, converging rings, a pulsing sphere in the
     * middle, and six rising beams.
     */
    private static void tideVortex(final ErgosphereLeviathan leviathan, final Vec3 root, final float t, final float remain,
                                   final PoseStack pose, final VertexConsumer ad) {
        // The vortex centres 1.08 above the bottom centre of the home block.
        final Vec3 mouth = Vec3.atBottomCenterOf(leviathan.homePos()).add(0, 1.08, 0);
        final int total = 100;
        // remain is counted as ticks left out of 100.
        final float age = total - remain;
        // Fades in over the first 15 ticks and out over the last 15. For example remain 95 gives
        // age 5 and 1/3; remain 50 gives 1; remain 7.5 gives 0.5.
        final float present = Mth.clamp(age / 15.0F, 0.0F, 1.0F) * Mth.clamp(remain / 15.0F, 0.0F, 1.0F);
        final double spin = t * 0.12;
        final double span = 22.0;
        /* Four spiral arms, drawn from the outside in. */
        for (int arm = 0; arm < 4; arm++) {
            // prev starts null, so each arm's first beam begins at its second point.
            Vec3 prev = null;
            // Radii 22, 21.1 and so on down to 1.3, 24 points and 23 beams per arm.
            for (double r = span; r >= 0.8; r -= 0.9) {
                // The phase grows 0.22 radians per block of radius, bending each arm into a
                // spiral; arms are π/2 apart.
                final double ph = spin + arm * Math.PI / 2 + r * 0.22;
                final Vec3 p = mouth.add(Math.cos(ph) * r, 0, Math.sin(ph) * r).subtract(root);
                if (prev != null) {
                    // Inside radius 5 the arms switch to the bright colour; beam width shrinks
                    // from 1.13 at r 22.
                    final boolean inner = r < 5.0;
                    FxDraw.beam(pose.last(), ad, prev, p, (float) (0.25 + r * 0.04),
                            inner ? 0xFF5AD8 : VOID, (int) (170 * present));
                }
                prev = p;
            }
        }
        /* Converging rings, the inner disc and the sphere above it. */
        pose.pushPose();
        final Vec3 lm = mouth.subtract(root);
        pose.translate(lm.x, lm.y, lm.z);
        for (int k = 0; k < 5; k++) {
            // Each ring's radius shrinks from 22 to 0 as (age * 0.012 + k / 5) wraps, one cycle
            // every 83.3 ticks, with the five rings 4.4 apart. For example age 0 puts k 0 at 22
            // and k 1 at 17.6.
            final float wrap = (float) (span * (1.0F - ((age * 0.012F + k / 5.0F) % 1.0F)));
            // The inner radius is kept at zero or more for rings near the centre.
            FxDraw.ring(pose.last(), ad, Math.max(0.0F, wrap - 0.6F), wrap,
                    VOID, 0, (int) (150 * present));
        }
        FxDraw.ring(pose.last(), ad, 0.0F, 5.0F, 0xFF5AD8, (int) (90 * present), (int) (200 * present));
        // The sphere floats 1.6 above the inner disc.
        pose.translate(0, 1.6, 0);
        FxDraw.sphere(pose.last(), ad, 1.2F + 0.2F * Mth.sin(t * 0.4F), 0x1A0030, 0xF000F0);
        pose.popPose();
        /* Six rising beams twisting upward. */
        for (int s = 0; s < 6; s++) {
            // Six beams 60 degrees apart, turning twice as fast as the arms.
            final double ph = spin * 2 + s * Math.PI / 3;
            final Vec3 foot = mouth.add(Math.cos(ph) * 2.2, 0.2, Math.sin(ph) * 2.2).subtract(root);
            // Each lip sits 14 up and 1.2 radians ahead of its foot, which gives the twist.
            final Vec3 lip = mouth.add(Math.cos(ph + 1.2) * 0.6, 14.0,
                    Math.sin(ph + 1.2) * 0.6).subtract(root);
            FxDraw.beam(pose.last(), ad, foot, lip, 0.35F, VOID, (int) (160 * present));
        }
    }

    /**
     * Reignite: for the first 120 ticks a slowly turning fan of thin rays builds, clipped against
     * blocks; for the last 20 ticks the rays are drawn thick at three heights and fade, with an
     * expanding floor ring.
     */
    private static void reigniteRays(final ErgosphereLeviathan leviathan, final Vec3 root, final float t, final float remain,
                                     final PoseStack pose, final VertexConsumer ad) {
        // The ray fan starts 2 above the bottom centre of the home block.
        final Vec3 hub = Vec3.atBottomCenterOf(leviathan.homePos()).add(0, 2.0, 0);
        final int build = 120;
        final int spar = 20;
        // f counts through 120 ticks of build and then 20 of spar. For example, remain 60 gives f
        // 80 and strength 0.67; remain 10 gives f 130 and strength 0.5, which falls to 0 at f 140.
        final float f = (build + spar) - remain;
        // Build while f is under 120, then the spar phase.
        final boolean builds = f < build;
        final float strength = builds ? f / build
                : Math.max(0.0F, 1.0F - (f - build) / spar);
        // The fan turns only while building and holds still for the spar.
        final double fieldSpin = builds ? t * 0.004 : 0.0;
        for (int i = 0; i < REIGNITE_RAYS; i++) {
            final double a = Math.PI * 2 * i / REIGNITE_RAYS + fieldSpin;
            // One ray height while building, three heights afterwards.
            final double[] lifts = builds ? new double[]{0} : new double[]{-0.8, 0.0, 1.2};
            for (final double lift : lifts) {
                final Vec3 a0 = hub.add(0, lift, 0);
                // Each ray reaches 24 blocks out before clipping.
                final Vec3 b0 = a0.add(Math.cos(a) * 24.0, 0, Math.sin(a) * 24.0);
                // Clips against block collision shapes, ignoring fluids; a miss keeps the full
                // 24-block end.
                final HitResult h = leviathan.level().clip(new ClipContext(a0, b0,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, leviathan));
                final Vec3 b = h.getType() == HitResult.Type.MISS ? b0 : h.getLocation();
                if (builds) {
                    FxDraw.beam(pose.last(), ad, a0.subtract(root), b.subtract(root),
                            0.04F + 0.10F * strength, GOLD, (int) (30 + 110 * strength * (0.7F + 0.3F * Mth.sin(t * 0.5F + i))));
                } else {
                    // After the build each ray is a wide gold beam with a white core, both
                    // thinning and fading with strength.
                    FxDraw.beam(pose.last(), ad, a0.subtract(root), b.subtract(root),
                            0.25F + 0.9F * strength, GOLD, (int) (200 * strength));
                    FxDraw.beam(pose.last(), ad, a0.subtract(root), b.subtract(root),
                            0.1F + 0.35F * strength, 0xFFFFFF, (int) (255 * strength));
                }
            }
        }
        /* Central sphere, plus the expanding floor ring once the build is over. */
        pose.pushPose();
        final Vec3 hubLocal = hub.subtract(root);
        pose.translate(hubLocal.x, hubLocal.y, hubLocal.z);
        // The sphere grows from 0.4 to 2.6 while building, then swells from 1.5 to 4.0 as strength
        // falls.
        final float span = builds ? 0.4F + 2.2F * strength : 1.5F + 2.5F * (1.0F - strength);
        FxDraw.sphere(pose.last(), ad, span, builds ? GOLD : 0xFFFFFF, 0xF000F0);
        if (!builds) {
            // The ring opens from radius 2 to 24 as strength falls, matching the ray length.
            final float open = 2.0F + 22.0F * (1.0F - strength);
            // Lowered to 1.05 above the bottom centre of the home block.
            pose.translate(0, -0.95, 0);
            FxDraw.ring(pose.last(), ad, Math.max(0.0F, open - 2.5F), open,
                    GOLD, (int) (40 * strength), (int) (220 * strength));
        }
        pose.popPose();
    }

    /** Move telegraphs, drawn from the time spent in the current state. */
    private static void renderMoves(final ErgosphereLeviathan leviathan, final int state, final int form, final Vec3[] points,
                                    final Vec3 root, final float t, final float partialTick,
                                    final Quaternionf bb, final PoseStack pose,
                                    final MultiBufferSource buffers) {
        final VertexConsumer ad = FxDraw.glow(buffers);
        // Time in the current state, never negative; it is also what the three hub helpers receive
        // as remain.
        final float age = Math.max(0.0F, leviathan.stateTicks() - partialTick);

        if (state == 14 && !leviathan.homePos().equals(BlockPos.ZERO)) {
            // States 14, 16 and 17 need a hub, so a home of BlockPos.ZERO skips them.
            reigniteRays(leviathan, root, t, age, pose, ad);
        }
        if (state == 16 && !leviathan.homePos().equals(BlockPos.ZERO)) {
            riftWalls(leviathan, root, t, age, pose, ad);
        }
        if (state == 17 && !leviathan.homePos().equals(BlockPos.ZERO)) {
            tideVortex(leviathan, root, t, age, pose, ad);
        }

        /* Beam from the mouth to the aim point. */
        if (state == 4) {
            final Vec3 head = leviathan.mouth().subtract(leviathan.position());
            final Vec3 end = leviathan.aim().subtract(root);
            // Three nested beams from the mouth to the aim point: a pulsing outer glow, a core and
            // a thin white centre.
            FxDraw.beam(pose.last(), ad, head, end, 1.3F + 0.15F * Mth.sin(t * 2.0F),
                    form == 3 ? GOLD : SEAM, 120);
            FxDraw.beam(pose.last(), ad, head, end, 0.55F, CORE, 150);
            FxDraw.beam(pose.last(), ad, head, end, 0.20F, 0xFFFFFF, 255);
        }

        /* Tail: a shrinking ring, then a glow. */
        if (state == 5) {
            // The last point in the chain is the tail segment.
            final Vec3 hroot = points[points.length - 1].subtract(root);
            pose.pushPose();
            pose.translate(hroot.x, hroot.y, hroot.z);
            // After 8 ticks the ring gives way to a pulsing glow.
            if (age > 8) {
                FxDraw.billboard(pose, ad, bb, 2.5F + Mth.sin(t * 1.5F), CORE, 200);
            } else {
                // The ring shrinks from 5.5 to 0 in radius while fading in: age 4 gives radius
                // 2.75 and alpha 115.
                final float shrink = 1.0F - age / 8.0F;
                pose.mulPose(Axis.YP.rotationDegrees(-t * 20));
                FxDraw.ring(pose.last(), ad, 5.5F * shrink,
                        5.5F * shrink + 0.8F, CORE,
                        (int) (230 * (1.0F - shrink)), 0);
            }
            pose.popPose();
        }

        /* A turning ring over the hub with eight crescent spokes. */
        if (state == 7 && !leviathan.homePos().equals(BlockPos.ZERO)) {
            final Vec3 hub = Vec3.atBottomCenterOf(leviathan.homePos())
                    .add(0, 1.05, 0).subtract(root);
            pose.pushPose();
            pose.translate(hub.x, hub.y, hub.z);
            pose.mulPose(Axis.YP.rotationDegrees(-t * 12));
            // A thin ring of radius 14.6 to 15 around the hub.
            FxDraw.ring(pose.last(), ad, 14.6F, 15.0F, SEAM, 150, 150);
            for (int i = 0; i < 8; i++) {
                pose.pushPose();
                // Eight 30-degree crescents at 45-degree steps, turning with the ring.
                pose.mulPose(Axis.YP.rotationDegrees(i * 45));
                FxDraw.crescent(pose.last(), ad, 0, 30, 10.5F, 0.60F, BONE, 140);
                pose.popPose();
            }
            pose.popPose();
        }

        /* Jets from the head: bright for the first 68 ticks, thin afterwards. */
        if (state == 11) {
            final Vec3 origin = points[0].subtract(root);
            // Bright jets up to 68 ticks in the state, thin flickering lines afterwards.
            final boolean flare = age <= 68.0F;
            for (final Vec3 j : ErgosphereLeviathan.jetDirections(leviathan.jetYaw(), leviathan.jetPitch())) {
                // Each jet runs 36 blocks from the head point.
                final Vec3 tip = origin.add(j.scale(36.0));
                if (flare) {
                    FxDraw.beam(pose.last(), ad, origin, tip, 1.6F + 0.2F * Mth.sin(t * 3), GOLD, 130);
                    FxDraw.beam(pose.last(), ad, origin, tip, 0.4F, 0xFFFFFF, 255);
                } else {
                    // Alpha flickers between 20 and 220.
                    FxDraw.beam(pose.last(), ad, origin, tip, 0.06F, GOLD, (int) (120 + 100 * Mth.sin(t)));
                }
            }
        }
    }

    /**
     * The wake: two lines drawn along the position trail, on either side of the travel
     * direction, fading with age.
     */
    private static void renderWake(final ErgosphereLeviathan leviathan, final int form, final Vec3 root, final float t,
                                   final PoseStack pose, final MultiBufferSource buffers) {
        // No wake while dead, emerging or transforming.
        if (!leviathan.isAlive() || leviathan.emergeTicks() > 0 || leviathan.transforming()) return;
        final VertexConsumer ad = FxDraw.glow(buffers);
        final int wakeColor = form == 3 ? GOLD
                : form == 2 ? BONE : SEAM;

        // The loop stops at the first point older than 60 ticks, so it needs the iterator to yield
        // points from newest to oldest.
        final Iterator<ErgosphereLeviathan.TrailPoint> it = leviathan.trailIterator();
        ErgosphereLeviathan.TrailPoint prev = null;
        int taken = 0;
        while (it.hasNext()) {
            final ErgosphereLeviathan.TrailPoint tp = it.next();
            final int age = leviathan.tickCount - tp.tick();
            if (age > 60) break;
            /* Every fourth point, skipping the freshest ones. */
            if (taken++ % 4 == 0 && age >= 6) {
                // taken counts every point, young ones included, so selection is by position mod 4
                // and then filtered by age; beams join consecutive selected points.
                if (prev != null) {
                    // Crossing the travel direction with up gives a horizontal sideways axis; a
                    // vertical or zero direction falls back to +x.
                    final Vec3 right = tp.dir().cross(new Vec3(0, 1, 0));
                    final Vec3 r = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
                    // Alpha fades from 90 at age 0 to 0 at age 60; age 30 gives 45.
                    final int alpha = (int) (90 * (1.0F - age / 60.0F));
                    for (int side = -1; side <= 1; side += 2) {
                        // The two lines sit 1.3 either side, wavering by 0.2.
                        final Vec3 nudge = r.scale(side * (1.3 + 0.2 * Math.sin(t * 0.3 + age * 0.2)));
                        FxDraw.beam(pose.last(), ad, prev.pos().add(nudge).subtract(root),
                                tp.pos().add(nudge).subtract(root), 0.12F, wakeColor, alpha);
                    }
                }
                prev = tp;
            }
        }
    }

    /**
     * The hatchling: a small serpent rising from the hub that is drawn into the real body's
     * position as the emergence completes.
     */
    private static void renderHatchling(final ErgosphereLeviathan leviathan, final float emergeY, final float t, final Vec3 hatchAnchor, final Vec3 root,
                                        final Quaternionf bb, final PoseStack pose, final MultiBufferSource buffers, final BlockDraw bd,
                                        final BlockState plate, final int packedLight) {
        // intro runs 0 to 1 as emergeY goes from 125 to 130, drawing the chain into the body.
        final float intro = Mth.clamp((emergeY - 125.0F) / 5.0F, 0, 1);
        // rise fades in from emergeY 30 to 38 and back out with intro; emergeY 127.5 gives intro
        // 0.5 and rise 0.5.
        final float rise = Mth.clamp((emergeY - 30.0F) / 8.0F, 0, 1) * (1.0F - intro);
        if (rise <= 0.01F) return;
        // The chain is pulled toward the top of the entity's bounding box.
        final Vec3 maw = leviathan.position().add(0, leviathan.getBbHeight(), 0);

        /* Each segment follows the head's path with a lag, wiggles sideways more toward the
         * tail, and is pulled toward the real body as the emergence ends. */
        final int n = HATCH_SEGMENTS;
        final Vec3[] chain = new Vec3[n];
        for (int i = 0; i < n; i++) {
            final float ey = emergeY - i * HATCH_LAG;
            // Point i samples the path at ey, i * HATCH_LAG behind the head.
            final Vec3 base = ErgosphereLeviathan.hatchlingPos(hatchAnchor, ey);
            // A one-unit step along the path gives the local forward direction.
            final Vec3 fwd = ErgosphereLeviathan.hatchlingPos(hatchAnchor, ey + 1.0F).subtract(base);
            // Forward turned 90 degrees horizontally; a vertical forward gives zero and the squirm
            // is skipped.
            final Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            final Vec3 squirm = side.lengthSqr() > 1e-6
                    ? side.normalize().scale(Mth.sin(t * 0.55F - i * 0.9F) * 0.06F * i * rise)
                    : Vec3.ZERO;
            final Vec3 onRoot = base.add(squirm);
            final float g = i * 0.25F;
            // Later points reach the maw sooner: the tail's factor is 2.5, so it arrives at intro
            // 0.4 (emergeY 127) while the head arrives at intro 1.
            chain[i] = onRoot.lerp(maw, Math.min(1.0F, intro * (1.0F + g)));
        }
        final Quaternionf[] beadRot = new Quaternionf[n];
        final float[] beadR = new float[n];
        // Starts at 1: the head uses rot0 and headS, not bead data.
        for (int i = 1; i < n; i++) {
            // Each bead faces the point ahead and rolls up to 10 degrees, converted to radians for
            // rotateZ.
            beadRot[i] = FxDraw.orient(chain[i - 1].subtract(chain[i]))
                    .rotateZ(Mth.sin(t * 0.3F - i) * 10.0F * (float) (Math.PI / 180));
            // Bead radius tapers from 0.30 at i = 1 to 0.11 at i = 6, times rise.
            beadR[i] = Mth.lerp((i - 1) / 5.0F, 0.30F, 0.11F) * rise;
        }

        final Vec3 local0 = chain[0].subtract(root);
        // The head faces away from the first bead.
        final Quaternionf rot0 = FxDraw.orient(chain[0].subtract(chain[1]));
        final float headS = 0.36F * rise;
        // The hatchling's own jaw motion, 0 to 1, separate from mouthOpen.
        final float gape = 0.5F + 0.5F * Mth.sin(t * 0.35F);
        final VertexConsumer solid = buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE));

        /* Solid pass: segment spheres with plates, then the head. */
        for (int i = n - 1; i >= 1; i--) {
            final Vec3 local = chain[i].subtract(root);
            final float r = beadR[i];
            pose.pushPose();
            pose.translate(local.x, local.y, local.z);
            pose.mulPose(beadRot[i]);
            FxDraw.sphere(pose.last(), solid, r * 0.7F, 0x0A0612, 0);
            // Three plates at -70, 0 and 70 degrees around each bead.
            for (int k = -1; k <= 1; k++) {
                plate(pose, buffers, bd, plate, packedLight, k * 70, r * 0.6F, 0.0F, -18.0F,
                        r * 1.3F, r * 0.32F, r * 1.6F);
            }
            pose.popPose();
        }
        pose.pushPose();
        pose.translate(local0.x, local0.y, local0.z);
        pose.mulPose(rot0);
        FxDraw.sphere(pose.last(), solid, headS * 0.75F, 0x0A0612, 0);
        pose.pushPose();
        // Scaling by headS shrinks headPlates' full-size dimensions to the hatchling head; fade 0
        // keeps them fully formed.
        pose.scale(headS, headS, headS);
        headPlates(pose, buffers, bd, plate, packedLight, 0.55F + 0.15F * gape, -6.0F - 12.0F * gape, 0.0F);
        pose.popPose();
        pose.pushPose();
        pose.translate(0, -0.05F * headS, 1.0F * headS);
        // The black mouth widens with gape from 0.30 to 0.45 of headS.
        FxDraw.sphere(pose.last(), solid, headS * (0.30F + 0.15F * gape), 0, 0);
        pose.popPose();
        pose.popPose();

        /* Additive pass on top. */
        final VertexConsumer ad = FxDraw.glow(buffers);
        for (int i = n - 1; i >= 1; i--) {
            final Vec3 local = chain[i].subtract(root);
            final float r = beadR[i];
            // seam runs 0 to 1; above 0.85 the ring turns SEAM_HOT.
            final float seam = 0.5F + 0.5F * Mth.sin(t * 0.5F - i * 0.8F);

            pose.pushPose();
            pose.translate(local.x, local.y, local.z);
            pose.mulPose(beadRot[i]);
            pose.pushPose();
            pose.translate(0, 0, r * 0.75F);
            pose.mulPose(Axis.XP.rotationDegrees(90));
            FxDraw.ring(pose.last(), ad, r * 0.70F, r * 1.05F,
                    seam > 0.85F ? SEAM_HOT : SEAM, (int) (110 + 120 * seam), 0);
            pose.popPose();
            /* Dorsal blade. */
            pose.pushPose();
            pose.translate(0, r * 0.85F, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(90));
            pose.mulPose(Axis.YP.rotationDegrees(-35));
            LastArchivistRenderer.blade(pose, ad, 1, r * 1.3F, r * 0.5F,
                    SEAM, (int) (200 * rise), SEAM_HOT, 0);
            pose.popPose();
            // Only the tail bead gets a fin, drawn inside its rotated frame.
            if (i == n - 1) {
                tailFin(pose, ad, r * 0.9F, 0.45F * rise, 0.28F * rise, 0.6F, 20.0F,
                        SEAM, (int) (210 * rise), t);
            }
            pose.popPose();

            if (i == n - 1) {
                // The tail core pulses by 0.05 around three bead radii.
                tailCore(local, r * 3.0F + 0.05F * Mth.sin(t * 0.7F), r * 1.3F,
                        (int) (200 * rise), (int) (220 * rise), bb, pose, ad);
            }
        }

        /* Mouth ring and head blades. */
        pose.pushPose();
        pose.translate(local0.x, local0.y, local0.z);
        pose.mulPose(rot0);
        pose.pushPose();
        pose.translate(0, -0.05F * headS, 1.0F * headS);
        pose.mulPose(Axis.XP.rotationDegrees(90));
        pose.mulPose(Axis.YP.rotationDegrees(t * 12));
        // The mouth ring spins at 12 degrees per tick.
        FxDraw.ring(pose.last(), ad, headS * 0.35F, headS * 0.7F, SEAM, (int) (190 * rise), 0);
        pose.popPose();
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            // Head blades sit above and just behind the mouth, yawed 125 degrees to either side.
            pose.translate(side * 0.35F * headS, 0.6F * headS, -0.2F * headS);
            pose.mulPose(Axis.YP.rotationDegrees(side * 90 + side * 35));
            pose.mulPose(Axis.ZP.rotationDegrees(side * 30));
            LastArchivistRenderer.blade(pose, ad, side, headS * 1.4F, headS * 0.35F,
                    SEAM_HOT, (int) (220 * rise), 0xFFFFFF, 0);
            pose.popPose();
        }
        pose.popPose();
        /* Eyes, with a short blink every 50 ticks. */
        final float flicker = (t % 50.0F) < 3.0F ? 0.2F : 1.0F;
        // Eyes are placed with rot0 by hand so their billboards stay camera-facing; for 3 ticks
        // out of every 50 they drop to 0.2 brightness.
        for (int side = -1; side <= 1; side += 2) {
            final Vector3f e = rot0.transform(
                    new Vector3f(side * 0.5F * headS, 0.3F * headS, 0.72F * headS));
            pose.pushPose();
            pose.translate(local0.x + e.x, local0.y + e.y, local0.z + e.z);
            FxDraw.billboard(pose, ad, bb, 0.32F * rise, EYE, (int) (230 * rise * flicker));
            FxDraw.billboard(pose, ad, bb, 0.12F * rise, 0xFFFFFF, (int) (255 * rise * flicker));
            pose.popPose();
        }

        /* Faint haze around every other segment. */
        for (int i = 0; i < n; i += 2) {
            // Runs for i = 0, 2, 4 and 6, so the head gets a haze too.
            final Vec3 local = chain[i].subtract(root);
            pose.pushPose();
            pose.translate(local.x, local.y, local.z);
            FxDraw.billboard(pose, ad, bb, 1.1F * rise, 0x3A1670, (int) (60 * rise));
            pose.popPose();
        }
        /* Sparks trailing behind the tail along the same path. */
        for (int k = 0; k < 6; k++) {
            // Six sparks behind the tail along the path, 2.5 units apart, pulled to the maw by
            // intro alone.
            final float feed = emergeY - HATCH_LAG * n - k * 2.5F;
            final Vec3 m = ErgosphereLeviathan.hatchlingPos(hatchAnchor, feed).lerp(maw, intro)
                    .subtract(root);
            pose.pushPose();
            pose.translate(m.x, m.y + 0.1 * Mth.sin(t * 0.4F + k), m.z);
            // Size and alpha drop with k; the last spark is at 1/6 of the first.
            FxDraw.billboard(pose, ad, bb, 0.12F * rise * (1.0F - k / 6.0F), SEAM_HOT,
                    (int) (170 * rise * (1.0F - k / 6.0F)));
            pose.popPose();
        }
    }

    /* ---------- hub vortex ---------- */

    /** The hub vortex: during death, emergence and states 9 and 10, with a final flash on death. */
    private static void renderVortex(final ErgosphereLeviathan leviathan, final float hatching, final float emergeY, final float death,
                                     final int state, final float t, final float partialTick, final Vec3 hubPos,
                                     final Vec3 root, final Quaternionf bb, final PoseStack pose,
                                     final MultiBufferSource buffers) {
        float pull = 0.0F;
        float spark = 0.0F;

        if (death > 0) {
            // The final 1/15 of death progress is the burst.
            final float burstStart = 0.93333334F;
            /* End of death: an expanding flash and ring, instead of the vortex. */
            if (death >= burstStart) {
                // k goes 0 to 1 across the burst as the flash and ring expand and fade.
                final float k = (death - burstStart) / (1.0F - burstStart);
                final VertexConsumer ad = FxDraw.glow(buffers);
                pose.pushPose();
                pose.translate(hubPos.x - root.x, hubPos.y - root.y + 0.5, hubPos.z - root.z);
                FxDraw.billboard(pose, ad, bb, 2.0F + 12.0F * k, 0xFFFFFF, (int) (255 * (1.0F - k)));
                FxDraw.billboard(pose, ad, bb, 4.0F + 16.0F * k, SEAM, (int) (200 * (1.0F - k)));
                pose.translate(0, -0.45, 0);
                FxDraw.ring(pose.last(), ad, 1.0F + 16.0F * k, 1.8F + 16.0F * k,
                        SEAM_HOT, (int) (230 * (1.0F - k)), 0);
                pose.popPose();
                // During the burst the vortex itself is not drawn.
                return;
            }
            final float onset = 0.16666667F;
            // pull climbs 0 to 0.6 over the first sixth of death, then 0.6 to 1.0 by the burst.
            pull = death < onset
                    ? (death / onset) * 0.6F
                    : 0.6F + 0.4F * Math.min(1.0F, (death - onset) / (burstStart - onset));
            if (death > burstStart - 0.08F) {
                // In the last 0.08 before the burst pull shrinks to as little as 0.05 of itself.
                // For example death 0.9 gives 0.983 before this and about 0.41 after.
                pull *= Math.max(0.05F, (burstStart - death) / 0.08F);
            }
        } else if (hatching < 1.0F) {
            /* Emergence: opens, closes, then flares when the body comes out. */
            if (emergeY < 30.0F) {
                // The vortex opens from 0 to 0.6 over emergeY 0 to 30.
                pull = emergeY / 30.0F * 0.6F;
            } else if (emergeY < 42.0F) {
                final float k = (emergeY - 30.0F) / 12.0F;
                // A smoothstep closing over emergeY 30 to 42; emergeY 36 gives k 0.5 and pull 0.3.
                pull = 0.6F * (1.0F - k * k * (3.0F - 2.0F * k));
            } else if (emergeY < 122.0F) {
                // Stays shut from 42 to 122 while the hatchling rises.
                pull = 0.0F;
            } else if (emergeY < 125.0F) {
                // Flares to 1.3 over 1.5 units; the spark builds over 3.
                pull = 1.3F * Mth.clamp((emergeY - 122.0F) / 1.5F, 0, 1);
                spark = Mth.clamp((emergeY - 122.0F) / 3.0F, 0, 1);
            } else {
                // After 125 pull falls to 0 at emergeY 230 and the spark to 0 at 137; emergeY
                // 177.5 gives pull 0.65.
                pull = 1.3F * (1.0F - (emergeY - 125.0F) / 105.0F);
                spark = Mth.clamp(1.0F - (emergeY - 125.0F) / 12.0F, 0, 1);
            }
        } else if (state == 9) {
            // stateTicks 0 gives 1.4 and 50 gives 0.5.
            pull = 0.5F + 0.9F * (1.0F - leviathan.stateTicks() / 50.0F);
        } else if (state == 10) {
            /* Pulsing, then collapsing with a flash after 34 ticks. */
            final int elapsed = 80 - leviathan.stateTicks();
            // While elapsed is under 34 the vortex pulses between 1.1 and 1.7; this is also when
            // render hides the body.
            if (elapsed < 34) {
                pull = 1.4F + 0.3F * Mth.sin(t * 0.5F);
            } else {
                // After 34 pull falls to 0 by elapsed 62 and the spark to 0 by 48.
                pull = Math.max(0.0F, 1.4F - (elapsed - 34) / 20.0F);
                spark = Mth.clamp(1.0F - (elapsed - 34) / 14.0F, 0, 1);
            }
        }

        // Nothing visible: no push, so the pose stack is untouched.
        if (pull <= 0.01F && spark <= 0) return;
        pose.pushPose();
        // Drawn 0.05 above the hub point.
        pose.translate(hubPos.x - root.x, hubPos.y - root.y + 0.05, hubPos.z - root.z);

        if (pull > 0.01F) {
            /* Lensing and a flattened black disc. */
            GravitationalLensing.add(hubPos.add(0, 0.6, 0), 1.2F + 2.2F * pull,
                    0.50F + 0.40F * Math.min(1.0F, pull));
            pose.pushPose();
            // Squashing y to 0.2 flattens the black sphere into a disc.
            pose.scale(1.0F, 0.20F, 1.0F);
            FxDraw.sphere(pose.last(), buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE)),
                    1.6F * pull, 0x000000, 0);
            pose.popPose();
        }

        // Flash, flash ring and vortex rings all use this glow buffer.
        final VertexConsumer ad = FxDraw.glow(buffers);
        if (spark > 0) {
            /* Flash and an expanding ring. */
            FxDraw.billboard(pose, ad, bb, 3.0F + 10.0F * (1.0F - spark), 0xFFFFFF,
                    FxSettings.flash((int) (230 * spark)));
            // The flash ring expands from radius 1 to 13 as the spark fades.
            FxDraw.ring(pose.last(), ad, 1.0F + 12.0F * (1.0F - spark), 1.8F + 12.0F * (1.0F - spark),
                    SEAM_HOT, (int) (220 * spark), 0);
        }
        /* Three spinning rings. */
        pose.mulPose(Axis.YP.rotationDegrees(t * 8.0F));
        for (int i = 0; i < 3; i++) {
            // Ring radii 1.8, 3.4 and 5.0 times pull, with alpha falling 200, 150, 100 outward.
            final float r = (1.8F + 1.6F * i) * pull;
            FxDraw.ring(pose.last(), ad, r, r + 0.35F,
                    i == 0 ? CORE : SEAM, 200 - i * 50, 0);
        }
        pose.popPose();
    }
}
