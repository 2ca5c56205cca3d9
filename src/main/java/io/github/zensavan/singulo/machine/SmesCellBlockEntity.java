/*
 * A tick first spends energy on the item in the charge slot, then offers what remains to the block
 * in front. Both steps are capped at the entity's rate and draw from one shared store. Sided
 * access goes through two Side views of that store: the front face can only extract, and every
 * other face can only insert. A menu reads energy, capacity and rate through synced values. A save
 * keeps the energy and, only when an item is present, the charge slot.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.energy.ItemCharging;
import io.github.zensavan.singulo.energy.NeighborEnergyOutput;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * A superconducting energy store. It takes energy in on every face but its front and hands it on
 * through the front, pushing into whatever lies there each tick; an item in its charge slot is
 * charged from the store. The {@link Module} is the same store, larger and faster.
 */
public class SmesCellBlockEntity extends LegacyBlockEntity
        implements MenuProvider, AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener {
    public static final int CELL_CAPACITY = 1_000_000;
    public static final int CELL_RATE = 10_000;

    protected final SinguloEnergyStorage energy;
    /**
     * This per-tick cap applies separately to charging and to pushing, so one tick can spend up to
     * twice this amount. For example, a cell holding 50,000 FE at rate 10,000 can put 10,000 into
     * the item and another 10,000 into its neighbour.
     */
    private final int rate;
    /**
     * Only items that ItemCharging reports as chargeable are accepted, and any change marks the
     * block entity changed.
     */
    private final TransactionalItemStackHandler charge = new TransactionalItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return ItemCharging.chargeable(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /** Input only: every face but the front. */
    private final EnergyHandler input = new Side(true);
    /** Output only: the front. */
    private final EnergyHandler output = new Side(false);

    public SmesCellBlockEntity(BlockPos pos, BlockState state) {
        this(SinguloBlockEntities.SMES_CELL.get(), CELL_CAPACITY, CELL_RATE, pos, state);
    }

    protected SmesCellBlockEntity(BlockEntityType<?> type, int capacity, int rate, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.rate = rate;
        // The rate is passed twice, with setChanged given as the store's callback.
        this.energy = new SinguloEnergyStorage(capacity, rate, rate, this::setChanged);
    }

    public SinguloEnergyStorage energy() {
        return energy;
    }

    /** The charge slot for automation. */
    public ResourceHandler<ItemResource> transferItems() {
        return charge;
    }

    private Direction front() {
        BlockState state = getBlockState();
        // A state without FACING falls back to north, so front() always returns a direction.
        return state.hasProperty(AbstractMachineBlock.FACING) ? state.getValue(AbstractMachineBlock.FACING) : Direction.NORTH;
    }

    /** The energy face for {@code side}: the front hands energy out, the others take it in; no side gives the store. */
    public EnergyHandler energyFor(@Nullable Direction side) {
        if (side == null) {
            // A null side means unsided access, which gets the full store with both insert and
            // extract.
            return energy;
        }
        return side == front() ? output : input;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SmesCellBlockEntity cell) {
        cell.tick(level, pos);
    }

    private void tick(Level level, BlockPos pos) {
        if (!charge.getStackInSlot(0).isEmpty()) {
            // The item is offered at most min(rate, stored), so it never draws more than the store
            // holds. Whatever it reports as used is then taken from the store.
            long used = ItemCharging.tick(charge, 0, 0, Math.min(rate, energy.getEnergyStored()));
            energy.consume((int) used);
        }
        BlockPos target = pos.relative(front());
        // This runs after charging, so the item gets first claim on the energy. The supplier's
        // amount is re-read from what is left. The target::equals filter limits pushing to the
        // single neighbour at the front.
        new NeighborEnergyOutput(level, () -> Math.min(rate, energy.getEnergyStored()),
                sent -> energy.consume((int) sent))
                .pushFrom(pos, target::equals);
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Any index other than the three named ones syncs as 0.
        return new SmesMenu(id, inventory, worldPosition, charge, SyncedInts.server(SmesMenu.COUNT, index -> switch (index) {
            case SmesMenu.D_ENERGY -> energy.getEnergyStored();
            case SmesMenu.D_CAPACITY -> energy.getMaxEnergyStored();
            case SmesMenu.D_RATE -> rate;
            default -> 0;
        }));
    }

    @Override
    public void openMenu(ServerPlayer player) {
        // The position written here lets the client build its menu for this block.
        player.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }

    @Override
    public void onBroken(Level level) {
        // Only the charge item is dropped here; stored energy is not.
        Block.popResource(level, worldPosition, charge.getStackInSlot(0));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        energy.saveGeneration(tag);
        // Only a held item is saved, so an empty cell's item still stacks.
        if (!charge.getStackInSlot(0).isEmpty()) {
            tag.put("charge", NbtCompat.serialize(charge, registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energy.loadGeneration(tag);
        if (tag.contains("charge")) {
            NbtCompat.deserialize(charge, registries, tag.getCompoundOrEmpty("charge"));
        } else {
            // Clearing the slot when the tag has no charge entry means a load never keeps an item
            // from earlier state.
            charge.setStackInSlot(0, ItemStack.EMPTY);
        }
    }

    /** One direction of the store: {@code in} faces only insert, the front only extracts. */
    private final class Side implements EnergyHandler {
        private final boolean in;

        private Side(boolean in) {
            this.in = in;
        }

        @Override
        public long getAmountAsLong() {
            // Both views report the whole store, so every face shows the same amount and capacity.
            return energy.getAmountAsLong();
        }

        @Override
        public long getCapacityAsLong() {
            return energy.getCapacityAsLong();
        }

        @Override
        public int insert(int amount, TransactionContext transaction) {
            // An output face refuses inserts by returning 0, and an input face refuses extracts in
            // the same way.
            return in ? energy.insert(amount, transaction) : 0;
        }

        @Override
        public int extract(int amount, TransactionContext transaction) {
            return in ? 0 : energy.extract(amount, transaction);
        }
    }

    /** The upgraded store: ten times the cell's capacity and a hundred times its rate. */
    public static class Module extends SmesCellBlockEntity {
        public static final int MODULE_CAPACITY = 10_000_000;
        public static final int MODULE_RATE = 1_000_000;

        public Module(BlockPos pos, BlockState state) {
            super(SinguloBlockEntities.SMES_MODULE.get(), MODULE_CAPACITY, MODULE_RATE, pos, state);
        }
    }
}
