package io.github.zensavan.singulo.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.zensavan.singulo.client.AndroidWeaponLight;
import io.github.zensavan.singulo.client.WeaponTerrainHook;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the terrain draws of the main pass: each one marks {@link WeaponTerrainHook} so that the
 * weapon transparency knows the wrapping applies, and the translucent group is drawn inside the
 * weapon transparency pass that {@link AndroidWeaponLight#beginTerrain} starts (its target comes
 * from {@link AndroidWeaponTerrainTargetMixin}).
 */
@Mixin(LevelRenderer.class)
abstract class AndroidWeaponTerrainMixin {
    /** The draws sit in the main pass's frame-graph lambda, hence the pattern over its synthetic name. */
    @WrapOperation(method = "/^lambda\\$addMainPass\\$/", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;renderGroup(Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;)V"))
    private void singulo$wrapTerrainDraw(ChunkSectionsToRender sections, ChunkSectionLayerGroup group,
            Operation<Void> original) {
        WeaponTerrainHook.onTerrainDraw();
        if (group == ChunkSectionLayerGroup.TRANSLUCENT) AndroidWeaponLight.beginTerrain();
        try {
            original.call(sections, group);
        } finally {
            // Does nothing unless beginTerrain started a pass.
            if (group == ChunkSectionLayerGroup.TRANSLUCENT) AndroidWeaponLight.finishTerrain();
        }
    }
}
