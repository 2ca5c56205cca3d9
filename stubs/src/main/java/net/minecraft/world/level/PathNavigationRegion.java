// Stand-in for Minecraft's PathNavigationRegion; the real class ships with the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** The part of a level a path search may look at; outside it everything is air. */
public class PathNavigationRegion implements BlockGetter {
    private final Level level;
    private final BlockPos from;
    private final BlockPos to;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.from = from;
        this.to = to;
    }

    /**
     * This stub tests the exact box from..to, unlike Minecraft, which serves every chunk the box
     * touches, so blocks just outside the box read as real blocks there, not air.
     */
    private boolean inside(BlockPos pos) {
        return pos.getX() >= from.getX() && pos.getX() <= to.getX() && pos.getY() >= from.getY()
                && pos.getY() <= to.getY() && pos.getZ() >= from.getZ() && pos.getZ() <= to.getZ();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return inside(pos) ? level.getBlockEntity(pos) : null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return inside(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }
}
