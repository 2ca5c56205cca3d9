package io.github.zensavan.singulo.ruin.lab;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LayerLightEventListener;

/**
 * Wraps a light layer so that each queried light value is at least the
 * Rayleigh light from {@link RayleighSky}. Everything but the level query
 * passes straight through to the wrapped layer.
 */
public record RayleighLightListener(Level level, LayerLightEventListener nativeLight) implements LayerLightEventListener {
    @Override
    public int getLightValue(BlockPos pos) {
        // The larger value wins, so Rayleigh light never dims native light and never adds to it:
        // native 9 and Rayleigh 12 give 12.
        return Math.max(nativeLight.getLightValue(pos), RayleighSky.light(level, pos));
    }

    // ---- passthroughs ----

    @Override
    public DataLayer getDataLayerData(SectionPos pos) {
        // Returns native data only; the Rayleigh boost shows up only through getLightValue.
        return nativeLight.getDataLayerData(pos);
    }

    @Override
    public void checkBlock(BlockPos pos) {
        // Updates reach only the native engine; the Rayleigh field is rebuilt on its own by
        // RayleighSky.
        nativeLight.checkBlock(pos);
    }

    @Override
    public boolean hasLightWork() {
        return nativeLight.hasLightWork();
    }

    @Override
    public int runLightUpdates() {
        return nativeLight.runLightUpdates();
    }

    @Override
    public void updateSectionStatus(SectionPos pos, boolean sectionIsEmpty) {
        nativeLight.updateSectionStatus(pos, sectionIsEmpty);
    }

    @Override
    public void setLightEnabled(ChunkPos pos, boolean lightEnabled) {
        nativeLight.setLightEnabled(pos, lightEnabled);
    }

    @Override
    public void propagateLightSources(ChunkPos pos) {
        nativeLight.propagateLightSources(pos);
    }
}
