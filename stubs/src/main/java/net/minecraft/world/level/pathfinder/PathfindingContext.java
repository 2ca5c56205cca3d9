// Stand-in for Minecraft's PathfindingContext; the real class ships with the game.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** What a path search reads: the region's blocks and the path type each has. */
public class PathfindingContext {
    private final BlockGetter level;
    private final Mob mob;
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    public PathfindingContext(BlockGetter level, Mob mob) {
        this.level = level;
        this.mob = mob;
    }

    public BlockGetter level() {
        return level;
    }

    public Mob mob() {
        return mob;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    /** Open where nothing collides (water and lava by their fluid), blocked otherwise. */
    public PathType getPathTypeFromState(int x, int y, int z) {
        BlockPos pos = cursor.set(x, y, z);
        BlockState state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty()) {
            return state.getFluidState().is(net.minecraft.tags.FluidTags.LAVA) ? PathType.LAVA : PathType.WATER;
        }
        return state.getCollisionShape(level, pos).isEmpty() ? PathType.OPEN : PathType.BLOCKED;
    }
}
