// Stand-in for Minecraft's Shapes; the real class ships with the game.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Factories and boolean algebra for {@link VoxelShape}s. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A box in block units (0 to 1). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Minecraft's Shapes.box throws IllegalArgumentException when a min value exceeds its max,
        // but this stub passes the bounds straight to create without that check.
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(AABB box) {
        if (box.getXsize() <= 1.0E-7 || box.getYsize() <= 1.0E-7 || box.getZsize() <= 1.0E-7) {
            return EMPTY;
        }
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape out = first;
        for (VoxelShape s : others) {
            out = join(out, s, BooleanOp.OR);
        }
        return out;
    }

    /** Combines two shapes cell by cell over the grid their box edges make. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) {
            throw new IllegalArgumentException("Unbounded join");
        }
        double[] xs = edges(a, b, Direction.Axis.X);
        double[] ys = edges(a, b, Direction.Axis.Y);
        double[] zs = edges(a, b, Direction.Axis.Z);
        int nx = Math.max(0, xs.length - 1);
        int ny = Math.max(0, ys.length - 1);
        int nz = Math.max(0, zs.length - 1);
        boolean[][][] cells = new boolean[nx][ny][nz];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    double cx = (xs[i] + xs[i + 1]) / 2;
                    double cy = (ys[j] + ys[j + 1]) / 2;
                    double cz = (zs[k] + zs[k + 1]) / 2;
                    cells[i][j][k] = op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz));
                }
            }
        }
        return new VoxelShape(merge(cells, xs, ys, zs));
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        return !join(a, b, op).isEmpty();
    }

    /** Whether {@code shape}'s side toward {@code face} is fully covered by {@code neighbor}'s opposite side. */
    public static boolean blockOccludes(VoxelShape shape, VoxelShape neighbor, Direction face) {
        if (shape == BLOCK && neighbor == BLOCK) {
            return true;
        }
        if (neighbor.isEmpty()) {
            return false;
        }
        VoxelShape mine = shape.getFaceShape(face);
        VoxelShape theirs = neighbor.getFaceShape(face.getOpposite());
        // When shape has no box on that side, mine is empty and this returns true. Minecraft's
        // blockOccludes returns false unless both shapes reach the shared side, within 1.0E-7.
        return !joinIsNotEmpty(mine, theirs, BooleanOp.ONLY_FIRST);
    }

    /** Whether two touching faces together cover the whole square between them. */
    public static boolean faceShapeOccludes(VoxelShape a, VoxelShape b) {
        if (a == BLOCK || b == BLOCK) {
            return true;
        }
        return !joinIsNotEmpty(BLOCK, or(a, b), BooleanOp.ONLY_FIRST);
    }

    static boolean positive(Direction d) {
        return d.getStepX() + d.getStepY() + d.getStepZ() > 0;
    }

    static Direction clipFace(AABB box, Vec3 from, Vec3 to) {
        Direction best = null;
        double bestT = -1;
        for (Direction d : Direction.values()) {
            Direction.Axis axis = d.getAxis();
            boolean pos = positive(d);
            double plane = pos ? box.max(axis) : box.min(axis);
            double f = coord(from, axis);
            double t = coord(to, axis);
            if (Math.abs(t - f) < 1.0E-12 || (pos ? f < plane : f > plane)) {
                continue;
            }
            double s = (plane - f) / (t - f);
            if (s >= 0 && s <= 1 && s > bestT) {
                bestT = s;
                best = d;
            }
        }
        return best;
    }

    private static double coord(Vec3 v, Direction.Axis axis) {
        return switch (axis) {
            case X -> v.x;
            case Y -> v.y;
            case Z -> v.z;
        };
    }

    private static double[] edges(VoxelShape a, VoxelShape b, Direction.Axis axis) {
        TreeSet<Double> set = new TreeSet<>();
        for (VoxelShape s : new VoxelShape[] {a, b}) {
            for (AABB box : s.boxes) {
                set.add(box.min(axis));
                set.add(box.max(axis));
            }
        }
        double[] out = new double[set.size()];
        int i = 0;
        for (double d : set) {
            out[i++] = d;
        }
        return out;
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        for (AABB box : s.boxes) {
            if (x > box.minX && x < box.maxX && y > box.minY && y < box.maxY && z > box.minZ && z < box.maxZ) {
                return true;
            }
        }
        return false;
    }

    /** Greedy merge of filled cells into boxes: along z, then y, then x. */
    private static List<AABB> merge(boolean[][][] cells, double[] xs, double[] ys, double[] zs) {
        List<AABB> out = new ArrayList<>();
        int nx = cells.length;
        int ny = nx == 0 ? 0 : cells[0].length;
        int nz = ny == 0 ? 0 : cells[0][0].length;
        boolean[][][] used = new boolean[nx][ny][nz];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    if (!cells[i][j][k] || used[i][j][k]) {
                        continue;
                    }
                    int k2 = k;
                    while (k2 + 1 < nz && cells[i][j][k2 + 1] && !used[i][j][k2 + 1]) {
                        k2++;
                    }
                    int j2 = j;
                    while (j2 + 1 < ny && filled(cells, used, i, i, j2 + 1, j2 + 1, k, k2)) {
                        j2++;
                    }
                    int i2 = i;
                    while (i2 + 1 < nx && filled(cells, used, i2 + 1, i2 + 1, j, j2, k, k2)) {
                        i2++;
                    }
                    for (int a = i; a <= i2; a++) {
                        for (int b = j; b <= j2; b++) {
                            for (int c = k; c <= k2; c++) {
                                used[a][b][c] = true;
                            }
                        }
                    }
                    out.add(new AABB(xs[i], ys[j], zs[k], xs[i2 + 1], ys[j2 + 1], zs[k2 + 1]));
                }
            }
        }
        return out;
    }

    private static boolean filled(boolean[][][] cells, boolean[][][] used, int i1, int i2, int j1, int j2, int k1,
            int k2) {
        for (int a = i1; a <= i2; a++) {
            for (int b = j1; b <= j2; b++) {
                for (int c = k1; c <= k2; c++) {
                    if (!cells[a][b][c] || used[a][b][c]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Receives one box's corners. */
    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
