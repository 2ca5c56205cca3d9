/*
 * Attaches a sunlight snapshot to each Sodium LevelSlice. After each copyData, the slice asks
 * RayleighSky for a fresh snapshot of its level and bumps a counter; both are read back through
 * SodiumRayleighView.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.client.SodiumRayleighView;
import io.github.zensavan.singulo.ruin.lab.RayleighSky;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rayleigh Lab: copy a sunlight snapshot into Sodium's world slice and count each copy. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
public abstract class SodiumRayleighSliceMixin implements SodiumRayleighView {

    @Shadow @Final private ClientLevel level;

    /**
     * Null until the first copyData returns.
     */
    @Unique private RayleighSky.LightSnapshot singulo$sunlight;
    @Unique private long singulo$epoch;

    @Inject(method = "copyData", at = @At("RETURN"))
    private void singulo$capture(@Coerce Object ignored, CallbackInfo ci) {
        singulo$sunlight = RayleighSky.snapshot(level);
        // Rises by one per copy, so a reader holding an older value can see that the snapshot has
        // been replaced since.
        singulo$epoch++;
    }

    @Override public RayleighSky.LightSnapshot singulo$sunlight() { return singulo$sunlight; }
    @Override public long singulo$lightEpoch() { return singulo$epoch; }
}
