// Stand-in for Minecraft's FluidStateModelSet; the real class ships with the game.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FluidState;

/**
 * The fluid models by fluid state. No model files are loaded here, so every state gets the
 * translucent still-water texture without a tint; models are registered with {@link #put}.
 */
public class FluidStateModelSet {
    private static final FluidModel DEFAULT = new FluidModel(ChunkSectionLayer.TRANSLUCENT,
            new Material.Baked(new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS,
                    Identifier.withDefaultNamespace("block/water_still"), 0.0F, 0.0F, 1.0F, 1.0F)),
            null);

    private final Map<FluidState, FluidModel> models = new ConcurrentHashMap<>();

    public FluidModel get(FluidState state) {
        return models.getOrDefault(state, DEFAULT);
    }

    public void put(FluidState state, FluidModel model) {
        models.put(state, model);
    }
}
