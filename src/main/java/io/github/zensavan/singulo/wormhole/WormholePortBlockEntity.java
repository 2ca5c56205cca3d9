package io.github.zensavan.singulo.wormhole;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * A port beside a wormhole mouth. What automation puts into it (energy, items, fluids) is sent
 * through the wormhole to the port beside the partner mouth, where automation can take it out;
 * energy that arrives is also pushed on to the neighbours. Each side keeps what it sends apart
 * from what it received, so nothing bounces back and forth.
 */
public class WormholePortBlockEntity extends LegacyBlockEntity {
    /** FE each direction can hold. */
    public static final int ENERGY_CAPACITY = 1_000_000;
    /** Item slots each direction has. */
    public static final int SLOTS = 9;
    /** mB each direction can hold. */
    public static final int TANK_CAPACITY = 16_000;

    private static final Map<Level, Set<WormholePortBlockEntity>> LOADED = new HashMap<>();

    private final SinguloEnergyStorage energyOut = new SinguloEnergyStorage(ENERGY_CAPACITY, ENERGY_CAPACITY, ENERGY_CAPACITY, this::setChanged);
    private final SinguloEnergyStorage energyIn = new SinguloEnergyStorage(ENERGY_CAPACITY, ENERGY_CAPACITY, ENERGY_CAPACITY, this::setChanged);
    private final TransactionalItemStackHandler itemsOut = handler();
    private final TransactionalItemStackHandler itemsIn = handler();
    private final TransactionalFluidTank tankOut = new TransactionalFluidTank(TANK_CAPACITY);
    private final TransactionalFluidTank tankIn = new TransactionalFluidTank(TANK_CAPACITY);

    private final EnergyHandler energy = new EnergyHandler() {
        @Override
        public long getAmountAsLong() {
            return energyIn.getAmountAsLong();
        }

        @Override
        public long getCapacityAsLong() {
            return energyIn.getCapacityAsLong();
        }

        @Override
        public int insert(int amount, TransactionContext transaction) {
            return energyOut.insert(amount, transaction);
        }

        @Override
        public int extract(int amount, TransactionContext transaction) {
            return energyIn.extract(amount, transaction);
        }
    };
    private final ResourceHandler<ItemResource> items = new Through<>(itemsIn, itemsOut, true, ItemResource.EMPTY);
    private final ResourceHandler<FluidResource> fluids = new Through<>(tankIn, tankOut, true, FluidResource.EMPTY);
    private final ResourceHandler<FluidResource> pipeFluids = new Through<>(tankIn, tankOut, false, FluidResource.EMPTY);

    public WormholePortBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.WORMHOLE_PORT.get(), pos, state);
    }

    private TransactionalItemStackHandler handler() {
        return new TransactionalItemStackHandler(SLOTS) {
            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
            }
        };
    }

    /** Drops every port of a level that is closing. */
    public static void forgetLevel(Level level) {
        LOADED.remove(level);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) {
            LOADED.computeIfAbsent(level, key -> new LinkedHashSet<>()).add(this);
        }
    }

    @Override
    public void onChunkUnloaded() {
        unregister();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        unregister();
        super.setRemoved();
    }

    private void unregister() {
        if (level != null && LOADED.get(level) != null) {
            LOADED.get(level).remove(this);
        }
    }

    /** Energy in goes through the wormhole; energy out is what came through. */
    public EnergyHandler energy() {
        return energy;
    }

    /** Items in go through the wormhole; items out are what came through. */
    public ResourceHandler<ItemResource> transferItems() {
        return items;
    }

    /** Fluids in go through the wormhole; fluids out are what came through. */
    public ResourceHandler<FluidResource> fluids() {
        return fluids;
    }

    /**
     * The side a pipe network delivers into: it takes fluid for the wormhole but shows nothing to
     * take, so a network never pulls back out what it just sent.
     */
    public ResourceHandler<FluidResource> pipeFluids() {
        return pipeFluids;
    }

    /** The port beside the partner of the mouth this port touches, when both are loaded. */
    private @Nullable WormholePortBlockEntity remote() {
        if (level == null) {
            return null;
        }
        for (Direction side : Direction.values()) {
            if (level.getBlockEntity(worldPosition.relative(side)) instanceof WormholeMouthBlockEntity mouth) {
                WormholeMouthBlockEntity partner = mouth.partner();
                if (partner == null || !partner.open() || !mouth.open() || partner.getLevel() == null) {
                    continue;
                }
                for (Direction otherSide : Direction.values()) {
                    if (partner.getLevel().getBlockEntity(partner.getBlockPos().relative(otherSide))
                            instanceof WormholePortBlockEntity port && port != this) {
                        return port;
                    }
                }
            }
        }
        return null;
    }

    /** Each tick: send what was put in through to the partner port, and push arrived energy on. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, WormholePortBlockEntity port) {
        WormholePortBlockEntity remote = port.remote();
        if (remote != null) {
            int sent = remote.energyIn.receiveEnergy(port.energyOut.getEnergyStored(), false);
            port.energyOut.extractEnergy(sent, false);
            for (int slot = 0; slot < SLOTS; slot++) {
                ItemStack left = port.itemsOut.getStackInSlot(slot);
                for (int target = 0; target < SLOTS && !left.isEmpty(); target++) {
                    left = remote.itemsIn.insertItem(target, left, false);
                }
                port.itemsOut.setStackInSlot(slot, left);
            }
            FluidStack fluid = port.tankOut.getFluid();
            if (!fluid.isEmpty()) {
                int filled = remote.tankIn.fill(fluid.copy(), IFluidHandler.FluidAction.EXECUTE);
                port.tankOut.drain(filled, IFluidHandler.FluidAction.EXECUTE);
            }
        }
        port.energyIn.pushToNeighbors(level, pos, port.energyIn.getEnergyStored());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("energy_out", energyOut.getEnergyStored());
        tag.putInt("energy_in", energyIn.getEnergyStored());
        tag.put("items_out", NbtCompat.serialize(itemsOut, registries));
        tag.put("items_in", NbtCompat.serialize(itemsIn, registries));
        tag.put("tank_out", NbtCompat.writeTank(tankOut, registries, new CompoundTag()));
        tag.put("tank_in", NbtCompat.writeTank(tankIn, registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energyOut.restoreEnergy(tag.getIntOr("energy_out", 0));
        energyIn.restoreEnergy(tag.getIntOr("energy_in", 0));
        NbtCompat.deserialize(itemsOut, registries, tag.getCompoundOrEmpty("items_out"));
        NbtCompat.deserialize(itemsIn, registries, tag.getCompoundOrEmpty("items_in"));
        NbtCompat.readTank(tankOut, registries, tag.getCompoundOrEmpty("tank_out"));
        NbtCompat.readTank(tankIn, registries, tag.getCompoundOrEmpty("tank_in"));
    }

    /**
     * One face over the two directions: what is inserted goes to {@code out}, what is shown and
     * extracted comes from {@code in} (or nothing, {@code empty}, when {@code shown} is off).
     */
    private record Through<T extends Resource>(ResourceHandler<T> in, ResourceHandler<T> out, boolean shown, T empty)
            implements ResourceHandler<T> {
        @Override
        public int size() {
            return in.size();
        }

        @Override
        public T getResource(int index) {
            return shown ? in.getResource(index) : empty;
        }

        @Override
        public long getAmountAsLong(int index) {
            return shown ? in.getAmountAsLong(index) : 0;
        }

        @Override
        public long getCapacityAsLong(int index, T resource) {
            return out.getCapacityAsLong(index, resource);
        }

        @Override
        public boolean isValid(int index, T resource) {
            return out.isValid(index, resource);
        }

        @Override
        public int insert(int index, T resource, int amount, TransactionContext transaction) {
            return out.insert(index, resource, amount, transaction);
        }

        @Override
        public int extract(int index, T resource, int amount, TransactionContext transaction) {
            return shown ? in.extract(index, resource, amount, transaction) : 0;
        }
    }
}
