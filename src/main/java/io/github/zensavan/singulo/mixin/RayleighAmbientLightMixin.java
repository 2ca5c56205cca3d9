/*
 * Adds Rayleigh bits to smooth-lighting blends. After vanilla blends four corner light values,
 * each hook blends the same corners through RayleighLighting.blend with the same weights. It keeps
 * only bits 24 to 27 of that result and ORs them into the vanilla value.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.client.RayleighLighting;

import net.minecraft.util.LightCoordsUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LightCoordsUtil.class)
public abstract class RayleighAmbientLightMixin {
    @Inject(method = "smoothBlend", at = @At("RETURN"), cancellable = true)
    private static void singulo$blend(
            int southEast,
            int southWest,
            int northWest,
            int northEast,
            CallbackInfoReturnable<Integer> cir
    ) {
        // The unweighted blend is treated as four equal weights of 0.25. OR, not replacement,
        // keeps the vanilla block and sky fields in the low bits intact.
        int sky = RayleighLighting.blend(southEast, southWest, northWest, northEast, .25F, .25F, .25F, .25F) & 0xF00_0000;
        cir.setReturnValue(cir.getReturnValue() | sky);
    }

    @Inject(method = "smoothWeightedBlend", at = @At("RETURN"), cancellable = true)
    private static void singulo$weighted(
            int southEast,
            int southWest,
            int northEast,
            int northWest,
            float weightSE,
            float weightSW,
            float weightNE,
            float weightNW,
            CallbackInfoReturnable<Integer> cir
    ) {
        // Here the target's parameter order puts northeast before northwest, and that order is
        // passed through unchanged.
        int sky = RayleighLighting.blend(southEast, southWest, northEast, northWest, weightSE, weightSW, weightNE, weightNW) & 0xF00_0000;
        cir.setReturnValue(cir.getReturnValue() | sky);
    }
}
