package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.CatalystHelper;
import io.github.zensavan.singulo.item.CreativeCatalystItem;
import io.github.zensavan.singulo.item.UsesHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * A device driven by a catalyst: while it runs, the catalyst in {@link #CATALYST_SLOT} wears one
 * use a tick (its uses are its lifetime in ticks). Consumers pay {@link #energyPerTick()} for their
 * effect; generators (the heat engine, the degenerate furnace) make {@link #output()} instead and
 * wait on standby while their buffer is full, so a catalyst is not worn for power nobody takes.
 * Subclasses add the effect through {@link #apply}.
 */
public class CatalystDeviceBlockEntity extends LegacyBlockEntity
        implements MenuProvider, AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener {
    public static final int CATALYST_SLOT = 0;
    /** The kind's second slot: fuel for the furnace, a permit for the shield tower. */
    public static final int EXTRA_SLOT = 1;
    /** Synced values: status, energy, capacity, rate, catalyst uses left and max, then device values. */
    public static final int D_STATUS = 0, D_ENERGY = 1, D_CAPACITY = 2, D_RATE = 3, D_USES = 4, D_MAX_USES = 5,
            D_EXTRA = 6, DATA_COUNT = 9;

    /** The devices, each with the catalyst tier it needs and whether it generates power. */
    public enum Kind {
        WORLDLINE_ANCHOR(1, false),
        ADVANCED_WORLDLINE_ANCHOR(2, false),
        INERTIAL_STABILIZER(1, false),
        QUANTUM_HEAT_ENGINE(2, true),
        DEGENERATE_FURNACE(3, true),
        PROBE_STATION(2, false),
        SHIELD_TOWER(3, false),
        TIPLER_CYLINDER(3, false);

        private final int tier;
        private final boolean generator;

        Kind(int tier, boolean generator) {
            this.tier = tier;
            this.generator = generator;
        }

        /** The lowest catalyst tier that runs the device at full rate. */
        public int tier() {
            return tier;
        }

        public boolean generator() {
            return generator;
        }
    }

    /** What the device did on its last tick. */
    public enum Status {
        /** No usable catalyst (or, for the furnace, no fuel). */
        IDLE,
        /** Not enough energy for this tick's work. */
        NO_POWER,
        /** A generator with a full buffer, waiting without wearing its catalyst. */
        STANDBY,
        RUNNING,
        /** Held back by a limit, e.g. the owner's anchor quota. */
        LIMITED
    }

    private final Kind kind;
    protected final TransactionalItemStackHandler items = new TransactionalItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == CATALYST_SLOT ? CatalystHelper.tierOf(stack) > 0 : acceptsExtra(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            // A catalyst is worn one item at a time.
            return slot == CATALYST_SLOT ? 1 : super.getSlotLimit(slot);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    protected final SinguloEnergyStorage energy;
    private Status status = Status.IDLE;
    private @Nullable UUID owner;
    private boolean standby;
    private double rate;

    protected CatalystDeviceBlockEntity(BlockEntityType<?> type, Kind kind, int capacity, BlockPos pos,
            BlockState state) {
        super(type, pos, state);
        this.kind = kind;
        // Generators hand energy out and take none; consumers only take it in.
        this.energy = kind.generator()
                ? new SinguloEnergyStorage(capacity, 0, capacity, this::setChanged)
                : new SinguloEnergyStorage(capacity, capacity, 0, this::setChanged);
    }

    public Kind kind() {
        return kind;
    }

    public Status status() {
        return status;
    }

    public SinguloEnergyStorage energy() {
        return energy;
    }

    /** The catalyst slot (and the extra slot) as a handler, for tests and hoppers alike. */
    public IItemHandlerModifiable catalystSlot() {
        return items;
    }

    /** Both slots for automation (the {@code Item.BLOCK} capability). */
    public ResourceHandler<ItemResource> transferItems() {
        return items;
    }

    public @Nullable UUID owner() {
        return owner;
    }

    /** The player the device acts for (quota, shield permits); set when it is placed. */
    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /** Energy a consumer pays per running tick; generators never pay. */
    protected int energyPerTick() {
        return 0;
    }

    /** FE per tick a generator makes with a catalyst of its own tier. */
    protected double output() {
        return 0;
    }

    /** Whether the second slot takes {@code stack}; nothing by default. */
    protected boolean acceptsExtra(ItemStack stack) {
        return false;
    }

    /** Whether there is work beyond the catalyst (fuel for the furnace); true by default. */
    protected boolean ready(ServerLevel level) {
        return true;
    }

    /** Whether a limit lets the device run this tick; a refusal reads as {@link Status#LIMITED}. */
    protected boolean permitted(ServerLevel level) {
        return true;
    }

    /** Called each tick after the status is settled, to start, keep or stop the device's effect. */
    protected void apply(ServerLevel level, boolean running) {
    }

    /** Ends the device's effect when the block is broken or unloaded. */
    protected void stop(Level level) {
    }

    /** Called for each tick a generator runs, after the catalyst wore (the furnace burns fuel). */
    protected void burned(ServerLevel level) {
    }

    /** A device value for the synced index {@code D_EXTRA + i}. */
    protected int extraValue(int i) {
        return 0;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CatalystDeviceBlockEntity device) {
        device.tick((ServerLevel) level, pos, state);
    }

    private void tick(ServerLevel level, BlockPos pos, BlockState state) {
        Status next = kind.generator() ? generate(level) : consume(level);
        if (next != status) {
            status = next;
            setChanged();
        }
        apply(level, status == Status.RUNNING);
        if (kind.generator()) {
            // Energy leaves every tick, standby included, so a full buffer drains to the resume mark.
            energy.pushToNeighbors(level, pos, energy.exportLimit());
        }
        boolean lit = status == Status.RUNNING;
        if (state.hasProperty(AbstractMachineBlock.LIT) && state.getValue(AbstractMachineBlock.LIT) != lit) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /** Tiers the catalyst lies below the kind's: 0 at or above it, -1 for no usable catalyst. */
    private int tiersShort() {
        ItemStack catalyst = items.getStackInSlot(CATALYST_SLOT);
        int tier = CatalystHelper.tierOf(catalyst);
        if (tier <= 0 || !(catalyst.getItem() instanceof CreativeCatalystItem) && UsesHelper.remaining(catalyst) <= 0) {
            return -1;
        }
        return Math.max(0, kind.tier() - tier);
    }

    private void wear(int uses) {
        items.setStackInSlot(CATALYST_SLOT, UsesHelper.consume(items.getStackInSlot(CATALYST_SLOT), uses));
    }

    private Status consume(ServerLevel level) {
        rate = 0;
        // Consumers need their own tier or better.
        if (tiersShort() != 0 || !ready(level)) {
            return Status.IDLE;
        }
        if (!permitted(level)) {
            return Status.LIMITED;
        }
        int cost = energyPerTick();
        if (!energy.consume(cost)) {
            return Status.NO_POWER;
        }
        rate = cost;
        wear(1);
        return Status.RUNNING;
    }

    private Status generate(ServerLevel level) {
        rate = 0;
        int shortBy = tiersShort();
        // A generator also runs on a catalyst one tier low, at a part of its output and double wear.
        if (shortBy < 0 || shortBy > 1 || !ready(level)) {
            return Status.IDLE;
        }
        double full = output() * PackBalance.value(ServerConfig.GENERATOR_OUTPUT_MULTIPLIER)
                * (shortBy == 0 ? 1.0 : PackBalance.value(ServerConfig.GENERATOR_LOWER_TIER_OUTPUT));
        double target = energy.prepareGeneration(full);
        double fill = (double) energy.getEnergyStored() / energy.getMaxEnergyStored();
        // Hysteresis: standby from 98% full until the buffer falls below 75%.
        if (standby ? fill < 0.75 : fill >= 0.98) {
            standby = !standby;
        }
        if (standby) {
            return Status.STANDBY;
        }
        rate = target;
        energy.generateRate(target);
        wear(shortBy == 0 ? 1 : (int) Math.ceil(PackBalance.value(ServerConfig.LOWER_TIER_CONSUMPTION)));
        burned(level);
        return Status.RUNNING;
    }

    private int read(int index) {
        ItemStack catalyst = items.getStackInSlot(CATALYST_SLOT);
        return switch (index) {
            case D_STATUS -> status.ordinal();
            case D_ENERGY -> energy.getEnergyStored();
            case D_CAPACITY -> energy.getMaxEnergyStored();
            case D_RATE -> (int) Math.min(Integer.MAX_VALUE, Math.round(rate));
            case D_USES -> catalyst.isEmpty() ? 0 : UsesHelper.remaining(catalyst);
            case D_MAX_USES -> catalyst.isEmpty() ? 0 : UsesHelper.get(catalyst).max();
            default -> extraValue(index - D_EXTRA);
        };
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CatalystDeviceMenu(id, inventory, worldPosition, kind, items,
                SyncedInts.server(DATA_COUNT, this::read));
    }

    @Override
    public void openMenu(ServerPlayer player) {
        player.openMenu(this, buf -> {
            buf.writeBlockPos(worldPosition);
            buf.writeEnum(kind);
        });
    }

    @Override
    public void onBroken(Level level) {
        for (int slot = 0; slot < items.getSlots(); slot++) {
            Block.popResource(level, worldPosition, items.getStackInSlot(slot));
        }
        stop(level);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null) {
            stop(level);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        energy.saveGeneration(tag);
        tag.put("items", NbtCompat.serialize(items, registries));
        if (owner != null) {
            tag.store("owner", UUIDUtil.CODEC, owner);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energy.loadGeneration(tag);
        NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
        owner = tag.read("owner", UUIDUtil.CODEC).orElse(null);
    }
}
