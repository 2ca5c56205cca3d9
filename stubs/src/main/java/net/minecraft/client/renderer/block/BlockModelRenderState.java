// Stand-in for Minecraft's BlockModelRenderState; the real class ships with the game.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A block model resolved for drawing, submitted later; no model geometry is loaded here. */
public class BlockModelRenderState {
    private @Nullable BlockState state;

    void set(@Nullable BlockState state) {
        this.state = state;
    }

    public @Nullable BlockState state() {
        return state;
    }

    /** Submits the model's quads for every layer it has; the stand-in has no quads to submit. */
    public void submitMultiLayer(PoseStack pose, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
            int outlineColor) {
    }
}
