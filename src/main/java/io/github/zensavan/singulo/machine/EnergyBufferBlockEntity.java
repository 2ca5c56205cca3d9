package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block whose only saved state is its power buffer, which cables reach on every side; what the
 * block does with the energy, if anything, is its subclass's.
 */
public abstract class EnergyBufferBlockEntity extends LegacyBlockEntity {
    protected final SinguloEnergyStorage energy;

    protected EnergyBufferBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int capacity,
            int maxInsert, int maxExtract) {
        super(type, pos, state);
        energy = new SinguloEnergyStorage(capacity, maxInsert, maxExtract, this::setChanged);
    }

    /** The power buffer. */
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
