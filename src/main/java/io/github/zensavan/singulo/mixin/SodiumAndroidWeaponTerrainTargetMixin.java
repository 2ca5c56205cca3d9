/*
 * When Sodium is present, translucent terrain passes are sent to the render target
 * AndroidWeaponLight supplies. Opaque passes, and translucent ones where that target is null, keep
 * Sodium's own choice.
 */
package io.github.zensavan.singulo.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.zensavan.singulo.client.AndroidWeaponLight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass", remap = false)
abstract class SodiumAndroidWeaponTerrainTargetMixin {
    @Shadow public abstract boolean isTranslucent();

    @Inject(method = "getTarget", at = @At("HEAD"), cancellable = true, require = 0)
    private void singulo$weaponTerrainTarget(CallbackInfoReturnable<RenderTarget> cir) {
        if (this.isTranslucent()) {
            RenderTarget target = AndroidWeaponLight.terrainTarget();
            if (target != null) cir.setReturnValue(target);
        }
    }
}
