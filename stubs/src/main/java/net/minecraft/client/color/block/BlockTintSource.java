// Stand-in for Minecraft's BlockTintSource; the real interface ships with the game.
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Gives the RGB tint of one tint layer of a block model; -1 means no tint. */
public interface BlockTintSource {
    int color(BlockState state);

    /** The tint at a place in a level; the placeless tint by default. */
    default int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        return color(state);
    }
}
