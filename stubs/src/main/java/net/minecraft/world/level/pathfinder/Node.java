// Stand-in for Minecraft's Node; the real class ships with the game.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** A block position on a path, with the search's costs. */
public class Node {
    public final int x;
    public final int y;
    public final int z;
    public float g;
    public float h;
    public @Nullable Node cameFrom;
    /**
     * Nodes start as OPEN here and the stub evaluators never change that; Minecraft's Node starts
     * as BLOCKED.
     */
    public PathType type = PathType.OPEN;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos asBlockPos() {
        return new BlockPos(x, y, z);
    }

    public float distanceToSqr(Node other) {
        float dx = other.x - x;
        float dy = other.y - y;
        float dz = other.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(BlockPos pos) {
        float dx = pos.getX() - x;
        float dy = pos.getY() - y;
        float dz = pos.getZ() - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node n && n.x == x && n.y == y && n.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }
}
