package io.github.zensavan.singulo.drone;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A drone's route toward a destination: a direct line when the body fits along it, otherwise an A* search over free cells, smoothed with a line-of-sight check against the
 * body's collision box, and sampled on the terrain profile where no cell path is searched.
 */
final class DroneRoute {

    /** Distance in blocks within which a direct line or an exact cell search to the destination is tried. */
    static final int NEAR = 32;

    /** Exploration bound around the start, in blocks. */
    static final int SEARCH_RADIUS = 40;

    /** Expansion cap, so a dense blockade can never make one search unbounded. */
    static final int MAX_NODES = 16_000;

    static final int CLEARANCE = 3;

    static final int RISE_AHEAD = 3;

    static final int LEAF_GAP = 1;

    /** How many cells below a candidate are checked for a floor. */
    static final int FLOOR_GAP = 3;

    /** Search cost per block that the floor sits closer than {@link #FLOOR_GAP} below a cell. */
    static final double FLOOR_COST = 0.35;

    /** Half the horizontal extent of the drone's body. */
    private static final double HALF_WIDTH = 0.34;

    /** Height of the drone's body. */
    private static final double HEIGHT = 0.94;

    /** Ordered waypoints ending at the destination, and whether each waypoint is tight. */
    final List<Vec3> points;
    /**
     * Same length as points; entry i belongs to point i.
     */
    final List<Boolean> tight;

    /**
     * Index of the current waypoint, starting at 0. It never passes the last one.
     */
    private int next;

    /**
     * Both lists must be non-empty and of equal length, since current() reads by index.
     */
    private DroneRoute(List<Vec3> points, List<Boolean> tight) {
        this.points = points;
        this.tight = tight;
    }

    Vec3 current() {
        return points.get(next);
    }

    boolean currentTight() {
        return tight.get(next);
    }

    boolean last() {
        return next == points.size() - 1;
    }

    /**
     * Distance from {@code from} to the current waypoint plus every following leg up to, but not including, the next tight waypoint.
     */
    double looseAhead(Vec3 from) {
        // The current waypoint is always counted, even when it is tight.
        double total = from.distanceTo(points.get(next));
        for (int i = next + 1; i < points.size() && !tight.get(i); i++) {
            total += points.get(i - 1).distanceTo(points.get(i));
        }
        return total;
    }

    void advance() {
        // Stays on the last waypoint once reached.
        if (next < points.size() - 1) {
            next++;
        }
    }

    /**
     * Plans toward {@code to} from {@code from}, or returns {@code null} when no route is found.
     *
     * <p>An unloaded destination gets a path up to the sky followed by the terrain profile toward it. A free loaded destination gets a direct line when close and clear, an
     * exact cell search when horizontally within {@link #NEAR} blocks, or else a path out to the sky at each end joined by the terrain profile.
     */
    static @Nullable DroneRoute plan(ServerLevel level, Vec3 from, Vec3 to) {
        BlockPos fromCell = startCell(level, from);
        // The small lift puts a position just under a block boundary into the cell above it.
        BlockPos toCell = BlockPos.containing(to.x, to.y + 0.05, to.z);
        if (fromCell == null) {
            return null;
        }
        if (!level.isLoaded(toCell)) {
            // Up to the sky, then follow the terrain toward the unloaded destination.
            List<BlockPos> shaft = sky(level, fromCell) ? List.of(fromCell) : search(level, fromCell, null);
            if (shaft == null) {
                return null;
            }
            List<Vec3> points = new ArrayList<>();
            List<Boolean> tight = new ArrayList<>();
            addSmoothed(level, from, shaft, points, tight, true);
            Vec3 top = Vec3.atBottomCenterOf(shaft.get(shaft.size() - 1));
            // The terrain leg never aims lower than the top of the shaft.
            for (Vec3 point : terrain(level, top, new Vec3(to.x, Math.max(top.y, to.y), to.z))) {
                points.add(point);
                tight.add(false);
            }
            return new DroneRoute(points, tight);
        }
        if (!free(level, toCell)) {
            return null;
        }
        List<Vec3> points = new ArrayList<>();
        List<Boolean> tight = new ArrayList<>();
        // Close target with a clear line: fly straight to it.
        if (from.distanceToSqr(to) <= NEAR * (double) NEAR && clearLine(level, from, to)) {
            return new DroneRoute(List.of(to), List.of(true));
        }
        // Horizontally within reach: search the actual 3D path to the destination cell.
        double horizontal = to.x - from.x, horizontalZ = to.z - from.z;
        if (horizontal * horizontal + horizontalZ * horizontalZ <= NEAR * (double) NEAR) {
            // A failed close search falls through to the sky-and-terrain route below.
            List<BlockPos> close = search(level, fromCell, toCell);
            if (close != null) {
                addSmoothed(level, from, close, points, tight, true);
                points.add(to);
                tight.add(true);
                return new DroneRoute(points, tight);
            }
        }
        // Each end heads for the sky; the terrain profile joins the two.
        List<BlockPos> start = sky(level, fromCell) ? List.of(fromCell) : search(level, fromCell, null);
        List<BlockPos> destination = sky(level, toCell) ? List.of(toCell) : search(level, toCell, null);
        if (start == null || destination == null) {
            return null;
        }
        // The destination's path runs outward from the destination to the sky. Reversed, it
        // descends, and its first cell is where the terrain leg ends.
        List<BlockPos> descent = new ArrayList<>(destination);
        Collections.reverse(descent);
        BlockPos leave = start.get(start.size() - 1), arrive = descent.get(0);
        addSmoothed(level, from, start, points, tight, true);
        for (Vec3 point : terrain(level, Vec3.atBottomCenterOf(leave), Vec3.atBottomCenterOf(arrive))) {
            points.add(point);
            tight.add(false);
        }
        // Smoothing the descent starts from the last terrain point. That point always exists,
        // because terrain returns at least two points.
        addSmoothed(level, points.get(points.size() - 1), descent, points, tight, true);
        points.add(to);
        tight.add(true);
        return new DroneRoute(points, tight);
    }

    /**
     * A route without searching: a loose hover point 1.5 blocks above the destination, unless already within 2 blocks of it, then the destination as a tight waypoint.
     */
    static DroneRoute straight(ServerLevel level, Vec3 from, Vec3 to) {
        List<Vec3> points = new ArrayList<>();
        List<Boolean> tight = new ArrayList<>();
        Vec3 hover = to.add(0.0, 1.5, 0.0);
        // 4.0 is 2 blocks squared.
        if (from.distanceToSqr(hover) > 4.0) {
            points.add(hover);
            tight.add(false);
        }
        points.add(to);
        tight.add(true);
        return new DroneRoute(points, tight);
    }

    /**
     * A loose path over the terrain between two points: waypoints every few blocks at the highest surface nearby, never below the endpoints' heights at the ends, clamped under
     * the build ceiling.
     */
    static List<Vec3> terrain(ServerLevel level, Vec3 from, Vec3 to) {
        // One step per block of horizontal distance, rounded up. There is at least one step, so
        // two points above one column still give two waypoints and never divide by zero.
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt((to.x - from.x) * (to.x - from.x) + (to.z - from.z) * (to.z - from.z))));
        double[] floor = new double[steps + 1];
        double unloaded = Math.max(from.y, to.y);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            int x = Mth.floor(Mth.lerp(t, from.x, to.x)), z = Mth.floor(Mth.lerp(t, from.z, to.z));
            // 3 above the surface ignoring leaves, and at least 1 above the leaves; unloaded columns use the higher endpoint.
            floor[i] = level.hasChunk(x >> 4, z >> 4)
                    ? Math.max(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 3, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 1)
                    : unloaded;
        }
        // One past the highest block row, less two, leaving the body room under the ceiling.
        double ceiling = level.getMaxY() + 1 - 2;
        List<Vec3> points = new ArrayList<>();
        // Advances four columns at a time but always lands on the last column, then exits.
        // Example: with 10 steps, points are taken at 0, 4, 8 and 10.
        for (int i = 0; i <= steps; i = i == steps ? steps + 1 : Math.min(steps, i + 4)) {
            // Starting at 0 means no waypoint is ever placed below y 0.
            double clearance = 0;
            // Highest floor within three columns either side.
            for (int j = Math.max(0, i - 3); j <= Math.min(steps, i + 3); j++) {
                clearance = Math.max(clearance, floor[j]);
            }
            if (i == 0) {
                clearance = Math.max(clearance, from.y);
            }
            if (i == steps) {
                clearance = Math.max(clearance, to.y);
            }
            double t = i / (double) steps;
            points.add(new Vec3(Mth.lerp(t, from.x, to.x), Math.min(ceiling, clearance), Mth.lerp(t, from.z, to.z)));
        }
        return points;
    }

    /** A loaded cell within build height with no collision shape and no lava. */
    static boolean free(ServerLevel level, BlockPos pos) {
        // The topmost block row is excluded, the same as cells below the minimum height.
        if (!level.isLoaded(pos) || pos.getY() < level.getMinY() || pos.getY() >= level.getMaxY() + 1 - 1) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty() && !state.getFluidState().is(FluidTags.LAVA);
    }

    /** Whether the cell is in a loaded chunk and at or above its column's motion-blocking surface. */
    static boolean sky(ServerLevel level, BlockPos pos) {
        // Checks the chunk first, so a missing chunk reports no sky instead of being read.
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && pos.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** The first free cell at the drone's position or up to two blocks above it. */
    private static @Nullable BlockPos startCell(ServerLevel level, Vec3 from) {
        // Tries the drone's own cell and the two above it.
        BlockPos pos = BlockPos.containing(from.x, from.y + 0.05, from.z);
        for (int i = 0; i < 3; i++, pos = pos.above()) {
            if (free(level, pos)) {
                return pos;
            }
        }
        return null;
    }

    /** Whether the drone's body box fits at this position. */
    static boolean clearAt(ServerLevel level, Vec3 pos) {
        // The box starts slightly above the position, so a body resting on a floor does not count
        // as colliding with it.
        return level.noCollision(new AABB(pos.x - HALF_WIDTH, pos.y + 0.03, pos.z - HALF_WIDTH,
                pos.x + HALF_WIDTH, pos.y + HEIGHT, pos.z + HALF_WIDTH));
    }

    /** Whether the drone's body fits at every 0.2-block sample along the line from {@code from} to {@code to}. */
    static boolean clearLine(ServerLevel level, Vec3 from, Vec3 to) {
        // Samples are at most 0.2 blocks apart. A zero-length line still tests both ends.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.2));
        for (int i = 0; i <= steps; i++) {
            if (!clearAt(level, from.lerp(to, i / (double) steps))) {
                return false;
            }
        }
        return true;
    }

    /** Compresses a cell path into waypoints, skipping cells the body can reach by a clear line. */
    private static void addSmoothed(ServerLevel level, Vec3 from, List<BlockPos> path, List<Vec3> points, List<Boolean> tights, boolean isTight) {
        Vec3 anchor = from;
        // Each pass adds at least one point, so the last path cell is always emitted.
        for (int i = 0; i < path.size(); ) {
            int farthest = i;
            // Greedy: extends while the next cell is in clear line from the last emitted point.
            while (farthest + 1 < path.size() && clearLine(level, anchor, Vec3.atBottomCenterOf(path.get(farthest + 1)))) {
                farthest++;
            }
            Vec3 point = Vec3.atBottomCenterOf(path.get(farthest));
            points.add(point);
            tights.add(isTight);
            anchor = point;
            i = farthest + 1;
        }
    }

    private static final int[][] STEPS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}, // Cardinal and vertical moves.
            {1, 0, 1}, {1, 0, -1}, {-1, 0, 1}, {-1, 0, -1}, // Horizontal diagonals.
    };

    /**
     * A* over free cells within {@link #SEARCH_RADIUS} of {@code start}, to {@code goal}, or when {@code goal} is {@code null} to the first {@linkplain #sky sky} cell.
     * Returns {@code null} when none is reached within {@link #MAX_NODES} expansions.
     */
    static @Nullable List<BlockPos> search(ServerLevel level, BlockPos start, @Nullable BlockPos goal) {
        Long2DoubleOpenHashMap gScore = new Long2DoubleOpenHashMap();
        Long2LongOpenHashMap cameFrom = new Long2LongOpenHashMap();
        // Unseen cells read as unreached, so any real cost beats them.
        gScore.defaultReturnValue(Double.MAX_VALUE);
        PriorityQueue<Node> frontier = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
        long startKey = start.asLong();
        gScore.put(startKey, 0);
        frontier.add(new Node(heuristic(level, start, goal), 0, startKey));
        // Reused across expansions.
        BlockPos.MutableBlockPos candidate = new BlockPos.MutableBlockPos(), guard = new BlockPos.MutableBlockPos();
        for (int expanded = 0; !frontier.isEmpty() && expanded < MAX_NODES; ) {
            Node node = frontier.poll();
            long key = node.key;
            double g = node.g;
            // The queue can hold several entries for one cell, since better costs are pushed again
            // rather than updated. Entries costlier than the best recorded cost are skipped and do
            // not count toward MAX_NODES.
            if (g > gScore.get(key)) {
                continue; // Stale entry.
            }
            expanded++;
            BlockPos now = BlockPos.of(key);
            // With no goal, the start itself ends the search when it is already a sky cell.
            if (goal != null ? now.equals(goal) : sky(level, now)) {
                List<BlockPos> path = new ArrayList<>();
                long cursor = key;
                while (true) {
                    path.add(BlockPos.of(cursor));
                    // The start has no cameFrom entry, so the walk back must stop here rather than
                    // read the map's default.
                    if (cursor == startKey) {
                        break;
                    }
                    cursor = cameFrom.get(cursor);
                }
                Collections.reverse(path);
                return path;
            }
            for (int[] step : STEPS) {
                candidate.set(now.getX() + step[0], now.getY() + step[1], now.getZ() + step[2]);
                // The bound is a cube around the start, not a sphere.
                if (Math.abs(candidate.getX() - start.getX()) > SEARCH_RADIUS
                        || Math.abs(candidate.getY() - start.getY()) > SEARCH_RADIUS
                        || Math.abs(candidate.getZ() - start.getZ()) > SEARCH_RADIUS
                        || !free(level, candidate)) {
                    continue;
                }
                // A horizontal diagonal needs both orthogonal neighbours free. Otherwise the body
                // would clip the corner between them.
                if (step[0] != 0 && step[2] != 0
                        && !(free(level, guard.set(now.getX() + step[0], now.getY(), now.getZ()))
                        && free(level, guard.set(now.getX(), now.getY(), now.getZ() + step[2])))) {
                    continue; // No squeezing through a corner.
                }
                // Diagonals cost about the square root of two. The floor penalty is added on top,
                // which makes the search prefer cells with open space beneath them.
                double tentative = g + (step[0] != 0 && step[2] != 0 ? 1.4142 : 1) + floorCost(level, candidate, goal);
                long nextKey = candidate.asLong();
                if (tentative < gScore.get(nextKey)) {
                    gScore.put(nextKey, tentative);
                    cameFrom.put(nextKey, key);
                    frontier.add(new Node(tentative + heuristic(level, candidate, goal), tentative, nextKey));
                }
            }
        }
        return null;
    }

    private static double floorCost(ServerLevel level, BlockPos pos, @Nullable BlockPos goal) {
        // The goal cell carries no floor penalty, so a destination resting on the ground is not
        // discouraged. With no goal this never matches.
        if (pos.equals(goal)) {
            return 0;
        }
        int missing = 0;
        BlockPos.MutableBlockPos below = pos.mutable();
        // Moves down one cell before each test. Example: the floor two cells below gives missing 1
        // and a cost of (3 - 1) * 0.35 = 0.7. Three free cells below give 0.
        while (missing < FLOOR_GAP && free(level, below.move(0, -1, 0))) {
            missing++;
        }
        return (FLOOR_GAP - missing) * FLOOR_COST;
    }

    private record Node(double f, double g, long key) {
    }

    /**
     * Distance-to-go estimate. With a known goal: straight-line distance. Without one: half the blocks up to the loaded surface.
     */
    private static double heuristic(ServerLevel level, BlockPos pos, @Nullable BlockPos goal) {
        if (goal != null) {
            return Math.sqrt(pos.distSqr(goal));
        }
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            return 0; // Uninformed: behave like Dijkstra rather than guess.
        }
        // Example: a surface height of 70 at a cell at y 64 gives (70 - 64) * 0.5 = 3.0. A cell at
        // or above the surface gives 0.
        return Math.max(0, level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) - pos.getY()) * 0.5;
    }
}
