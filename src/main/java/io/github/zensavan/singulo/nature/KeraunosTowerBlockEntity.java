package io.github.zensavan.singulo.nature;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The keraunos tower's block entity: its power buffer, which cables draw from on every side.
 */
public class KeraunosTowerBlockEntity extends LegacyBlockEntity {
    /** Energy the buffer holds. */
    static final int CAPACITY = 1_000_000;
    /** Energy given per transfer. */
    static final int MAX_EXTRACT = 10_000;

    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(CAPACITY, 0, MAX_EXTRACT, this::setChanged);

    public KeraunosTowerBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.KERAUNOS_TOWER.get(), pos, state);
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
