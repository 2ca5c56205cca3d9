package io.github.zensavan.singulo.darkmatter;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.data.ConfiguredFluidTank;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What the dark-matter blocks share: a tank of the block's size, scaled by the server's
 * {@code dedicatedTankMultiplier} as the machines' tanks are, and a power buffer, both offered
 * to automation on every side.
 */
public abstract class PoweredTankBlockEntity extends LegacyBlockEntity {
    /** Energy the buffer holds. */
    static final int CAPACITY = 100_000;
    /** Energy accepted per transfer. */
    static final int MAX_INSERT = 2_000;

    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(CAPACITY, MAX_INSERT, 0, this::setChanged);
    private final TransactionalFluidTank tank;

    protected PoweredTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int tankCapacity) {
        super(type, pos, state);
        tank = new ConfiguredFluidTank(() -> PackBalance.dedicatedTank(tankCapacity), fluid -> true) {
            @Override
            protected void onContentsChanged() {
                setChanged();
            }
        };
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
