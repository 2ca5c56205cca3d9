// Stand-in for Minecraft's ModelBakery; the real class ships with the game.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

/** Bakes the models; here only the shape of its result. */
public class ModelBakery {
    /** The baked block models by state; mods may replace entries. */
    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels) {
    }
}
