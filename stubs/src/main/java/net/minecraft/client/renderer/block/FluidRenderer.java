// Stand-in for Minecraft's FluidRenderer; the real class ships with the game.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Meshes fluids into terrain sections; meshing is a no-op here. */
public class FluidRenderer {
    private final FluidStateModelSet fluidModels;

    public FluidRenderer(FluidStateModelSet fluidModels) {
        this.fluidModels = fluidModels;
    }

    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState state, FluidState fluidState) {
    }

    private int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        return LevelRenderer.getLightCoords(level, pos);
    }

    /** Gives the buffer for a terrain layer. */
    @FunctionalInterface
    public interface Output {
        VertexConsumer getBuilder(ChunkSectionLayer layer);
    }
}
