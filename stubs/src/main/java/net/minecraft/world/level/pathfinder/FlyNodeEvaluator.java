// Stand-in for Minecraft's FlyNodeEvaluator; the real class ships with the game.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

/** Flying: onto any open neighbouring cell, in all six directions. */
public class FlyNodeEvaluator extends WalkNodeEvaluator {
    @Override
    public List<Node> getNeighbors(Node node) {
        List<Node> out = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            int x = node.x + direction.getStepX();
            int y = node.y + direction.getStepY();
            int z = node.z + direction.getStepZ();
            if (passable(x, y, z)) {
                out.add(new Node(x, y, z));
            }
        }
        return out;
    }
}
