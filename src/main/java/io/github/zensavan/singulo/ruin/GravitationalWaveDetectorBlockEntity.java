package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The gravitational-wave detector's block entity. It takes power from cables into its buffer,
 * which is all that automation sees of it.
 */
public class GravitationalWaveDetectorBlockEntity extends LegacyBlockEntity {
    /** Energy the buffer holds. */
    static final int CAPACITY = 100_000;
    /** Energy accepted per transfer. */
    static final int MAX_INSERT = 2_000;

    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(CAPACITY, MAX_INSERT, 0, this::setChanged);

    public GravitationalWaveDetectorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.GRAVITATIONAL_WAVE_DETECTOR.get(), pos, state);
    }

    /** The power buffer, offered to cables on every side. */
    public SinguloEnergyStorage energy() {
        return energy;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        energy.saveGeneration(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        energy.loadGeneration(tag);
    }
}
