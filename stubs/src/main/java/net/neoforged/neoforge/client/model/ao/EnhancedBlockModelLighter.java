// Stand-in for NeoForge's EnhancedBlockModelLighter; the real class ships with NeoForge.
package net.neoforged.neoforge.client.model.ao;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Computes the per-vertex light of block model quads. */
public class EnhancedBlockModelLighter {
    /** Smooth lighting; here every corner takes the light of the block the quad faces. */
    public void prepareQuadAmbientOcclusion(BlockAndTintGetter level, BlockState state, BlockPos pos, BakedQuad quad,
            QuadInstance instance) {
        instance.setLightCoords(LevelRenderer.getLightCoords(level, pos.relative(quad.direction())));
    }

    /** Flat lighting: every corner takes the given light. */
    public void prepareQuadFlat(BlockAndTintGetter level, BlockState state, BlockPos pos, int constantBlockLight,
            BakedQuad quad, QuadInstance instance) {
        instance.setLightCoords(constantBlockLight);
    }
}
