package io.github.zensavan.singulo.android.work;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Incremental scan of a work-area box. Each find call inspects blocks until
 * the budget of the current tick is spent and resumes on a later call. A call
 * with a different box or order restarts the scan. */
public final class WorkAreaSearch {
    public enum Order {
        /** Nearest matching block wins, found by a full scan. */
        NEAREST,
        /** Walk levels from the top (large Y) downwards; stop at the first
         * level that contains a match and take the block nearest to anchor
         * on that level only. */
        TOP_DOWN,
        /** Walk levels from the bottom (small Y) upwards; stop at the first
         * level that contains a match and take the block nearest to anchor
         * on that level only. */
        BOTTOM_UP,
        /** Stop at the first matching block. */
        ANY
    }

    /** Inspection budget of one search per tick. */
    public static final int PER_TICK = 2048;

    /**
     * The cursor is reused for every inspection, so accept receives a mutable position. Only best
     * holds an immutable copy.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private BoundingBox box;
    private Order order;
    private BlockPos origin;
    private BlockPos best;
    private double bestDistance;
    private boolean pending;
    private int x, y, z;

    /** Tick the budget belongs to, and the inspections spent in it. */
    private long tick = Long.MIN_VALUE;
    private int used;

    public boolean pending() {
        return pending;
    }

    public void reset() {
        pending = false;
        box = null;
        best = null;
    }

    /** Continues the scan and returns the chosen block, or null while the scan
     * is unfinished or when nothing matched. {@code tick} is the game time; a
     * new tick refills the budget. */
    public BlockPos find(BoundingBox box, Order order, BlockPos origin, long tick,
                         Predicate<BlockPos> accept) {
        // The budget is shared by all calls within the same tick.
        if (tick != this.tick) {
            this.tick = tick;
            this.used = 0;
        }
        // Changing the origin does not restart the scan. The origin stored at start stays in use
        // until the scan restarts.
        if (!pending || !sameBox(box) || this.order != order) {
            start(box, order, origin);
        }
        // One inspection is kept back for the recheck in finish, so a tick never exceeds PER_TICK.
        while (used < PER_TICK - 1) {
            used++;
            BlockPos pos = cursor.set(x, y, z);
            if (accept.test(pos)) {
                double distance = pos.distSqr(this.origin);
                // A strict comparison keeps the earliest match in scan order when distances tie.
                if (distance < bestDistance) {
                    best = pos.immutable();
                    bestDistance = distance;
                }

                if (order == Order.ANY) {
                    pending = false;
                    return best;
                }
            }

            // X advances fastest, then Z. Y changes once a whole level is done.
            if (++x > this.box.maxX()) {
                x = this.box.minX();

                if (++z > this.box.maxZ()) {
                    z = this.box.minZ();

                    if (best != null && (order == Order.TOP_DOWN || order == Order.BOTTOM_UP)) {
                        return finish(accept);
                    }
                    y += order == Order.TOP_DOWN ? -1 : 1;
                    // Leaving the box ends NEAREST scans and ANY scans that found no match.
                    if (y < this.box.minY() || y > this.box.maxY()) return finish(accept);
                }
            }
        }
        // The budget is spent for this tick. The scan stays pending and resumes on the next call.
        return null;
    }

    private void start(BoundingBox box, Order order, BlockPos origin) {
        // The scan keeps its own copy of the box, so later changes to the caller's box are caught
        // by sameBox.
        this.box = new BoundingBox(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ());
        this.order = order;
        this.origin = origin.immutable();
        this.best = null;
        this.bestDistance = Double.MAX_VALUE;
        this.x = this.box.minX();
        this.z = this.box.minZ();
        this.y = order == Order.TOP_DOWN ? this.box.maxY() : this.box.minY();
        this.pending = true;
    }

    private boolean sameBox(BoundingBox box) {
        return this.box != null
                && this.box.minX() == box.minX() && this.box.maxX() == box.maxX()
                && this.box.minY() == box.minY() && this.box.maxY() == box.maxY()
                && this.box.minZ() == box.minZ() && this.box.maxZ() == box.maxZ();
    }

    /** Ends the scan and checks the chosen block once more. */
    private BlockPos finish(Predicate<BlockPos> accept) {
        pending = false;
        if (best == null) {
            return null;
        }
        // The recheck counts against the budget. A block found in an earlier tick may have changed
        // since then.
        used++;
        return accept.test(best) ? best : null;
    }
}
