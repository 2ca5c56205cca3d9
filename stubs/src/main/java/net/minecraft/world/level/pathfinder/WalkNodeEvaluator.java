// Stand-in for Minecraft's WalkNodeEvaluator; the real class ships with the game.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Walking: sideways onto cells with room for the mob and a floor, one block up or up to three down. */
public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public List<Node> getNeighbors(Node node) {
        List<Node> out = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            int x = node.x + direction.getStepX();
            int z = node.z + direction.getStepZ();
            for (int dy = 1; dy >= -3; dy--) {
                int y = node.y + dy;
                if (standable(x, y, z)) {
                    if (dy <= 0 || passable(node.x, node.y + 2, node.z)) {
                        out.add(new Node(x, y, z));
                    }
                    break;
                }
                if (dy <= 0 && !passable(x, y, z)) {
                    break;
                }
            }
        }
        return out;
    }

    private boolean standable(int x, int y, int z) {
        int height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        for (int i = 0; i < height; i++) {
            if (!passable(x, y + i, z)) {
                return false;
            }
        }
        PathType below = getPathTypeOfMob(currentContext, x, y - 1, z, mob);
        return below == PathType.BLOCKED || below == PathType.WATER
                || !Double.isNaN(getFloorLevel(new BlockPos(x, y, z))) && getFloorLevel(new BlockPos(x, y, z)) > y;
    }
}
