/*
 * Builds each blade strip out of quads. `render` turns the stance and the current extension into a
 * bladed length and a `peak` fraction, then calls `draw` once per strip. `draw` steps through the
 * rings and asks `section` for a cross-section at each ring. It joins each pair of neighbouring
 * sections with up to four quads, and `Section.vertex` writes the vertices. The `COLLAR` offset
 * and the per-face normal tables are shared by all strips.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/// Procedural katana geometry: the blade is built from twelve rings along its
/// length, curved by `KatanaMotion.curveOffset`, and drawn as separate strips
/// (spine, flat, hamon and the optional emissive core and glow).
final class KatanaBlade {
    /**
     * Bare length at the base. Every section's z starts here, and `render` subtracts it from both
     * the stroke and the extension, so `peak` measures only the bladed part.
     */
    private static final float COLLAR = 0.04F;

    /**
     * Outward normal for each face. Face f joins corners f and f+1, so face 0 (the back end)
     * points -Z, face 1 points +X, face 2 (the edge end) points +Z and face 3 points -X.
     */
    private static final int[] NORMAL_X = { 0, 1, 0, -1 };
    private static final int[] NORMAL_Z = { -1, 0, 1, 0 };

    private enum Strip { SPINE, FLAT, HAMON, CORE, GLOW }

    private KatanaBlade() {
    }

    static void render(PoseStack.Pose pose, MultiBufferSource buffers, VertexConsumer steel, int light,
            boolean stance, float extension, float hamon, float emission, float flash) {
        float length = KatanaMotion.stroke(stance) - COLLAR;
        // For the held blade, length is 0.882 - 0.04 = 0.842. An extension of 0.463 gives 0.423 /
        // 0.842 ≈ 0.50. Any extension at or below `COLLAR` clamps to 0.
        float peak = Mth.clamp((extension - COLLAR) / length, 0.0F, 1.0F);
        draw(pose, steel, light, Strip.SPINE, stance ? 0x48434E : 0x8A92A0, length,
                stance, peak, 0.0F, -1.0F);
        draw(pose, steel, light, Strip.FLAT, stance ? AndroidRenderer.mix(0x6E6874, 0xBD6777, hamon) : 0xC9CFD8,
                length, stance, peak, 0.0F, -1.0F);
        if (!stance) {
            draw(pose, steel, light, Strip.HAMON, 0xF2F4F8, length, false, peak, 0.0F, -1.0F);
        }
        // The emissive strips go to their own buffers. Outside the stance, `sealedAt` is -1, so
        // `reveal` stays 0 for every ring, because value never leaves [0, 1].
        if (emission > 0.01F) {
            draw(pose, buffers.getBuffer(AndroidWeaponLight.CORE), light, Strip.CORE, 0xFFF2DF,
                    length, stance, peak, emission, stance ? flash : -1.0F);
            draw(pose, buffers.getBuffer(AndroidWeaponLight.GLOW), light, Strip.GLOW, 0xFF3A54,
                    length, stance, peak, emission, stance ? flash : -1.0F);
        }
    }

    private static void draw(PoseStack.Pose pose, VertexConsumer stream, int light,
            Strip strip, int color, float length, boolean stance, float peak, float nearEmission,
            float sealedAt) {
        final int rings = 12;
        // Face 0 is dropped for FLAT and HAMON. Face 2 is dropped for SPINE, and also for FLAT
        // outside the stance.
        boolean edgeFace = strip != Strip.FLAT && strip != Strip.HAMON;
        boolean backFace = strip != Strip.SPINE && (strip != Strip.FLAT || stance);
        Section previous = section(strip, 0.0F, length, stance, nearEmission, sealedAt);
        for (int ring = 1; ring <= rings; ring++) {
            // Ring positions clamp to `peak`, so the last band ends exactly there and the loop
            // breaks. With peak 0.5, ring 6 lands on 0.5 and drawing stops. With peak 0, a single
            // zero-length band is emitted.
            float value = Math.min(ring / (float) rings, peak);
            Section current = section(strip, value, length, stance, nearEmission, sealedAt);
            for (int face = 0; face < 4; face++) {
                if ((face != 0 || edgeFace) && (face != 2 || backFace)) {
                    int next = (face + 1) % 4;
                    // Each quad runs previous→current along corner `face`, then back along corner
                    // `next`.
                    previous.vertex(pose, stream, face, face, light, color);
                    current.vertex(pose, stream, face, face, light, color);
                    current.vertex(pose, stream, next, face, light, color);
                    previous.vertex(pose, stream, next, face, light, color);
                }
            }
            if (value >= peak) {
                break;
            }
            previous = current;
        }
    }

    private static Section section(Strip strip, float value, float length, boolean stance,
            float nearEmission, float sealedAt) {
        float nearWidth = stance ? 0.078F : 0.05F;
        // `widen` stays at 1 until value reaches 0.84, then tapers linearly to a point at the tip.
        // For example, value 0.92 gives 0.5.
        float widen = Mth.clamp((1.0F - value) / 0.16F, 0.0F, 1.0F);
        float half = nearWidth * (1.0F - 0.28F * value) * widen * 0.5F;
        float center = -KatanaMotion.curveOffset(value);
        float z = COLLAR + length * value;
        float back = center + half;
        float edge = center - half * 0.48F;
        float apex = back - 0.009F * widen;
        // `reveal` is 1 at `sealedAt` and falls to 0 at a distance of 0.25 along the blade. For
        // example, `sealedAt` 0.5 and value 0.6 give 0.6.
        float reveal = Math.max(0.0F, 1.0F - Math.abs(value - sealedAt) / 0.25F);
        return switch (strip) {
            case SPINE -> new Section(z, 0.009F * widen, center - half, edge, 255);
            case FLAT -> new Section(z, 0.009F * widen, (stance ? 0.008F : 0.0085F) * widen,
                    edge, stance ? back : apex, 255);
            case HAMON -> new Section(z, 0.0085F * widen, 0.008F * widen, apex, back, 255);
            // Core alpha example: with `nearEmission` 1 and `reveal` 0 it is 110; the sum is
            // capped at 255. Glow uses 75 and caps at 200.
            case CORE -> new Section(z, 0.01F * widen, back - (0.006F + 0.009F * reveal) * widen,
                    back + 0.002F * widen, (int) Math.min(255.0F,
                            110.0F * nearEmission + 95.0F * reveal));
            case GLOW -> {
                float bulb = (0.005F + 0.009F * nearEmission + 0.015F * reveal) * widen;
                yield new Section(z, 0.011F * widen + bulb * 0.55F, back - bulb, back + bulb,
                        (int) Math.min(200.0F, 75.0F * nearEmission + 70.0F * reveal));
            }
        };
    }

    /// A blade cross-section at height `z`. `backY`/`edgeY` are the half
    /// thicknesses at the back and edge corners, `backSide`/`edgeSide` their
    /// positions across the blade.
    private record Section(float z, float backY, float edgeY,
            float backSide, float edgeSide, int alpha) {

        /**
         * Gives the back and edge corners the same half thickness.
         */
        Section(float z, float thickness, float backSide, float edgeSide, int alpha) {
            this(z, thickness, thickness, backSide, edgeSide, alpha);
        }

        void vertex(PoseStack.Pose pose, VertexConsumer stream, int corner, int face, int light,
                int color) {
            // Corners 0 and 1 sit at `backSide` and corners 2 and 3 at `edgeSide`. Corners 1 and 2
            // take +thickness and corners 0 and 3 take -thickness.
            float y = corner < 2 ? backY : edgeY;
            float x = (corner == 1 || corner == 2) ? y : -y;
            float side = corner < 2 ? backSide : edgeSide;
            stream.addVertex(pose, x, z, side).setColor(color >> 16 & 0xFF, color >> 8 & 0xFF,
                    color & 0xFF, alpha).setUv(0.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(pose, NORMAL_X[face], 0.0F, NORMAL_Z[face]);
        }
    }
}
