package io.github.zensavan.singulo.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Called before a block's entity is removed so the block can run its cleanup. */
public interface RemovalAwareBlock {
    /**
     * LegacyBlockEntity always passes moved as false and reads newState from the level at pos.
     */
    void beforeEntityRemoval(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moved);
}
