/*
 * Draws the spark android's worn gear and its lightning effects. renderGear builds a back unit,
 * two forearm coil sleeves and cubic-Bezier cables between them, placing each part through the
 * model's part transforms. renderFx draws state-driven bolts, orbs and rings at positions relative
 * to the interpolated entity position. anchors turns the forearm tips and the unit face into
 * entity-space points through a body-to-entity matrix, so renderFx can start bolts there; where it
 * is null, renderFx skips those effects or falls back. Model coordinates are in pixels and are
 * divided by 16 to get blocks.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.android.SparkAndroid;

import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class SparkGear
{

    /**
     * Packed RGB colors with no alpha byte; alpha is always passed separately to the draw calls.
     */
    private static final int WHITE = 0xE6EAF0, LIGHT = 0xCDD3DE, DARK = 0x363C4C, CABLE = 0x2A2E38, COIL = 0xB8963A;
    /**
     * Heights in model pixels of the three coil bands on each forearm sleeve; the solid bands and
     * their glow strips both read these.
     */
    private static final float[] BANDS = { 1.5f, 2.5f, 3.5f };
    /**
     * Cable endpoints in model pixels: the unit port X is negated for the right side, and the arm
     * port sits at this Y on the forearm, just outside the sleeve.
     */
    private static final float UNIT_PORT_X = 3.3f, UNIT_PORT_Y = 0.1f, UNIT_PORT_Z = 1.0f,
                               ARM_PORT_Y = 1f;

    private SparkGear() {}

    /**
     * Returns at once when the model has no spark unit part; otherwise draws solid boxes first,
     * then glow layers, then the cables and their sparks.
     */
    static void renderGear(AndroidModel m, PoseStack ms, MultiBufferSource src, int light,
                           SparkAndroid a, float pt, float ct)
    {
        if (m.sparkUnit == null) return;
        float g = a.coilGlow(pt);
        // sin values lie in [-1, 1], so pulse stays between 0.5 and 1.0; g slides the flicker from
        // slow (g = 0) to fast (g = 1).
        float pulse = 0.75f + 0.25f * Mth.lerp(g, Mth.sin(ct * 0.25f), Mth.sin(ct * 0.85f));
        // Cell 0 is lit whenever batteries is at least 1, which the +1 guarantees; e.g.
        // batteries() = 2 gives 3, lighting cells 0 to 2 and leaving cell 3 dark.
        int batteries = 1 + a.batteries();
        VertexConsumer pw = src.getBuffer(RenderTypes.entityCutout(FxDraw.WHITE));
        ms.pushPose();
        m.toSparkUnit(ms);
        // A 1/16 scale lets every box below be written in model pixels.
        ms.scale(0.0625f, 0.0625f, 0.0625f);
        FxDraw.box(ms, pw, -2.6f, -1.4f, 0.0f, 2.6f, 1.6f, 2.0f, light, DARK);
        FxDraw.box(ms, pw, -2.85f, -1.75f, -0.1f, 2.85f, -1.1f, 2.25f, light, WHITE);
        FxDraw.box(ms, pw, -2.85f, 1.15f, -0.1f, 2.85f, 1.8f, 2.25f, light, WHITE);
        FxDraw.box(ms, pw, -1.25f, -1.05f, 1.95f, 1.25f, 1.10f, 2.15f, light, LIGHT);
        // s = -1 builds the left side pieces and s = 1 the mirrored right side pieces.
        for (int s = -1; s <= 1; s += 2)
        {
            FxDraw.box(ms, pw, s < 0 ? -2.45f : 1.55f, -0.95f, 1.95f, s < 0 ? -1.55f : 2.45f,
                       0.95f, 2.20f, light, DARK);
            FxDraw.box(ms, pw, s < 0 ? -3.35f : 2.55f, -0.45f, 0.55f, s < 0 ? -2.55f : 3.35f,
                       0.65f, 1.45f, light, LIGHT);
        }
        VertexConsumer lw = src.getBuffer(RenderTypes.lightning());
        // Faceplate glow alpha, e.g. g = 1 and pulse = 1 gives 200, while g = 0 leaves the face
        // dark.
        int face = (int)(200 * g * pulse);
        AndroidRenderer.glowBox(ms, lw, -1.0f, -0.85f, 2.12f, 1.0f, 0.90f, 2.25f, 0xF4F25A, face);
        AndroidRenderer.glowBox(ms, lw, -0.45f, -0.45f, 2.20f, 0.45f, 0.50f, 2.30f, 0xFFFFFF,
                                (int)(face * 0.8f));
        // battery indicators: one large cell plus three small ones
        for (int i = 0; i < 4; i++)
        {
            boolean big = i == 0;
            // The large cell spans -2.3 to -1.7; the small cells sit at 1.7, 1.95 and 2.2, each
            // 0.18 wide.
            float x = big ? -2.3f : 1.7f + (i - 1) * 0.25f, x2 = big ? -1.7f : x + 0.18f;
            boolean on = i < batteries;
            AndroidRenderer.glowBox(ms, lw, x, -0.75f, 2.18f, x2, 0.75f, 2.26f,
                                    on ? 0xF4F25A : 0x404040, on ? (int)(170 * pulse) : 40);
        }
        ms.popPose();
        // Arm 0 is the right forearm and arm 1 the left; the sleeve half-width e (1.72 right, 1.28
        // left) must match the values used for the cable attach point and in anchors.
        for (int arm = 0; arm < 2; arm++)
        {
            boolean right = arm == 0;
            ms.pushPose();
            if (right) m.toRightForearm(ms);
            else m.toLeftForearm(ms);
            ms.scale(0.0625f, 0.0625f, 0.0625f);
            float e = right ? 1.72f : 1.28f;
            VertexConsumer aw = src.getBuffer(RenderTypes.entityCutout(FxDraw.WHITE));
            FxDraw.box(ms, aw, -e, 0.9f, -e, e, 4.55f, e, light, WHITE);
            for (float y : BANDS)
                FxDraw.box(ms, aw, -e - 0.15f, y, -e - 0.15f, e + 0.15f, y + 0.4f, e + 0.15f, light,
                           COIL);
            FxDraw.box(ms, aw, -0.9f, 4.4f, -e - 0.25f, -0.4f, 5.4f, -e + 0.35f, light, DARK);
            FxDraw.box(ms, aw, 0.4f, 4.4f, -e - 0.25f, 0.9f, 5.4f, -e + 0.35f, light, DARK);
            FxDraw.box(ms, aw, -0.55f, 0.5f, e - 0.1f, 0.55f, 1.5f, e + 0.5f, light, LIGHT);
            VertexConsumer walw = src.getBuffer(RenderTypes.lightning());
            for (int b = 0; b < BANDS.length; b++)
            {
                // Each band's phase lags the previous one by 1.2 radians, so the glow ripples from
                // band to band; lp stays between 0.2 and 1.0.
                float lp = 0.6f + 0.4f * Mth.sin(ct * 0.5f - b * 1.2f);
                float y = BANDS[b];
                AndroidRenderer.glowBox(ms, walw, -e - 0.2f, y + 0.1f, -e - 0.2f, e + 0.2f,
                                        y + 0.3f, e + 0.2f, 0xF4F25A, (int)(150 * g * lp));
            }
            AndroidRenderer.glowBox(ms, walw, -0.8f, 5.2f, -e - 0.2f, -0.5f, 5.55f, -e + 0.3f,
                                    0xFFFFFF, (int)(200 * g * pulse));
            AndroidRenderer.glowBox(ms, walw, 0.5f, 5.2f, -e - 0.2f, 0.8f, 5.55f, -e + 0.3f,
                                    0xFFFFFF, (int)(200 * g * pulse));
            ms.popPose();
        }
        // Cable endpoints come from point, which applies the part transforms on a fresh stack, so
        // they are in the same space as ms after the pops above.
        for (int side = 0; side < 2; side++)
        {
            boolean right = side == 0;
            Vec3 port = point(p -> m.toSparkUnit(p), right ? -UNIT_PORT_X : UNIT_PORT_X,
                              UNIT_PORT_Y, UNIT_PORT_Z);
            float e = right ? 1.72f : 1.28f;
            Vec3 attach = point(p -> {
                if (right) m.toRightForearm(p);
                else m.toLeftForearm(p);
            }, 0f, ARM_PORT_Y, e + 0.3f);
            // The first control point pushes the cable out sideways, up and forward from the port;
            // for the right side (-0.06, 0.05, 0.08) × 2.2 plus 0.12 up gives (-0.132, 0.23,
            // 0.176) blocks.
            Vec3 c1 = port.add(new Vec3(right ? -0.06 : 0.06, 0.05, 0.08).scale(2.2)).add(0, 0.12,
                                                                                          0);
            Vec3 c2 = attach.add(0, 0.16, 0.12);
            tube(ms, src.getBuffer(RenderTypes.entityCutout(FxDraw.WHITE)), port, c1, c2, attach,
                 0.032f, CABLE, light);
            // Sparks appear only when glow is above 0.5; (g - 0.5) × 2 × 200 maps g from 0.5 to 1
            // onto alpha 0 to 200.
            if (g > 0.5f)
            {
                VertexConsumer sw = src.getBuffer(RenderTypes.lightning());
                for (int p = 0; p < 3; p++)
                {
                    // Three sparks sit 1/3 apart along the curve and advance 0.06 of its length
                    // per tick, each drawn as a short beam up to t + 0.05, clamped at the end.
                    float t = (ct * 0.06f + p / 3f) % 1.0f;
                    Vec3 from = bezier(port, c1, c2, attach, t);
                    Vec3 to = bezier(port, c1, c2, attach, Math.min(1.0f, t + 0.05f));
                    FxDraw.beam(ms.last(), sw, from, to, 0.05f, 0xF4F25A, (int)(200 * (g - 0.5f) * 2));
                }
            }
        }
    }

    /**
     * Runs a part transform on an identity PoseStack, so the result never depends on the caller's
     * stack, and maps a pixel-unit point through it in block units.
     */
    private static Vec3 point(Consumer<PoseStack> pose, float x, float y, float z)
    {
        PoseStack p = new PoseStack();
        pose.accept(p);
        Vector3f w = p.last().pose().transformPosition(new Vector3f(x / 16f, y / 16f, z / 16f));
        return new Vec3(w.x, w.y, w.z);
    }


    /**
     * Right and left forearm tips and the unit face point, already in entity space.
     */
    record Anchors(Vec3 right, Vec3 left, Vec3 unit)
    {
    }

    /**
     * Forearm tips are 5.5 px up at z = -e with the same sleeve half-widths as renderGear; the
     * unit point at z 2.3 px lies on the front of the faceplate glow.
     */
    static Anchors anchors(AndroidModel m, Matrix4f bodyToEntity)
    {
        return new Anchors(entityPoint(bodyToEntity,
                                       point(m::toRightForearm, 0f, 5.5f, -1.72f)),
                           entityPoint(bodyToEntity, point(m::toLeftForearm, 0f, 5.5f, -1.28f)),
                           entityPoint(bodyToEntity, point(m::toSparkUnit, 0f, 0f, 2.3f)));
    }

    private static Vec3 entityPoint(Matrix4f bodyToEntity, Vec3 body)
    {
        return new Vec3(bodyToEntity.transformPosition(body.toVector3f()));
    }

    /**
     * Cubic Bernstein blend: t = 0 gives p0, t = 1 gives p3, and t = 0.5 gives (p0 + 3·p1 + 3·p2 +
     * p3) / 8.
     */
    private static Vec3 bezier(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t)
    {
        float u = 1 - t;
        return p0.scale(u * u * u).add(p1.scale(3 * u * u * t)).add(p2.scale(3 * u * t * t))
                .add(p3.scale(t * t * t));
    }

    /**
     * Sweeps a square cross-section along the Bezier curve in 12 steps, giving 13 rings and 12
     * bands of four quads; the first ring is only stored, since quads join each ring to the one
     * before it.
     */
    private static void tube(PoseStack ms, VertexConsumer vc, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             float r, int color, int light)
    {
        PoseStack.Pose pose = ms.last();
        int segs = 12;
        Vec3 prevC = p0;
        Vec3[] prev = null;
        Vec3 ref = new Vec3(1, 0, 0);
        for (int s = 0; s <= segs; s++)
        {
            float t = s / (float)segs;
            float u = 1 - t;
            Vec3 c = bezier(p0, p1, p2, p3, t);
            // This is the Bezier derivative without its constant factor 3, which the normalize
            // removes.
            Vec3 tan = p1.subtract(p0).scale(u * u).add(p2.subtract(p1).scale(2 * u * t))
                    .add(p3.subtract(p2).scale(t * t)).normalize();
            // keep the ring's reference axis perpendicular to the curve tangent
            ref = ref.subtract(tan.scale(tan.dot(ref))).normalize();
            // ref and b are perpendicular to the tangent and to each other, and are both scaled to
            // r, so the ring corners lie r·√2 from the center.
            Vec3 b = tan.cross(ref).scale(r);
            Vec3 n = ref.scale(r);
            // Corners go in order around the square, so each pair (i, i + 1 mod 4) is one side
            // face.
            Vec3[] ring = { n.add(b), n.subtract(b), n.scale(-1).subtract(b), n.scale(-1).add(b) };
            for (int i = 0; prev != null && i < 4; i++)
            {
                Vec3 n0 = ring[i], n1 = ring[(i + 1) % 4];
                Vec3 a0 = prevC.add(prev[i]), a1 = prevC.add(prev[(i + 1) % 4]);
                Vec3 b0 = c.add(n0), b1 = c.add(n1);
                // The face normal is the normalized sum of the face's two corner offsets, which
                // points outward through the middle of that face.
                Vec3 nm = n0.add(n1).normalize();
                float nx = (float)nm.x, ny = (float)nm.y, nz = (float)nm.z;
                // Vertices go previous-ring, current-ring, current-ring, previous-ring, so
                // a0-b0-b1-a1 forms one quad.
                FxDraw.vertex(vc, pose, (float)a0.x, (float)a0.y, (float)a0.z, color, 255, light, nx,
                              ny, nz);
                FxDraw.vertex(vc, pose, (float)b0.x, (float)b0.y, (float)b0.z, color, 255, light, nx,
                              ny, nz);
                FxDraw.vertex(vc, pose, (float)b1.x, (float)b1.y, (float)b1.z, color, 255, light, nx,
                              ny, nz);
                FxDraw.vertex(vc, pose, (float)a1.x, (float)a1.y, (float)a1.z, color, 255, light, nx,
                              ny, nz);
            }
            prevC = c;
            prev = ring;
        }
    }


    /**
     * All points are relative to base, the entity position interpolated by pt; tc seeds the bolts,
     * so their shapes only change on tick boundaries.
     */
    static void renderFx(SparkAndroid a, float pt, PoseStack ms, MultiBufferSource src, Quaternionf billboard, Anchors anchors)
    {
        final Vec3 base = a.getPosition(pt);
        final float t = a.tickCount + pt;
        final int tc = a.tickCount;
        // Horizontal facing from the interpolated body yaw; right is that direction turned a
        // quarter turn in the XZ plane.
        final Vec3 fwd = Vec3.directionFromRotation(0, Mth.rotLerp(pt, a.yBodyRotO, a.yBodyRot));
        final Vec3 right = new Vec3(-fwd.z, 0, fwd.x);

        final int state = a.state();
        final float ta = a.stateTime(pt);

        int bf = a.arcFlash();
        if (bf > 0)
        {
            List<Vec3> path = a.arcPath();
            // The arc fades over its last 5 ticks, e.g. bf = 3 with pt = 0.5 gives k = 0.5.
            float k = Mth.clamp((bf - pt) / 5.0f, 0.0f, 1.0f);
            for (int i = 0; i + 1 < path.size(); i++)
            {
                // When anchors exist, the first segment starts at the right forearm tip instead of
                // the first stored path point.
                Vec3 p0 = (i == 0 && anchors != null) ? anchors.right : path.get(i).subtract(base);
                Vec3 p1 = path.get(i + 1).subtract(base);
                bolt(ms, src, p0, p1, tc * 31 + i, 0.05f + 0.05f * k, (int)(240 * k), true);
            }
        }
        // State 103 grows the orb over 36 ticks; the first 2 ticks of state 104 hold it at full
        // size, since ramp is fixed at 36 there and k = 1.
        boolean prep = state == 103;
        boolean conj = state == 104 && ta < 2.0f;
        if (prep || conj)
        {
            float ramp = prep ? ta : 36.0f;
            // For example, ta = 18 in state 103 gives k = 0.5, an outer billboard of (0.4 + 0.6) ×
            // br blocks and alpha 170.
            float k = Mth.clamp(ramp / 36.0f, 0.0f, 1.0f);
            Vec3 ball = new Vec3(0, SparkAndroid.orbHeight(ramp), 0);
            VertexConsumer ow = GlowDepth.of(src, FxDraw.WHITE);
            ms.pushPose();
            ms.translate(ball.x, ball.y, ball.z);
            float br = 0.85f + 0.15f * Mth.sin(t * 3.1f);
            FxDraw.billboard(ms, ow, billboard, (0.4f + 1.2f * k) * br, 0xF4F25A,
                             (int)(120 + 100 * k));
            FxDraw.billboard(ms, ow, billboard, (0.15f + 0.5f * k) * br, 0xFFFFFF, 235);
            ms.popPose();
            for (int side = -1; side <= 1; side += 2)
            {
                // Without anchors, neither hand bolt can be placed, so the loop ends.
                if (anchors == null) break;
                Vec3 ap = side > 0 ? anchors.right : anchors.left;
                // This drops one side's bolt on some ticks so the two hand arcs flicker out of
                // step.
                if ((tc + side) % 3 == 0) continue;
                bolt(ms, src, ap, ball, tc * 7 + side, 0.03f + 0.03f * k, (int)(150 + 80 * k),
                     false);
            }
            // Once the orb is past 40% charge, every other tick adds a stray arc whose angle steps
            // 2.39 radians per tick.
            if (k > 0.4f && tc % 2 == 0)
            {
                double a0 = tc * 2.39 % (Math.PI * 2);
                Vec3 tip = ball.add(Math.cos(a0) * 1.2 * k, -0.3 + Math.sin(tc * 1.7) * 0.4,
                                    Math.sin(a0) * 1.2 * k);
                bolt(ms, src, ball, tip, tc * 13, 0.025f, 180, false);
            }
        }
        // Release runs for 10 ticks after the 2-tick conjunction, with k falling from 1 to 0; e.g.
        // release = 5 gives a main bolt radius of 0.13 and alpha 125.
        float release = ta - 2.0f;
        if (state == 104 && release >= 0 && release < 10.0f)
        {
            float k = 1.0f - release / 10.0f;
            Vec3 ball = new Vec3(0, 4.2, 0);
            List<Vec3> tgts = a.boltTargets();
            for (int i = 0; i < tgts.size(); i++)
            {
                Vec3 rel = tgts.get(i).subtract(base);
                // Dividing tc by 2 keeps each target's bolt shape for two ticks.
                int seed = tc / 2 * 17 + i * 101;
                bolt(ms, src, ball, rel, seed, 0.08f + 0.1f * k, (int)(250 * k), true);
                // A side branch leaves the main bolt 45% of the way to the target and drops 0.6
                // blocks, offset up to 0.9 sideways.
                Vec3 j = ball.lerp(rel, 0.45);
                Vec3 join = j.add(new Vec3(Math.sin(seed) * 0.9, -0.6, Math.cos(seed) * 0.9));
                bolt(ms, src, j, join, seed + 5, 0.04f * k + 0.02f, (int)(200 * k), false);
            }
            VertexConsumer ow = GlowDepth.of(src, FxDraw.WHITE);
            ms.pushPose();
            ms.translate(ball.x, ball.y, ball.z);
            FxDraw.billboard(ms, ow, billboard, 1.6f * k + 0.3f, 0xF4F25A, (int)(220 * k));
            FxDraw.billboard(ms, ow, billboard, 0.8f * k + 0.1f, 0xFFFFFF, (int)(240 * k));
            ms.popPose();
        }

        int fl = a.fieldLeft();
        if (fl > 0)
        {
            Vec3 fc = a.fieldCenter().subtract(base).add(0, 0.08, 0);
            // The ring fades over its last 12 ticks; e.g. fl = 6 gives k = 0.5 and alpha 85.
            float k = Mth.clamp(fl / 12.0f, 0.0f, 1.0f);
            double R = 4.0;
            int segs = 16;
            int alpha = (int)(170 * k);
            for (int i = 0; i < segs; i++)
            {
                // The ring is 16 arcs of radius 4 that turn 0.05 of an arc per tick; every third
                // arc is skipped, and the gap pattern shifts every two ticks.
                if ((i + tc / 2) % 3 == 0) continue;
                double a0 = Math.PI * 2 * (i + t * 0.05) / segs;
                double a1 = Math.PI * 2 * (i + 1 + t * 0.05) / segs;
                bolt(ms, src, fc.add(Math.cos(a0) * R, 0, Math.sin(a0) * R),
                     fc.add(Math.cos(a1) * R, 0, Math.sin(a1) * R), tc * 3 + i, 0.035f, alpha,
                     false);
            }
            for (int i = 0; i < 3; i++)
            {
                int seed = tc / 2 * 7 + i * 13;
                double ang = seed * 0.77 % (Math.PI * 2);
                // Each of the three ground sparks sits between 0.3 and 0.9 of the ring radius,
                // chosen from the seed.
                double r = R * (0.3 + 0.6 * ((seed * 0.37) % 1.0));
                Vec3 spot = fc.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
                bolt(ms, src, spot, spot.add(Math.sin(seed) * 0.6, 0.35, Math.cos(seed) * 0.6), seed, 0.03f,
                     alpha, false);
            }
        }
        Entity tgt = a.linkTarget();
        // Link bolts skip one tick in three; kind 1 draws a thin, dimmer bolt and any other
        // nonzero kind a thicker, brighter one.
        if (tgt != null && a.linkKind() != 0 && tc % 3 != 2)
        {
            // Without anchors, the start falls back to unit() taken relative to position().
            Vec3 ub = anchors != null
                    ? anchors.unit
                    : a.unit().subtract(a.position());
            Vec3 ht = tgt.getPosition(pt).add(0, tgt.getBbHeight() * 0.55, 0).subtract(base);
            boolean jam = a.linkKind() != 1;
            bolt(ms, src, ub, ht, tc * 11, jam ? 0.04f : 0.025f, jam ? 210 : 150, false);
        }

        // During state 105, between ticks 8 and 70, a small spark reaches from the right hand
        // toward the body's right, with a glow dot at its tip; every fourth tick is skipped.
        if (anchors != null && state == 105 && ta > 8 && ta < 70 && tc % 4 != 3)
        {
            Vec3 w = anchors.right;
            Vec3 tip = w.add(right.scale(0.14)).add(0, 0.06 * Math.sin(t * 0.7), 0);
            bolt(ms, src, w, tip, tc * 5, 0.02f, 220, false);
            VertexConsumer ow = GlowDepth.of(src, FxDraw.WHITE);
            ms.pushPose();
            ms.translate(tip.x, tip.y, tip.z);
            FxDraw.billboard(ms, ow, billboard, 0.12f, 0xF4F25A, 200);
            ms.popPose();
        }
        if (anchors != null && state == 101 && ta >= 4 && ta < 8)
        {
            // The left-hand flash fades linearly over ticks 4 to 8 of state 101, e.g. ta = 6 gives
            // k = 0.5.
            float k = 1.0f - (ta - 4) / 4.0f;
            Vec3 p = anchors.left;
            VertexConsumer ow = GlowDepth.of(src, FxDraw.WHITE);
            ms.pushPose();
            ms.translate(p.x, p.y, p.z);
            FxDraw.billboard(ms, ow, billboard, 0.9f * k + 0.2f, 0xF4F25A, (int)(220 * k));
            FxDraw.billboard(ms, ow, billboard, 0.4f * k + 0.1f, 0xFFFFFF, (int)(240 * k));
            ms.popPose();
            for (int i = 0; i < 4; i++)
            {
                // Four short bolts radiate half a block ahead of the hand and spin with tc.
                double a0 = Math.PI * i / 2 + tc;
                Vec3 tip = p.add(fwd.scale(0.5)).add(Math.cos(a0) * 0.5, Math.sin(a0) * 0.5, 0);
                bolt(ms, src, p, tip, tc * 3 + i, 0.025f, (int)(200 * k), false);
            }
        }
    }

    /**
     * Draws a jagged bolt as a wide translucent GLOW pass at 3.2× radius and 60% alpha, then a
     * CORE pass at full radius; returns early on non-positive alpha or a length under 0.001.
     */
    static void bolt(
            PoseStack ms, MultiBufferSource src, Vec3 a, Vec3 b, int seed,
            float radius, int alpha, boolean glow)
    {
        if (alpha <= 0) return;
        Vec3 d = b.subtract(a);
        double len = d.length();
        if (len < 0.001) return;
        Vec3 f = d.scale(1.0 / len);
        // The helper axis switches to X when the bolt is nearly vertical, so the cross product
        // never collapses.
        Vec3 p = f.cross(Math.abs(f.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 q = f.cross(p).normalize();
        // Segment count and jitter grow with length, e.g. len 2 gives 6 segments and amplitude
        // 0.16, with jitter capped at 0.35.
        int segs = Mth.clamp((int)(len * 3.0), 3, 24);
        double amp = Math.min(0.35, len * 0.08);
        // The generator depends only on seed, so the same seed always reproduces the same jitter
        // and branch.
        Random rng = new Random(seed * -7046029254386353131L);
        Vec3[] pt = new Vec3[segs + 1];
        pt[0] = a;
        pt[segs] = b;
        // jitter interior points, tapering to zero at both ends
        for (int k = 1; k < segs; k++)
        {
            double env = Math.sin(Math.PI * k / segs);
            pt[k] = a.add(d.scale(k / (double)segs))
                     .add(p.scale((rng.nextDouble() * 2 - 1) * amp * env))
                     .add(q.scale((rng.nextDouble() * 2 - 1) * amp * env));
        }
        VertexConsumer lw = src.getBuffer(AndroidWeaponLight.GLOW);
        for (int k = 0; k < segs; k++)
            FxDraw.beam(ms.last(), lw, pt[k], pt[k + 1], radius * 3.2f, 0xF4F25A,
                        (int)(alpha * 0.6f));
        VertexConsumer pw = src.getBuffer(AndroidWeaponLight.CORE);
        for (int k = 0; k < segs; k++)
            FxDraw.beam(ms.last(), pw, pt[k], pt[k + 1], radius, 0xFFFFF0, alpha);
        // segs > 4 keeps segs / 3 at least 1, which nextInt needs; the branch starts in the middle
        // third (segs = 6 gives index 2 or 3) and passes glow = false, so branching stops after
        // one level.
        if (glow && segs > 4)
        {
            int m = segs / 3 + rng.nextInt(segs / 3);
            Vec3 tip = pt[m].add(p.scale((rng.nextDouble() * 2 - 1) * len * 0.25))
                            .add(q.scale((rng.nextDouble() * 2 - 1) * len * 0.25))
                            .add(f.scale(len * 0.12));
            bolt(ms, src, pt[m], tip, seed + 77, radius * 0.6f, (int)(alpha * 0.8f), false);
        }
    }
}
