package io.github.zensavan.singulo.cable;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Cable tiers: their per-tick rate and per-block loss, read from the server config so a changed
 * config applies to cables already placed, and their collision shapes.
 */
public enum CableProfile {
    COPPER(4, ServerConfig.COPPER_CABLE_RATE, ServerConfig.COPPER_CABLE_LOSS),
    SUPERCONDUCTING(4, ServerConfig.SUPERCONDUCTING_CABLE_RATE, ServerConfig.SUPERCONDUCTING_CABLE_LOSS),
    TOPOLOGICAL(6, ServerConfig.TOPOLOGICAL_CABLE_RATE, ServerConfig.TOPOLOGICAL_CABLE_LOSS),
    HORIZON(8, ServerConfig.HORIZON_CABLE_RATE, ServerConfig.HORIZON_CABLE_LOSS);

    /**
     * The run a cable makes through its block, chosen by {@link CableBlock#withStraight}: a
     * straight cable connected only on the two faces of one axis is drawn as a plain tube.
     */
    public enum Straight implements StringRepresentable {
        NONE, X, Y, Z;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Core width in sixteenths of a block, centred. */
    public final int width;
    private final ModConfigSpec.LongValue rate;
    private final ModConfigSpec.DoubleValue loss;
    private final VoxelShape[] arms = new VoxelShape[6];
    /** Indexed by Straight ordinal. */
    private final VoxelShape[] cores = new VoxelShape[4];

    CableProfile(int width, ModConfigSpec.LongValue rate, ModConfigSpec.DoubleValue loss) {
        this.width = width;
        this.rate = rate;
        this.loss = loss;
        double lo = 8 - width / 2.0, hi = 8 + width / 2.0;
        for (Direction dir : Direction.values()) {
            boolean neg = dir.getAxisDirection() == Direction.AxisDirection.NEGATIVE;
            arms[dir.ordinal()] = box(dir.getAxis(), neg ? 0 : hi, neg ? lo : 16, lo, hi);
        }
        cores[Straight.NONE.ordinal()] = Block.box(lo, lo, lo, hi, hi, hi);
        cores[Straight.X.ordinal()] = box(Direction.Axis.X, 0, 16, lo, hi);
        cores[Straight.Y.ordinal()] = box(Direction.Axis.Y, 0, 16, lo, hi);
        cores[Straight.Z.ordinal()] = box(Direction.Axis.Z, 0, 16, lo, hi);
    }

    /** FE per tick one cable of this tier can carry. */
    public long capacity() {
        return PackBalance.value(rate);
    }

    /** Fraction of the energy lost per block travelled. */
    public double lossPerBlock() {
        return PackBalance.value(loss);
    }

    public VoxelShape core(Straight shape) {
        return cores[shape.ordinal()];
    }

    public VoxelShape arm(Direction direction) {
        return arms[direction.ordinal()];
    }

    /** A box spanning from..to along the axis and lo..hi across it. */
    private static VoxelShape box(Direction.Axis axis, double from, double to, double lo, double hi) {
        return switch (axis) {
            case X -> Block.box(from, lo, lo, to, hi, hi);
            case Y -> Block.box(lo, from, lo, hi, to, hi);
            case Z -> Block.box(lo, lo, from, hi, hi, to);
        };
    }
}
