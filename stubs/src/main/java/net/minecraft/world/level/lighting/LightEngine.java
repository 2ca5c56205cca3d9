// Stand-in for Minecraft's LightEngine; the real class ships with the game.
package net.minecraft.world.level.lighting;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Light propagation helpers. */
public final class LightEngine {
    private LightEngine() {
    }

    /** The face of a block's occlusion shape that light crossing {@code direction} meets; empty for blocks that do not occlude. */
    public static VoxelShape getOcclusionShape(BlockState state, Direction direction) {
        return state.canOcclude() ? state.getOcclusionShape().getFaceShape(direction) : Shapes.empty();
    }
}
