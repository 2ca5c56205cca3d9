/*
 * Renders a pair of mirrored feathered wings on the wearer's body and keeps a per-entity eased
 * fold and flap value between frames. registerModifiers fills the render state each time it is
 * extracted: it stores null when the wearer isn't wearing the item or is invisible, otherwise it
 * eases the values kept in STATE toward targets and stores a WingData snapshot under DATA. submit
 * reads that snapshot, derives flap angles from ageInTicks, and draws each side through drawWing.
 * drawWing places bone joints and feathers, and all quads come from shape; the wing geometry is
 * captured and then submitted between GlowDepth.beginExtract and endExtract.
 */
package io.github.zensavan.singulo.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.item.AfterglowWingsItem;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Feathered wings attached to the wearer's body. They fold on the ground, half-open in the air,
 * spread while fall-flying and flap when the wearer sneaks during flight. Fold and flap are
 * smoothed per entity between frames.
 */
public class AfterglowWingsLayer<T extends HumanoidRenderState, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    /**
     * Only hands the parent to RenderLayer; all per-entity state lives in STATE and in the render
     * state.
     */
    public AfterglowWingsLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /**
     * Snapshot of the eased values copied into the render state, so submit never touches the
     * shared float arrays.
     */
    private record WingData(float fold, float flap) {
    }

    // ---- design constants (RGB) ----
    static final int WHITE = 0xFFFFFF;
    /**
     * SOFT and GLOW feed the mid and base colour stops in shape.
     */
    static final int SOFT = 0xF4F8FF;
    static final int GLOW = 0xC6F2FF;

    /**
     * Bone lengths in layer units, upper arm then forearm then hand, scaled afterwards by
     * WING_SCALE.
     */
    static final float ARM = 0.50f;
    static final float FORE = 0.55f;
    static final float HAND = 0.45f;
    static final float WING_SCALE = 0.95f;

    /**
     * Fold targets in 0..1: 0.55 on the ground, 0.30 in the air, and 0 while fall-flying, where
     * the wings spread fully.
     */
    static final float FOLD_GROUND = 0.55f;
    static final float FOLD_AIR = 0.30f;
    /**
     * Absolute bone angles in degrees in the wing plane, blended by fold; at fold 0.55 the upper
     * arm sits at 12 + 0.55·(−52) ≈ −16.6°.
     */
    static final float[] BONE_OPEN = {12f, 6f, -2f};
    static final float[] BONE_FOLDED = {-40f, 105f, -100f};

    /**
     * FLAP_SPEED is radians of flap phase per tick; FLAP_SWING is the peak tilt in degrees added
     * around the 8° base.
     */
    static final float FLAP_SPEED = 0.14f;
    static final float FLAP_SWING = 44f;

    /**
     * Null here means no wings should be drawn.
     */
    private static final ContextKey<WingData> DATA = new ContextKey<>(Singulo.id("wings"));
    /**
     * Keyed weakly, so an entry goes away once its entity is no longer referenced elsewhere; the
     * value is {fold, flap}.
     */
    private static final Map<LivingEntity, float[]> STATE = new WeakHashMap<>();

    /**
     * Runs once per render-state extraction, so each call moves the eased values one step.
     */
    static void registerModifiers(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {
        }, (entity, state) -> {
            // The STATE entry is kept here, so wings shown again later start from the last eased
            // values.
            if (!AfterglowWingsItem.wearing(entity) || entity.isInvisible()) {
                state.setRenderData(DATA, null);
                return;
            }
            // New entries start folded as if grounded with no flap.
            var live = STATE.computeIfAbsent(entity, e -> new float[]{FOLD_GROUND, 0f});
            boolean airborne = entity.isFallFlying();
            // Moves fold 10% of the way to its target per call; going from 0.55 into fall-flying
            // gives 0.55 − 0.055 = 0.495.
            live[0] += (((airborne ? 0f : (entity.onGround() ? FOLD_GROUND : FOLD_AIR)) - live[0])) * 0.10f;
            // Flap eases 15% per call toward 1 only while fall-flying and sneaking, and back
            // toward 0 otherwise.
            live[1] += ((airborne && entity.isShiftKeyDown() ? 1f : 0f) - live[1]) * 0.15f;
            state.setRenderData(DATA, new WingData(live[0], live[1]));
        });
    }

    @Override
    public void submit(PoseStack ps, SubmitNodeCollector submitNodeCollector, int packedLight,
                       T state, float yRot, float xRot) {
        // Null means registerModifiers judged the wings hidden.
        WingData d = state.getRenderData(DATA);
        if (d == null) {
            return;
        }

        // endExtract sits in finally so the extract mode is closed even if drawing throws.
        GlowDepth.beginExtract();
        try {
            var cap = new SnapshotBlockRenderer.Capture();
            // fold: 0 = bones fully open, 1 = bones fully folded
            float f = d.fold();
            float flapAmt = d.flap();
            float ageInTicks = state.ageInTicks;

            float flapPhase = ageInTicks * FLAP_SPEED;
            // The inner 0.4·sin term warps the phase so the beat is not an even sine; up uses the
            // same warped phase.
            float flapped = Mth.sin(flapPhase + 0.4f * Mth.sin(flapPhase));
            float up = Mth.cos(flapPhase + 0.4f * Mth.sin(flapPhase));

            // Ranges from 8 − 44 = −36° to 8 + 44 = 52°.
            float chordTilt = 8f + FLAP_SWING * flapped;
            // Idle sway of ±3° that fades out as flapAmt reaches 1.
            float twist = 3f * Mth.sin(ageInTicks * 0.08f) * (1f - flapAmt);
            // With no flap, only the sway tilts the wing.
            float lift = flapAmt * chordTilt + twist;
            // During the upstroke (up > 0) the wing tucks by up to 0.30 more fold.
            float tuckedFold = f + flapAmt * 0.30f * Math.max(0f, up);
            // The hand bone swings up to ±18° against the beat.
            float handFlap = -flapAmt * 18f * up;

            ps.pushPose();
            ((HumanoidModel<?>) getParentModel()).body.translateAndRotate(ps);
            ps.translate(0f, 0.16f, 0.16f);
            // The Y flip and the later per-side X mirror reverse the face winding, which is why
            // shape draws both faces.
            ps.scale(1f, -1f, 1f);

            // Both wings go into one capture buffer and are submitted together.
            VertexConsumer vc = cap.getBuffer(RenderTypes.entityTranslucent(FxDraw.WHITE));

            // side takes −1 and then 1; the negative X scale draws the second wing as a mirror of
            // the first.
            for (int side = -1; side <= 1; side += 2) {
                ps.pushPose();
                ps.translate(0.10f * side, 0f, 0f);
                ps.scale(side, 1f, 1f);
                // Swings the wing back about Y from 12° when open to 30° when fully folded.
                ps.mulPose(Axis.YP.rotationDegrees(-(12f + 18f * tuckedFold)));
                ps.mulPose(Axis.ZP.rotationDegrees(lift));
                ps.scale(WING_SCALE, WING_SCALE, WING_SCALE);
                drawWing(ps, vc, ageInTicks, tuckedFold, handFlap);
                ps.popPose();
            }
            ps.popPose();

            // The vertices were written with ps's pose while captured, and a new PoseStack is
            // passed at submission.
            SnapshotBlockRenderer.submitGeometry(cap.finish(), new PoseStack(), submitNodeCollector);
        } finally {
            GlowDepth.endExtract();
        }
    }

    /**
     * Draws one wing in local XY with the shoulder at the origin; fold must be in 0..1 for the
     * lerps to stay between the open and folded poses.
     */
    private static void drawWing(PoseStack ps, VertexConsumer vc, float ageInTicks, float fold, float handFlap) {
        float armD = Mth.lerp(fold, BONE_OPEN[0], BONE_FOLDED[0]);
        float foreD = Mth.lerp(fold, BONE_OPEN[1], BONE_FOLDED[1]);
        float handD = Mth.lerp(fold, BONE_OPEN[2], BONE_FOLDED[2]);
        handD += handFlap;

        // bone joint positions (shoulder at the layer origin)
        float[] ang = {armD, foreD, handD};
        float[] len = {ARM, FORE, HAND};
        float[][] j = new float[4][2];
        // Each angle is absolute, not added to the previous bone's, so a joint is the last joint
        // plus length·(cos, sin); at fold 0 the first joint is about (0.489, 0.104).
        for (int i = 0; i < 3; i++) {
            j[i + 1][0] = j[i][0] + len[i] * Mth.cos(ang[i] * Mth.DEG_TO_RAD);
            j[i + 1][1] = j[i][1] + len[i] * Mth.sin(ang[i] * Mth.DEG_TO_RAD);
        }
        // One counter shared by all 45 feathers (9 + 8 + 4 + 2·12) gives each a distinct shimmer
        // phase and alternating X tilt.
        int[] idx = {0};

        // tier 1 — primaries on the hand bone, tips splayed
        for (int i = 0; i < 9; i++) {
            float t = i / 8f;
            float ang0 = Mth.lerp(t, -70f, -6f);
            // Open angles are relative to the hand bone; folded angles are fixed, fanning from
            // −95° to −73°.
            float on = Mth.lerp(fold, handD + ang0, -95f + 22f * t);
            // Each primary sits 0.004 further back so neighbours never share a plane; length grows
            // from 0.62 to 0.98.
            feather(ps, vc, at(j, 2, t), -0.10f - 0.004f * i, on,
                    0.62f + 0.36f * t, 0.18f, idx, ageInTicks);
        }
        // tier 2 — secondaries on the fore bone
        for (int i = 0; i < 8; i++) {
            float t = i / 7f;
            float on = Mth.lerp(fold, foreD - 92f + 16f * t, -98f + 8f * t);
            feather(ps, vc, at(j, 1, t), -0.07f, on, 0.62f - 0.04f * t, 0.17f, idx, ageInTicks);
        }
        // tier 3 — coverts on the upper-arm bone
        for (int i = 0; i < 4; i++) {
            // Places coverts at 0.15, 0.40, 0.65 and 0.90 along the upper arm.
            float t = 0.15f + 0.25f * i;
            float on = Mth.lerp(fold, armD - 98f + 4f * t, -100f);
            feather(ps, vc, at(j, 0, t), -0.05f, on, 0.50f + 0.12f * t, 0.17f, idx, ageInTicks);
        }
        // two rows of short feathers along all three bones
        for (int c = 0; c < 2; c++) {
            for (int bone = 0; bone < 3; bone++) {
                // Four feathers on the upper arm, five on the forearm, three on the hand.
                int count = bone == 2 ? 3 : 4 + bone;
                for (int i = 0; i < count; i++) {
                    // On the hand only the inner 70% of the bone is covered.
                    float t = (i + 0.5f) / count * (bone == 2 ? 0.7f : 1f);
                    float on = Mth.lerp(fold, ang[bone] - 94f + 8f * t, -96f);
                    float[] p = at(j, bone, t);
                    // The second row sits 0.03 lower and 0.025 further forward, with shorter,
                    // narrower feathers.
                    p[1] -= 0.03f * c;
                    feather(ps, vc, p, 0.025f * c, on, c == 0 ? 0.34f : 0.22f,
                            c == 0 ? 0.16f : 0.14f, idx, ageInTicks);
                }
            }
        }

        // strips covering each bone segment
        float[] frac = {0.13f, 0.11f, 0.09f};
        for (int s = 0; s < 3; s++) {
            ps.pushPose();
            ps.translate(j[s][0], j[s][1], 0.04f);
            ps.mulPose(Axis.ZP.rotationDegrees(ang[s]));
            // Starts each strip 0.03 before the joint; with the extra 0.06 of length it overlaps
            // 0.03 past both ends so the joints show no gap.
            ps.translate(-0.03f, 0.02f, 0f);
            shape(ps, vc, len[s] + 0.06f, frac[s], 0f,
                    WHITE, 250, WHITE, 250, SOFT, 245);
            ps.popPose();
        }
    }

    /**
     * Point at fraction t along bone (0..2) from joint bone to joint bone + 1; returns a new
     * array, so callers may edit it.
     */
    private static float[] at(float[][] j, int bone, float t) {
        return new float[]{Mth.lerp(t, j[bone][0], j[bone + 1][0]), Mth.lerp(t, j[bone][1], j[bone + 1][1])};
    }

    private static void feather(PoseStack ps, VertexConsumer vc, float[] at, float z, float degZ,
                                float length, float width, int[] idx, float ageInTicks) {
        // Post-increment: this feather takes the current index and the next one gets the
        // following.
        int i = idx[0]++;
        // living light: each feather catches the shimmer on its own phase
        float glow = 0.75f + 0.25f * Mth.sin(ageInTicks * 0.08f + i * 0.7f);
        ps.pushPose();
        ps.translate(at[0], at[1], z);
        ps.mulPose(Axis.ZP.rotationDegrees(degZ));
        ps.mulPose(Axis.XP.rotationDegrees(i % 2 == 0 ? 12f : 6f));
        shape(ps, vc, length, width, 0f,
                WHITE, 250, SOFT, 245, GLOW, (int) (230f * glow));
        // a thin shaft along the feather
        shape(ps, vc, length * 0.85f, 0.018f, 0.004f,
                0xE2EAF6, 220, 0xE2EAF6, 180, GLOW, 120);
        ps.popPose();
    }

    /** Slim four-segment tapered strip along local +X, drawn on both faces; the back face is
     *  tinted darker. */
    private static void shape(PoseStack ps, VertexConsumer vc, float L, float W, float z,
                              int cTipU, int aTipU, int cMidU, int aMidU, int cBase, int aBase) {
        // Five stations along X give four quads per face; the first colour pair is used at x = 0
        // and the base pair at x = L.
        PoseStack.Pose pose = ps.last();
        // Fixed full-bright light; packedLight is not used.
        int light = 0xF000F0;
        float hw = W / 2f;

        float[] xs = {0f, L * 0.30f, L * 0.80f, L * 0.94f, L};
        float[] hs = {hw * 0.30f, hw * 1.00f, hw * 1.00f, hw * 0.60f, hw * 0.10f};
        // The fourth stop is 70% of the way from the mid colour to the base colour.
        int[] col = {cTipU, cMidU, cMidU, FxDraw.lerpRgb(cMidU, cBase, 0.70f), cBase};
        int[] a = {aTipU, aMidU, aMidU, (aMidU + aBase) / 2, aBase};
        int[] colAft = new int[col.length];
        for (int i = 0; i < col.length; i++) {
            // The back face colours are 22% of the way to a grey-blue.
            colAft[i] = FxDraw.lerpRgb(col[i], 0xB4C0D6, 0.22f);
        }

        for (int side = 0; side < 2; side++) {
            float nz = side == 0 ? 1f : -1f;
            // The back face sits 0.004 behind with a −Z normal, and its vertices run in reverse
            // order so it faces the other way.
            float zSide = side == 0 ? z : z - 0.004f;
            int[] cs = side == 0 ? col : colAft;
            for (int i = 0; i < 4; i++) {
                if (side == 0) {
                    LastArchivistRenderer.vertex(vc, pose, xs[i], -hs[i], zSide, cs[i], a[i], light, 0f, 0f, nz);
                    LastArchivistRenderer.vertex(vc, pose, xs[i + 1], -hs[i + 1], zSide, cs[i + 1], a[i + 1], light, 0f, 0f, nz);
                    LastArchivistRenderer.vertex(vc, pose, xs[i + 1], hs[i + 1], zSide, cs[i + 1], a[i + 1], light, 0f, 0f, nz);
                    LastArchivistRenderer.vertex(vc, pose, xs[i], hs[i], zSide, cs[i], a[i], light, 0f, 0f, nz);
                } else {
                    LastArchivistRenderer.vertex(vc, pose, xs[i], hs[i], zSide, cs[i], a[i], light, 0f, 0f, nz);
                    LastArchivistRenderer.vertex(vc, pose, xs[i + 1], hs[i + 1], zSide, cs[i + 1], a[i + 1], light, 0f, 0f, nz);
                    LastArchivistRenderer.vertex(vc, pose, xs[i + 1], -hs[i + 1], zSide, cs[i + 1], a[i + 1], light, 0f, 0f, nz);
                    LastArchivistRenderer.vertex(vc, pose, xs[i], -hs[i], zSide, cs[i], a[i], light, 0f, 0f, nz);
                }
            }
        }
    }
}
