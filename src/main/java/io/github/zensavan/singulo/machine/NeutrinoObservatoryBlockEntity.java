package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Watches for neutrinos while it is powered: it spends {@link #COST} FE a tick and is lit while it does. */
public class NeutrinoObservatoryBlockEntity extends LegacyBlockEntity {
    public static final int COST = 512;

    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(100_000, 100_000, 0, this::setChanged);

    public NeutrinoObservatoryBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.NEUTRINO_OBSERVATORY.get(), pos, state);
    }

    public SinguloEnergyStorage energy() {
        return energy;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, NeutrinoObservatoryBlockEntity observatory) {
        boolean observing = observatory.energy.consume(COST);
        if (state.hasProperty(AbstractMachineBlock.LIT) && state.getValue(AbstractMachineBlock.LIT) != observing) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, observing), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        energy.saveGeneration(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energy.loadGeneration(tag);
    }
}
