/*
 * Links a panel's life in the world to RayleighSky. The panel registers when it loads and
 * unregisters on chunk unload or removal. When its block state changes, it reports the change so
 * the light field is rebuilt.
 */
package io.github.zensavan.singulo.ruin.lab;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps the panel registered with {@link RayleighSky} while it is loaded and
 * tells it when the panel's block state changes.
 */
public class RayleighPanelBlockEntity extends LegacyBlockEntity {
    public RayleighPanelBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.RAYLEIGH_PANEL.get(), pos, state);
    }

    @Override
    public void setBlockState(BlockState state) {
        // Block states are shared instances, so an identity test is enough to tell a real change.
        // Re-setting the same state triggers no rebuild.
        boolean stateChanged = getBlockState() != state;
        super.setBlockState(state);
        if (stateChanged && level != null) RayleighSky.changed(level, worldPosition);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null) {
            RayleighSky.register(level, worldPosition);
            // Asks the light engine to recheck the panel's position once the panel is in the
            // field.
            level.getLightEngine().checkBlock(worldPosition);
        }
    }

    @Override
    public void onChunkUnloaded() {
        if (level != null) RayleighSky.unregister(level, worldPosition);
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        if (level != null) RayleighSky.unregister(level, worldPosition);
        super.setRemoved();
    }
}
