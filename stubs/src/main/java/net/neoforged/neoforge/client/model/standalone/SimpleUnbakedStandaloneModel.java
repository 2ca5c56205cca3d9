// Stand-in for NeoForge's SimpleUnbakedStandaloneModel; the real class ships with NeoForge.
package net.neoforged.neoforge.client.model.standalone;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.resources.Identifier;

/** A standalone model read from one model file and baked by the given function. */
public class SimpleUnbakedStandaloneModel<T> {
    private final Identifier modelId;
    private final Bakery<T> bakery;

    public SimpleUnbakedStandaloneModel(Identifier modelId, Bakery<T> bakery) {
        this.modelId = modelId;
        this.bakery = bakery;
    }

    /** Turns the resolved model into the baked result. */
    @FunctionalInterface
    public interface Bakery<T> {
        T bake(ResolvedModel model, ModelBaker baker, ModelState state);
    }
}
