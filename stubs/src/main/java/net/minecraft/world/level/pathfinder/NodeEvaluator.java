// Stand-in for Minecraft's NodeEvaluator; the real class ships with the game.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

/** Tells a path search which cells a mob can move to from a node. */
public abstract class NodeEvaluator {
    protected PathfindingContext currentContext;
    protected Mob mob;
    protected boolean canPassDoors;

    public void prepare(PathNavigationRegion region, Mob mob) {
        this.currentContext = new PathfindingContext(region, mob);
        this.mob = mob;
    }

    public void done() {
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    /** The height the mob stands at in the cell. */
    protected double getFloorLevel(BlockPos pos) {
        return pos.getY();
    }

    /** The path type of a cell for the mob (open, blocked, water...). */
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        return context.getPathTypeFromState(x, y, z);
    }

    /** The cells reachable in one step from the node. */
    public abstract List<Node> getNeighbors(Node node);

    protected boolean passable(int x, int y, int z) {
        PathType type = getPathTypeOfMob(currentContext, x, y, z, mob);
        return type != PathType.BLOCKED && type != PathType.LAVA;
    }
}
