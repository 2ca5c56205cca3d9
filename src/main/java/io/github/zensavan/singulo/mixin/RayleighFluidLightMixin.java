/*
 * Tags fluid light coordinates with Rayleigh light. When RayleighLighting resolves a Level from
 * the render view, the vanilla value is tagged at the fluid's block or the block above, whichever
 * has more RayleighSky light. Otherwise the vanilla value stands.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.client.RayleighLighting;
import io.github.zensavan.singulo.ruin.lab.RayleighSky;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FluidRenderer.class)
public abstract class RayleighFluidLightMixin {
    @Inject(method = "getLightCoords", at = @At("RETURN"), cancellable = true)
    private void singulo$localNoon(
            BlockAndTintGetter level,
            BlockPos pos,
            CallbackInfoReturnable<Integer> cir
    ) {
        Level render = RayleighLighting.level(level);
        if (render == null) return;
        // Ties go to the block above: light 5 at pos and 5 above picks above; only a strictly
        // greater value at pos, say 9 against 5, keeps pos.
        BlockPos source = RayleighSky.light(render, pos) > RayleighSky.light(render, pos.above())
                ? pos
                : pos.above();
        cir.setReturnValue(RayleighLighting.tag(level, source, cir.getReturnValue()));
    }
}
