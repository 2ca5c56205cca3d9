package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.machine.EnergyBufferBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The gravitational-wave detector's block entity. It takes power from cables into its buffer,
 * which is all that automation sees of it.
 */
public class GravitationalWaveDetectorBlockEntity extends EnergyBufferBlockEntity {
    /** Energy the buffer holds. */
    static final int CAPACITY = 100_000;
    /** Energy accepted per transfer. */
    static final int MAX_INSERT = 2_000;

    public GravitationalWaveDetectorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.GRAVITATIONAL_WAVE_DETECTOR.get(), pos, state, CAPACITY, MAX_INSERT, 0);
    }
}
