package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.genesis.GenesisCoreBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Genesis Core renderer.
 *
 * <p>One renderer, five stages driven by {@link GenesisCoreBlockEntity#stage()}.
 */
public class GenesisCoreRenderer extends SnapshotBlockRenderer<GenesisCoreBlockEntity> {

    private final ItemDraw items;

    public GenesisCoreRenderer(BlockEntityRendererProvider.Context ctx) {
        this.items = ItemDraw.get();
    }

    static final int PALE = 0xFFF2D8;
    static final int GOLD = 0xFFD27A;
    static final int BLUE = 0x8FD0FF;
    static final int VIOLET = 0xB48CFF;
    static final int RED = 0xFF3A2A;
    static final int AQUA = 0x7FFFF0;

    @Override
    public void render(
            GenesisCoreBlockEntity be,
            float pt,
            PoseStack ps,
            MultiBufferSource buf,
            int light,
            int overlay) {
        if (be.getLevel() == null || be.stage() == 0) return;
        // Adding the partial tick keeps every animation smooth between client ticks.
        float t = be.clientTicks() + pt;
        Quaternionf camRot = Minecraft.getInstance().getEntityRenderDispatcher().camera.rotation();

        ps.pushPose();
        // Centers horizontally but leaves y at the block base, so all heights below are measured
        // from the base.
        ps.translate(0.5, 0, 0.5);
        switch (be.stage()) {
            case 1 -> cradle(be, ps, buf, camRot, t);
            case 2 -> kindling(be, ps, buf, camRot, t);
            case 3 -> stabilizing(be, ps, buf, camRot, t);
            case 4 -> birth(be, ps, buf, camRot, t, pt);
            // Stage 5 and any value above 4 draw the completed state.
            default -> complete(be, ps, buf, camRot, t);
        }
        ps.popPose();
    }

    /** Adds a lensing node. The radius is capped so one device cannot warp
     * a huge region around itself. */
    private static void lens(Vec3 nodePos, float nodeRadius, float strength) {
        // The fourth argument is min(2.4, 2.5r). For example r = 0.6 gives 1.5, and any r of 0.96
        // or more gives 2.4.
        float r = Math.min(nodeRadius, 2f);
        GravitationalLensing.add(nodePos, r, strength, Math.min(2.4f, r * 2.5f));
    }

    /** The shared glow consumer every stage draws into. */
    private static VertexConsumer glow(MultiBufferSource buf) {
        return GlowDepth.of(buf, FxDraw.WHITE);
    }

    private static final Vec3[] TOPS = {
        new Vec3(2, 4.05, 2), new Vec3(-2, 4.05, 2), new Vec3(2, 4.05, -2),
        new Vec3(-2, 4.05, -2)
    };

    /**
     * The core height above the block base. The leg tops in TOPS sit lower, at 4.05, on the ±2
     * corners.
     */
    private static final float Y = 5.20f;

    // --- CRADLE: only drawn once the structure is formed; a seed at the    ---
    // --- center fed by four faint beams.                                   ---
    private void cradle(
            GenesisCoreBlockEntity be, PoseStack ps, MultiBufferSource buf, Quaternionf cam, float t) {
        if (!be.formed()) return;
        VertexConsumer glow = glow(buf);
        // b swings between 0.4 and 1.0, one breath about every 79 ticks.
        float b = 0.7f + 0.3f * Mth.sin(t * 0.08f); // slow idle breath
        // four streams run from the leg tops to the seed
        beams(ps, glow, cam, t, PALE, (int) (45 * b), 0.04f, 0f);

        at(ps, Y, () -> {
            // the seed: a softly breathing glow
            FxDraw.billboard(ps, glow, cam, 0.45f, PALE, (int) (150 * b));
            // faint gold gyro rings
            FxDraw.gyroRings(ps, glow, 0.7f, 0.035f, t, GOLD, (int) (70 * b));
        });
    }

    // --- KINDLING: the seed is fed and swells with its charge.             ---
    private void kindling(
            GenesisCoreBlockEntity be, PoseStack ps, MultiBufferSource buf, Quaternionf cam, float t) {
        VertexConsumer glow = glow(buf);
        float c = be.chargeFraction();
        // Intake must exceed 1,000,000 to count as streaming.
        boolean streaming = be.feeding() && be.intake() > 1_000_000;
        float b = 0.85f + 0.15f * Mth.sin(t * 0.9f);
        // Beams brighten and widen while a large intake is streaming.
        float fRate = streaming ? 1f : 0.25f;
        // The peak is 220 * b while streaming, or 107.5 * b otherwise.
        float brightness = (70f + 150f * fRate) * b;
        // motes travel the beams only while streaming
        float moteSpeed = fRate > 0.5f ? 0.035f : 0f;
        beams(ps, glow, cam, t, GOLD, (int) brightness,
                0.05f + 0.07f * fRate, moteSpeed);

        // the seed igniting as energy arrives
        at(ps, Y, () -> {
            int core = FxDraw.lerpRgb(GOLD, PALE, c);
            FxDraw.billboard(ps, glow, cam, 1.2f + 3.2f * c, core, (int) (70 * b));
            FxDraw.billboard(ps, glow, cam, 0.35f + 1.5f * c, core, 235);
            FxDraw.billboard(ps, glow, cam, 0.18f + 0.6f * c, 0xFFFFFF, 255);
            // flares grow with the charge
            for (int f = 0; f < 4; f++) {
                FxDraw.flare(
                        ps, glow, cam, 1.6f + 4.5f * c, 0.06f + 0.05f * c,
                        t * 0.6f + f * 45, PALE, (int) (120 * b));
            }
            // gyro rings grow and spin faster as the charge fills
            FxDraw.gyroRings(
                    ps, glow, 0.8f + 1.4f * c, 0.04f + 0.03f * c,
                    t * (1f + 3f * c), GOLD, 110 + (int) (90 * c));
        });
        // For c from 0 to 1, the radius goes 0.6 to 1.8 and the strength 0.12 to 0.37.
        lens(be.lens(), 0.6f + 1.2f * c, 0.12f + 0.25f * c);
    }

    // --- STABILIZING: the galaxy forms around the seed while instability  ---
    // --- shakes it and surges flash red.                                   ---
    private void stabilizing(
            GenesisCoreBlockEntity be, PoseStack ps, MultiBufferSource buf, Quaternionf cam, float t) {
        VertexConsumer glow = glow(buf);
        float p = be.progressFraction();
        // Instability is read as a percentage; 100 maps to 1.
        float inst = be.instability() / 100f;
        boolean streaming = be.feeding();
        boolean surging = be.surgeTicks() > 0;
        // A red surge needs both surging and feeding. Surge ticks left after the surge ends count
        // as cooling.
        boolean hot = be.surging() && streaming;
        // surge ticks still counting down after the surge itself ended
        boolean cooling = surging && !be.surging();

        int tint =
                FxDraw.lerpRgb(BLUE, VIOLET, p); // blue -> violet with progress
        // Priority: a hot surge blends toward red, feeding keeps the progress tint, and anything
        // else washes toward aqua.
        tint =
                hot
                        ? FxDraw.lerpRgb(tint, RED, 0.65f)
                        : streaming ? tint : FxDraw.lerpRgb(tint, AQUA, 0.6f);
        // without feeding, alpha falls
        float sat = streaming ? 1f : 0.6f;

        // jitter grows with instability and jumps while surging
        float jitter = 0.05f * inst * inst + (hot ? 0.10f : 0f);
        // Unrelated high frequencies on each axis make the shake look irregular rather than
        // periodic.
        float dx = jitter * (Mth.sin(t * 37.1f) + Mth.sin(t * 23.7f) * 0.5f);
        float dy = jitter * (Mth.sin(t * 41.3f)) * 0.6f;
        float dz = jitter * (Mth.cos(t * 31.9f) + Mth.cos(t * 19.3f) * 0.5f);

        beams(
                ps,
                glow,
                cam,
                t,
                tint,
                streaming ? 190 : 30,
                streaming ? 0.09f : 0.03f,
                streaming ? 0.03f : 0f);

        // the forming galaxy around a bright core
        long formingSeed = be.getBlockPos().asLong() * 31L + 7L;
        ps.pushPose();
        ps.translate(dx, Y + dy, dz);
        FxDraw.billboard(ps, glow, cam, 5.0f + 1.5f * p, tint, (int) (60 * sat));
        Quaternionf formingTilt = new Quaternionf().rotationX(0.35f).rotateY(t * 0.002f);
        GalaxyDraw.glow(ps, glow, cam, formingTilt, formingSeed, be.galaxyTraits(),
                1.0f + 1.3f * p, 0.6f * sat, 0.5f - 0.4f * p, false);
        // Camera right and up vectors in world space, passed to GalaxyDraw.draw.
        Vector3f camR = cam.transform(new Vector3f(1, 0, 0));
        Vector3f camU = cam.transform(new Vector3f(0, 1, 0));
        GalaxyDraw.draw(ps.last(), glow, camR, camU, formingTilt, formingSeed, be.galaxyTraits(),
                1.0f + 1.3f * p, t * (hot ? 0.09f : 0.03f), 0.55f + 0.45f * p * sat, t,
                0.5f - 0.4f * p, false);
        FxDraw.billboard(ps, glow, cam, 0.8f, 0xFFFFFF, (int) (220 * (1f)));
        // gyro rings spin faster while surging
        FxDraw.gyroRings(
                ps,
                glow,
                2.7f,
                0.05f,
                t * (hot ? 4f : 1f),
                tint,
                (int) (120 * sat));
        // red flares, more of them with higher instability and while surging
        int plumes = (int) (inst * 9f) + (hot ? 3 : 0);
        for (int k = 0; k < plumes; k++) {
            // (int)(t / 6) steps every 6 ticks, so the plume directions jump to new positions
            // rather than sweeping.
            float seed = k * 137.5f + (int) (t / 6f) * 53;
            FxDraw.flare(ps, glow, cam, 2.4f + 3f * inst, 0.05f + 0.04f * inst,
                    seed, RED,
                    (int) (200 * (0.5f + 0.5f * Mth.sin(t * 1.7f + k * 2.1f))));
        }
        ps.popPose();

        if (cooling || hot) {
            float flicker = (t % 10) < 5 ? 1f : 0.35f; // 10-tick envelope, 50% duty
            // red rings expand outward near the base
            for (int r = 0; r < 3; r++) {
                // The r / 3 offsets keep the three rings evenly spaced. Each ring repeats every 20
                // ticks, growing from radius 1 to 5.5.
                float f = (t * 0.05f + r / 3f) % 1f;
                at(ps, 0.6f, () -> FxDraw.ring(ps.last(), glow, 1.0f + f * 4.5f, 1.3f + f * 4.5f, RED, (int) (210 * (1f - f) * flicker), 0));
            }
            at(ps, Y, () -> FxDraw.billboard(ps, glow, cam, 3.2f, RED, (int) (90 * flicker)));
        } else if (surging) {
            // three tilted aqua rings contract around the core
            for (int r = 0; r < 3; r++) {
                // The cycle is about 33 ticks. The rings shrink from 3.6 to 2.4 at tilts of -70, 0
                // and 70 degrees, and fade in and out with sin(f * PI).
                float f = (t * 0.03f + r / 3f) % 1f;
                float tiltDeg = 70 * (r - 1);
                at(ps, Y, () -> {
                    ps.mulPose(Axis.XP.rotationDegrees(tiltDeg));
                    FxDraw.ring(ps.last(), glow, 3.6f - f * 1.2f, 3.75f - f * 1.2f, AQUA,
                            (int) (170 * Mth.sin(f * Mth.PI)), 40);
                });
            }
        }

        // For p and inst from 0 to 1, the strength ranges 0.3 to 1.1. The radius is 1.2 to 1.8,
        // under the 2 cap.
        lens(be.lens(), 1.2f + 0.6f * p, 0.3f + 0.2f * p + 0.3f * inst);
    }

    // --- BIRTH: one authored sequence revealing the galaxy from its seed.  ---
    private void birth(
            GenesisCoreBlockEntity be,
            PoseStack ps,
            MultiBufferSource buf,
            Quaternionf cam,
            float t,
            float pt) {
        VertexConsumer glow = glow(buf);
        // Adding the partial tick keeps the sequence smooth. Capping at 600 holds the final state,
        // with the small galaxy fully faded in, once the sequence ends.
        float bt = Math.min(600f, be.birthTicks() + pt);
        long s = be.galaxySeed();
        Vector3f camR = cam.transform(new Vector3f(1, 0, 0));
        Vector3f camU = cam.transform(new Vector3f(0, 1, 0));
        Vec3 lensPos = be.lens();

        if (bt < 100) {
            // 0-100 INVOCATION (5s): white beams surge into the core while a
            // shrinking galaxy and inward-falling motes gather there.
            float p = bt / 100f;
            beams(ps, glow, cam, t, 0xFFFFFF, 230, 0.14f, 0.06f + 0.05f * p);

            long formingSeed = be.getBlockPos().asLong() * 31L + 7L;
            // (1 - p)^1.5 shrinks quickly at first: p = 0.5 leaves 0.35 of full size.
            float c = (float) Math.pow(1f - p, 1.5f); // shrinking as p rises
            ps.pushPose();
            ps.translate(0, Y, 0);
            Quaternionf formingTilt = new Quaternionf().rotationX(0.35f);
            GalaxyDraw.glow(ps, glow, cam, formingTilt, formingSeed,
                    be.galaxyTraits(), 2.3f * c, 0.8f, p, false);
            // The cubic term adds up to 30 rad by p = 1, so the spin whirls faster toward the end.
            float spin = t * 0.03f + p * p * p * 30f;
            GalaxyDraw.draw(ps.last(), glow, camR, camU, formingTilt, formingSeed,
                    be.galaxyTraits(), 2.3f * c, spin, 1f, t, p, false);
            // a growing white bloom at the core
            FxDraw.billboard(ps, glow, cam, 1f + 2f * p, 0xFFFFFF, 255);
            // 28 motes drawn INWARD from the sphere surface to the core
            for (int i = 0; i < 28; i++) {
                // The 0.618 per-mote phase offset staggers the motes along their 40-tick fall, so
                // they never arrive in waves.
                float f = (t * 0.025f + i * 0.618f) % 1f;
                // Squared falloff from radius 16: f = 0.5 gives 4, so motes start slowly and speed
                // up near the core.
                float rr = 16f * (1f - f) * (1f - f); // accelerates inward
                // 2.39996 rad is the golden angle, so successive motes never line up in longitude.
                float th = i * 2.39996f;
                // asin of a value spread over [-1, 1) gives latitudes evenly spread by area over
                // the sphere, so the 28 motes do not bunch at the poles.
                float ph = (float) Math.asin((i * 0.377f % 2f) - 1f);
                Vec3 off = new Vec3(
                        Mth.cos(th) * Mth.cos(ph),
                        Mth.sin(ph),
                        Mth.sin(th) * Mth.cos(ph));
                ps.pushPose();
                ps.translate(off.x * rr, off.y * rr, off.z * rr);
                // Motes fade in over the first third of their fall.
                FxDraw.billboard(ps, glow, cam, 0.25f + 0.2f * f, PALE, (int) (255 * Math.min(1f, f * 3f)));
                ps.popPose();
            }
            ps.popPose();
            // The requested radius falls from 4 to 1 but is capped at 2, so it only shrinks once p
            // passes 2/3. Strength rises from 0.5 to 1.
            lens(lensPos, 1f + 3f * (1f - p), 0.5f + 0.5f * p);
            return;
        }

        if (bt < 120) {
            at(ps, Y, () -> FxDraw.billboard(ps, glow, cam, 0.12f, 0xFFFFFF, 255)); // the seed, taking its last breath
            // inversion point: strongest lensing
            lens(lensPos, 1.4f, 1.0f);
            return;
        }

        float u = bt - 120f;
        // No return here, so the detonation flash overlaps the start of the fly-in that follows.
        if (u < 50) { // 120-170 DETONATION (2.5s)
            float fl = u / 50f;
            at(ps, Y, () -> {
                // white flash, radius racing outward
                FxDraw.billboard(ps, glow, cam, 3f + u * 1.6f, 0xFFFFFF, FxSettings.flash((int) (255 * (1f - fl))));
                FxDraw.ring(ps.last(), glow, u * 0.7f, u * 0.7f + 0.8f + u * 0.05f, PALE, (int) (230 * (1f - fl)), 0);
                // a second shockwave ring in the vertical plane
                ps.mulPose(Axis.XP.rotationDegrees(90f));
                FxDraw.ring(ps.last(), glow, u * 0.5f, u * 0.5f + 0.6f, GOLD, (int) (160 * (1f - fl)), 0);
            });
        }

        // 120-400 FLY-IN (14s): scale from 0 to close-up with cubic ease-out
        // (fast approach -> lingering arrival), extra spin decaying to zero;
        // the lensing node dies as the galaxy arrives.
        float fi = 280f;
        // Fly-in progress over 280 ticks, from bt 120 to 400.
        float f = Mth.clamp(u / fi, 0f, 1f);
        // Cubic ease-out to 7.5. At f = 0.5 the scale is already 6.56, so most of the growth
        // happens early.
        float scale = 7.5f * (1f - (1f - f) * (1f - f) * (1f - f));
        float appear = (1f - f) * (1f - f); // unfold from a central point
        // Full opacity 15 ticks after the detonation starts.
        float alpha = Math.min(1f, u / 15f);
        float lift = 0f;
        // From 400 to 480 the galaxy rises by up to 40 blocks, grows up to 1.8x and fades to
        // nothing.
        if (bt > 400f) {
            // rise upward, growing and fading out
            float g = Mth.clamp((bt - 400f) / 80f, 0f, 1f);
            lift = g * g * 40f;
            scale *= 1f + g * 0.8f;
            alpha *= 1f - g;
        }
        // The extra spin, 6 rad at the start, decays quadratically to zero by the end of the
        // fly-in.
        float ambientSpin = t * 0.012f + (1f - f) * (1f - f) * 6f;
        Quaternionf galRot = new Quaternionf().rotationX(0.25f);
        // scale and alpha are reassigned above, so the lambda needs these final copies.
        final float sNow = scale;
        final float aNow = alpha; // effectively-final copies for the lambda
        at(ps, Y + lift, () -> {
            GalaxyDraw.glow(ps, glow, cam, galRot, s, be.galaxyTraits(), sNow, aNow, appear, false);
            GalaxyDraw.draw(ps.last(), glow, camR, camU, galRot, s, be.galaxyTraits(), sNow, ambientSpin, aNow, t, appear, false);
        });
        if (u < fi) { // lensing only during the fly-in
            lens(lensPos, 1f + scale * 0.4f, 0.4f * (1f - f));
        }
        // 480+: the small galaxy fades in at the core
        if (bt > 480f) {
            // Fades in over 480 to 600. With bt capped at 600 it stays fully in.
            float g = Mth.clamp((bt - 480f) / 120f, 0f, 1f);
            smallGalaxy(be, ps, glow, cam, camR, camU, t, g);
        }

        // beams fade out over the first 80 ticks after the detonation starts
        beams(ps, glow, cam, t, PALE, (int) (200 * Math.max(0f, 1f - u / 80f)), 0.1f, 0f);
    }

    // --- COMPLETE: the small galaxy, plus the template item being          ---
    // --- synthesized above it with its output motes.                       ---
    private void complete(
            GenesisCoreBlockEntity be, PoseStack ps, MultiBufferSource buf, Quaternionf cam, float t) {
        VertexConsumer glow = glow(buf);
        Vector3f camR = cam.transform(new Vector3f(1, 0, 0));
        Vector3f camU = cam.transform(new Vector3f(0, 1, 0));
        // Synthesis visuals need a formed structure, active feeding, intake above 100,000 and a
        // template.
        boolean synthesizing = be.formed() && be.feeding()
                && be.intake() > 100_000 && !be.template().isEmpty();

        smallGalaxy(be, ps, glow, cam, camR, camU, t, 1f);

        // beams brighten while synthesis is being fed
        beams(ps, glow, cam, t, GOLD, synthesizing ? 170 : 35,
                synthesizing ? 0.07f : 0.03f, synthesizing ? 0.04f : 0f);

        ItemStack tpl = be.template();
        if (tpl.isEmpty()) return;
        float synth = be.synthFraction();
        float ty = 7.5f;

        // synthesis progress ring below the item
        at(ps, ty - 0.7f, () -> {
            FxDraw.ring(ps.last(), glow, 0.62f, 0.70f, PALE, 50, 50);
            arc(ps.last(), glow, 0.60f, 0.72f, synth, GOLD, 230);
        });

        at(ps, ty, () -> FxDraw.billboard(
                ps, glow, cam, 1.30f + 0.25f * Mth.sin(t * 0.15f),
                synthesizing ? GOLD : PALE,
                synthesizing ? 120 : 60));

        // one orbiting mote per output item, up to 16
        int bits = Math.min(16, be.output().getCount());
        for (int k = 0; k < bits; k++) {
            float a = t * 0.05f + Mth.TWO_PI * k / Math.max(1, bits);
            float b = ty + 0.25f * Mth.sin(t * 0.07f + k);
            at(ps, b, () -> {
                ps.translate(Mth.cos(a) * 0.95f, 0, Mth.sin(a) * 0.95f);
                FxDraw.billboard(ps, glow, cam, 0.14f, PALE, 230);
            });
        }

        // the template item, bobbing and spinning
        ps.pushPose();
        ps.translate(0, ty + 0.08f * Mth.sin(t * 0.06f), 0);
        ps.mulPose(Axis.YP.rotationDegrees(t * 2f));
        // the item swells near the end of synthesis
        float bloom = 0.9f + 0.25f * (float) Math.pow(synth, 6);
        ps.scale(bloom, bloom, bloom);
        items.renderStatic(
                tpl, ItemDisplayContext.GROUND, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                ps, buf, be.getLevel(), (int) be.getBlockPos().asLong());
        ps.popPose();
    }

    /** The small galaxy at the core, used by the end of the birth sequence
     * and by the completed stage; {@code synth} scales its size and alpha. */
    private static void smallGalaxy(
            GenesisCoreBlockEntity be, PoseStack ps, VertexConsumer glow,
            Quaternionf cam, Vector3f camR, Vector3f camU, float t, float synth) {
        long seed = be.galaxySeed();
        Quaternionf tilt = new Quaternionf().rotationX(0.3f);
        // The size goes from 1.44 at synth 0 to 2.4 at synth 1.
        float sGal = 2.4f * (0.6f + 0.4f * synth);
        at(ps, Y, () -> {
            GalaxyDraw.glow(ps, glow, cam, tilt, seed, be.galaxyTraits(), sGal, 0.8f * synth, 0f, false);
            GalaxyDraw.draw(ps.last(), glow, camR, camU, tilt, seed, be.galaxyTraits(), sGal,
                    t * (0.004f), 0.95f * synth, t, 0f, false);
        });
        lens(be.lens(), 1.2f, 0.18f * synth);
    }

    // --- beams: the four leg-top-to-core channels every stage shares --------

    private static void beams(
            PoseStack ps,
            VertexConsumer buf,
            Quaternionf cam,
            float t,
            int color,
            int alpha,
            float width,
            float moteSpeed) {
        // Faded-out beams, such as late in birth, skip all drawing.
        if (alpha <= 0) return;
        Vec3 core = new Vec3(0, Y, 0);
        for (int channel = 0; channel < TOPS.length; channel++) {
            Vec3 top = TOPS[channel];
            // bright beam with a wider, fainter halo around it
            FxDraw.beam(ps.last(), buf, top, core, width, color, alpha);
            // The halo is three times as wide at a fifth of the alpha.
            FxDraw.beam(ps.last(), buf, top, core, width * 3f, color, alpha / 5);
            ps.pushPose();
            ps.translate(top.x, top.y, top.z);
            FxDraw.billboard(ps, buf, cam, 0.5f + width * 3f, color, Math.min(255, alpha + 30));
            ps.popPose();
            if (moteSpeed > 0) {
                // motes travel from the leg top to the core
                for (int k = 0; k < 5; k++) {
                    // Five motes a fifth apart. The per-channel 0.13 offset keeps the four
                    // channels out of step.
                    float f = (t * moteSpeed + k / 5f + channel * 0.13f) % 1f;
                    Vec3 pt = top.lerp(core, f);
                    ps.pushPose();
                    ps.translate(pt.x, pt.y, pt.z);
                    // sin(f * PI) is zero at both ends, so motes fade in at the leg top and out at
                    // the core.
                    FxDraw.billboard(ps, buf, cam, 0.22f, 0xFFFFFF, (int) (alpha * Mth.sin(f * Mth.PI)));
                    ps.popPose();
                }
            }
        }
    }

    // --- primitives: flat, double-sided arcs ---

    private static void arc(
            PoseStack.Pose pose,
            VertexConsumer vc,
            float inner,
            float outer,
            float frac,
            int color,
            int alpha) {
        // Segment count scales with the filled fraction, 48 for a full circle; frac 0.25 gives 12.
        // There is always at least one segment, even when frac is 0.
        int steps = Math.max(1, (int) (48 * frac));
        for (int i = 0; i < steps; i++) {
            // Starting at -HALF_PI makes the arc begin on the -Z side and sweep frac of a full
            // turn.
            float a0 = (Mth.TWO_PI * frac) * i / steps - Mth.HALF_PI;
            float a1 = (Mth.TWO_PI * frac) * (i + 1) / steps - Mth.HALF_PI;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // The second pass reverses the winding and flips the normal, so the arc is visible
            // from below as well as above.
            for (int f = 0; f < 2; f++) {
                float n = f == 0 ? 1f : -1f;
                if (f == 0) {
                    vtx(vc, pose, c0 * inner, s0 * inner, color, alpha, n);
                    vtx(vc, pose, c0 * outer, s0 * outer, color, alpha, n);
                    vtx(vc, pose, c1 * outer, s1 * outer, color, alpha, n);
                    vtx(vc, pose, c1 * inner, s1 * inner, color, alpha, n);
                } else {
                    vtx(vc, pose, c1 * inner, s1 * inner, color, alpha, n);
                    vtx(vc, pose, c1 * outer, s1 * outer, color, alpha, n);
                    vtx(vc, pose, c0 * outer, s0 * outer, color, alpha, n);
                    vtx(vc, pose, c0 * inner, s0 * inner, color, alpha, n);
                }
            }
        }
    }

    private static void vtx(
            VertexConsumer vc, PoseStack.Pose pose, float x, float z, int color, int alpha, float upY) {
        vc
                .addVertex(pose, x, 0, z)
                .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .setUv(0, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0, upY, 0);
    }

    /**
     * Push and pop keep any transform the runnable adds from leaking to later draws.
     */
    private static void at(PoseStack ps, float y, Runnable runnable) {
        ps.pushPose();
        ps.translate(0, y, 0);
        runnable.run();
        ps.popPose();
    }

    // --- placement / culling --------------------------------------------------

    // The effects reach far beyond the block itself.
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 160;
    }

    /**
     * The 48-block upward extension covers the rise of up to 40 blocks above the core height
     * during birth.
     */
    @Override
    public AABB getRenderBoundingBox(GenesisCoreBlockEntity be) {
        // covers the beams and galaxy, plus the upward rise at the end of the birth
        return new AABB(be.getBlockPos()).inflate(9).expandTowards(0, 48, 0);
    }
}
