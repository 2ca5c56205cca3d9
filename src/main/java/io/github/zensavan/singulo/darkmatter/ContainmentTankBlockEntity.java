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
 * The gravitational containment tank's block entity: a large tank with a power buffer, both
 * offered to automation on every side.
 */
public class ContainmentTankBlockEntity extends LegacyBlockEntity {
    /** Millibuckets the tank holds. */
    static final int TANK_CAPACITY = 64_000;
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

    public ContainmentTankBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.CONTAINMENT_TANK.get(), pos, state);
    }

    /** The power buffer. */
    public SinguloEnergyStorage energy() {
        return energy;
    }

    /** The contained fluid, filled and drained by automation. */
    public TransactionalFluidTank tank() {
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
