// Stand-in for Minecraft's PathNavigation; the real class ships with the game.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Walks a mob to a target along a path that the subclass's {@link PathFinder} searches over a
 * region of the level, node by node through the mob's move control. Where the search finds no
 * path, a move by coordinates steers straight at the target instead. A walk is done on arrival,
 * or after 100 ticks without progress.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected double speedModifier;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    protected @Nullable Path path;
    private int nodeIndex;
    private @Nullable Vec3 target;
    private int stuckTicks;
    private Vec3 lastPos = Vec3.ZERO;
    private boolean canFloat;
    private boolean canOpenDoors;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder((int) Math.floor(followRange() * 16.0));
    }

    /** Makes the path finder; it sets {@link #nodeEvaluator} too. */
    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    private double followRange() {
        return mob.getAttribute(Attributes.FOLLOW_RANGE) == null ? 16.0 : mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    /** A path to within {@code accuracy} blocks of the target, or null when none is found. */
    public @Nullable Path createPath(BlockPos target, int accuracy) {
        return createPath(Set.of(target), accuracy);
    }

    protected @Nullable Path createPath(Set<BlockPos> targets, int accuracy) {
        if (targets.isEmpty()) return null;
        float range = (float) followRange();
        int reach = (int) range + 8;
        BlockPos from = mob.blockPosition();
        PathNavigationRegion region = new PathNavigationRegion(level, from.offset(-reach, -reach, -reach),
                from.offset(reach, reach, reach));
        return pathFinder.findPath(region, mob, targets, range, accuracy, 1.0F);
    }

    /** Follows the path; false when there is none to follow. */
    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null || path.getNodeCount() == 0) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.nodeIndex = 0;
        this.target = null;
        this.speedModifier = speed;
        this.stuckTicks = 0;
        return true;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        Path found = createPath(BlockPos.containing(x, y, z), 1);
        if (moveTo(found, speed)) return true;
        target = new Vec3(x, y, z);
        speedModifier = speed;
        stuckTicks = 0;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public @Nullable Path getPath() {
        return path;
    }

    public boolean isDone() {
        return (path == null || path.isDone()) && target == null;
    }

    public void stop() {
        path = null;
        target = null;
    }

    public void tick() {
        Vec3 wanted;
        if (path != null) {
            if (path.isDone()) {
                path = null;
                return;
            }
            Node node = path.getNode(Math.min(nodeIndex, path.getNodeCount() - 1));
            wanted = Vec3.atBottomCenterOf(node.asBlockPos());
            if (reached(wanted)) {
                nodeIndex++;
                path.setNextNodeIndex(nodeIndex);
                if (path.isDone()) {
                    path = null;
                    return;
                }
                wanted = Vec3.atBottomCenterOf(path.getNode(nodeIndex).asBlockPos());
            }
        } else if (target != null) {
            wanted = target;
            if (reached(wanted)) {
                stop();
                return;
            }
        } else {
            return;
        }
        if (mob.position().distanceToSqr(lastPos) < 1.0E-4) {
            if (++stuckTicks > 100) {
                stop();
                return;
            }
        } else {
            stuckTicks = 0;
        }
        lastPos = mob.position();
        mob.getMoveControl().setWantedPosition(wanted.x, wanted.y, wanted.z, speedModifier);
    }

    /**
     * Whether the mob stands at the point: within its reach across, less than a block above it
     * and less than 1.5 blocks below it.
     */
    protected boolean reached(Vec3 point) {
        double dx = point.x - mob.getX();
        double dz = point.z - mob.getZ();
        double reach = Math.max(0.5, mob.getBbWidth() * 0.75);
        return dx * dx + dz * dz < reach * reach && mob.getY() - point.y < 1.0 && point.y - mob.getY() < 1.5;
    }
}
