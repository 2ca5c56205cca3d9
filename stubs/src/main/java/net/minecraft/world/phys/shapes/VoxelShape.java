// Stand-in for Minecraft's VoxelShape; the real class ships with the game.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** A shape held as a list of boxes, in block-local coordinates. */
public final class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB out = boxes.get(0);
        for (AABB b : boxes) {
            out = out.minmax(b);
        }
        return out;
    }

    public double min(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) {
            out.add(b.move(x, y, z));
        }
        return new VoxelShape(out);
    }

    public VoxelShape move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    public VoxelShape move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The part of this shape lying on the given side of the unit cube, extruded across the cube's
     * depth on that axis (empty when nothing touches that side).
     */
    public VoxelShape getFaceShape(Direction side) {
        Direction.Axis axis = side.getAxis();
        boolean positive = Shapes.positive(side);
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) {
            double edge = positive ? b.max(axis) : b.min(axis);
            if (Math.abs(edge - (positive ? 1.0 : 0.0)) < 1.0E-7) {
                out.add(switch (axis) {
                    case X -> new AABB(0, b.minY, b.minZ, 1, b.maxY, b.maxZ);
                    case Y -> new AABB(b.minX, 0, b.minZ, b.maxX, 1, b.maxZ);
                    case Z -> new AABB(b.minX, b.minY, 0, b.maxX, b.maxY, 1);
                });
            }
        }
        return new VoxelShape(out);
    }

    /** The nearest box face a segment crosses, with this shape placed at {@code pos}. */
    public @Nullable BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB placed = b.move(pos);
            var hit = placed.clip(from, to);
            if (hit.isPresent()) {
                double d = hit.get().distanceToSqr(from);
                if (d < bestDist) {
                    bestDist = d;
                    Direction face = Shapes.clipFace(placed, from, to);
                    boolean inside = placed.contains(from);
                    best = new BlockHitResult(hit.get(), face == null ? Direction.UP : face, pos, inside);
                }
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
