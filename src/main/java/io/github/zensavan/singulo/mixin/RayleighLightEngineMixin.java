/*
 * Hooks the level light engine into RayleighSky. The sky layer listener is wrapped once per engine
 * in a RayleighLightListener, and raw brightness is raised to at least the Rayleigh light at the
 * position. Block checks and chunk light toggles are reported to RayleighSky.changed and
 * chunkChanged. Each hook does nothing when the engine's height accessor is not a Level.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.ruin.lab.RayleighLightAccess;
import io.github.zensavan.singulo.ruin.lab.RayleighLightListener;
import io.github.zensavan.singulo.ruin.lab.RayleighSky;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelLightEngine.class)
public abstract class RayleighLightEngineMixin implements RayleighLightAccess {
    @Shadow
    @Final
    protected LevelHeightAccessor levelHeightAccessor;

    /**
     * Created on the first sky-layer request around the vanilla listener seen then, and cached, so
     * every later request returns the same wrapper.
     */
    @Unique
    private LayerLightEventListener singulo$sky;

    @Override
    public Level singulo$level() {
        // An engine built over a plain height accessor yields null, which turns every hook here
        // into a no-op.
        return levelHeightAccessor instanceof Level level ? level : null;
    }

    @Inject(method = "getLayerListener", at = @At("RETURN"), cancellable = true)
    private void singulo$sky(
            LightLayer layer,
            CallbackInfoReturnable<LayerLightEventListener> cir
    ) {
        Level level = singulo$level();
        // Block-light requests and engines without a Level keep the vanilla listener.
        if (layer != LightLayer.SKY || level == null) return;
        if (singulo$sky == null) {
            singulo$sky = new RayleighLightListener(level, cir.getReturnValue());
        }
        cir.setReturnValue(singulo$sky);
    }

    @Inject(method = "getRawBrightness", at = @At("RETURN"), cancellable = true)
    private void singulo$noon(
            BlockPos pos,
            int ambientDarkness,
            CallbackInfoReturnable<Integer> cir
    ) {
        Level level = singulo$level();
        if (level != null) {
            // Max means Rayleigh light can only brighten. For example, vanilla 4 with Rayleigh 11
            // gives 11, while vanilla 13 stays 13.
            cir.setReturnValue(Math.max(cir.getReturnValue(), RayleighSky.light(level, pos)));
        }
    }

    @Inject(method = "checkBlock", at = @At("HEAD"))
    private void singulo$changed(BlockPos pos, CallbackInfo ci) {
        Level level = singulo$level();
        // Injected at HEAD, so RayleighSky hears of the change before the vanilla engine queues
        // its own recheck.
        if (level != null) RayleighSky.changed(level, pos);
    }

    @Inject(method = "setLightEnabled", at = @At("HEAD"))
    private void singulo$chunk(ChunkPos pos, boolean enablePos, CallbackInfo ci) {
        Level level = singulo$level();
        // The enable flag is ignored; turning light on and turning it off are both reported the
        // same way.
        if (level != null) RayleighSky.chunkChanged(level, pos);
    }
}
