/*
 * Rewrites the packed light used to render an entity as RayleighLighting.pack of the vanilla
 * value. It is sampled at the block containing the entity's light probe position for the current
 * partial tick.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.client.RayleighLighting;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class RayleighEntityLightMixin {
    @Inject(method = "getPackedLightCoords", at = @At("RETURN"), cancellable = true)
    private void singulo$localNoon(Entity entity, float partialTick, CallbackInfoReturnable<Integer> cir) {
        // Rounding the probe position down to a block gives the same cell the lighting lookup
        // uses.
        BlockPos pos = BlockPos.containing(entity.getLightProbePosition(partialTick));
        cir.setReturnValue(RayleighLighting.pack(entity.level(), pos, cir.getReturnValue()));
    }
}
