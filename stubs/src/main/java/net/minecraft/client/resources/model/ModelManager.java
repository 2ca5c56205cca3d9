// Stand-in for Minecraft's ModelManager; the real class ships with the game.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import org.jspecify.annotations.Nullable;

/** Holds the baked models; no model files are loaded here. */
public class ModelManager {
    private final FluidStateModelSet fluidStateModelSet = new FluidStateModelSet();
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();
    private final Map<StandaloneModelKey<?>, Object> standaloneModels = new HashMap<>();

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidStateModelSet;
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    /** The baked standalone model for the key, or null when none was baked. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T getStandaloneModel(StandaloneModelKey<T> key) {
        return (T) standaloneModels.get(key);
    }
}
