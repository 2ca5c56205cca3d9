// Stand-in for Minecraft's Path; the real class ships with the game.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A found path: its nodes, how far along it the mob is, and whether it reaches the target. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public Node getEndNode() {
        return nodes.getLast();
    }

    public void setNextNodeIndex(int index) {
        this.nextNodeIndex = index;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public BlockPos getTarget() {
        return target;
    }

    /** Whether the path ends at the target (within the accuracy asked for). */
    public boolean canReach() {
        return reached;
    }
}
