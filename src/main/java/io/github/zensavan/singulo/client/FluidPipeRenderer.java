package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.cable.ConduitCover;
import io.github.zensavan.singulo.pipe.FluidPipeBlock;
import io.github.zensavan.singulo.pipe.FluidPipeBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/** Draws the running hull as the transported fluid at a depth read from how much is moving. */
public class FluidPipeRenderer extends SnapshotBlockRenderer<FluidPipeBlockEntity> {
    /**
     * Streaks of length {@code STREAK}, {@code SPACING} apart, move along each flowing arm at
     * {@code SPEED} blocks per second to show the flow direction.
     */
    private static final float STREAK = 0.18F;
    private static final float SPACING = 0.75F;
    private static final float SPEED = 1.6F;
    private static final float GAP = 0.00375F; // keeps the fluid just inside the pipe walls

    public FluidPipeRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(FluidPipeBlockEntity pipe, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Binds block for the profile and capacity read below; any failed check draws nothing.
        if (pipe.visualState() != 1 || pipe.visualFluid().isEmpty() || pipe.getLevel() == null
                || !(pipe.getBlockState().getBlock() instanceof FluidPipeBlock block)
                || ConduitCover.of(pipe.getBlockState()) == ConduitCover.State.BLOCK) {
            return; // nothing flowing, or the pipe is fully covered
        }
        FluidLook.Look fluid = FluidLook.look(pipe.visualFluid());
        boolean gas = pipe.visualFluid().getFluidType().isLighterThanAir();
        // GAP pulls every face inward. With an inner half of 0.125, lo and hi come to 0.37875 and
        // 0.62125.
        float half = block.profile().innerHalf() - GAP;
        float lo = 0.5F - half;
        float hi = 0.5F + half;
        // Gas always fills the pipe; a liquid's depth follows the flow rate.
        float depth = gas ? 1.0F : depth(pipe.flowRate(), block.capacity());
        // top rises from lo toward hi, so a depth of 0.3 puts the surface 30% of the way up the
        // core.
        float top = lo + (hi - lo) * depth;
        VertexConsumer body = GlowDepth.fluid(buffers);
        int rgb = fluid.rgb();
        int alpha = fluid.alpha();
        // 0b111111 draws all six faces of the core cube.
        FluidLook.box(pose, body, fluid, rgb, alpha, light, 0b111111, lo, lo, lo, hi, top, hi);

        // Ticks wrap at 24000 and become seconds at 20 per second. 1200 seconds times SPEED is
        // 1920 blocks, exactly 2560 spacings, so the streaks do not jump at the wrap.
        float time = ((pipe.getLevel().getGameTime() % 24000L) + partialTick) / 20.0F;
        // Streaks use the fluid colour moved 45% of the way toward white.
        int streakColor = FxDraw.lerpRgb(rgb, 0xffffff, 0.45F);
        for (Direction dir : Direction.values()) {
            boolean flowsIn = pipe.flowsIn(dir);
            boolean flowsOut = pipe.flowsOut(dir);
            if (!flowsIn && !flowsOut) {
                continue;
            }
            // Horizontal arms and their streaks share the core's surface height.
            float armTop = dir.getAxis() == Direction.Axis.Y ? hi : top;
            float[] box = arm(dir, lo, hi, armTop);
            // Leave out the two end faces along the arm's own axis.
            int faces = 0b111111 & ~(1 << dir.get3DDataValue()) & ~(1 << dir.getOpposite().get3DDataValue());
            FluidLook.box(pose, body, fluid, rgb, alpha, light, faces,
                    box[0], box[1], box[2], box[3], box[4], box[5]);
            streaks(pipe.getBlockPos(), dir, flowsOut, time, pose, body, fluid, streakColor, alpha, light, lo, hi, armTop);
        }
    }

    /** Log-scaled depth: a starved wire shows a film, a saturated one a full column. */
    private static float depth(long flow, long capacity) {
        double cap = Math.min(capacity, 1_000_000L); // the log scale tops out at a million
        // With capacity 1000, a flow of 1 or less gives 0.3, 31 gives about 0.65, and 1000 gives
        // 1.0. The max with 10 keeps the divisor at least 1.
        return (float) Mth.clamp(0.3 + 0.7 * Math.log10(Math.max(1, flow)) / Math.log10(Math.max(10, cap)), 0.3, 1.0);
    }

    /** The box from the pipe's core out to the block face in {@code dir}. */
    private static float[] arm(Direction dir, float lo, float hi, float top) {
        // Returns {minX, minY, minZ, maxX, maxY, maxZ} in block-local units.
        return switch (dir) {
            case DOWN -> new float[]{lo, 0, lo, hi, lo, hi};
            case UP -> new float[]{lo, hi, lo, hi, 1, hi};
            case NORTH -> new float[]{lo, lo, 0, hi, top, lo};
            case SOUTH -> new float[]{lo, lo, hi, hi, top, 1};
            case WEST -> new float[]{0, lo, lo, lo, top, hi};
            case EAST -> new float[]{hi, lo, lo, 1, top, hi};
        };
    }

    /**
     * Draws the moving streaks of one arm as thin panels just outside the arm's surfaces,
     * clipped to the arm's length.
     */
    private static void streaks(BlockPos pos, Direction dir, boolean facesIn, float time, PoseStack pose,
                                VertexConsumer buffer, FluidLook.Look fluid, int rgb, int alpha, int light,
                                float lo, float hi, float top) {
        // Offsetting the phase by the block position keeps streaks continuous across pipes.
        Direction chase = facesIn ? dir : dir.getOpposite();
        // This is the block coordinate along the chase direction; subtracting it shifts each
        // neighbouring pipe's pattern by one block.
        float phase = pos.getX() * chase.getStepX() + pos.getY() * chase.getStepY() + pos.getZ() * chase.getStepZ();
        float eps = 0.009375F; // the panels' clearance from the fluid surface behind them
        // along spans [-0.75, 1.5), so three copies one spacing apart cover every streak that can
        // overlap the half-block arm.
        for (int i = -1; i <= 1; i++) {
            float along = Mth.positiveModulo(time * SPEED - phase, SPACING) + i * SPACING;
            // s is the distance from the block centre along the arm. It grows over time when
            // facesIn, so streaks move outward, and shrinks otherwise.
            float s = facesIn ? along : -along;
            // The clamp to [hi - 0.5, 0.5] keeps streaks between the core's face and the block
            // edge.
            float loS = Mth.clamp(s - STREAK / 2, hi - 0.5F, 0.5F);
            float hiS = Mth.clamp(s + STREAK / 2, hi - 0.5F, 0.5F);
            if (hiS - loS <= 0.01F) {
                continue; // this streak lies outside the arm
            }
            float aS = 0.5F + loS;
            float bS = 0.5F + hiS;
            float cS = 0.5F - hiS;
            float dS = 0.5F - loS;
            float outLo = lo - eps;
            float outHi = hi + eps;
            // Capped at outHi so the streaks of a full liquid never rise past the side panels.
            float topE = Math.min(top + eps, outHi);
            switch (dir) {
                // Masks keep only the four faces parallel to the arm: 0b111100 for vertical arms,
                // 0b110011 for north and south arms, 0b001111 for west and east arms.
                case DOWN -> FluidLook.box(pose, buffer, fluid, rgb, alpha, light, 0b111100,
                        outLo, cS, outLo, outHi, dS, outHi);
                case UP -> FluidLook.box(pose, buffer, fluid, rgb, alpha, light, 0b111100,
                        outLo, aS, outLo, outHi, bS, outHi);
                case NORTH -> FluidLook.box(pose, buffer, fluid, rgb, alpha, light, 0b110011,
                        outLo, outLo, cS, outHi, topE, dS);
                case SOUTH -> FluidLook.box(pose, buffer, fluid, rgb, alpha, light, 0b110011,
                        outLo, outLo, aS, outHi, topE, bS);
                case WEST -> FluidLook.box(pose, buffer, fluid, rgb, alpha, light, 0b001111,
                        cS, outLo, outLo, dS, topE, outHi);
                case EAST -> FluidLook.box(pose, buffer, fluid, rgb, alpha, light, 0b001111,
                        aS, outLo, outLo, bS, topE, outHi);
            }
        }
    }

    @Override
    public AABB getRenderBoundingBox(FluidPipeBlockEntity pipe) {
        return new AABB(pipe.getBlockPos()); // the hull never leaves its own block
    }
}
