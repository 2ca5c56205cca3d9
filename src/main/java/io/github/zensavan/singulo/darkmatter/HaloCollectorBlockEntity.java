package io.github.zensavan.singulo.darkmatter;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The halo collector's block entity: a power buffer and the tank that automation reaches on
 * every side.
 */
public class HaloCollectorBlockEntity extends LegacyBlockEntity {
    /** Millibuckets the tank holds. */
    static final int TANK_CAPACITY = 16_000;
    /** Energy the buffer holds. */
    static final int CAPACITY = 100_000;
    /** Energy accepted per transfer. */
    static final int MAX_INSERT = 2_000;

    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(CAPACITY, MAX_INSERT, 0, this::setChanged);
    private final TransactionalFluidTank tank = new TransactionalFluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };

    public HaloCollectorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.HALO_COLLECTOR.get(), pos, state);
    }

    /** The power buffer. */
    public SinguloEnergyStorage energy() {
        return energy;
    }

    /** The tank as automation sees it. */
    public TransactionalFluidTank automationFluids() {
        return tank;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        energy.saveGeneration(tag);
        tag.put("tank", NbtCompat.writeTank(tank, registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        energy.loadGeneration(tag);
        NbtCompat.readTank(tank, registries, tag.getCompoundOrEmpty("tank"));
    }
}
