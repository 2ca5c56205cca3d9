/*
 * Turns liquid nitrogen from its tank into stored FE each server tick and pushes that energy to
 * neighbouring blocks. Each tick first pours a filled cartridge from slot 0 into the tank, then
 * decides whether to generate: a hysteresis flag stops generation once the buffer is 98% full and
 * restarts it below 75%. Fuel is counted in fractional mB; the tank is drained in whole mB and the
 * unused remainder is kept in carry, which is saved along with the tank, items and buffer. The
 * rate from the last tick drives the lit block state and the synced menu values.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.data.ConfiguredFluidTank;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.pipe.PipeInputOnly;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Expands liquid nitrogen back into power: up to {@code cryoTurbineOutput} FE a tick at
 * {@link #FE_PER_MB} per mB. Nitrogen comes by pipe or in coolant cartridges, which are emptied
 * into the tank from the input slot and left in the output slot.
 */
public class CryogenicTurbineBlockEntity extends LegacyBlockEntity implements MenuProvider,
        AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, GeneratorSlotsMenu.Owner, PipeInputOnly {
    /** FE won back from one mB of liquid nitrogen. */
    public static final double FE_PER_MB = 450;
    /**
     * Cap on FE handed to neighbours per tick; it is the buffer's extract limit.
     */
    static final int PUSH_PER_TICK = 20_000;

    /**
     * Capacity 200,000 FE with an insert limit of 0, so neighbours cannot push energy in; each
     * change marks the block entity dirty.
     */
    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(200_000, 0, PUSH_PER_TICK, this::setChanged);
    /**
     * The capacity comes from PackBalance's dedicated-tank value for 8,000, and the filter rejects
     * every fluid except liquid nitrogen.
     */
    private final TransactionalFluidTank tank = new ConfiguredFluidTank(() -> PackBalance.dedicatedTank(8_000),
            stack -> stack.getFluid().isSame(SinguloFluids.get("liquid_nitrogen"))) {
        @Override
        protected void onContentsChanged() {
            CryogenicTurbineBlockEntity.this.setChanged();
        }
    };
    /**
     * Slot 0 holds filled cartridges waiting to be poured and slot 1 collects the empties; any
     * slot change marks the block entity dirty.
     */
    private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Filled cartridges in, empty ones out.
            return slot == 0 ? CoolantCartridges.isFilled(stack) : CoolantCartridges.isEmptyCartridge(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /** Nitrogen owed in part-mB; it is drained in whole mB once it reaches one. */
    private double carry;
    /**
     * FE made in the last tick, 0 when nothing was generated; it drives the lit state and the
     * menu's rate values.
     */
    private double rate;
    /**
     * Not saved, so a reloaded turbine starts out generating until the next tick's fill check.
     */
    private boolean standby;

    public CryogenicTurbineBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.CRYOGENIC_TURBINE.get(), pos, state);
    }

    public SinguloEnergyStorage energy() {
        return energy;
    }

    public TransactionalFluidTank tank() {
        return tank;
    }

    /** Cartridges in by slot 0, empties out of slot 1. */
    public ResourceHandler<ItemResource> transferItems() {
        return new ItemTransferView(items, (slot, resource) -> slot == 0, (slot, resource) -> slot == 1);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CryogenicTurbineBlockEntity turbine) {
        turbine.tick(level, pos, state);
    }

    private void tick(Level level, BlockPos pos, BlockState state) {
        // Pouring first lets nitrogen from a cartridge fuel this same tick.
        emptyCartridge();
        rate = 0;
        double output = energy.prepareGeneration(PackBalance.value(ServerConfig.CRYO_TURBINE_OUTPUT)
                * PackBalance.value(ServerConfig.GENERATOR_OUTPUT_MULTIPLIER));
        double fill = (double) energy.getEnergyStored() / energy.getMaxEnergyStored();
        // Hysteresis keeps the turbine from flickering on and off around one threshold: it enters
        // standby at 98% full and only leaves it below 75% full.
        if (standby ? fill < 0.75 : fill >= 0.98) {
            standby = !standby;
        }
        if (!standby && output > 0) {
            // The least of the output, the free buffer and the nitrogen on hand (with what is owed).
            double mb = Math.min(Math.min(output, energy.getMaxEnergyStored() - energy.getEnergyStored()) / FE_PER_MB,
                    tank.getFluidAmount() + carry);
            // mb is 0 when the buffer is full or the tank and carry are both empty, so nothing is
            // drained or generated.
            if (mb > 0) {
                // Example: with carry 0 and a 200 FE output, mb is 0.444, carry drops to -0.444,
                // one whole mB is drained, and carry becomes 0.556 for later ticks to spend
                // without draining again.
                carry -= mb;
                // Only the part of mb that carry could not cover is drained, rounded up to whole
                // mB; a positive carry drains nothing.
                int drained = (int) Math.ceil(Math.max(0, -carry));
                carry += drained;
                if (drained > 0) {
                    tank.drain(drained, IFluidHandler.FluidAction.EXECUTE);
                }
                // Energy is credited from the fractional mb, not from the whole mB drained, so the
                // rounding surplus is kept in carry rather than lost.
                rate = mb * FE_PER_MB;
                energy.generateRate(rate);
            }
        }
        // Pushing happens even in standby, so a full buffer keeps emptying into neighbours.
        energy.pushToNeighbors(level, pos, energy.exportLimit());
        boolean lit = rate > 0;
        // The block is only rewritten when the lit value actually changes, and only if the block
        // has that property.
        if (state.hasProperty(AbstractMachineBlock.LIT) && state.getValue(AbstractMachineBlock.LIT) != lit) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /** Pours one filled cartridge into the tank when the whole load fits and its empty has room. */
    private void emptyCartridge() {
        ItemStack cartridge = items.getStackInSlot(0);
        if (!CoolantCartridges.isFilled(cartridge)) {
            return;
        }
        FluidStack load = new FluidStack(SinguloFluids.get("liquid_nitrogen"), CoolantCartridges.AMOUNT);
        // Both the fill and the empty-cartridge insert are simulated first, so nothing happens
        // unless the whole load and its empty both fit; a partial pour would lose the remainder.
        if (tank.fill(load, IFluidHandler.FluidAction.SIMULATE) == CoolantCartridges.AMOUNT
                && items.insertItem(1, new ItemStack(CoolantCartridges.empty()), true).isEmpty()) {
            tank.fill(load, IFluidHandler.FluidAction.EXECUTE);
            items.extractItem(0, 1, false);
            items.insertItem(1, new ItemStack(CoolantCartridges.empty()), false);
        }
    }

    @Override
    public SyncedInts slotsData() {
        return SyncedInts.server(GeneratorSlotsMenu.COUNT, i -> switch (i) {
            // The rate is sent ×100 as an int so the screen can show two decimals; clamping keeps
            // very large rates from overflowing.
            case GeneratorSlotsMenu.D_RATE_X100 -> (int) Math.clamp(Math.round(rate * 100.0), 0, Integer.MAX_VALUE);
            case GeneratorSlotsMenu.D_ENERGY -> energy.getEnergyStored();
            case GeneratorSlotsMenu.D_CAPACITY -> energy.getMaxEnergyStored();
            case GeneratorSlotsMenu.D_FLUID -> tank.getFluidAmount();
            case GeneratorSlotsMenu.D_FLUID_CAP -> tank.getCapacity();
            case GeneratorSlotsMenu.D_STANDBY -> standby ? 1 : 0;
            case GeneratorSlotsMenu.D_RATE_WHOLE -> (int) rate;
            // The double rate is split across two synced ints, selected by the offset 0 or 1 from
            // D_RATE.
            case GeneratorSlotsMenu.D_RATE, GeneratorSlotsMenu.D_RATE + 1 ->
                    SyncedInts.doubleWord(rate, i - GeneratorSlotsMenu.D_RATE);
            default -> 0;
        });
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new GeneratorSlotsMenu(id, inventory, worldPosition, GeneratorSlotsMenu.KIND_TURBINE, items, slotsData());
    }

    @Override
    public void openMenu(ServerPlayer player) {
        // The client reads the position and the menu kind from this buffer.
        player.openMenu(this, buf -> {
            buf.writeBlockPos(worldPosition);
            buf.writeVarInt(GeneratorSlotsMenu.KIND_TURBINE);
        });
    }

    @Override
    public void onBroken(Level level) {
        for (int i = 0; i < items.getSlots(); i++) {
            // Drops the contents of both cartridge slots where the block stood.
            Block.popResource(level, worldPosition, items.getStackInSlot(i));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        energy.saveGeneration(tag);
        tag.put("tank", NbtCompat.writeTank(tank, registries, new CompoundTag()));
        tag.put("items", NbtCompat.serialize(items, registries));
        // Saving the fractional carry keeps part-mB of already-drained nitrogen from being lost or
        // drained twice across a reload.
        tag.putDouble("carry", carry);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energy.loadGeneration(tag);
        NbtCompat.readTank(tank, registries, tag.getCompoundOrEmpty("tank"));
        NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
        carry = tag.getDoubleOr("carry", 0);
    }
}
