/*
 * Sends translucent terrain into a render target supplied by AndroidWeaponLight when one exists.
 * The other layer groups always keep their vanilla output target.
 */
package io.github.zensavan.singulo.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.zensavan.singulo.client.AndroidWeaponLight;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkSectionLayerGroup.class)
abstract class AndroidWeaponTerrainTargetMixin {
    @Inject(method = "outputTarget", at = @At("HEAD"), cancellable = true)
    private void singulo$weaponTerrainTarget(CallbackInfoReturnable<RenderTarget> returnValue) {
        if ((Object) this != ChunkSectionLayerGroup.TRANSLUCENT) return;
        RenderTarget target = AndroidWeaponLight.terrainTarget();
        // A null target means no redirect is active, so nothing is set and the vanilla method
        // picks the target.
        if (target != null) returnValue.setReturnValue(target);
    }
}
