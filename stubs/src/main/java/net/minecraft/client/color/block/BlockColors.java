// Stand-in for Minecraft's BlockColors; the real class ships with the game.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The tint layers registered per block. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(List<BlockTintSource> layers, Block... blocks) {
        for (Block block : blocks) {
            sources.put(block, List.copyOf(layers));
        }
    }

    /** The block's tint layers; empty when it has none. */
    public List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }

    /** The tint source of one layer, or null when the block has no such layer. */
    public @Nullable BlockTintSource getTintSource(BlockState state, int layer) {
        List<BlockTintSource> layers = getTintSources(state);
        return layer >= 0 && layer < layers.size() ? layers.get(layer) : null;
    }
}
