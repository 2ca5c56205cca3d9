package io.github.zensavan.singulo.nature;

import io.github.zensavan.singulo.machine.EnergyBufferBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The keraunos tower's block entity: its power buffer, which cables draw from on every side.
 */
public class KeraunosTowerBlockEntity extends EnergyBufferBlockEntity {
    /** Energy the buffer holds. */
    static final int CAPACITY = 1_000_000;
    /** Energy given per transfer. */
    static final int MAX_EXTRACT = 10_000;

    public KeraunosTowerBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.KERAUNOS_TOWER.get(), pos, state, CAPACITY, 0, MAX_EXTRACT);
    }
}
