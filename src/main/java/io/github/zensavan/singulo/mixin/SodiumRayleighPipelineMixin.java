/*
 * Wraps each light pipeline that Sodium's LightPipelineProvider builds in a
 * SodiumRayleighPipeline. The wrapper is given the same light cache, the light mode and the
 * original pipeline.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.client.SodiumRayleighPipeline;

import java.util.EnumMap;

import net.caffeinemc.mods.sodium.client.model.light.LightMode;
import net.caffeinemc.mods.sodium.client.model.light.LightPipeline;
import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rayleigh Lab: Sodiumの平均化光メッシュをブロック/太陽チャンネルに分離する。
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.model.light.LightPipelineProvider", remap = false)
public abstract class SodiumRayleighPipelineMixin {

    @Shadow @Final private EnumMap<LightMode, LightPipeline> lighters;

    /**
     * Injecting at RETURN means the constructor has already filled lighters, so every mode present
     * gets wrapped.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void singulo$separateSky(LightDataAccess lightCache, CallbackInfo ci) {
        // replaceAll keeps the key set and swaps only the values, so a lookup by LightMode returns
        // the wrapper.
        lighters.replaceAll((mode, inner) -> new SodiumRayleighPipeline(lightCache, mode, inner));
    }
}
