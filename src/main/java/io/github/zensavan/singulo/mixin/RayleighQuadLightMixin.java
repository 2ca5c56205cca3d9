/*
 * Tags the per-vertex light of block quads from NeoForge's enhanced lighter, after both the
 * ambient-occlusion and the flat preparation. Each quad is sampled at one block: the mean of its
 * four vertex positions, nudged a thousandth of a block outward along its facing. Every vertex's
 * packed light then passes through RayleighLighting.tag for that block.
 */
package io.github.zensavan.singulo.mixin;

import com.mojang.blaze3d.vertex.QuadInstance;

import io.github.zensavan.singulo.client.RayleighLighting;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.ao.EnhancedBlockModelLighter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnhancedBlockModelLighter.class)
public abstract class RayleighQuadLightMixin {
    @Unique
    private static void singulo$tag(
            BlockAndTintGetter level,
            BlockPos pos,
            BakedQuad quad,
            QuadInstance instance
    ) {
        double centerX = 0.0;
        double centerY = 0.0;
        double centerZ = 0.0;
        // Vertex positions are local to the block, so their mean gives the face center within it.
        for (int v = 0; v < 4; v++) {
            var p = quad.position(v);
            centerX += p.x();
            centerY += p.y();
            centerZ += p.z();
        }
        Direction face = quad.direction();
        // The nudge moves a face on a block boundary into the block it faces. For example, a down
        // face at local y 0 of block y 64 has center 64.0, inside the block itself; 63.999 lands
        // in the block below.
        BlockPos face_pos = BlockPos.containing(
                pos.getX() + centerX / 4.0 + face.getStepX() * 0.001,
                pos.getY() + centerY / 4.0 + face.getStepY() * 0.001,
                pos.getZ() + centerZ / 4.0 + face.getStepZ() * 0.001
        );
        // All four vertices use the same sample block. Only the vanilla per-vertex values going
        // into the tag differ.
        for (int v = 0; v < 4; v++) {
            instance.setLightCoords(
                    v,
                    RayleighLighting.tag(level, face_pos, instance.getLightCoords(v))
            );
        }
    }

    /**
     * RETURN placement lets vanilla fill the per-vertex light first, so the tag wraps finished
     * values.
     */
    @Inject(method = "prepareQuadAmbientOcclusion", at = @At("RETURN"))
    private void singulo$ao(
            BlockAndTintGetter level,
            BlockState state,
            BlockPos pos,
            BakedQuad quad,
            QuadInstance instance,
            CallbackInfo ci
    ) {
        singulo$tag(level, pos, quad, instance);
    }

    @Inject(method = "prepareQuadFlat", at = @At("RETURN"))
    private void singulo$flat(
            BlockAndTintGetter level,
            BlockState state,
            BlockPos pos,
            int constantBlockLight,
            BakedQuad quad,
            QuadInstance instance,
            CallbackInfo ci
    ) {
        singulo$tag(level, pos, quad, instance);
    }
}
