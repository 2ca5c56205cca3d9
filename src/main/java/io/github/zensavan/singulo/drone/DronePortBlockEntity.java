package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.android.work.AndroidEyes;
import io.github.zensavan.singulo.android.work.AndroidStorageView;
import io.github.zensavan.singulo.compat.ItemResourceView;
import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.TeamSharing;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.SideConfig;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The drone port: holds the crate, the cargo half and the arrivals, packs parcels and hands them
 * to drones through the {@link DroneNetwork}.
 */
public class DronePortBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener,
        AbstractMachineBlock.BreakListener, MenuProvider, SideConfig.Holder, AndroidStorageView {

    /**
     * Base buffer; the energy storage reports a larger maximum when a crate tier's capacity
     * exceeds it.
     */
    public static final int CAPACITY = 400_000;
    public static final int MAX_RECEIVE = 8_000;

    // ---------- slots ----------
    public static final int SLOT_CRATES = 0;
    /**
     * Slot layout: 0 is the crate, 1 to 9 the cargo half, 10 to 12 arrivals, 13 to 21 received
     * items. Each block starts where the previous one ends.
     */
    public static final int SLOT_CARGO = 1, CARGO = 9;
    public static final int SLOT_ARRIVED = 10, ARRIVED = 3;
    public static final int SLOT_RECEIVE = 13, RECEIVE = 9;
    /**
     * Must equal SLOT_RECEIVE + RECEIVE (13 + 9 = 22); loading forces the saved inventory to this
     * size.
     */
    public static final int SLOTS = 22;

    // ---------- animation ----------
    /** Ticks the bed takes to move back after the hand-off. */
    public static final int ANIM_HINGE = 8;
    /** Tick the bed starts its first move. */
    public static final int ANIM_OPEN = 14;
    /** Tick the bed's first move ends. */
    public static final int ANIM_RAISED = ANIM_OPEN + 14;
    /** Tick the hand-off happens (crate exchanged with the drone); the bed starts back. */
    public static final int ANIM_HANDOFF = ANIM_RAISED + ANIM_HINGE;
    /** Tick the bed is back in place and the hatch closes. */
    public static final int ANIM_LOWERED = ANIM_HANDOFF + ANIM_HINGE;
    /** Total animation length. */
    public static final int ANIM_TICKS = ANIM_LOWERED + 14;

    /**
     * Animation modes; any value other than ANIM_NONE makes dock() accept only the flight already
     * being handled.
     */
    public static final int ANIM_NONE = 0, ANIM_LOAD = 1, ANIM_UNLOAD = 2;
    /** How far the cargo bed moves. */
    public static final double WAIT_LIFT = 0.5;

    /** One column's worth of the synced snapshot. */
    public static final int D_ENERGY = 0, D_CAPACITY = 1, D_STATUS = 2, D_COST = 3, D_PROBLEM = 4, D_SIDES = 5,
            D_AUTO = 6, D_CRATE_SIDES = 7;
    /** Fluid ports add four columns after the items' {@code D_CRATE_SIDES} — send and receive portion. */
    public static final int D_SEND_FLUID = 8, D_SEND_AMOUNT = 9, D_RECV_FLUID = 10, D_RECV_AMOUNT = 11;
    /**
     * One more than the highest column index (D_RECV_AMOUNT = 11).
     */
    public static final int COUNT = 12;

    /** The two push-eject channels the side configuration carries. */
    public static final int CHANNEL_ITEMS = 0, CHANNEL_CRATES = 1;

    /**
     * Status keys shown on the board. 0 to 10 are also problem() results, so S_IDLE doubles as
     * "nothing blocks a send".
     */
    public static final int
            S_IDLE = 0, S_WAITING = 1, S_COMING = 2, S_LOADING = 3, S_UNLOADING = 4,
            S_NO_ENERGY = 5, S_NO_CRATE = 6, S_OUT_OF_RANGE = 7, S_NO_DESTINATION = 8,
            S_NO_CARGO = 9, S_NO_DRONE = 10;

    /** The problem walk ({@code problem(...)}) and the drone scan re-run at most this often
     *  (server ticks); in between the cached verdict is returned. */
    static final int PROBLEM_TICKS = 10;
    /** Ticks between drone calls while a parcel waits. */
    static final int CALL_TICKS = 20;

    // Menu buttons.
    public static final int BUTTON_SEND = 0, BUTTON_CANCEL = 1, BUTTON_AUTO = 2, BUTTON_AUTO_REGISTER = 3;
    /** Destination picks are {@code BUTTON_SELECT + index}; the table is pushed at menu open. */
    public static final int BUTTON_SELECT = 100;
    /** Auto-dispatch trigger: 0 off, otherwise the minimum staged item count. The last ring is
     *  "when full" — dispatch once the staged stacks are at their stack cap. */
    public static final int[] AUTO_THRESHOLDS = {0, 1, 64, 256, -1};
    /**
     * Must match the last entry of AUTO_THRESHOLDS; autoReady() compares the ring's value against
     * it.
     */
    public static final int AUTO_FULL = -1;
    /** After anything goes into the staging half, wait this long (server ticks) before an
     *  auto-dispatch below the full setting, so a parcel still being filled is not split. */
    static final int AUTO_SETTLE = 40;

    // ---------- state ----------
    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(CAPACITY, MAX_RECEIVE, 0, this::setChanged) {
        /** The storage is large enough for the biggest crate tier's capacity. */
        @Override
        public int getMaxEnergyStored() {
            // The largest of the base CAPACITY and the capacities of crate tiers 1, 2 and 3.
            return Math.max(CAPACITY, Math.max(DroneCrateItem.capacity(1),
                    Math.max(DroneCrateItem.capacity(2), DroneCrateItem.capacity(3))));
        }

        /** Leaves room to refund the staged cost without overflowing. */
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Keeps the real capacity in step with getMaxEnergyStored() before every receive, so a
            // port can hold enough for its largest crate tier.
            resizeCapacity(getMaxEnergyStored());
            // Caps the intake at Integer.MAX_VALUE minus the staged cost minus what is stored, so
            // the full refund that cancel() adds back on top of the stored energy cannot overflow
            // an int.
            return super.receiveEnergy(Math.min(maxReceive, Integer.MAX_VALUE - stagedCost - getEnergyStored()), simulate);
        }
    };
    private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(SLOTS) {
        @Override protected void onContentsChanged(int slot) {
            problemStale = true;
            // Only slots 1 to 9 (the cargo half) restart the auto-dispatch settle window; crate,
            // arrival and receive slots do not.
            if (slot >= SLOT_CARGO && slot < SLOT_ARRIVED && level != null) cargoChangedAt = level.getGameTime();
            setChanged();
        }

        // Slot 0 takes only unpacked item crates, slots 1 to 9 only carriable cargo, and the
        // arrival and receive slots take anything.
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            if (slot == SLOT_CRATES) return acceptsCrate(stack);
            if (slot < SLOT_ARRIVED) return acceptsCargo(stack);
            return true;
        }
    };

    private @Nullable UUID owner;
    private String name = "";
    private @Nullable BlockPos destination;
    /** Destination dimension of the current selection; {@code null} = this level. */
    private @Nullable ResourceKey<Level> destinationDim;
    /** The staged parcel's destination dimension; {@code null} = plain local flight. */
    private @Nullable ResourceKey<Level> stagedDim;
    /** Dimension behind {@link #autoTo}; {@code null} = this level. */
    private @Nullable ResourceKey<Level> autoDim;
    /** The packed crate waiting for a drone. */
    private ItemStack staged = ItemStack.EMPTY;
    private @Nullable BlockPos stagedTo;
    /** What the staged flight paid — captured at pack time for the refund on cancel. */
    private int stagedCost;
    private long flightId;
    /** The delivery lift's animation mode; synced to clients with the update tag. */
    private int anim;
    private long animStart;
    /** Crate tier the board draws during the lift. */
    private int animTier;
    private ItemStack animCrate = ItemStack.EMPTY;
    /** The flight the animation belongs to. */
    private long animFlight;
    /** The item exchange for the animation's current run has happened. */
    private boolean handed;

    /** Face roles for items, persisted and synced to the menu. */
    private final SideConfig sides = new SideConfig();
    /** The crate slot's own face rules. */
    private final SideConfig crateSides = new SideConfig();

    /** The problem walk's last verdict and when it was taken. Held until stale or
     *  invalidated, so
     *  menu/android polling does not re-walk the network index every tick. */
    private int cachedProblem;
    private long problemAt;
    private boolean problemStale = true;

    /** Whether a station can provide a drone — re-polled on the {@link #PROBLEM_TICKS} cadence like the problem latch. */
    private boolean dronesOk, dronesKnown;
    private long dronesAt;

    /** Index into {@link #AUTO_THRESHOLDS}; 0 = off. */
    private int autoMode;
    /** Registered dispatch destination of the current {@link #autoMode} parcel. */
    private @Nullable BlockPos autoTo;
    /** Game time the staging half last changed — the auto settle window's anchor. */
    private long cargoChangedAt;

    /** The synced menu data. */
    private final SyncedInts data;

    // ---------- cached capability view ----------
    private @Nullable IItemHandler automationView;
    /** One filtered view per face for {@link #sidedItems} — so repeated capability queries
     *  do not allocate. */
    private final IItemHandler[] sidedViews = new IItemHandler[6];
    /** Android copies of the views, which hide packed crates in the arrival slots. */
    private final IItemHandler[] androidViews = new IItemHandler[7];
    /** The facing the views were built for — a rotation rebuilds the face mapping. */
    private @Nullable Direction viewsFacing;

    public DronePortBlockEntity(BlockPos pos, BlockState state) {
        this(SinguloBlockEntities.DRONE_PORT.get(), pos, state);
    }

    protected DronePortBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Every crate face starts in mode 1.
        for (SideConfig.Face f : SideConfig.Face.values()) crateSides.set(f, 1, false);

        cachedProblem = S_IDLE;
        problemStale = true;
        // Columns 0 to 7 are computed here. Every other index goes to fluidData(), which covers
        // the fluid subtype's columns 8 to 11.
        data = SyncedInts.server(COUNT, i -> switch (i) {
            case D_ENERGY -> energy.getEnergyStored();
            case D_CAPACITY -> energy.getMaxEnergyStored();
            case D_STATUS -> status();
            case D_COST -> destination == null ? 0
                    : Math.max(0, DroneCrateItem.cost(Math.max(0, distanceTo(destination, destinationDim))));
            case D_PROBLEM -> currentProblem();
            case D_SIDES -> sides.packed();
            case D_AUTO -> autoMode;
            case D_CRATE_SIDES -> crateSides.packed();
            default -> fluidData(i);
        });
    }

    /** The fluid subtype overrides — the items port has no fluid columns and no carried fluid. */
    public boolean fluidPort() {
        return false;
    }

    /** An unpacked item crate. */
    protected boolean acceptsCrate(ItemStack stack) {
        // A crate counts only with a tier above 0, still unpacked and not a fluid capsule.
        return DroneCrateItem.tier(stack) > 0 && !DroneCrateItem.packed(stack) && !DroneCrateItem.isFluid(stack);
    }

    /** A loose item acceptable in the cargo half. */
    protected boolean acceptsCargo(ItemStack stack) {
        return DroneCrateItem.mayCarry(stack);
    }

    /** Whether anything worth sending sits in the cargo half. */
    protected boolean hasCargo() {
        for (int i = 0; i < CARGO; i++) if (!items.getStackInSlot(SLOT_CARGO + i).isEmpty()) return true;
        return false;
    }

    /** Packs up to the configured stacks per flight from the cargo half into the crate and
     *  clears those slots. */
    protected ItemStack packCargo(ItemStack crate) {
        // Takes whole stacks in slot order until the per-flight stack allowance is reached. With
        // an allowance of 3 and 5 filled slots, the last two stay in the cargo half for the next
        // parcel.
        List<ItemStack> sent = new ArrayList<>();
        int cap = PackBalance.value(ServerConfig.CARGO_STACKS_PER_FLIGHT);
        for (int i = 0; i < CARGO && sent.size() < cap; i++) {
            ItemStack s = items.getStackInSlot(SLOT_CARGO + i);
            if (!s.isEmpty()) {
                sent.add(s.copy());
                // Each stack is copied before its slot is cleared, so the crate holds its own
                // stacks.
                items.setStackInSlot(SLOT_CARGO + i, ItemStack.EMPTY);
            }
        }
        return DroneCrateItem.pack(crate, sent);
    }

    /** Spills a crate's cargo back into empty slots of the cargo half (on cancel).
     *  All stacks fit or none are spilled. */
    protected boolean restoreCargo(ItemStack crate, boolean simulate) {
        var contents = DroneCrateItem.contents(crate);
        // Counts empty cargo slots first. Restored stacks never merge into partial stacks, so each
        // non-empty stack needs a slot of its own.
        int empties = 0;
        for (int i = 0; i < CARGO; i++) empties += items.getStackInSlot(SLOT_CARGO + i).isEmpty() ? 1 : 0;
        // If there are not enough empty slots, nothing is moved, which keeps the simulate pass and
        // the real pass in agreement.
        if (empties < contents.stream().filter(s -> !s.isEmpty()).count()) return false;
        if (simulate) return true;
        int slot = SLOT_CARGO;
        for (ItemStack s : contents) {
            if (s.isEmpty()) continue;
            while (!items.getStackInSlot(slot).isEmpty()) slot++;
            items.setStackInSlot(slot++, s);
        }
        return true;
    }

    /** Unpacks one arrived crate's contents into the receive slots; whatever does not fit
     *  stays in the crate. */
    protected void unpackOne(int slot, ItemStack crate) {
        // Each content stack is offered to the receive slots in order until it is gone. What is
        // left of it is written back into the crate's contents.
        var contents = DroneCrateItem.contents(crate);
        boolean changed = false;
        for (int i = 0; i < contents.size(); i++) {
            ItemStack left = contents.get(i);
            for (int r = 0; r < RECEIVE && !left.isEmpty(); r++) {
                ItemStack before = left;
                left = items.insertItem(SLOT_RECEIVE + r, left, false);
                changed |= left.getCount() != before.getCount();
            }
            contents.set(i, left);
        }
        // The arrival slot is rewritten only when some count changed, so a full receive half
        // leaves the crate stack untouched.
        if (changed) {
            ItemStack rest = crate.copy();
            DroneCrateItem.setContents(rest, contents);
            items.setStackInSlot(slot, rest);
        }
    }

    /** Whether the staging half is due for auto-dispatch. Thresholds count staged items; the
     *  full setting needs every staged stack at its cap, or the flight's stack allowance's
     *  worth of full stacks. */
    protected boolean autoReady(int mode) {
        // Ring value: 0 never fires, -1 is the full setting, and any other value is a minimum
        // total item count. At 64, two stacks of 40 (80 items) are ready.
        int threshold = AUTO_THRESHOLDS[mode];
        if (threshold == 0) return false;
        int cap = PackBalance.value(ServerConfig.CARGO_STACKS_PER_FLIGHT);
        int total = 0, full = 0;
        for (int i = 0; i < CARGO; i++) {
            ItemStack s = items.getStackInSlot(SLOT_CARGO + i);
            if (!s.isEmpty()) {
                total += s.getCount();
                if (threshold == AUTO_FULL) {
                    // In full mode any partial stack met before the allowance is reached blocks
                    // the dispatch.
                    if (s.getCount() < s.getMaxStackSize()) return false;
                    // Fires as soon as `cap` full stacks have been counted in slot order; later
                    // slots are not looked at.
                    if (++full == cap) return true;
                }
            }
        }
        // Full mode reaches this line only with fewer full stacks than the allowance, and then it
        // never fires.
        return threshold != AUTO_FULL && total >= threshold;
    }

    /** The fluid columns of the synced snapshot — the items port has none. */
    protected int fluidData(int col) {
        return 0;
    }

    /** Does the carried fluid hold anything the push-eject should move out? Never on an
     *  items-only port. */
    protected boolean hasFluidToEject() {
        return false;
    }

    /** Fluid side of the push-eject, run while the {@link #CHANNEL_ITEMS} rule is ejecting. */
    protected void ejectExtra(ServerLevel level, Direction face) {
    }

    // ---------- accessors ----------
    public ItemStackHandler items() {
        return items;
    }

    public SinguloEnergyStorage energy() {
        return energy;
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public String name() {
        return name;
    }

    public ItemStack staged() {
        return staged;
    }

    public @Nullable BlockPos destination() {
        return destination;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        // Ownership changes push a block update and re-register the port in the network index.
        changedVisible(); // the network index keys delivery rights on the owner
    }

    public void setName(String name) {
        // Stored stripped of surrounding whitespace.
        this.name = name.strip();
        changedVisible();
    }

    /** Configuration is open to anyone who may operate the port. */
    @Override
    public boolean mayConfigure(Player player) {
        return mayOperate(player);
    }

    /** An unowned port works for any player; otherwise the owner and their team. */
    public boolean mayOperate(Player player) {
        // The team check runs only for a non-owner on an owned port.
        return owner == null || owner.equals(player.getUUID()) || TeamSharing.sameTeam(level, owner, player);
    }

    /** The pipe/automation view. The crate and cargo half are input, the arrived half output. */
    public IItemHandler automationItems() {
        if (automationView == null) automationView = createAutomationItems();
        return automationView;
    }

    private IItemHandler createAutomationItems() {
        return new IItemHandler() {
            @Override public int getSlots() { return SLOTS; }
            @Override public ItemStack getStackInSlot(int slot) { return items.getStackInSlot(slot); }
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Pipes may insert only into the crate slot and the cargo half (slots 0 to 9).
                return slot < SLOT_ARRIVED ? items.insertItem(slot, stack, simulate) : stack;
            }
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Pipes may extract only from the arrival and receive slots (10 to 21).
                return slot >= SLOT_ARRIVED ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
            }
            @Override public int getSlotLimit(int slot) { return items.getSlotLimit(slot); }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                // Slots from SLOT_ARRIVED up report invalid, so insertion and validity agree.
                return slot < SLOT_ARRIVED && items.isItemValid(slot, stack);
            }
        };
    }

    // ---------- flight management ----------

    /** The board pill's key. */
    public int status() {
        // A running lift takes precedence, then a staged parcel (coming once a flight is
        // attached), then the cached send problem.
        if (anim == ANIM_LOAD) return S_LOADING;
        if (anim == ANIM_UNLOAD) return S_UNLOADING;
        if (!staged.isEmpty()) return flightId != 0 ? S_COMING : S_WAITING;
        return currentProblem();
    }

    /** {@link #problem()} behind its latch — the menu polls this every tick and must not walk the
     *  network index each time. */
    public int currentProblem() {
        // Without a level the clock reads 0.
        long now = level == null ? 0 : level.getGameTime();
        // Re-walks when marked stale, after PROBLEM_TICKS ticks, or when the game time runs behind
        // the stamp, so a clock that went backwards cannot freeze the cache.
        if (problemStale || now - problemAt >= PROBLEM_TICKS || now < problemAt) {
            cachedProblem = problem();
            problemAt = now;
            problemStale = false;
        }
        return cachedProblem;
    }

    public int anim() {
        return anim;
    }

    public float animTime(float partialTick) {
        return level == null ? 0 : level.getGameTime() - animStart + partialTick;
    }

    public int animTier() {
        return animTier;
    }

    public ItemStack animCrate() {
        return animCrate;
    }

    public void select(@Nullable BlockPos pos) {
        select(pos, null);
    }

    /** Selects a destination; a dimension equal to this level's is stored as local. */
    public void select(@Nullable BlockPos destination, @Nullable ResourceKey<Level> dim) {
        this.destination = destination;
        // A dimension equal to this level's is stored as null, so a local pick always takes the
        // plain local path.
        destinationDim = dim != null && (level == null || !dim.equals(level.dimension())) ? dim : null;
        // The destination changed, so the cached problem no longer applies.
        problemStale = true;
        setChanged();
    }

    /** The problem of the current selection. */
    public int problem() {
        return problem(destination, destinationDim);
    }

    public @Nullable ResourceKey<Level> destinationDim() {
        return destinationDim;
    }

    /** Flight distance to {@code pos}, through a wormhole route when {@code dim} is set;
     *  {@code -1} when no route exists. */
    public int distanceTo(BlockPos pos, @Nullable ResourceKey<Level> dim) {
        if (dim == null) {
            // Clients fall back to the straight-line distance rounded up: a squared distance of 50
            // gives ceil(7.07) = 8.
            return level instanceof ServerLevel sl ? DroneWormhole.distance(sl, worldPosition, pos)
                    : (int) Math.ceil(Math.sqrt(pos.distSqr(worldPosition)));
        }
        if (level instanceof ServerLevel sl) {
            DroneWormhole.Route route = DroneWormhole.route(sl, owner, worldPosition, dim, pos, fluidPort());
            return route == null ? -1 : route.distance();
        }
        // Off the server no cross-dimension route can be computed.
        return -1;
    }

    /** The send problem for a target in {@code dim}, or a local one when {@code dim} is null. */
    public int problem(@Nullable BlockPos pos, @Nullable ResourceKey<Level> dim) {
        // Checks run in a fixed order and the first failure is reported: destination, cargo,
        // crate, range, energy, drones.
        if (dim == null) return problem(pos);
        if (level instanceof ServerLevel sl && pos != null) {
            DroneWormhole.Route route = DroneWormhole.route(sl, owner, worldPosition, dim, pos, fluidPort());
            if (route == null) return S_NO_DESTINATION;
            if (!hasCargo()) return S_NO_CARGO;
            int tier = DroneCrateItem.tier(items.getStackInSlot(SLOT_CRATES));
            if (tier == 0) return S_NO_CRATE;
            if (!DroneCrateItem.canReach(tier, route.distance())) return S_OUT_OF_RANGE;
            if (energy.getEnergyStored() < DroneCrateItem.cost(route.distance())) return S_NO_ENERGY;
            if (!dronesAvailable(sl, false)) return S_NO_DRONE;
            return S_IDLE;
        }
        // Client-side calls always report S_IDLE.
        return S_IDLE;
    }

    /** The send problem for a local target; {@link #S_IDLE} when nothing blocks it. */
    public int problem(@Nullable BlockPos pos) {
        if (!(level instanceof ServerLevel sl)) return S_IDLE;
        DroneNetwork.Port port = pos == null ? null : DroneNetwork.get(sl).port(pos);
        // A port is never its own destination. The index must also accept this port's owner and
        // kind (fluid or item).
        if (port == null || !port.accepts(owner, fluidPort()) || pos.equals(worldPosition)) return S_NO_DESTINATION;
        if (!hasCargo()) return S_NO_CARGO;
        int tier = DroneCrateItem.tier(items.getStackInSlot(SLOT_CRATES));
        if (tier == 0) return S_NO_CRATE;
        // Range and cost use DroneWormhole.distance, the same measure pack() pays for.
        double distance = DroneWormhole.distance(sl, worldPosition, pos);
        if (!DroneCrateItem.canReach(tier, distance)) return S_OUT_OF_RANGE;
        if (energy.getEnergyStored() < DroneCrateItem.cost(distance)) return S_NO_ENERGY;
        if (!dronesAvailable(sl, false)) return S_NO_DRONE;
        return S_IDLE;
    }

    /** Whether a station can provide a drone; the scan is cached unless {@code force} is set. */
    private boolean dronesAvailable(ServerLevel level, boolean force) {
        long now = level.getGameTime();
        // Same latch as currentProblem(): a forced scan, the first scan, PROBLEM_TICKS ticks
        // passing, or a clock behind the stamp triggers a rescan.
        if (force || !dronesKnown || now - dronesAt >= PROBLEM_TICKS || now < dronesAt) {
            dronesOk = DroneStationBlockEntity.available(level, worldPosition, owner);
            dronesAt = now;
            dronesKnown = true;
        }
        return dronesOk;
    }

    /** Test hook: packs a parcel toward {@code pos} and pins its flight id. */
    public void stageForTest(BlockPos pos, long flightId) {
        // The id is pinned only when packing succeeded.
        if (pack(pos, null)) this.flightId = flightId;
    }

    /** The per-face automation view, cached per facing — the face mapping and the
     *  per-face wrapper instances must not be rebuilt on every capability query. */
    public IItemHandler sidedItems(@Nullable Direction side) {
        // A null side means unsided access and gets the plain automation view.
        if (side == null) return automationItems();
        refreshViews();
        if (sidedViews[side.ordinal()] == null) sidedViews[side.ordinal()] = createSidedItems(side);
        return sidedViews[side.ordinal()];
    }

    /** Drops every cached view when the port turns — the face mapping is a function of the facing. */
    private void refreshViews() {
        // All sided and android views are dropped together when the facing changes, because each
        // one has its face baked in.
        if (viewsFacing != facing()) {
            Arrays.fill(sidedViews, null);
            Arrays.fill(androidViews, null);
            viewsFacing = facing();
        }
    }

    private IItemHandler createSidedItems(Direction side) {
        // The face is fixed when the view is built, which is why refreshViews() clears the views
        // on rotation.
        SideConfig.Face face = SideConfig.faceOf(facing(), side);
        IItemHandler all = automationItems();
        return new IItemHandler() {
            @Override public int getSlots() { return SLOTS; }
            @Override public ItemStack getStackInSlot(int slot) { return items.getStackInSlot(slot); }
            /** The crate slot is governed by the crate face's own rules, independent of the main
             *  sides. */
            private boolean mayInsert(int slot) {
                // The crate slot follows the crate-face rules; every other slot follows the main
                // item sides.
                return slot == SLOT_CRATES ? crateSides.canInsert(face) : sides.canInsert(face);
            }

            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return mayInsert(slot) ? all.insertItem(slot, stack, simulate) : stack;
            }

            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (slot == SLOT_CRATES)
                    return crateSides.canExtract(face) ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
                // Cargo slots stay unextractable on every face, because the automation view
                // refuses them.
                return sides.canExtract(face) ? all.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
            }

            @Override public int getSlotLimit(int slot) { return items.getSlotLimit(slot); }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                // Both the face rule and the automation view must allow the insert.
                return mayInsert(slot) && all.isItemValid(slot, stack);
            }
        };
    }

    @Override public IItemHandler androidItems(@Nullable Direction side) {
        // Index 6 holds the unsided view, after the six directions.
        int key = side == null ? 6 : side.ordinal();
        refreshViews();
        if (androidViews[key] != null) return androidViews[key];
        IItemHandler sided = sidedItems(side);
        return androidViews[key] = new IItemHandler() {
            @Override public int getSlots() { return sided.getSlots(); }
            /** Shows only what an extract would hand out right now. */
            @Override public ItemStack getStackInSlot(int slot) {
                // Slots the android cannot take from (cargo, packed arrivals, faces without
                // extraction) appear empty.
                return extractItem(slot, Integer.MAX_VALUE, true);
            }

            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return sided.insertItem(slot, stack, simulate);
            }

            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                /* Packed crates in the arrival slots are still waiting to be unpacked; androids
                   may not take them. */
                if (slot >= SLOT_ARRIVED && slot < SLOT_ARRIVED + ARRIVED
                        && DroneCrateItem.packed(items.getStackInSlot(slot))) return ItemStack.EMPTY;
                return sided.extractItem(slot, amount, simulate);
            }

            @Override public int getSlotLimit(int slot) { return sided.getSlotLimit(slot); }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                return sided.isItemValid(slot, stack);
            }
        };
    }

    // ------- auto-dispatch -------

    public int autoMode() {
        return autoMode;
    }

    public @Nullable BlockPos autoTo() {
        return autoTo;
    }

    public @Nullable ResourceKey<Level> autoDim() {
        return autoDim;
    }

    /** Steps to the next threshold ring. */
    public void cycleAuto() {
        // Wraps from the last ring (the full setting) back to 0, off.
        autoMode = (autoMode + 1) % AUTO_THRESHOLDS.length;
        setChanged();
    }

    /** Registers the current selection as the dispatch target; a no-op without one. */
    public void registerAuto() {
        // The dimension is copied with the position, so a wormhole target keeps its route.
        if (destination != null) {
            autoTo = destination;
            autoDim = destinationDim;
            setChanged();
        }
    }

    /** Whether the staging half is due for auto-dispatch. */
    private boolean autoReady() {
        return autoReady(autoMode);
    }

    /** Change on the staging half: anchors the auto-dispatch settle window and
     *  invalidates the problem latch. */
    protected void cargoChanged() {
        // Same bookkeeping as the item handler's change hook, for changes made outside that
        // handler.
        problemStale = true;
        if (level != null) cargoChangedAt = level.getGameTime();
        setChanged();
    }

    /** Sends the parcel to the registered target once it is ready and the staging half has
     *  settled. Skips while a packed crate sits unsent. */
    private void tickAuto(long gameTime) {
        // Only one parcel can be staged at a time; nothing packs while one waits for its drone.
        if (autoTo == null || !staged.isEmpty() || !autoReady()) return;
        // Settle: a full parcel has nowhere left to grow (fire at once); otherwise leave the
        // staging half untouched for the settle window — it may still be filling.
        boolean full = AUTO_THRESHOLDS[autoMode] == AUTO_FULL;
        // Below the full setting, fires only after AUTO_SETTLE (40) ticks without a cargo change.
        // Because tickAuto runs every 20 ticks, that is a wait of 40 to 60 ticks.
        if (!full && gameTime - cargoChangedAt < AUTO_SETTLE) return;
        if (problem(autoTo, autoDim) == S_IDLE) {
            pack(autoTo, autoDim);
            // The cargo half was just emptied into the crate.
            problemStale = true;
        }
    }

    /** The menu's send button: packs toward the current selection if nothing blocks it. */
    public boolean send() {
        if (!staged.isEmpty()) return false;
        // A manual send always rescans for drones instead of trusting the cached answer.
        if (level instanceof ServerLevel sl) dronesAvailable(sl, true); // a send rescans the stations
        // The problem is re-walked now and becomes the new cached verdict for the menu.
        cachedProblem = problem();
        problemAt = level == null ? 0 : level.getGameTime();
        return cachedProblem == S_IDLE && pack(destination, destinationDim);
    }

    /** The loading step: pays the energy, packs the staging half into the crate and waits for
     *  a drone. {@code to} is the endpoint the flight will fly to; {@code toDim} its dimension
     *  (non-null = a wormhole flight). A no-op while any condition fails. */
    private boolean pack(BlockPos to, @Nullable ResourceKey<Level> toDim) {
        // -1 means no route, and nothing is paid or packed.
        int distance = distanceTo(to, toDim); // the payment distance
        if (distance < 0) return false;
        int cost = DroneCrateItem.cost(distance);
        ItemStack crate = items.getStackInSlot(SLOT_CRATES);
        // Energy is consumed last, so it is taken only when the crate, range and cargo checks have
        // all passed.
        if (!acceptsCrate(crate) || !DroneCrateItem.canReach(DroneCrateItem.tier(crate), distance)
                || !hasCargo() || !energy.consume(cost)) return false;

        // Takes exactly one crate from the crate slot and packs the cargo into it.
        staged = packCargo(items.extractItem(SLOT_CRATES, 1, false));
        stagedTo = to;
        stagedDim = toDim;
        // The exact amount paid is kept, because cancel() refunds it in full.
        stagedCost = cost;
        // 0 means no drone is attached, so tickOutgoing() starts calling one.
        flightId = 0;
        if (level != null) level.playSound(null, worldPosition,
                SinguloSounds.get("drone_port.pack"),
                SoundSource.BLOCKS, 0.8f, 1f);
        changedVisible();
        return true;
    }

    /**
     * Recalls a staged parcel that has not been loaded yet: the crate's cargo goes back into the
     * cargo half, the empty crate back into its slot, and the paid energy is refunded in full.
     */
    public boolean cancel() {
        // A parcel whose loading lift has started can no longer be recalled.
        if (staged.isEmpty() || anim == ANIM_LOAD || !(level instanceof ServerLevel sl)) return false;
        ItemStack emptied = emptied(staged);
        // All-or-nothing: the cargo spills back completely or not at all, and the empty crate
        // needs room in the crate slot.
        if (!restoreCargo(staged, true) || !items.insertItem(SLOT_CRATES, emptied, true).isEmpty()) return false;
        restoreCargo(staged, false);
        items.insertItem(SLOT_CRATES, emptied, false);

        // Adds the payment back on top of the current energy; receiveEnergy() kept room for this
        // sum.
        energy.restoreEnergy(energy.getEnergyStored() + stagedCost);
        var network = DroneNetwork.get(sl);
        DroneNetwork.Flight flight = flightId == 0 ? null : network.flight(flightId);
        // A drone already called but still flying out (stage 0) is sent home.
        if (flight != null && flight.stage == 0) goHome(network, flight, sl.getGameTime());
        staged = ItemStack.EMPTY;
        stagedTo = null;
        stagedDim = null;
        stagedCost = 0;
        flightId = 0;
        changedVisible();
        return true;
    }

    /**
     * A copy of a packed crate with its load removed: a fluid capsule loses its fluid, an item
     * crate its contents.
     */
    static ItemStack emptied(ItemStack packed) {
        ItemStack out = packed.copy();
        // Fluid capsules lose their fluid; every other crate loses its item contents.
        if (DroneCrateItem.isFluid(out)) FluidCapsuleItem.setFluid(out, FluidStack.EMPTY);
        else DroneCrateItem.setContents(out, List.of());
        return out;
    }

    /** Sends a flight's drone home. */
    private static void goHome(DroneNetwork network, DroneNetwork.Flight flight, long gameTime) {
        // Stage 2 is the drone's flight home.
        network.advance(flight, 2, gameTime);
    }

    // ---------- the delivery lift ----------

    /**
     * Lets a drone dock: an outbound drone picking up this port's staged parcel, or a carrying
     * drone delivering here when an arrival slot is free. While an animation runs, only its own
     * flight counts as docked.
     */
    public boolean dock(DroneNetwork.Flight flight) {
        // A delivery this port cannot take (wrong kind or owner) is turned away before docking.
        if (level instanceof ServerLevel here && rejectIncompatibleDelivery(here, flight)) return false;
        // While a lift runs, only the flight it belongs to counts as docked.
        if (anim != ANIM_NONE) return handling(flight);
        // Pickup: stage 0, starting at this port, the flight this port called, and a parcel
        // staged.
        if (flight.stage == 0 && worldPosition.equals(flight.from) && flightId == flight.id
                && !staged.isEmpty()) {
            begin(ANIM_LOAD, flight, staged);
            return true;
        }
        // Delivery: stage 1, ending here, carrying a crate, and an arrival slot free at dock time.
        if (flight.stage == 1 && worldPosition.equals(flight.to) && !flight.crate.isEmpty()
                && freeArrival() >= 0) {
            begin(ANIM_UNLOAD, flight, flight.crate);
            return true;
        }
        return false;
    }

    private void begin(int mode, DroneNetwork.Flight flight, ItemStack crate) {
        anim = mode;
        animStart = level.getGameTime();
        animTier = DroneCrateItem.displayTier(crate);
        // Only fluid capsules are copied for the renderer; item crates are drawn from their tier
        // alone.
        animCrate = DroneCrateItem.isFluid(crate) ? crate.copy() : ItemStack.EMPTY;
        animFlight = flight.id;
        handed = false;
        level.playSound(null, worldPosition, SinguloSounds.get("drone_port.hatch_open"),
                SoundSource.BLOCKS, 0.8f, 1f);
        changedVisible(); // clients need the animation state to play the lift
    }

    /** The first free arrival slot, or {@code -1}. */
    private int freeArrival() {
        for (int i = 0; i < ARRIVED; i++) if (items.getStackInSlot(SLOT_ARRIVED + i).isEmpty()) return SLOT_ARRIVED + i;
        return -1;
    }

    // ---------- tick (server) ----------

    public static void serverTick(Level level, BlockPos pos, BlockState state, DronePortBlockEntity be) {
        // The eyes are lit whenever any energy is stored.
        AndroidEyes.setLit(level, pos, state, be.energy.getEnergyStored() > 0);
        be.tick((ServerLevel) level);
    }

    private void tick(ServerLevel level) {
        var network = DroneNetwork.get(level);
        long gameTime = level.getGameTime();
        // Drift self-heals: the index is re-asserted on a cadence even if an event was missed.
        if (gameTime % 40 == 0) network.putPort(worldPosition, owner, name, fluidPort());

        tickAnim(level, network, gameTime);
        tickOutgoing(level, network, gameTime);
        // Deliveries retry every 10 ticks; housekeeping of arrived crates runs every 5.
        if (gameTime % 10 == 0) tickIncoming(level, network, gameTime); // a crate waiting can retry a few times a second
        if (gameTime % 5 == 0) unpack();
        // The item and crate pushes run every 10 ticks. The fluid push runs every tick while the
        // item channel is armed and fluid is waiting; pushItems tells autoEject which of the two
        // to do.
        if ((gameTime % 10 == 0 && (sides.ejectEnabled() || crateSides.ejectEnabled()))
                || (sides.ejectEnabled() && hasFluidToEject())) autoEject(level, gameTime % 10 == 0);
        // Auto-dispatch is checked every 20 ticks.
        if (gameTime % 20 == 0) tickAuto(gameTime);
    }

    // ---------- side configuration ----------

    public SideConfig sides() {
        return sides;
    }

    @Override
    public boolean validChannel(int ch) {
        return ch == CHANNEL_ITEMS || ch == CHANNEL_CRATES;
    }

    @Override
    public void setEjectEnabled(int ch, boolean on) {
        if (!validChannel(ch)) return;
        SideConfig cfg = ch == CHANNEL_CRATES ? crateSides : sides;
        // Switching a channel on with no face armed would push nowhere, so every face that allows
        // extraction is armed.
        if (on && Arrays.stream(SideConfig.Face.values())
                .noneMatch(f -> cfg.canExtract(f) && cfg.eject(f))) {
            // Fresh enable with no eject faces configured: arm every face that
            // already allows extraction.
            for (SideConfig.Face f : SideConfig.Face.values())
                if (cfg.canExtract(f)) cfg.set(f, cfg.mode(f), true);
        }
        cfg.setEjectEnabled(on);
        setChanged();
    }

    @Override
    public void setSide(int ch, SideConfig.Face face, int mode, boolean eject) {
        (ch == CHANNEL_CRATES ? crateSides : sides).set(face, mode, eject);
        setChanged();
        if (level != null) level.invalidateCapabilities(worldPosition); // the per-face mask is baked into the face view
    }

    private Direction facing() {
        BlockState state = getBlockState();
        // Block states without a facing are treated as facing north.
        return state.hasProperty(AbstractMachineBlock.FACING) ? state.getValue(AbstractMachineBlock.FACING) : Direction.NORTH;
    }

    /**
     * Auto output: for each face whose EJECT is on, push this port's contents (items, and fluid
     * on a fluid port) into the faced block. It never moves anything INTO the port.
     */
    private void autoEject(ServerLevel level, boolean pushItems) {
        Direction facing = facing();
        for (SideConfig.Face f : SideConfig.Face.values()) {
            boolean item = sides.ejectEnabled() && sides.eject(f) && sides.canExtract(f);
            boolean crate = pushItems && crateSides.ejectEnabled()
                    && crateSides.eject(f) && crateSides.canExtract(f);
            if (!item && !crate) continue;
            Direction dir = SideConfig.directionOf(facing, f);
            // Unloaded neighbours are skipped, so ejecting never loads chunks.
            if (!level.isLoaded(worldPosition.relative(dir))) continue;
            // The fluid eject runs every tick while an item face is armed; the item/crate
            // capability scans stay behind the tenth tick.
            if (item) ejectExtra(level, dir);
            // On ticks without an item push, only the fluid push above runs.
            if (!pushItems) continue;
            IItemHandler target = ItemResourceView.find(level, worldPosition.relative(dir), dir.getOpposite());
            if (target == null) continue;
            // The crate face pushes only the crate slot.
            if (crate) eject(target, SLOT_CRATES);
            if (item) {
                // Packed crates in the arrival slots stay until they are unpacked.
                for (int s = 0; s < RECEIVE; s++) eject(target, SLOT_RECEIVE + s);
                // Only unpacked arrival crates are pushed; packed ones wait for unpack().
                for (int s = 0; s < ARRIVED; s++)
                    if (!DroneCrateItem.packed(items.getStackInSlot(SLOT_ARRIVED + s)))
                        eject(target, SLOT_ARRIVED + s);
            }
        }
    }

    /** Pushes one slot's stack into the target. */
    private void eject(IItemHandler target, int slot) {
        SideConfig.pushOut(items, slot, target);
    }

    /**
     * The live shipments of this port: the drone coming for its staged parcel, and carrying
     * flights leaving from or heading to it.
     */
    public List<DroneNetwork.Flight> shipments() {
        if (!(level instanceof ServerLevel sl)) return List.of();
        List<DroneNetwork.Flight> out = new ArrayList<>();
        for (DroneNetwork.Flight flight : DroneNetwork.get(sl).flightsAt(worldPosition, sl.getGameTime())) {
            // The pickup counts only for the flight this port called; carrying flights count both
            // when leaving from and when heading to this port.
            boolean shipment = flight.stage == 0 && worldPosition.equals(flight.from) && flight.id == flightId
                    || flight.stage == 1 && (worldPosition.equals(flight.from) || worldPosition.equals(flight.to));
            if (shipment) out.add(flight);
        }
        return out;
    }

    /** Where the staged flight is headed, or null while nothing is staged. */
    public @Nullable BlockPos stagedTo() {
        // A leftover target is hidden once nothing is staged.
        return staged.isEmpty() ? null : stagedTo;
    }

    // ------- client-side animation mirror -------

    /** Bed offset during the lift — smoothstepped in ticks. */
    public double dockLift() {
        // Without a level the lift reads as at rest.
        float t = level == null ? 0 : level.getGameTime() - animStart;
        float phase;
        // Bed offset over the 58-tick lift: full offset until tick 14, eased to 0 by tick 28, held
        // at 0 until the hand-off at 36, eased back by tick 44, then full again. At tick 21: (21 −
        // 14) / 14 = 0.5, eased to 0.5, so 0.25.
        if (t < ANIM_OPEN) phase = 1;
        else if (t < ANIM_RAISED) phase = 1 - ease((t - ANIM_OPEN) / (float) (ANIM_RAISED - ANIM_OPEN));
        else if (t < ANIM_HANDOFF) phase = 0;
        else if (t < ANIM_LOWERED) phase = ease((t - ANIM_HANDOFF) / (float) ANIM_HINGE);
        else phase = 1;
        return WAIT_LIFT * phase;
    }

    private static float ease(float x) {
        // Smoothstep 3t² − 2t³ with t clamped to 0..1; 0 maps to 0, 0.5 to 0.5 and 1 to 1.
        float t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);
    }

    /**
     * Whether the port's running animation belongs to this flight at its current stage.
     */
    public boolean handling(DroneNetwork.Flight flight) {
        // The animation's flight id must match, and so must the stage and endpoint for its mode:
        // stage 0 from here for loading, stage 1 to here for unloading.
        return animFlight == flight.id
                && (anim == ANIM_LOAD && flight.stage == 0 && worldPosition.equals(flight.from)
                || anim == ANIM_UNLOAD && flight.stage == 1 && worldPosition.equals(flight.to));
    }

    /**
     * Runs the lift: sounds on its beats, the crate exchange at the hand-off and the flight's
     * next stage at the end. A lost or no longer matching flight stops the animation.
     */
    private void tickAnim(ServerLevel level, DroneNetwork network, long gameTime) {
        if (anim == ANIM_NONE) return;
        long elapsed = gameTime - animStart;
        DroneNetwork.Flight flight = network.flight(animFlight);
        // A delivery can still be turned away until the hand-off; after it the crate is already in
        // the arrival slot.
        if (flight == null || !handling(flight) || !handed && anim == ANIM_UNLOAD && rejectIncompatibleDelivery(level, flight)) {
            anim = ANIM_NONE;
            changedVisible();
            return;
        }
        // The lift sound plays at tick 14 and again at tick 37, one tick after the hand-off.
        if (elapsed == ANIM_OPEN || elapsed == ANIM_HANDOFF + 1)
            level.playSound(null, worldPosition, SinguloSounds.get("drone_port.lift"),
                    SoundSource.BLOCKS, 0.6f, elapsed == ANIM_OPEN ? 1.1f : 0.9f);
        if (elapsed == ANIM_LOWERED)
            level.playSound(null, worldPosition, SinguloSounds.get("drone_port.hatch_close"),
                    SoundSource.BLOCKS, 0.8f, 1f);
        // The handed latch makes the exchange happen exactly once, even if the hand-off tick
        // itself was skipped.
        if (!handed && elapsed >= ANIM_HANDOFF) {
            handed = true;
            if (anim == ANIM_LOAD) {
                flight.crate = staged;
                staged = ItemStack.EMPTY;
                stagedTo = null;
                stagedDim = null;
                stagedCost = 0;
                flightId = 0;
            } else {
                int slot = freeArrival();
                // The arrival slot is whichever is free at the hand-off, not at dock time.
                items.setStackInSlot(slot, flight.crate);
                flight.crate = ItemStack.EMPTY;
            }
            network.changed();
            level.playSound(null, worldPosition, SinguloSounds.get("drone_port.clamp"),
                    SoundSource.BLOCKS, 0.9f, anim == ANIM_LOAD ? 1.0f : 0.85f);
            changedVisible();
        }
        if (elapsed >= ANIM_TICKS) {
            // A finished load moves the drone to stage 1 (carrying); a finished unload moves it to
            // stage 2 (home).
            int next = anim == ANIM_LOAD ? 1 : 2;
            anim = ANIM_NONE;
            network.advance(flight, next, gameTime);
            if (next == 2)
                level.playSound(null, worldPosition, SinguloSounds.get("drone_port.arrive"),
                        SoundSource.BLOCKS, 0.8f, 1f);
            changedVisible();
        }
    }

    /** Calls a drone for the staged parcel and hands it over once the drone has arrived. */
    private void tickOutgoing(ServerLevel level, DroneNetwork network, long gameTime) {
        if (staged.isEmpty()) return;
        DroneNetwork.Flight flight = flightId == 0 ? null : network.flight(flightId);
        // A local destination that no longer takes this parcel: the crate unpacks back into
        // the staging half and the energy refunds.
        DroneNetwork.Port destinationPort =
                stagedDim == null && stagedTo != null ? network.port(stagedTo) : null;
        // Checked only for local flights and never during the loading lift. An index entry that is
        // gone or refuses this owner or kind recalls the parcel.
        if (stagedDim == null && stagedTo != null && anim != ANIM_LOAD
                && (destinationPort == null || !destinationPort.accepts(owner, fluidPort()))) {
            // If the parcel cannot be unpacked, at least release the called drone.
            if (!cancel()) {
                if (flight != null && flight.stage == 0 && worldPosition.equals(flight.from))
                    goHome(network, flight, gameTime);
                if (flightId != 0) {
                    flightId = 0;
                    changedVisible();
                }
            }
            return;
        }
        if (flight != null && flight.stage == 0 && worldPosition.equals(flight.from)) {
            if (flight.arrived(gameTime) && anim == ANIM_NONE) {
                // With the space above entity-ticking, a visible drone is spawned and the exchange
                // is left to the lift; otherwise the crate is handed over at once.
                if (level.isPositionEntityTicking(worldPosition.above())
                        && CargoDrone.materialize(level, network, flight)) return;
                flight.crate = staged;
                staged = ItemStack.EMPTY;
                stagedTo = null;
                stagedDim = null;
                stagedCost = 0;
                flightId = 0;
                // The parcel goes straight to stage 1 without a lift animation.
                network.advance(flight, 1, gameTime);
                changedVisible();
            }
            return;
        }
        // A stored id whose flight is gone or no longer fits the pickup is cleared, so a new drone
        // is called.
        if (flightId != 0) {
            flightId = 0;
            changedVisible();
        }

        // Without a drone on the way, call one every CALL_TICKS.
        if (gameTime % 20 == 0 && stagedTo != null) {
            DroneNetwork.Flight call;
            if (stagedDim != null) {
                DroneWormhole.Route route = DroneWormhole.route(level, owner, worldPosition, stagedDim, stagedTo, fluidPort());
                // Across dimensions the drone is called to this level's wormhole mouth, not to the
                // final port.
                call = route == null ? null
                        : DroneStationBlockEntity.call(level, worldPosition, owner, route.mouthHere());
                // The flight goes to the wormhole mouth here; tag it with its real endpoint
                // beyond the wormhole.
                if (call != null) {
                    // The real endpoint beyond the wormhole travels with the flight.
                    call.relayDim = stagedDim;
                    call.relayTo = stagedTo;
                    network.changed();
                }
            } else {
                call = DroneStationBlockEntity.call(level, worldPosition, owner, stagedTo);
            }
            if (call != null) {
                flightId = call.id;
                changedVisible();
            }
        }
    }

    /** Takes arrived crates straight into a free arrival slot when no {@link CargoDrone} can be shown landing. */
    private void tickIncoming(ServerLevel level, DroneNetwork network, long gameTime) {
        // Handles deliveries whose drone has arrived without docking through the lift.
        for (DroneNetwork.Flight flight : network.flightsAt(worldPosition, gameTime)) {
            if (flight.stage != 1 || !worldPosition.equals(flight.to)) continue;
            if (!flight.arrived(gameTime)) continue;
            if (rejectIncompatibleDelivery(level, flight)) continue;
            if (level.isPositionEntityTicking(worldPosition.above())
                    && CargoDrone.materialize(level, network, flight)) continue;
            int slot = freeArrival();
            // A full arrival half or a running lift stops the whole pass; the remaining flights
            // wait for the next one.
            if (slot < 0 || anim != ANIM_NONE) return; // jam: the crate waits and is retried
            items.setStackInSlot(slot, flight.crate);
            flight.crate = ItemStack.EMPTY;
            // Stage 2: the crate has been delivered and the drone flies home empty.
            network.advance(flight, 2, gameTime); // crate is out; the drone flies home empty
        }
    }

    private boolean rejectIncompatibleDelivery(ServerLevel level, DroneNetwork.Flight flight) {
        // Only a loaded delivery to this port is judged. It passes when its kind (fluid or item)
        // matches this port and its owner equals this port's owner; anything else is handed to
        // unavailablePort().
        if (flight.stage != 1 || !worldPosition.equals(flight.to) || flight.crate.isEmpty()
                || fluidPort() == DroneCrateItem.isFluid(flight.crate)
                && Objects.equals(owner, flight.owner)) return false;
        unavailablePort(level, DroneNetwork.get(level), flight, worldPosition);
        return true;
    }

    /**
     * Arrival housekeeping: a packed crate is unpacked into the receive slots; an empty crate
     * refills the crate slot, or stacks onto earlier arrival slots holding empty crates.
     */
    private void unpack() {
        for (int i = 0; i < ARRIVED; i++) {
            ItemStack arr = items.getStackInSlot(SLOT_ARRIVED + i);
            // Packed crates are unpacked into the receive slots. Other crates with a tier count as
            // empty crates.
            if (DroneCrateItem.packed(arr)) unpackOne(SLOT_ARRIVED + i, arr);
            else if (!arr.isEmpty() && DroneCrateItem.tier(arr) > 0) {
                // An empty crate first refills the crate slot; what is left stacks onto earlier
                // arrival slots holding unpacked crates, and the rest stays where it is.
                ItemStack leftover = items.insertItem(SLOT_CRATES, arr, false);
                for (int j = 0; j < i && !leftover.isEmpty(); j++) {
                    ItemStack spare = items.getStackInSlot(SLOT_ARRIVED + j);
                    if (!spare.isEmpty() && !DroneCrateItem.packed(spare))
                        leftover = items.insertItem(SLOT_ARRIVED + j, leftover, false);
                }
                items.setStackInSlot(SLOT_ARRIVED + i, leftover);
            }
        }
    }

    // ---------- menu ----------

    @Override
    public void openMenu(ServerPlayer player) {
        // The first player to open an unowned port becomes its owner.
        if (owner == null) setOwner(player.getUUID());
        if (!mayOperate(player)) { // a server-side gate: a locked port opens no menu for outsiders
            player.sendOverlayMessage(Component.translatable("gui.singulo.drone_port.locked"));
            return;
        }
        List<Target> targets = menuTargets();
        // The buffer order (position, fluid flag, count, then position, name, dimension and
        // distance for each target) must match what the menu reads on the client.
        player.openMenu(this, buf -> {
            buf.writeBlockPos(worldPosition);
            buf.writeBoolean(fluidPort());
            buf.writeVarInt(targets.size());
            for (Target t : targets) {
                buf.writeBlockPos(t.pos());
                buf.writeUtf(t.name());
                buf.writeUtf(t.dim()); // "" = local
                buf.writeVarInt(t.distance());
            }
        });
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The same target list as openMenu(), so button indices above BUTTON_SELECT line up on
        // both sides.
        List<Target> targets = menuTargets();
        return new DronePortMenu(id, inv, worldPosition, items, data,
                targets.stream().map(Target::pos).toList(),
                targets.stream().map(Target::name).toList(),
                targets.stream().map(Target::dim).toList(),
                targets.stream().map(Target::distance).toList(),
                fluidPort());
    }

    /** One menu entry: a local port ({@code dim} empty) or a port behind a wormhole. */
    private record Target(BlockPos pos, String dim, String name, int distance) {}

    /** The selectable destinations: the owner's ports on this level first, then the
     *  ports reachable through wormholes. */
    private List<Target> menuTargets() {
        List<Target> list = new ArrayList<>();
        if (!(level instanceof ServerLevel sl)) return list;
        var network = DroneNetwork.get(sl);
        for (BlockPos pos : network.portsOf(owner, worldPosition, fluidPort())) {
            DroneNetwork.Port p = network.port(pos);
            // A port missing from the index gets an empty name.
            list.add(new Target(pos, "", p == null ? "" : p.name(), DroneWormhole.distance(sl, worldPosition, pos)));
        }
        for (DroneWormhole.Route r : DroneWormhole.routes(sl, owner, worldPosition, fluidPort()))
            list.add(new Target(r.to(), r.dim().identifier().toString(), r.name(), r.distance()));
        return list;
    }

    @Override
    public void onBroken(Level level) {
        // The staged parcel is dropped separately, because it is no longer in the inventory.
        for (int i = 0; i < items.getSlots(); i++) Block.popResource(level, worldPosition, items.getStackInSlot(i));
        Block.popResource(level, worldPosition, staged);
        staged = ItemStack.EMPTY;
        if (level instanceof ServerLevel sl) {
            var network = DroneNetwork.get(sl);
            // The index entry is removed before flights are rerouted, so no reroute can pick this
            // port.
            network.removePort(worldPosition);
            // Everything that depends on this port moves on: a handed-over animation's flight
            // advances, drones coming here go home, deliveries here are rerouted or dropped.
            long now = sl.getGameTime();
            DroneNetwork.Flight animated = anim == ANIM_NONE ? null : network.flight(animFlight);
            // Only a lift past its hand-off pushes its flight on; an earlier one is dropped with
            // anim.
            if (animated != null && handed && handling(animated)) network.advance(animated, anim == ANIM_LOAD ? 1 : 2, now);
            anim = ANIM_NONE;
            for (DroneNetwork.Flight flight : network.flights()) {
                // A stage-0 flight to this port that already carries a crate is moved to stage 1
                // first.
                if (flight.stage == 0 && worldPosition.equals(flight.to) && !flight.crate.isEmpty())
                    network.advance(flight, 1, now);
                if (flight.stage == 0 && (worldPosition.equals(flight.from) || worldPosition.equals(flight.to)))
                    goHome(network, flight, now);
                else if (flight.stage == 1 && worldPosition.equals(flight.to))
                    unavailablePort(sl, network, flight, worldPosition);
            }
        }
    }

    /** A delivery whose destination port cannot take it: a drone away sends home; a carried
     *  crate turns back to a still accepting origin port, or else drops at {@code pos}. */
    static void unavailablePort(ServerLevel level, DroneNetwork network, DroneNetwork.Flight flight, BlockPos pos) {
        long now = level.getGameTime();
        // A drone that is away is simply sent home.
        if (flight.away()) {
            goHome(network, flight, now);
            return;
        }
        DroneNetwork.Port backup = network.port(flight.from);
        // The crate turns back only when the origin is another port that still accepts its owner
        // and kind.
        if (flight.stage == 1 && !flight.crate.isEmpty() && !flight.from.equals(pos)
                && backup != null && backup.accepts(flight.owner, DroneCrateItem.isFluid(flight.crate))) {
            DroneWormhole.turnBack(network, flight, now);
            return;
        }
        // Otherwise the crate is dropped at pos and the drone goes home empty.
        Block.popResource(level, pos, flight.crate);
        flight.crate = ItemStack.EMPTY;
        goHome(network, flight, now);
    }

    // ---------- sync & persistence ----------

    /** Every state change that matters to the board status or the controlling menu goes
     *  out as a block update via the vanilla update tag. */
    private void changedVisible() {
        setChanged();
        // Block updates and index refreshes happen only on the server.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            // Keeps the network index current with owner and name changes.
            if (level instanceof ServerLevel sl) DroneNetwork.get(sl).putPort(worldPosition, owner, name, fluidPort());
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers the port in the index as soon as it loads on the server.
        if (level instanceof ServerLevel sl) DroneNetwork.get(sl).putPort(worldPosition, owner, name, fluidPort());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("energy", energy.getEnergyStored());
        tag.put("items", NbtCompat.serialize(items, registries));
        if (!staged.isEmpty()) tag.put("staged", NbtCompat.save(staged, registries));
        if (stagedTo != null) tag.put("staged_to", NbtCompat.writeBlockPos(stagedTo));
        // Saved so a recall after reload still refunds the full payment.
        tag.putInt("staged_cost", stagedCost);
        tag.putLong("flight", flightId);
        if (destination != null) tag.put("destination", NbtCompat.writeBlockPos(destination));
        tag.putInt("sides", sides.packed());
        tag.putInt("crate_sides", crateSides.packed());
        tag.putInt("auto", autoMode);
        putDim(tag, "destination_dim", destinationDim);
        putDim(tag, "staged_dim", stagedDim);
        putDim(tag, "auto_dim", autoDim);
        if (autoTo != null) tag.put("auto_to", NbtCompat.writeBlockPos(autoTo));
        // The visible fields are written into the full save as well, so one load path reads both.
        saveVisible(tag, registries);
    }

    private static void putDim(CompoundTag tag, String key, @Nullable ResourceKey<Level> dim) {
        if (dim != null) tag.putString(key, dim.identifier().toString());
    }

    private static @Nullable ResourceKey<Level> readDim(CompoundTag tag, String key) {
        // An absent key means this level.
        if (!tag.contains(key)) return null;
        // An unparsable id reads as no dimension rather than failing the load.
        Identifier id = Identifier.tryParse(tag.getStringOr(key, ""));
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }

    /** The fields the board and the renderer read through the vanilla update packet. */
    private void saveVisible(CompoundTag tag, HolderLookup.Provider registries) {
        if (owner != null) tag.store("owner", UUIDUtil.CODEC, owner);
        tag.putString("name", name);
        tag.putInt("anim", anim);
        tag.putLong("anim_start", animStart);
        tag.putInt("anim_tier", animTier);
        if (!animCrate.isEmpty()) tag.put("anim_crate", NbtCompat.save(animCrate, registries));
        tag.putLong("anim_flight", animFlight);
        tag.putBoolean("handed", handed);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveVisible(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Only a full save has "items"; an update tag carries just the visible fields below, and
        // those leave the server state untouched.
        if (tag.contains("items")) {
            energy.restoreEnergy(tag.getIntOr("energy", 0));
            CompoundTag itemsTag = tag.getCompoundOrEmpty("items");
            // Forces the saved size to the current slot count, so a save written with a different
            // count still loads into 22 slots.
            itemsTag.putInt("Size", SLOTS); // always load into the current slot count
            NbtCompat.deserialize(items, registries, itemsTag);
            staged = tag.contains("staged") ? NbtCompat.parse(registries, tag.getCompoundOrEmpty("staged")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
            stagedTo = NbtCompat.readBlockPos(tag, "staged_to").orElse(null);
            stagedCost = tag.getIntOr("staged_cost", 0);
            flightId = tag.getLongOr("flight", 0);
            destination = NbtCompat.readBlockPos(tag, "destination").orElse(null);
            // Out-of-range values wrap onto a ring: 7 becomes 2 and -1 becomes 4.
            autoMode = Math.floorMod(tag.getIntOr("auto", 0), AUTO_THRESHOLDS.length);
            autoTo = NbtCompat.readBlockPos(tag, "auto_to").orElse(null);
            destinationDim = readDim(tag, "destination_dim");
            stagedDim = readDim(tag, "staged_dim");
            autoDim = readDim(tag, "auto_dim");
            // Missing side keys keep the defaults set in the constructor.
            if (tag.contains("crate_sides")) crateSides.setPacked(tag.getIntOr("crate_sides", 0));
            if (tag.contains("sides")) sides.setPacked(tag.getIntOr("sides", 0));
        }
        // Read from both save and update tags, so clients see owner, name and lift state.
        owner = tag.read("owner", UUIDUtil.CODEC).orElse(null);
        name = tag.getStringOr("name", "");
        anim = tag.getIntOr("anim", ANIM_NONE);
        animStart = tag.getLongOr("anim_start", 0);
        animTier = tag.getIntOr("anim_tier", 0);
        animCrate = tag.contains("anim_crate")
                ? NbtCompat.parse(registries, tag.getCompoundOrEmpty("anim_crate")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        animFlight = tag.getLongOr("anim_flight", 0);
        handed = tag.getBooleanOr("handed", false);
    }

    // ---------- capability ----------

    /** Transfer view: inserts into the crate and cargo half, extracts from the arrived half
     *  (and the crate slot where the crate face allows it), filtered by the face rules when a
     *  side is given. */
    public ResourceHandler<ItemResource> transferItemsFor(@Nullable Direction side) {
        return new ItemTransferView(items,
                (slot, resource) -> slot < SLOT_ARRIVED && (side == null
                        || (slot == SLOT_CRATES ? crateSides : sides).canInsert(SideConfig.faceOf(facing(), side))),
                (slot, resource) -> side == null
                        ? slot >= SLOT_ARRIVED
                        : slot == SLOT_CRATES
                        ? crateSides.canExtract(SideConfig.faceOf(facing(), side))
                        : slot >= SLOT_ARRIVED && sides.canExtract(SideConfig.faceOf(facing(), side)));
    }
}
