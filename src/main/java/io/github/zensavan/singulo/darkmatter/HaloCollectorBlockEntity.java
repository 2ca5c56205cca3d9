package io.github.zensavan.singulo.darkmatter;

import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The halo collector's block entity: a power buffer and the tank that automation reaches on
 * every side.
 */
public class HaloCollectorBlockEntity extends PoweredTankBlockEntity {
    /** Millibuckets the tank holds before the server's dedicated tank multiplier. */
    static final int TANK_CAPACITY = 16_000;

    public HaloCollectorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.HALO_COLLECTOR.get(), pos, state, TANK_CAPACITY);
    }

    /** The tank as automation sees it. */
    public TransactionalFluidTank automationFluids() {
        return tank();
    }
}
