/*
 * Builds deterministic galaxy star fields from a seed and trait bits, caches them, and draws them
 * as coloured geometry through a Minecraft VertexConsumer. shape() returns a cached Shape, and
 * build() creates one when it is missing. draw() then places each cached star, spins and tilts it,
 * and emits one camera-facing diamond per star. glow() adds core discs and an arm band using the
 * same shape's colours. Every drawing path ends in vertex(). Each softGlow, softRing and diamond
 * call takes a neutral flag: when set, alpha is folded into the RGB and vertex alpha stays at 255;
 * when clear, softGlow and softRing hand off to FxDraw.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.genesis.GalaxyTraits;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Deterministic galaxy shapes derived from {@code (seed, traits)}, and the
 * drawing of their stars, core glow and arm band.
 */
final class GalaxyDraw {

    /** Number of stars per galaxy. */
    static final int STARS = 760;

    /**
     * One star in the galactic disc frame. {@code r} is disc-normalized,
     * {@code angle} is the home position around the spin axis, and {@code y}
     * is the height above the disc; both {@code r} and {@code y} are scaled by
     * the galaxy radius when drawn.
     */
    record Star(float r, float angle, float y, float size, int rgb, float twinkle, float phase) {
    }

    /** The whole galaxy: its stars, core and arm colours, and a seeded tilt. */
    record Shape(Star[] stars, int coreRgb, int armRgb, float tilt) {
    }

    /**
     * Access-ordered LinkedHashMap, so each lookup moves its entry to the end and the eldest entry
     * is the least recently used.
     */
    private static final Map<Key, Shape> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Shape> eldest) {
            // Keeps at most 24 shapes: inserting a 25th drops the least recently used one, which
            // build() recreates identically if it is asked for again.
            return size() > 24;
        }
    };

    // Seeded arm colours; a dye trait overrides the pick.
    private static final int[] ARM_COLORS = {
            0xA8C8FF, 0xC8A8FF, 0x9FF0FF, 0xFFB8D8, 0xB8FFD8
    };
    private static final int CORE = 0xFFE6B8;
    /**
     * Pink tint that replaces the computed colour for a small random share of arm, ring and clump
     * stars (6%, 8% or 12% depending on the form).
     */
    private static final int HII = 0xFF78B0;

    private GalaxyDraw() {
    }

    private record Key(long seed, int traits) {
    }

    /**
     * Trait bits of 0 select whatever GalaxyTraits.dye and GalaxyTraits.form return for 0; the
     * shape is cached separately from any nonzero-trait shape with the same seed.
     */
    static Shape shape(long seed) {
        return shape(seed, 0);
    }

    /**
     * Builds (or looks up) the full galaxy shape for {@code (seed, traits)}.
     * The cache key includes the trait bits, so the same seed with different
     * traits gets its own entry.
     */
    static Shape shape(long seed, int traits) {
        // The lambda runs only on a miss; a hit returns the same Shape instance, so callers share
        // its Star array.
        return CACHE.computeIfAbsent(new Key(seed, traits), key -> build(key));
    }

    /**
     * Every value comes from a single Random consumed in a fixed order, so the same key always
     * yields the same shape. Adding, removing or reordering any rng call shifts every later draw
     * and changes all existing galaxies.
     */
    private static Shape build(Key key) {
        long seed = key.seed();
        int traits = key.traits();
        Random rng = new Random(seed * -7046029254386353131L + 7L);
        // Spiral arm count from 2 to 4; only the default (spiral) form uses it.
        int arms = 2 + rng.nextInt(3);
        // Winding factor from 3.4 to 5.8: the radians added per unit of normalised radius along an
        // arm.
        float pitch = 3.4f + rng.nextFloat() * 2.4f;
        float twist = rng.nextFloat() * (float) (Math.PI * 2.0);
        // The arm colour is still drawn from rng even when a dye overrides it, so the random
        // sequence stays the same with or without a dye.
        int armBase = ARM_COLORS[rng.nextInt(ARM_COLORS.length)];
        // Core white-shifted; arms keep the seeded palette.
        int coreBase = io.github.zensavan.singulo.client.FxDraw.lerpRgb(CORE, 0xFFFFFF, rng.nextFloat() * 0.4f);
        // A dye trait replaces the arm colour with a lightened dye colour.
        DyeColor dye = GalaxyTraits.dye(traits);
        if (dye != null) {
            armBase = io.github.zensavan.singulo.client.FxDraw.lerpRgb(dye.getTextureDiffuseColor() & 0xFFFFFF, 0xFFFFFF, 0.35f);
        }
        // Forms 1 to 4 have their own cases below, and any other value falls through to the spiral
        // layout.
        int morphology = GalaxyTraits.form(traits);

        // Clumps are only used by form 4.
        int clumpCount = (morphology == 4) ? 6 : 0;
        // float[clumpCount][x, z, scatter]
        float[][] clumps = new float[clumpCount][];
        // Each clump centre sits at distance 0.15 to 0.85 from the middle, with a Gaussian spread
        // of 0.08 to 0.22; the third array slot holds that spread.
        for (int i = 0; i < clumpCount; i++) {
            float dist = 0.15f + rng.nextFloat() * 0.7f;
            float angle = rng.nextFloat() * (float) (Math.PI * 2.0);
            float scatter = 0.08f + rng.nextFloat() * 0.14f;
            clumps[i] = new float[]{ Mth.cos(angle) * dist, Mth.sin(angle) * dist, scatter };
        }

        Star[] stars = new Star[STARS];
        for (int index = 0; index < STARS; index++) {
            float starRadius;
            float angle;
            float height;
            int starColor;
            // One uniform pick per star chooses its population; the thresholds below split the
            // range into cumulative shares, e.g. in form 1: 20% core, 22% bar, 48% arms, 10% far
            // field.
            float u = rng.nextFloat();
            switch (morphology) {
                case 1 -> {
                    if (u < 0.20f) { // tight bright core
                        // The absolute Gaussian keeps the radius non-negative, and the 0.28 cap
                        // stops rare outliers from leaving the bulge.
                        starRadius = Math.min(0.28f, Math.abs((float) rng.nextGaussian()) * 0.10f);
                        angle = rng.nextFloat() * (float) (Math.PI * 2.0);
                        // The thickness factor shrinks with radius, so the core is puffiest at the
                        // centre and reaches zero height spread at r = 0.5.
                        height = (float) rng.nextGaussian() * 0.05f * (1.0f - starRadius * 2.0f);
                        starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(coreBase, 0xFFFFFF, rng.nextFloat() * 0.5f);
                    } else if (u < 0.42f) { // central bar, thin in Y
                        // Bar stars are laid out in Cartesian bar coordinates, with x capped at
                        // ±0.34 and z kept narrow. atan2 then turns them into the polar form that
                        // Star stores, and adding twist aligns the bar with the arms.
                        float bx = Mth.clamp((float) rng.nextGaussian() * 0.16f, -0.34f, 0.34f);
                        float bz = (float) rng.nextGaussian() * 0.035f;
                        starRadius = Mth.sqrt(bx * bx + bz * bz);
                        angle = twist + (float) Math.atan2(bz, bx);
                        height = (float) rng.nextGaussian() * 0.03f;
                        starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(coreBase, 0xFFD8B0, rng.nextFloat() * 0.6f);
                    } else if (u < 0.90f) { // two arms trailing from the bar ends (dominant)
                        // Arm stars start at 0.32, just inside the bar's 0.34 reach. Adding π for
                        // odd indices sends alternate stars to the opposite bar end, and the angle
                        // grows with (r − 0.32)·pitch, so each arm starts exactly at its bar end.
                        starRadius = 0.32f + (float) Math.pow(rng.nextFloat(), 0.85) * 0.68f;
                        angle = twist + (float) Math.PI * (index % 2) + (starRadius - 0.32f) * pitch
                                + (float) rng.nextGaussian() * 0.26f * (1.1f - starRadius * 0.6f);
                        height = (float) rng.nextGaussian() * 0.025f;
                        starColor = rng.nextFloat() < 0.06f ? HII
                                : io.github.zensavan.singulo.client.FxDraw.lerpRgb(coreBase, armBase, Math.min(1.0f, starRadius * 1.6f));
                    } else { // sparse far field
                        starRadius = rng.nextFloat() * 1.05f;
                        angle = rng.nextFloat() * (float) (Math.PI * 2.0);
                        height = (float) rng.nextGaussian() * 0.04f;
                        starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(0xFFD8B0, 0xFFFFFF, rng.nextFloat() * 0.5f);
                    }
                }
                case 2 -> { // gaussian blob, thicker towards the centre
                    float gx = (float) rng.nextGaussian() * 0.3f;
                    float gz = (float) rng.nextGaussian() * 0.3f;
                    // Gaussian x and z give a round blob. Its radius is capped at 1.05, the same
                    // outer limit as the other forms' far fields.
                    starRadius = Math.min(1.05f, Mth.sqrt(gx * gx + gz * gz));
                    angle = (float) Math.atan2(gz, gx);
                    height = (float) rng.nextGaussian() * 0.2f * (1.0f - starRadius * 0.5f);
                    starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(0xFFD0A0, coreBase, rng.nextFloat() * 0.6f);
                    // Under a dye, blob stars also pick up part of the dye-derived arm colour,
                    // because this form has no arms to carry it.
                    if (dye != null) {
                        starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(starColor, armBase, rng.nextFloat() * 0.6f);
                    }
                }
                case 3 -> {
                    if (u < 0.18f) { // faint bright centre
                        starRadius = Math.min(0.20f, Math.abs((float) rng.nextGaussian()) * 0.07f);
                        angle = rng.nextFloat() * (float) (Math.PI * 2.0);
                        height = (float) rng.nextGaussian() * 0.04f;
                        starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(coreBase, 0xFFFFFF, rng.nextFloat() * 0.5f);
                    } else if (u < 0.86f) { // ring (dominant)
                        // The ring is centred on r = 0.72 with σ 0.05, and its height spread of
                        // 0.02 is thinner than the other forms' populations.
                        starRadius = 0.72f + (float) rng.nextGaussian() * 0.05f;
                        angle = rng.nextFloat() * (float) (Math.PI * 2.0);
                        height = (float) rng.nextGaussian() * 0.02f;
                        starColor = rng.nextFloat() < 0.08f ? HII
                                : io.github.zensavan.singulo.client.FxDraw.lerpRgb(armBase, 0xFFFFFF, rng.nextFloat() * 0.4f);
                    } else { // inner gas scatter
                        starRadius = rng.nextFloat() * 0.95f;
                        angle = rng.nextFloat() * (float) (Math.PI * 2.0);
                        height = (float) rng.nextGaussian() * 0.03f;
                        starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(0xFFD8B0, armBase, rng.nextFloat() * 0.5f);
                    }
                }
                case 4 -> {
                    // ~78% in clumps, rest scattered among them.
                    float sx, sz;
                    if (u < 0.78f) {
                        // Clumped stars are spread evenly over the six clumps by index, so each
                        // gets about one sixth of them. clumpCount is 6 whenever this case runs,
                        // so the modulo never divides by zero.
                        int ci = index % clumpCount;
                        sx = clumps[ci][0] + (float) rng.nextGaussian() * clumps[ci][2];
                        sz = clumps[ci][1] + (float) rng.nextGaussian() * clumps[ci][2];
                        starColor = rng.nextFloat() < 0.12f ? HII
                                : io.github.zensavan.singulo.client.FxDraw.lerpRgb(armBase, 0xFFFFFF, rng.nextFloat() * 0.5f);
                    } else { // filament scatter
                        sx = (rng.nextFloat() - 0.5f) * 1.6f;
                        sz = (rng.nextFloat() - 0.5f) * 1.6f;
                        starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(0xFFD8B0, 0xFFFFFF, rng.nextFloat() * 0.5f);
                    }
                    // Both clumped and scattered positions are converted to the same polar radius
                    // and angle, with the radius capped at 1.05.
                    starRadius = Math.min(1.05f, Mth.sqrt(sx * sx + sz * sz));
                    angle = (float) Math.atan2(sz, sx);
                    height = (float) rng.nextGaussian() * 0.05f;
                }
                default -> { // SPIRAL
                    if (u < 0.24f) { // core bulge
                        starRadius = Math.min(0.32f, Math.abs((float) rng.nextGaussian()) * 0.12f);
                        angle = rng.nextFloat() * (float) (Math.PI * 2.0);
                        height = (float) rng.nextGaussian() * 0.06f * (1.0f - starRadius * 2.0f);
                        starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(coreBase, 0xFFFFFF, rng.nextFloat() * 0.5f);
                    } else if (u < 0.90f) { // arms (dominant)
                        // pow with 0.85 favours larger radii slightly. Example: with arms = 3 and
                        // index = 7, 7 % 3 = 1, so the star lies on the arm offset by 2π/3 from
                        // twist, then winds by starRadius·pitch.
                        starRadius = 0.08f + (float) Math.pow(rng.nextFloat(), 0.85) * 0.92f;
                        angle = twist + (float) (Math.PI * 2.0) * (index % arms) / arms + starRadius * pitch
                                + (float) rng.nextGaussian() * 0.32f * (1.1f - starRadius * 0.6f);
                        height = (float) rng.nextGaussian() * 0.025f;
                        starColor = rng.nextFloat() < 0.06f ? HII
                                : io.github.zensavan.singulo.client.FxDraw.lerpRgb(coreBase, armBase, Math.min(1.0f, starRadius * 1.6f));
                        // A quarter of the arm stars, HII ones included, are pushed 60% towards
                        // white.
                        if (rng.nextFloat() < 0.25f) { // nebula / dust hotspots
                            starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(starColor, 0xFFFFFF, 0.6f);
                        }
                    } else { // sparse far field
                        starRadius = rng.nextFloat() * 1.05f;
                        angle = rng.nextFloat() * (float) (Math.PI * 2.0);
                        height = (float) rng.nextGaussian() * 0.04f;
                        starColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(0xFFD8B0, 0xFFFFFF, rng.nextFloat() * 0.5f);
                    }
                }
            }
            // Base size is 0.008 to 0.022 of the galaxy radius; a 4% chance scales it by 2.4, up
            // to about 0.053.
            float size = 0.008f + rng.nextFloat() * 0.014f;
            if (rng.nextFloat() < 0.04f) {
                size *= 2.4f; // a few bright foreground stars
            }
            // The twinkle rate (0.05 to 0.17) and phase (0 to 2π) are fixed per star so that
            // draw() can animate brightness from time alone.
            stars[index] = new Star(starRadius, angle, height, size, starColor,
                    0.05f + rng.nextFloat() * 0.12f, rng.nextFloat() * (float) (Math.PI * 2.0));
        }
        // The tilt, between 10 and 60, is the last rng draw, so it depends on every star drawn
        // before it.
        return new Shape(stars, coreBase, armBase, 10.0f + rng.nextFloat() * 50.0f);
    }

    /**
     * Emits every star of the galaxy for one animation frame. Inner stars turn
     * faster than outer ones; {@code whiten} shifts colours towards white and
     * enlarges the stars.
     */
    static void draw(PoseStack.Pose pose, VertexConsumer consumer, Vector3f right, Vector3f up,
                     Quaternionf tilt, long seed, int traits, float radius, float spin, float alpha,
                     float time, float whiten, boolean neutral) {
        // Near-zero alpha or radius skips all work, including the shape lookup.
        if (alpha <= 0.003f || radius <= 0.001f) {
            return;
        }
        Shape shape = shape(seed, traits);
        Vector3f point = new Vector3f();
        // Example: radius 2 and whiten 0.5 give a scale of 2 × 1.75 = 3.5, so whitening also
        // enlarges the stars.
        float sizeScale = radius * (1.0f + whiten * 1.5f);
        for (Star star : shape.stars()) {
            // Differential rotation: a star at r = 0 turns 1.6·spin and one at r = 1 turns
            // 0.6·spin, so the inner disc runs ahead of the rim.
            float angle = star.angle() + spin * (1.6f - star.r());
            float px = star.r() * radius;
            float pz = star.r() * radius;
            point.set(Mth.cos(angle) * px, star.y() * radius, Mth.sin(angle) * pz);
            // Only the star's centre is tilted. right and up stay as passed in, so every diamond
            // keeps facing the camera whatever the disc orientation.
            tilt.transform(point);
            // The brightness factor swings between 0.4 and 1.0.
            float twinkle = 0.7f + 0.3f * Mth.sin(time * star.twinkle() + star.phase());
            float starAlpha = alpha * twinkle;
            // A whiten of 0 skips the lerp; values above 0 blend by that amount, with 1 giving
            // pure white.
            int starColor = whiten > 0.0f
                    ? io.github.zensavan.singulo.client.FxDraw.lerpRgb(star.rgb(), 0xFFFFFF, whiten)
                    : star.rgb();
            diamond(consumer, pose, point, right, up, star.size() * sizeScale, starColor, starAlpha, neutral);
        }
    }

    /**
     * Far-field layers of the base galaxy: soft core glow facing the camera
     * and an arm band in the tilted disc plane.
     */
    static void glow(PoseStack poseStack, VertexConsumer consumer, Quaternionf cam, Quaternionf tilt,
                     long seed, int traits, float radius, float alpha, float whiten, boolean neutral) {
        if (alpha <= 0.003f || radius <= 0.001f) {
            return;
        }
        Shape shape = shape(seed, traits);
        // Two camera-facing discs: a wide core-coloured one at 0.75·radius and 0.55 alpha, then a
        // small white one at 0.28·radius and 0.8 alpha.
        softGlow(poseStack, consumer, cam, radius * 0.75f,
                io.github.zensavan.singulo.client.FxDraw.lerpRgb(shape.coreRgb(), 0xFFFFFF, whiten), alpha * 0.55f, neutral);
        softGlow(poseStack, consumer, cam, radius * 0.28f, 0xFFFFFF, alpha * 0.8f, neutral);
        // The push and pop keep the tilt out of the caller's pose stack.
        poseStack.pushPose();
        poseStack.mulPose(tilt);
        int bandColor = io.github.zensavan.singulo.client.FxDraw.lerpRgb(shape.armRgb(), 0xFFFFFF, whiten);
        // The band spans 0.05 to 1.05 of the radius, fading from 0.16·alpha at the inner rim to
        // zero at the outer rim.
        softRing(poseStack.last(), consumer, radius * 0.05f, radius * 1.05f, bandColor, alpha * 0.16f, 0.0f, neutral);
        poseStack.popPose();
    }

    /** Disc glow on the XY plane facing +Z, Gouraud-faded outward in neutral mode. */
    static void softGlow(PoseStack poseStack, VertexConsumer consumer, Quaternionf cam, float radius, int rgb, float alpha, boolean neutral) {
        // Outside neutral mode, one FxDraw billboard with a clamped alpha byte is used instead of
        // the gradient fan.
        if (!neutral) {
            io.github.zensavan.singulo.client.FxDraw.billboard(poseStack, consumer, cam, radius, rgb,
                    (int) (255.0F * Mth.clamp(alpha, 0.0F, 1.0F)));
            return;
        }
        poseStack.pushPose();
        poseStack.mulPose(cam);
        PoseStack.Pose pose = poseStack.last();
        float r = radius * 0.6f;
        int segments = 20;
        // Each row holds {inner radius fraction, outer radius fraction, inner alpha factor, outer
        // alpha factor}. The first row collapses to a fan from the centre, and the second fades
        // from 0.55 to 0 at the rim, which lies at 0.6 of the requested radius.
        for (float[] band : new float[][]{{0.0f, 0.32f, 1.0f, 0.55f}, {0.32f, 1.0f, 0.55f, 0.0f}}) {
            int innerColor = scale(rgb, alpha * band[2]);
            int outerColor = scale(rgb, alpha * band[3]);
            for (int i = 0; i < segments; i++) {
                float a1 = (float) (Math.PI * 2.0) * i / segments;
                float a2 = (float) (Math.PI * 2.0) * (i + 1) / segments;
                float c1 = Mth.cos(a1), s1 = Mth.sin(a1), c2 = Mth.cos(a2), s2 = Mth.sin(a2);
                // The quad corners are inner, outer, next outer, next inner, so colour is
                // interpolated radially across each segment.
                vertex(consumer, pose, c1 * r * band[0], s1 * r * band[0], 0f, innerColor, 255);
                vertex(consumer, pose, c1 * r * band[1], s1 * r * band[1], 0f, outerColor, 255);
                vertex(consumer, pose, c2 * r * band[1], s2 * r * band[1], 0f, outerColor, 255);
                vertex(consumer, pose, c2 * r * band[0], s2 * r * band[0], 0f, innerColor, 255);
            }
        }
        poseStack.popPose();
    }

    /**
     * Flat double-sided quad ring on the XZ plane. {@code innerA} and
     * {@code outerA} are the alphas at the inner and outer rims.
     */
    static void softRing(PoseStack.Pose pose, VertexConsumer consumer, float innerRadius, float outerRadius, int color, float innerA, float outerA, boolean neutral) {
        // Outside neutral mode, the alphas are clamped to 0–1 and converted to bytes for
        // FxDraw.ring.
        if (!neutral) {
            io.github.zensavan.singulo.client.FxDraw.ring(pose, consumer, innerRadius, outerRadius, color,
                    (int) (255.0F * Mth.clamp(innerA, 0.0F, 1.0F)), (int) (255.0F * Mth.clamp(outerA, 0.0F, 1.0F)));
            return;
        }
        int in = scale(color, innerA);
        int out = scale(color, outerA);
        int segments = 40;
        for (int i = 0; i < segments; i++) {
            float a1 = (float) (Math.PI * 2.0) * i / segments;
            float a2 = (float) (Math.PI * 2.0) * (i + 1) / segments;
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1), c2 = Mth.cos(a2), s2 = Mth.sin(a2);
            // The first quad covers one 9° segment (360° / 40).
            vertex(consumer, pose, c1 * innerRadius, 0f, s1 * innerRadius, in, 255);
            vertex(consumer, pose, c1 * outerRadius, 0f, s1 * outerRadius, out, 255);
            vertex(consumer, pose, c2 * outerRadius, 0f, s2 * outerRadius, out, 255);
            vertex(consumer, pose, c2 * innerRadius, 0f, s2 * innerRadius, in, 255);
            // The same four corners in reverse order make a back-facing quad, so the ring shows
            // from above and below.
            vertex(consumer, pose, c2 * innerRadius, 0f, s2 * innerRadius, in, 255);
            vertex(consumer, pose, c2 * outerRadius, 0f, s2 * outerRadius, out, 255);
            vertex(consumer, pose, c1 * outerRadius, 0f, s1 * outerRadius, out, 255);
            vertex(consumer, pose, c1 * innerRadius, 0f, s1 * innerRadius, in, 255);
        }
    }

    /**
     * Multiplies each 8-bit channel by s clamped to 0–1 and truncates the result. Example:
     * 0xFF8040 at 0.5 gives 0x7F4020.
     */
    static int scale(int rgb, float s) {
        float c = Mth.clamp(s, 0.0f, 1.0f);
        return ((int) ((rgb >> 16 & 0xFF) * c) << 16) | ((int) ((rgb >> 8 & 0xFF) * c) << 8) | (int) ((rgb & 0xFF) * c);
    }

    // Camera-facing diamond spanned by right and up; in neutral mode the
    // alpha is folded into the colour and the vertex alpha stays opaque.
    static void diamond(VertexConsumer consumer, PoseStack.Pose pose, Vector3f p, Vector3f right, Vector3f up, float size, int rgb, float alpha, boolean neutral) {
        // In this mode, alpha both dims the colour and sets the vertex alpha byte. An alpha of 0
        // yields black at opacity 255.
        int colourByte = neutral ? scale(rgb, alpha) : rgb;
        int alphaByte = neutral ? 255 : (int) (255.0F * Mth.clamp(alpha, 0.0F, 1.0F));
        float rx = right.x * size, ry = right.y * size, rz = right.z * size;
        float ux = up.x * size, uy = up.y * size, uz = up.z * size;
        // The corners go −right, −up, +right, +up, so each diamond's half-diagonal equals size
        // along both axes.
        vertex(consumer, pose, p.x - rx, p.y - ry, p.z - rz, colourByte, alphaByte);
        vertex(consumer, pose, p.x - ux, p.y - uy, p.z - uz, colourByte, alphaByte);
        vertex(consumer, pose, p.x + rx, p.y + ry, p.z + rz, colourByte, alphaByte);
        vertex(consumer, pose, p.x + ux, p.y + uy, p.z + uz, colourByte, alphaByte);
    }

    /**
     * Every vertex gets UV (0, 0), no overlay, a fixed light value and a +Z normal transformed by
     * the pose; only position and colour vary between calls.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, int colour, int alpha) {
        consumer.addVertex(pose, x, y, z)
                .setColor((colour >> 16) & 0xFF, (colour >> 8) & 0xFF, colour & 0xFF, alpha)
                .setUv(0f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, 0f, 0f, 1f);
    }
}
