package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.cable.CableBlock;
import io.github.zensavan.singulo.cable.CableBlockEntity;
import io.github.zensavan.singulo.cable.CableProfile;
import io.github.zensavan.singulo.cable.ConduitCover;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;

/**
 * Draws the brightness-coded current bands on cable arms; colour and alpha rise with the log of
 * the flow relative to each tier's full value.
 *
 * <ul>
 *   <li><b>All tiers</b> — each flowing arm splits into {@link #SLICES} bands whose brightness
 *       wave crawls along the cable; export-only arms run the wave the other way.
 *   <li>{@link CableProfile#HORIZON Horizon wire}, flow ≥ {@link #SHEATH_FLOW} — the <b>photon
 *       sheath</b>, drawn into the {@link GlowLayer#TYPE glow pass}: faces with no port get a flat
 *       seal, ported faces run bands along the arm. From {@link #FRAME_FLOW} on, frames travel
 *       the arms as well.
 * </ul>
 */
public class CableRenderer extends SnapshotBlockRenderer<CableBlockEntity> {

    /** Blocks per brightness cycle. */
    private static final float WAVELENGTH = 3f;
    /** Blocks per second the wave crawls. */
    private static final float SPEED = 4f;
    /** Relative brightness oscillation depth. */
    private static final float DEPTH = 0.12f;
    /** Bands per arm — the gradient's steps. */
    private static final int SLICES = 4;
    /** Offset lifting the bands just off the cable core's surface. */
    private static final float LIFT = 0.0015f;
    /** Flow at which the Horizon sheath appears. */
    public static final long SHEATH_FLOW = 100_000_000L;
    /** Flow at which the sheath's travelling frames appear. */
    public static final long FRAME_FLOW = 1_000_000_000L;
    private static final float SHEATH_HALF = 0.34375f; // sheath half-width (5.5/16)
    private static final float SHEATH_PULSE = 0.021875f; // ±0.35/16 radius modulation
    /** Structural frame dimensions, in blocks. */
    private static final float FRAME_HALF = 0.46875f;
    /**
     * FRAME_DEPTH is half the slab thickness along the arm (1.75/16), so a frame is 3.5/16 thick.
     * FRAME_BAR is 1/16 and FRAME_HALF is 7.5/16.
     */
    private static final float FRAME_DEPTH = 0.109375f;
    private static final float FRAME_BAR = 0.0625f;
    /**
     * This is the length of one frame cycle in units of f. A frame shows only while f < 1, so a
     * quarter of each cycle is empty. At FRAME_SPEED 6, one cycle lasts about 0.21 s.
     */
    private static final float FRAME_SPACING = 1.25f;
    private static final float FRAME_SPEED = 6f;

    public CableRenderer(BlockEntityRendererProvider.Context context) {}

    /** Per-tier glow endpoints and the flow at which the bright end is reached. */
    private record Glow(int dim, int bright, double full) {}

    private static Glow glowOf(Block block) {
        if (block == SinguloBlocks.COPPER_WIRE.get())
            return new Glow(0xD8783A, 0xFFD69A, 2e3);
        if (block == SinguloBlocks.SUPERCONDUCTING_CABLE.get())
            return new Glow(0x4FB8F0, 0xDDF8FF, 1e6);
        if (block == SinguloBlocks.TOPOLOGICAL_WIRE.get())
            return new Glow(0x9C7CF0, 0xF0E2FF, 1e8);
        // Any block not matched above falls through to the event-horizon values.
        return new Glow(0x9AA4FF, 0xFFFFFF, 1e10); // event-horizon
    }

    @Override
    public void render(
            CableBlockEntity be,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay) {
        long flow = be.flow();
        // A non-positive flow returns here, which also keeps the log10 below away from zero and
        // negative input. The level is needed for game time.
        if (flow <= 0 || be.getLevel() == null
                || !(be.getBlockState().getBlock() instanceof CableBlock block)) return;
        // A covered (visual block) cable hides its internals.
        if (ConduitCover.of(be.getBlockState()) == ConduitCover.State.BLOCK) return;
        Glow glow = glowOf(block);
        // This is the log of the flow against the tier's full value, clamped to 0..1. For example,
        // copper at flow 100 gives 2 / 3.30 ≈ 0.61, and anything at or above 2000 gives 1.
        float logShare = (float) Mth.clamp(
                Math.log10(flow) / Math.log10(glow.full()), 0, 1);
        // The lerp starts at 0.2, so even a trickle sits a fifth of the way toward the bright
        // colour; alpha likewise runs 170..255.
        int color = FxDraw.lerpRgb(glow.dim(), glow.bright(), 0.2f + 0.8f * logShare);
        int alpha = (int) (170 + 85 * logShare);
        // Game time is wrapped at 24000 ticks before converting to seconds so the float keeps
        // sub-tick precision. The wrap moves phase by 1200 s. That shifts the band offset by 4800
        // blocks (1600 wavelengths) and the frame cycle by 7200 (5760 spacings), so neither jumps
        // visibly.
        float phase = (be.getLevel().getGameTime() % 24_000L + partialTick) / 20f;
        float offset = be.distance() - phase * SPEED;

        // This is a switch expression over the enum with no default, so a new profile will not
        // compile until it gets a width.
        int glowWidth = switch (block.profile()) {
            case COPPER -> 4;
            case SUPERCONDUCTING -> 4;
            case TOPOLOGICAL -> 6;
            case HORIZON -> 8;
        };
        // Widths are in sixteenths, pushed outward by LIFT so the bands sit just outside the core
        // faces; width 4 gives lo ≈ 0.3735 and hi ≈ 0.6265.
        float lo = (8 - glowWidth / 2.0f) / 16f - LIFT;
        float hi = (8 + glowWidth / 2.0f) / 16f + LIFT;
        VertexConsumer consumer = GlowDepth.of(buffers, FxDraw.WHITE);
        PoseStack.Pose entry = pose.last();
        for (Direction direction : Direction.values()) {
            boolean flowsIn = be.flowsIn(direction);
            boolean flowsOut = be.flowsOut(direction);
            if (!flowsIn && !flowsOut) continue;
            // Export-only arms run the wave the other way.
            boolean signReversed = flowsOut && !flowsIn;
            for (int i = 0; i < SLICES; i++) {
                // t runs from the block centre (0) to the face (0.5); with four slices each band
                // is 0.125 long.
                float t0 = 0.5f * i / SLICES, t1 = 0.5f * (i + 1) / SLICES;
                float t = (t0 + t1) / 2;
                float bandPhase = (signReversed ? 0.5f + t : 0.5f - t) + offset;
                float crawl = 0.5f + 0.5f * Mth.sin((float) (Math.PI * 2) * bandPhase / WAVELENGTH);
                // crawl is 0..1, so brightness stays within 0.88..1.
                float brightness = 1f - DEPTH * crawl;
                stripes(entry, consumer, direction, t0, t1, lo, hi, scale(color, brightness), alpha);
            }
        }

        // Sheath and frames share the glow buffer. Frames need FRAME_FLOW, which is above
        // SHEATH_FLOW, so they only appear together with the sheath.
        if (block.profile() == CableProfile.HORIZON && flow >= SHEATH_FLOW) {
            VertexConsumer glowing = buffers.getBuffer(GlowLayer.TYPE);
            sheath(be, entry, glowing, flow, phase, offset);
            if (flow >= FRAME_FLOW) frames(be, entry, glowing, flow, phase);
        }
    }

    /**
     * The photon sheath: faces no port flows through get a flat seal, ported faces get bands
     * crawling along the arm between the sheath and the block edge.
     */
    private static void sheath(
            CableBlockEntity be,
            PoseStack.Pose entry,
            VertexConsumer consumer,
            long flow,
            float phase,
            float offset) {
        // Dividing by log10(10) = 1 leaves a range of one decade: 0 at SHEATH_FLOW and 1 at
        // FRAME_FLOW. Flow 3e8 gives about 0.48.
        float logShare = (float) Mth.clamp(Math.log10(flow / (double) SHEATH_FLOW) / Math.log10(10), 0, 1);
        // half swings between 0.3219 and 0.3656; sin of phase * 3.1 repeats about every 2.03 s.
        float half = SHEATH_HALF + SHEATH_PULSE * Mth.sin(phase * 3.1f); // one slow surface breath
        float lo = 0.5f - half, hi = 0.5f + half;
        int color = FxDraw.lerpRgb(0x3F7CFF, 0x6FA4FF, logShare);
        int alpha = (int) (70 + 30 * logShare);
        boolean[] ported = new boolean[6];
        for (Direction d : Direction.values())
            ported[d.ordinal()] = be.flowsIn(d) || be.flowsOut(d);
        // Unported faces get a flat seal.
        for (Direction d : Direction.values())
            if (!ported[d.ordinal()])
                face(entry, consumer, d, lo, hi,
                        d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? hi : lo, color, alpha);
        // Ported faces: bands along the arm, reversed for export-only ports.
        for (Direction d : Direction.values()) {
            if (!ported[d.ordinal()]) continue;
            boolean eject = be.flowsOut(d) && !be.flowsIn(d);
            for (int s = 0; s < SLICES; s++) {
                // Bands fill from the sheath surface (half) out to the face (0.5); at half =
                // 0.34375 each is about 0.039 long.
                float t0 = half + (0.5f - half) * s / SLICES, t1 = half + (0.5f - half) * (s + 1) / SLICES;
                float t = (t0 + t1) / 2;
                float p = (eject ? 0.5f + t : 0.5f - t) + offset * 1.6f;
                // b ranges 0.1..1. That gives a colour multiplier of 0.775..1 and an alpha of
                // 0.76..1.3 times the base, at most 130.
                float b = 0.55f + 0.45f * Mth.sin((float) (Math.PI * 2) * p / 1.5f);
                armSides(entry, consumer, d, t0, t1, lo, hi, scale(color, 0.75f + 0.25f * b),
                        (int) (alpha * (0.7f + 0.6f * b)));
            }
        }
    }

    /**
     * The structural form: square frames that march in along inflowing arms and then out along
     * outflowing arms, largest and brightest at the block centre.
     */
    private static void frames(
            CableBlockEntity be, PoseStack.Pose entry, VertexConsumer consumer, long flow, float phase) {
        // This spreads over two decades: 0 at 1e9, 0.5 at 1e10 and 1 at 1e11.
        float logShare = (float) Mth.clamp(Math.log10(flow / (double) FRAME_FLOW) / 2.0, 0, 1);
        int deep = FxDraw.lerpRgb(0x8FC0FF, 0xE8F4FF, logShare);
        int glow = FxDraw.lerpRgb(0x3F6CFF, 0x88B0FF, logShare);
        // Java's % keeps the dividend's sign, so adding FRAME_SPACING and taking % again maps a
        // negative value into 0..1.25.
        float f = ((phase * FRAME_SPEED - be.distance()) % FRAME_SPACING + FRAME_SPACING) % FRAME_SPACING;
        // Since f starts below FRAME_SPACING, this body runs at most once. It draws one frame
        // while f is under 1 and none during the remaining quarter of the cycle.
        for (; f < 1f; f += FRAME_SPACING) {
            // While inbound is true, frames sit on inflowing arms and domainT falls from 0.5 to 0,
            // moving toward the centre. Afterwards they sit on outflowing arms and move back out.
            boolean inbound = f < 0.5f;
            float domainT = inbound ? 0.5f - f : f - 0.5f;
            // cos is 1 at the centre and 0 at the block edge, so scale runs 0.403..0.469 and alpha
            // is multiplied by 0.45..1.
            float cos = Mth.cos((float) Math.PI * domainT);
            float scale = FRAME_HALF * (0.86f + 0.14f * cos);
            int frameAlpha = (int) ((150 + 90 * logShare) * (0.45f + 0.55f * cos));
            for (Direction d : Direction.values())
                if (inbound ? be.flowsIn(d) : be.flowsOut(d)) {
                    float sign = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : -1f;
                    frame(entry, consumer, d.getAxis(), 0.5f + sign * domainT, scale, deep, glow, frameAlpha);
                }
        }
    }

    /** One structural frame: a dim filled slab plus four bright bars along its edges. */
    private static void frame(PoseStack.Pose entry, VertexConsumer consumer, Direction.Axis axis, float slab,
            float half, int deep, int glow, int alpha) {
        float lo = 0.5f - half, hi = 0.5f + half;
        float s0 = slab - FRAME_DEPTH, s1 = slab + FRAME_DEPTH;
        // The filled slab is drawn at a third of the bars' alpha.
        cuboid(entry, consumer, axis, s0, s1, lo, hi, lo, hi, deep, alpha / 3);
        float b = FRAME_BAR;
        cuboid(entry, consumer, axis, s0, s1, lo, hi, hi - b, hi, glow, alpha);
        cuboid(entry, consumer, axis, s0, s1, lo, hi, lo, lo + b, glow, alpha);
        // The side bars are cut to lo + b..hi - b so the corners are not covered twice; in the
        // additive pass an overlap would show as a brighter spot.
        cuboid(entry, consumer, axis, s0, s1, lo, lo + b, lo + b, hi - b, glow, alpha);
        cuboid(entry, consumer, axis, s0, s1, hi - b, hi, lo + b, hi - b, glow, alpha);
    }

    /** Axis-parametric box (a0..a1 along the axis, u/v the two axes across it). */
    private static void cuboid(PoseStack.Pose entry, VertexConsumer consumer, Direction.Axis axis,
            float a0, float a1, float u0, float u1, float v0, float v1, int color, int alpha) {
        float x0, x1, y0, y1, z0, z1;
        // The default branch handles X; u and v map to the two remaining axes in x, y, z order.
        switch (axis) {
            case Y -> { y0 = a0; y1 = a1; x0 = u0; x1 = u1; z0 = v0; z1 = v1; }
            case Z -> { z0 = a0; z1 = a1; x0 = u0; x1 = u1; y0 = v0; y1 = v1; }
            default -> { x0 = a0; x1 = a1; y0 = u0; y1 = u1; z0 = v0; z1 = v1; }
        }
        quad(consumer, entry, color, alpha, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        quad(consumer, entry, color, alpha, 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        quad(consumer, entry, color, alpha, 0, 0, -1, x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0);
        quad(consumer, entry, color, alpha, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(consumer, entry, color, alpha, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(consumer, entry, color, alpha, 1, 0, 0, x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0);
    }

    /** One flat face at {@code face} spanning {@code lo..hi} on the two transverse axes. */
    private static void face(
            PoseStack.Pose entry, VertexConsumer consumer, Direction direction, float lo, float hi,
            float face, int color, int alpha) {
        switch (direction.getAxis()) {
            case X -> quad(consumer, entry, color, alpha, direction.getStepX(), 0, 0,
                    face, lo, lo,
                    face, hi, lo,
                    face, hi, hi,
                    face, lo, hi);
            case Y -> quad(consumer, entry, color, alpha, 0, direction.getStepY(), 0,
                    lo, face, lo,
                    hi, face, lo,
                    hi, face, hi,
                    lo, face, hi);
            case Z -> quad(consumer, entry, color, alpha, 0, 0, direction.getStepZ(),
                    lo, lo, face,
                    hi, lo, face,
                    hi, hi, face,
                    lo, hi, face);
        }
    }

    /** The four side faces of a box running from {@code a0..a1} along a direction's arm, with
     *  {@code lo..hi} on the two transverse axes. */
    private static void armSides(
            PoseStack.Pose entry, VertexConsumer consumer, Direction direction, float a0, float a1,
            float lo, float hi, int color, int alpha) {
        float sign = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : -1f;
        float near = 0.5f + sign * a0, far = 0.5f + sign * a1;
        // For negative directions near exceeds far, so min and max keep n ≤ f and each face's
        // corner order stays the same.
        float n = Math.min(near, far), f = Math.max(near, far);
        switch (direction.getAxis()) {
            case X -> { // arm along x: top, bottom, +z, −z
                quad(consumer, entry, color, alpha, 0, 1, 0, n, hi, lo, n, hi, hi, f, hi, hi, f, hi, lo);
                quad(consumer, entry, color, alpha, 0, -1, 0, n, lo, lo, f, lo, lo, f, lo, hi, n, lo, hi);
                quad(consumer, entry, color, alpha, 0, 0, 1, n, lo, hi, f, lo, hi, f, hi, hi, n, hi, hi);
                quad(consumer, entry, color, alpha, 0, 0, -1, n, lo, lo, n, hi, lo, f, hi, lo, f, lo, lo);
            }
            case Y -> { // arm along y: +x, −x, +z, −z
                quad(consumer, entry, color, alpha, 1, 0, 0, hi, n, lo, hi, f, lo, hi, f, hi, hi, n, hi);
                quad(consumer, entry, color, alpha, -1, 0, 0, lo, n, lo, lo, n, hi, lo, f, hi, lo, f, lo);
                quad(consumer, entry, color, alpha, 0, 0, 1, lo, n, hi, hi, n, hi, hi, f, hi, lo, f, hi);
                quad(consumer, entry, color, alpha, 0, 0, -1, lo, n, lo, lo, f, lo, hi, f, lo, hi, n, lo);
            }
            case Z -> { // arm along z: top, bottom, +x, −x
                quad(consumer, entry, color, alpha, 0, 1, 0, lo, hi, n, lo, hi, f, hi, hi, f, hi, hi, n);
                quad(consumer, entry, color, alpha, 0, -1, 0, lo, lo, n, hi, lo, n, hi, lo, f, lo, lo, f);
                quad(consumer, entry, color, alpha, 1, 0, 0, hi, lo, n, hi, hi, n, hi, hi, f, hi, lo, f);
                quad(consumer, entry, color, alpha, -1, 0, 0, lo, lo, n, lo, lo, f, lo, hi, f, lo, hi, n);
            }
        }
    }

    /**
     * Each channel is clamped at 255, so a multiplier above 1 saturates instead of carrying into
     * the next channel.
     */
    private static int scale(int rgb, float multiplier) {
        int r = Math.min(255, (int) ((rgb >> 16 & 0xff) * multiplier));
        int g = Math.min(255, (int) ((rgb >> 8 & 0xff) * multiplier));
        int b = Math.min(255, (int) ((rgb & 0xff) * multiplier));
        return r << 16 | g << 8 | b;
    }

    /**
     * Four narrow stripes around the cable core between {@code t0..t1} along the arm: on each
     * side face of the core ({@code lo}/{@code hi}), centred across it between 7/16 and 9/16.
     */
    private static void stripes(
            PoseStack.Pose entry, VertexConsumer consumer, Direction direction, float t0, float t1,
            float lo, float hi, int color, int alpha) {
        float sign = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : -1f;
        // a0 and a1 may be in either order; quad emits both windings, so the faces show anyway.
        float a0 = 0.5f + sign * t0, a1 = 0.5f + sign * t1;
        float w0 = 0.4375f, w1 = 0.5625f;
        switch (direction.getAxis()) {
            case X -> { // arm along x: top, bottom, +z, −z
                quad(consumer, entry, color, alpha, 0, 1, 0, a0, hi, w0, a0, hi, w1, a1, hi, w1, a1, hi, w0);
                quad(consumer, entry, color, alpha, 0, -1, 0, a0, lo, w0, a1, lo, w0, a1, lo, w1, a0, lo, w1);
                quad(consumer, entry, color, alpha, 0, 0, 1, a0, w0, hi, a1, w0, hi, a1, w1, hi, a0, w1, hi);
                quad(consumer, entry, color, alpha, 0, 0, -1, a0, w0, lo, a0, w1, lo, a1, w1, lo, a1, w0, lo);
            }
            case Y -> { // arm along y: +x, −x, +z, −z
                quad(consumer, entry, color, alpha, 1, 0, 0, hi, a0, w0, hi, a1, w0, hi, a1, w1, hi, a0, w1);
                quad(consumer, entry, color, alpha, -1, 0, 0, lo, a0, w0, lo, a0, w1, lo, a1, w1, lo, a1, w0);
                quad(consumer, entry, color, alpha, 0, 0, 1, w0, a0, hi, w1, a0, hi, w1, a1, hi, w0, a1, hi);
                quad(consumer, entry, color, alpha, 0, 0, -1, w0, a0, lo, w0, a1, lo, w1, a1, lo, w1, a0, lo);
            }
            case Z -> { // arm along z: top, bottom, +x, −x
                quad(consumer, entry, color, alpha, 0, 1, 0, w0, hi, a0, w0, hi, a1, w1, hi, a1, w1, hi, a0);
                quad(consumer, entry, color, alpha, 0, -1, 0, w0, lo, a0, w1, lo, a0, w1, lo, a1, w0, lo, a1);
                quad(consumer, entry, color, alpha, 1, 0, 0, hi, w0, a0, hi, w1, a0, hi, w1, a1, hi, w0, a1);
                quad(consumer, entry, color, alpha, -1, 0, 0, lo, w0, a0, lo, w0, a1, lo, w1, a1, lo, w1, a0);
            }
        }
    }

    /** Flat-shaded quad, emitted in both windings so it shows from either side. */
    private static void quad(
            VertexConsumer consumer, PoseStack.Pose entry, int color, int alpha,
            float nx, float ny, float nz,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4) {
        // The second four vertices repeat the first in reverse, flipping the winding so the quad
        // shows from behind too. Each quad costs eight vertices.
        vertex(consumer, entry, x1, y1, z1, color, alpha, nx, ny, nz);
        vertex(consumer, entry, x2, y2, z2, color, alpha, nx, ny, nz);
        vertex(consumer, entry, x3, y3, z3, color, alpha, nx, ny, nz);
        vertex(consumer, entry, x4, y4, z4, color, alpha, nx, ny, nz);
        vertex(consumer, entry, x4, y4, z4, color, alpha, nx, ny, nz);
        vertex(consumer, entry, x3, y3, z3, color, alpha, nx, ny, nz);
        vertex(consumer, entry, x2, y2, z2, color, alpha, nx, ny, nz);
        vertex(consumer, entry, x1, y1, z1, color, alpha, nx, ny, nz);
    }

    private static void vertex(
            VertexConsumer consumer, PoseStack.Pose entry, float x, float y, float z, int rgb,
            int alpha, float nx, float ny, float nz) {
        // Light is fixed at full brightness (0xF000F0), so the bands ignore packedLight. The UV is
        // constant, so every vertex takes the same texture sample.
        consumer.addVertex(entry, x, y, z).setColor(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, alpha)
                .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(entry, nx, ny, nz);
    }

    /** Additive glow pass for the Horizon sheath and frames. */
    private static final class GlowLayer {
        static final RenderType TYPE = EffectRenderTypes.color("singulo_cable_glow", "add", false, true, true,
                OutputTarget.WEATHER_TARGET);
    }
}
