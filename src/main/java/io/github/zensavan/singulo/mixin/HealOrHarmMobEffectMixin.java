/*
 * Makes the heal-or-harm effect heal entities that BossEffects treats as bosses. Both the ticking
 * and the instant path check the target first. For a boss, they heal by BossEffects.healing of the
 * amplifier and a scale, then cancel the vanilla effect. Non-bosses fall through to vanilla.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.ruin.BossEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.effect.HealOrHarmMobEffect")
public abstract class HealOrHarmMobEffectMixin {
    @Inject(method = "applyEffectTick", at = @At("HEAD"), cancellable = true)
    private void singulo$bossHealsOnTick(
            ServerLevel level,
            LivingEntity entity,
            int amplifier,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (!BossEffects.isBoss(entity)) return;
        // The ticking path has no scale argument, so it heals at a fixed scale of 1.0.
        entity.heal(BossEffects.healing(amplifier, 1.0));
        // True stands in for the vanilla method's boolean result.
        cir.setReturnValue(true);
    }

    @Inject(method = "applyInstantenousEffect", at = @At("HEAD"), cancellable = true)
    private void singulo$bossHealsInstantly(
            ServerLevel level,
            @Nullable Entity source,
            @Nullable Entity cause,
            LivingEntity entity,
            int amplifier,
            double scale,
            CallbackInfo ci
    ) {
        if (!BossEffects.isBoss(entity)) return;
        // The instant path passes its own scale through.
        entity.heal(BossEffects.healing(amplifier, scale));
        ci.cancel();
    }
}
