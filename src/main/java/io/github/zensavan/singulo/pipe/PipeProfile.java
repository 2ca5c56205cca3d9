/*
 * Lists pipe tiers by tube and flange width in sixteenths of a block and builds each tier's shape
 * pieces in its constructor: one arm per Direction and one core per CableProfile.Straight value.
 * arm and core read them back by ordinal.
 */
package io.github.zensavan.singulo.pipe;

import io.github.zensavan.singulo.cable.CableProfile;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Pipe tiers and their collision shapes.
 */
public enum PipeProfile {
    COPPER(6, 8),
    VACUUM(8, 10),
    SUPERFLUID(8, 10),
    HORIZON(10, 12);

    public final int tube;
    public final int flange;
    private final VoxelShape[] arms = new VoxelShape[6];
    private final VoxelShape[] cores = new VoxelShape[4];

    PipeProfile(int tube, int flange) {
        this.tube = tube;
        this.flange = flange;
        // Bounds are centred on 8: for COPPER, tube 6 gives t0 = 5 and t1 = 11, and flange 8 gives
        // f0 = 4 and f1 = 12.
        double t0 = 8 - tube / 2.0, t1 = 8 + tube / 2.0;
        double f0 = 8 - flange / 2.0, f1 = 8 + flange / 2.0;
        for (Direction dir : Direction.values()) {
            boolean neg = dir.getAxisDirection() == Direction.AxisDirection.NEGATIVE;
            // An arm is the tube from the block face to the tube's edge plus a one-pixel flange
            // plate at the face; for COPPER NORTH that is Z 0..5 across 5..11 and Z 0..1 across
            // 4..12.
            VoxelShape centre = box(dir.getAxis(), neg ? 0 : t1, neg ? t0 : 16, t0, t1);
            VoxelShape connector = box(dir.getAxis(), neg ? 0 : 15, neg ? 1 : 16, f0, f1);
            arms[dir.ordinal()] = Shapes.or(centre, connector);
        }
        // The unconnected core is the tube cube grown one pixel each way, 4..12 for COPPER; the X,
        // Y and Z cores each come out as the t0..t1 cube.
        cores[CableProfile.Straight.NONE.ordinal()] = Block.box(t0 - 1, t0 - 1, t0 - 1, t1 + 1, t1 + 1, t1 + 1);
        cores[CableProfile.Straight.X.ordinal()] = box(Direction.Axis.X, t0, t1, t0, t1);
        cores[CableProfile.Straight.Y.ordinal()] = box(Direction.Axis.Y, t0, t1, t0, t1);
        cores[CableProfile.Straight.Z.ordinal()] = box(Direction.Axis.Z, t0, t1, t0, t1);
    }

    /**
     * The a..b pair spans the given axis and c..d spans both other axes, giving a square
     * cross-section.
     */
    private static VoxelShape box(Direction.Axis axis, double a, double b, double c, double d) {
        return switch (axis) {
            case X -> Block.box(a, c, c, b, d, d);
            case Y -> Block.box(c, a, c, d, b, d);
            case Z -> Block.box(c, c, a, d, d, b);
        };
    }

    public VoxelShape arm(Direction direction) {
        return arms[direction.ordinal()];
    }

    public VoxelShape core(CableProfile.Straight shape) {
        return cores[shape.ordinal()];
    }

    public float innerHalf() {
        // Half the tube width less one pixel, in block units: COPPER gives (3 - 1) / 16 = 0.125.
        return (tube / 2f - 1f) / 16f;
    }
}
