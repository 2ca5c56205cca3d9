// Stand-in for Minecraft's PathFinder; the real class ships with the game.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

import org.jspecify.annotations.Nullable;

/** A* search over the node evaluator's steps, visiting at most a set number of nodes. */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * The path to the nearest target within {@code accuracy} blocks, or (when none is reached)
     * to the node that came closest; null when the mob cannot move at all.
     */
    public @Nullable Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange,
            int accuracy, float searchDepthMultiplier) {
        nodeEvaluator.prepare(region, mob);
        try {
            BlockPos from = mob.blockPosition();
            // The search starts at the mob's block position here; Minecraft asks the node
            // evaluator for the start node.
            Node start = new Node(from.getX(), from.getY(), from.getZ());
            start.h = closest(start, targets);
            PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.g + n.h));
            Map<Node, Node> seen = new HashMap<>();
            open.add(start);
            seen.put(start, start);
            Node best = start;
            int visited = 0;
            int limit = (int) (maxVisitedNodes * searchDepthMultiplier);
            while (!open.isEmpty() && visited++ < limit) {
                Node node = open.poll();
                // Reaching a target uses straight-line distance here; Minecraft compares Manhattan
                // distance with the accuracy.
                if (node.h <= accuracy) {
                    return path(node, targets, true);
                }
                if (node.h < best.h) {
                    best = node;
                }
                for (Node next : nodeEvaluator.getNeighbors(node)) {
                    if (next.distanceTo(from) > maxRange) {
                        continue;
                    }
                    // The step cost here is plain distance; Minecraft also adds each node's
                    // path-type cost malus and weights h by 1.5.
                    float g = node.g + (float) Math.sqrt(node.distanceToSqr(next));
                    Node known = seen.get(next);
                    if (known == null || g < known.g) {
                        if (known != null) {
                            open.remove(known);
                        }
                        next.g = g;
                        next.h = closest(next, targets);
                        next.cameFrom = node;
                        seen.put(next, next);
                        open.add(next);
                    }
                }
            }
            return best == start ? null : path(best, targets, false);
        } finally {
            nodeEvaluator.done();
        }
    }

    private static float closest(Node node, Set<BlockPos> targets) {
        float best = Float.MAX_VALUE;
        for (BlockPos target : targets) {
            best = Math.min(best, node.distanceTo(target));
        }
        return best;
    }

    private static Path path(Node end, Set<BlockPos> targets, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node n = end; n != null; n = n.cameFrom) {
            nodes.add(n);
        }
        Collections.reverse(nodes);
        BlockPos target = targets.iterator().next();
        float best = Float.MAX_VALUE;
        for (BlockPos t : targets) {
            if (end.distanceTo(t) < best) {
                best = end.distanceTo(t);
                target = t;
            }
        }
        return new Path(nodes, target, reached);
    }
}
