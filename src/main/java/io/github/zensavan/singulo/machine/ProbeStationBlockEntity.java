package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The automatic probe's station: it runs on its catalyst and {@link #COST} FE a tick. */
public class ProbeStationBlockEntity extends CatalystDeviceBlockEntity {
    /** FE per running tick. */
    public static final int COST = 1_024;

    public ProbeStationBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.PROBE_STATION.get(), Kind.PROBE_STATION, 200_000, pos, state);
    }

    @Override
    protected int energyPerTick() {
        return COST;
    }
}
