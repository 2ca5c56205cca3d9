package io.github.zensavan.singulo.darkmatter;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The gravitational containment tank's block entity: a large tank with a power buffer, both
 * offered to automation on every side.
 */
public class ContainmentTankBlockEntity extends PoweredTankBlockEntity {
    /** Millibuckets the tank holds before the server's dedicated tank multiplier. */
    static final int TANK_CAPACITY = 64_000;

    public ContainmentTankBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.CONTAINMENT_TANK.get(), pos, state, TANK_CAPACITY);
    }
}
