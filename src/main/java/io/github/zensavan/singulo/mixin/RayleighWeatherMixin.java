/*
 * Suppresses rain and snow wherever RayleighSky reports the position as sunlit, by answering
 * Level.isRainingAt early; other positions keep the vanilla result.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.ruin.lab.RayleighSky;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rayleigh Labの晴天雨排除: 日光が当たる場所では降雨・降雪を発生させない。
 */
@Mixin(Level.class)
public abstract class RayleighWeatherMixin {

    @Inject(method = "isRainingAt", at = @At("HEAD"), cancellable = true)
    private void singulo$clearSky(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object lets the mixin treat itself as the target Level; setting the
        // return value cancels the original method.
        if (RayleighSky.sunlit((Level) (Object) this, pos)) cir.setReturnValue(false);
    }
}
