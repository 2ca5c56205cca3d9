// Stand-in for Minecraft's BlockStateModelSet; the real class ships with the game.
package net.minecraft.client.renderer.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The baked block models by block state. No model files are loaded here: a state without a model
 * gets the empty "missing" model; models are placed with {@link #put} (as baking, and the
 * baking-result event's changes, would).
 */
public class BlockStateModelSet {
    /** Draws nothing, with the missing-texture sprite for particles. */
    public static final BlockStateModel MISSING = new BlockStateModel() {
        private final Material.Baked particle = new Material.Baked(new TextureAtlasSprite(
                TextureAtlas.LOCATION_BLOCKS, Identifier.withDefaultNamespace("missingno"), 0.0F, 0.0F, 1.0F, 1.0F));

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public int materialFlags() {
            return 0;
        }
    };

    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    public BlockStateModel get(BlockState state) {
        return models.getOrDefault(state, MISSING);
    }

    public void put(BlockState state, BlockStateModel model) {
        models.put(state, model);
    }

    /** The models by state, open to change (the baking result). */
    public Map<BlockState, BlockStateModel> models() {
        return models;
    }
}
