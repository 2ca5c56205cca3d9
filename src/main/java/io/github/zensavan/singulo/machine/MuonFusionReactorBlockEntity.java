/*
 * Runs a generator that burns one catalyst item at a time, turning water and time into energy and
 * leaving a spent catalyst behind. Each server tick goes through serverTick into tick. That first
 * updates the standby state from how full the energy buffer is. It then starts a new burn if none
 * is running, advances the current burn while water and output speed allow, pushes energy to
 * neighbours and syncs the block's LIT state. The menu reads live values through slotsData. Pipes
 * and automation see slot 0 as insert-only and slot 1 as extract-only.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.data.ConfiguredFluidTank;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.pipe.PipeInputOnly;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

public class MuonFusionReactorBlockEntity extends LegacyBlockEntity
        implements MenuProvider, AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, GeneratorSlotsMenu.Owner, PipeInputOnly {
    /**
     * Catalyst uses spent per burn tick; burnTicks divides a stack's remaining uses by this,
     * rounding up.
     */
    public static final int USES_PER_TICK = 2;
    /** Every N burn ticks one unit of water is consumed. */
    public static final int WATER_INTERVAL = 4;
    static final int PUSH_PER_TICK = 20_000;

    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(400_000, 0, PUSH_PER_TICK, this::setChanged);
    /**
     * Accepts only water; the capacity comes from a supplier each time it is needed, and every
     * change marks the block entity dirty so it is saved.
     */
    private final TransactionalFluidTank tank = new ConfiguredFluidTank(() -> PackBalance.dedicatedTank(8_000),
            stack -> stack.getFluid().isSame(Fluids.WATER)) {
        @Override
        protected void onContentsChanged() {
            MuonFusionReactorBlockEntity.this.setChanged();
        }
    };
    /**
     * Slot 0 holds fresh catalyst and slot 1 spent catalyst; isItemValid enforces that split for
     * any caller using this handler directly, such as the menu.
     */
    private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.is(slot == 0 ? catalyst() : spent());
        }

        @Override
        protected void onContentsChanged(int slot) {
            MuonFusionReactorBlockEntity.this.setChanged();
        }
    };
    /**
     * Restricted view for automation: inserts go only into slot 0 and extracts come only from slot
     * 1, so pipes cannot pull fresh catalyst or fill the output slot.
     */
    private final IItemHandler automation = new IItemHandler() {
        @Override
        public int getSlots() {
            return 2;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return slot == 0 ? items.insertItem(0, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot == 1 ? items.extractItem(1, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return items.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == 0 && items.isItemValid(0, stack);
        }
    };

    /**
     * Ticks left in the current burn; 0 means idle.
     */
    private int burn;
    /**
     * Length of the current burn when it started, used only as the denominator of the progress
     * value sent to the menu.
     */
    private int burnTotal;
    /**
     * Energy generated this tick, reset to 0 at the start of every tick.
     */
    private double rate;
    /** Set when the energy buffer is nearly full; cleared once it drops below 75%. */
    private boolean standby;

    public MuonFusionReactorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.MUON_FUSION_REACTOR.get(), pos, state);
    }

    static Item catalyst() {
        return BuiltInRegistries.ITEM.getValue(Singulo.id("muon_catalyst"));
    }

    static Item spent() {
        return BuiltInRegistries.ITEM.getValue(Singulo.id("spent_muon_catalyst"));
    }

    public SinguloEnergyStorage energy() {
        return energy;
    }

    public TransactionalFluidTank tank() {
        return tank;
    }

    public IItemHandler automationItems() {
        return automation;
    }

    public ItemStackHandler items() {
        return items;
    }

    public int burn() {
        return burn;
    }

    /**
     * Raising burnTotal alongside burn keeps the menu's progress value at or below 1000.
     */
    public void setBurnForTest(int ticks) {
        burn = ticks;
        burnTotal = Math.max(burnTotal, ticks);
    }

    /** Burn ticks needed to spend the catalyst's remaining uses, at least one. */
    public static int burnTicks(ItemStack stack) {
        // Example: 5 remaining uses gives (5 + 1) / 2 = 3 ticks, and 0 uses still gives 1. Adding
        // in long keeps the round-up from overflowing int.
        return Math.max(1, (int) ((UsesHelper.remaining(stack) + USES_PER_TICK - 1L) / USES_PER_TICK));
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MuonFusionReactorBlockEntity entity) {
        entity.tick(level, pos, state);
    }

    private void tick(Level level, BlockPos pos, BlockState state) {
        // Cleared first so an idle tick reports zero output and turns the block unlit.
        rate = 0.0;
        double speed = ServerConfig.FUSION_REACTOR_OUTPUT.get() * ServerConfig.GENERATOR_OUTPUT_MULTIPLIER.get();
        // The adjusted speed returned here gates both starting and continuing a burn; at 0 or
        // below nothing happens.
        speed = energy.prepareGeneration(speed);
        double fill = (double) energy.getEnergyStored() / energy.getMaxEnergyStored();
        // Hysteresis: standby begins at 98% fill and ends below 75%, so with 400,000 capacity it
        // switches on at 392,000 and off below 300,000.
        if (standby ? fill < 0.75 : fill >= 0.98) {
            standby = !standby;
        }

        // A new catalyst is taken only when idle, with at least 1 unit of water and a simulated
        // insert showing the output slot can take a spent catalyst.
        if (speed > 0 && !standby && burn <= 0
                && items.getStackInSlot(0).is(catalyst())
                && tank.getFluidAmount() >= 1
                && items.insertItem(1, new ItemStack(spent()), true).isEmpty()) {
            ItemStack catalyst = items.extractItem(0, 1, false);
            burn = burnTicks(catalyst);
            burnTotal = burn;
        }

        // When speed, water or standby blocks progress, burn is kept as it is, and the burn
        // resumes later instead of being lost.
        if (speed > 0 && !standby && burn > 0 && tank.getFluidAmount() >= 1) {
            // Water is drained on burn values divisible by 4. A 12-tick burn drains at 12, 8 and
            // 4, which is 3 units in all.
            if (burn % WATER_INTERVAL == 0) {
                tank.drain(1, IFluidHandler.FluidAction.EXECUTE);
            }
            rate = speed;
            energy.generateRate(rate);
            // Decrement first, so the spent catalyst is produced on the tick the burn reaches
            // zero.
            if (--burn == 0) {
                items.insertItem(1, new ItemStack(spent()), false);
            }
        }

        // Runs every tick, even while idle or in standby, so stored energy keeps flowing out.
        energy.pushToNeighbors(level, pos, energy.exportLimit());
        boolean lit = rate > 0;
        // Only writes the block state when LIT actually differs, which avoids a block update on
        // every tick.
        if (state.getValue(AbstractMachineBlock.LIT) != lit) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    @Override
    public SyncedInts slotsData() {
        // Each index is computed when read. The progress value is burn per mille of burnTotal,
        // rounded up, for example burn 3 of 12 gives 250, and -1 means idle. The rate is also
        // split across two ints for full precision.
        return SyncedInts.server(GeneratorSlotsMenu.COUNT, i -> switch (i) {
            case GeneratorSlotsMenu.D_RATE_X100 -> Math.clamp(Math.round(rate * 100.0), 0, Integer.MAX_VALUE);
            case GeneratorSlotsMenu.D_ENERGY -> energy.getEnergyStored();
            case GeneratorSlotsMenu.D_CAPACITY -> energy.getMaxEnergyStored();
            case GeneratorSlotsMenu.D_FLUID -> tank.getFluidAmount();
            case GeneratorSlotsMenu.D_FLUID_CAP -> tank.getCapacity();
            case GeneratorSlotsMenu.D_EXTRA -> burn > 0 ? (int) Math.ceil(1000.0 * burn / Math.max(1, burnTotal)) : -1;
            case GeneratorSlotsMenu.D_STANDBY -> standby ? 1 : 0;
            case GeneratorSlotsMenu.D_RATE_WHOLE -> (int) rate;
            case GeneratorSlotsMenu.D_RATE, GeneratorSlotsMenu.D_RATE + 1 -> SyncedInts.doubleWord(rate, i - GeneratorSlotsMenu.D_RATE);
            default -> 0;
        });
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new GeneratorSlotsMenu(id, inventory, worldPosition, 1, items, slotsData());
    }

    @Override
    public void openMenu(ServerPlayer player) {
        // Writes the position and the same 1 that createMenu passes to GeneratorSlotsMenu, so both
        // sides build the menu with matching arguments.
        player.openMenu(this, buffer -> {
            buffer.writeBlockPos(worldPosition);
            buffer.writeVarInt(1);
        });
    }

    @Override
    public void onBroken(Level level) {
        // Drops both item slots; water and stored energy are not dropped.
        for (int i = 0; i < items.getSlots(); i++) {
            Block.popResource(level, worldPosition, items.getStackInSlot(i));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Standby and rate are not saved: rate is recomputed every tick, and standby restarts
        // false and is set again on the first tick if the buffer is still at or above 98%.
        energy.saveGeneration(tag);
        tag.put("tank", NbtCompat.writeTank(tank, registries, new CompoundTag()));
        tag.put("items", NbtCompat.serialize(items, registries));
        tag.putInt("burn", burn);
        tag.putInt("burn_total", burnTotal);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energy.loadGeneration(tag);
        NbtCompat.readTank(tank, registries, tag.getCompoundOrEmpty("tank"));
        // Without an items entry, the current slot contents are kept.
        if (tag.contains("items")) {
            NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
        }
        burn = tag.getIntOr("burn", 0);
        // Without burn_total, burnTotal becomes the larger of burn and 12,000, which keeps the
        // progress value at or below 1000.
        burnTotal = tag.contains("burn_total") ? tag.getIntOr("burn_total", 0) : Math.max(burn, 12_000);
    }

    public ResourceHandler<ItemResource> transferItems() {
        // The two predicates allow slot 0 and slot 1 respectively, matching the split used by the
        // automation view.
        return new ItemTransferView(items, (slot, resource) -> slot == 0, (slot, resource) -> slot == 1);
    }
}
