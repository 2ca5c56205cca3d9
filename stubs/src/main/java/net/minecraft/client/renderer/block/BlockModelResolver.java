// Stand-in for Minecraft's BlockModelResolver; the real class ships with the game.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/** Fills a render state with the model of a block state. */
public class BlockModelResolver {
    public void update(BlockModelRenderState renderState, BlockState state, BlockDisplayContext context) {
        renderState.set(state);
    }
}
