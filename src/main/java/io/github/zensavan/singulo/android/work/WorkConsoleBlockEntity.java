/*
 * Turns item requests into work orders for androids and tracks each order from planning to
 * delivery. Each order is planned against the stock of linked supply points and recipe racks, its
 * materials are reserved, and androids are given leased craft, collect and deliver jobs that they
 * keep alive with heartbeats and close with complete, park, fail or deliver. Orders come from the
 * menu, from standing rules driven by stock levels or redstone, from fuel and tool requests raised
 * during a job, and from an external API; external requests are tracked by request id in ledgers,
 * and escrowed ones also in shared escrow data. The server tick retries pending reservations,
 * expires silent leases, watches parked machine steps, runs the standing rules and pushes view
 * snapshots to open menus. The encoder half builds crafting, processing and procedure recipe cards
 * from its inventory and its menu-synced mode data, and all of this state is written to and read
 * back from NBT.
 */
package io.github.zensavan.singulo.android.work;

import com.mojang.authlib.GameProfile;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.api.android.AndroidEscrows;
import io.github.zensavan.singulo.api.android.AndroidOrders;
import io.github.zensavan.singulo.api.android.AndroidSharedStorage;
import io.github.zensavan.singulo.api.android.AndroidWorkEndpoint;
import io.github.zensavan.singulo.api.android.AndroidWorkEndpoints;
import io.github.zensavan.singulo.compat.ItemResourceView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.data.MassValues;
import io.github.zensavan.singulo.item.ShieldPermitItem;
import io.github.zensavan.singulo.item.TeamSharing;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.item.UsesItem;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.SmesUpgradeRecipe;
import io.github.zensavan.singulo.registry.PendingMilestones;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.wormhole.UnstableMouthItem;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.common.util.RecipeMatcher;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

/**
 * The work console: orders, job leases, delivery bookkeeping, and the linked infrastructure.
 */
public class WorkConsoleBlockEntity extends LegacyBlockEntity implements MenuProvider,
        AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, AndroidEyes.Holder {
    /**
     * Helper built around this console; both setRemoved and clearRemoved clear it, so whatever it
     * holds is dropped when the block entity is removed and again when it is attached anew.
     */
    final AdjacentItemStores adjacentItems = new AdjacentItemStores(this);

    @Override public void setRemoved() { adjacentItems.clear(); super.setRemoved(); }
    @Override public void clearRemoved() { super.clearRemoved(); adjacentItems.clear(); }

    /**
     * Ticked on every server tick from serverTick and exposed through the AndroidEyes.Holder
     * interface; wakeRacks wakes other blocks through the static AndroidEyes.wake instead.
     */
    protected final AndroidEyes eyes = new AndroidEyes();
    @Override public AndroidEyes eyes() { return eyes; }

    public enum LinkKind { SUPPLY, DELIVERY, RACK }

    /** How close an external endpoint must be to the console to be linked. */
    public static final double LINK_RANGE = 64.0;
    /**
     * Half-width of the box around the console's block that candidates() searches; inflating the
     * one-block box by 64 on each side gives a cube 129 blocks wide.
     */
    public static final double WORKER_RANGE = 64.0;
    /**
     * Ticks a lease may go without a heartbeat before tick() cancels its order, and only while the
     * worker entity is loaded; maintenance runs once every 20 ticks, so an expiry can be noticed
     * up to 20 ticks late.
     */
    static final int LEASE_TIMEOUT = 300;
    /**
     * Ticks that a MISSING failure keeps the order in WAIT_ITEMS; until gameTime reaches retryAt,
     * jobIn hands out only WAIT jobs for that order.
     */
    static final int RETRY_DELAY = 100;
    /** Largest target count one order may ask for. */
    public static final int MAX_COUNT = 4096;

    /** Bound owner; set by the first player who opens the menu. */
    @Nullable private UUID owner;
    /** Flat links; each BE declares what it is, the console routes by type (no string tags). */
    private final Set<BlockPos> links = new LinkedHashSet<>();

    /**
     * PATHS — a 4×4 table of path items, one item per cell; the column (slot % 4) decides which
     * kind of path item a cell takes.
     */
    private final ItemStackHandler routes = new ItemStackHandler(16) {
        // Any change to a path cell marks the console changed, so the routes are saved with it.
        @Override protected void onContentsChanged(int slot) { setChanged(); }
        /** Only an item fitting the cell's column. */
        @Override public boolean isItemValid(int slot, ItemStack stack) { return PathRule.fits(slot % 4, stack); }
        /** One path item per cell. */
        @Override public int getSlotLimit(int slot) { return 1; }
    };

    /** Single slot that only accepts a {@link ShieldPermitItem}. */
    private final ItemStackHandler permit = new ItemStackHandler(1) {
        @Override protected void onContentsChanged(final int slot) { setChanged(); }
        // Only permit items are accepted; mayOperate reads the member list from slot 0.
        @Override public boolean isItemValid(final int slot, final ItemStack stack) {
            return stack.getItem() instanceof ShieldPermitItem;
        }
    };

    /** The encoder's 3×3 grid; the slots after it are indexed below. */
    public static final int GRID = 9;

    /** The encoder inventory's layout. */
    public static final int RESULT = GRID, CARD = GRID + 1, STOCK = GRID + 2, EXTRA = STOCK + 1;
    /**
     * Two byproduct slots, EXTRA and EXTRA + 1.
     */
    public static final int EXTRAS = 2;
    public static final int LOC_A = EXTRA + EXTRAS, LOC_B = LOC_A + 1;
    public static final int PITEM = LOC_B + 1, FUEL = PITEM + 1;
    /**
     * With the sums above, RESULT is 9, CARD 10, STOCK 11, EXTRA 12–13, LOC_A 14, LOC_B 15, PITEM
     * 16 and FUEL 17, so 18 slots is exactly one past FUEL and must grow with any slot added after
     * it.
     */
    public static final int ENCODER_SLOTS = 18;

    /**
     * cycleMode advances the mode modulo MODES, so procedure wraps back to crafting;
     * loadAdditional also reduces a stored mode modulo MODES.
     */
    public static final int MODE_CRAFTING = 0, MODE_PROCESSING = 1, MODE_PROCEDURE = 2;
    public static final int MODES = 3;
    private int mode; // 0 crafting, 1 processing, 2 procedure — the encoder's data-slot value.
    /** The step being appended in procedure mode — builder GUI state, kept out of ContainerData. */
    private int stepKind;
    /**
     * Option of the step being built; for USE it is one of ProcedureStep.USE_MODES, for other
     * kinds that take an option it is kept in 1..64 by adjustStepOption.
     */
    private int stepOption;
    /** Which block faces the staged Transform considers, as a {@link RecipeData} face mask. */
    private int faces = RecipeData.DEFAULT_FACES;
    /** Per-slot "alternatives" toggle bits for grid slots 0-8. Builder GUI state. */
    private int variantMask;
    /** All nine variant bits set. */
    public static final int ALL_VARIANTS = 511;
    /** The procedure's steps staged in the encoder (at most 8 are restored on load). */
    private final List<ProcedureStep> procSteps = new ArrayList<>();

    /** Menu-synced values: mode, step kind, step option, faces, variant mask. */
    private final ContainerData modeData = new ContainerData() {
        // Index 4 and any index past it read variantMask; getCount reports 5, so the menu syncs
        // only indices 0 to 4.
        @Override public int get(int index) {
            return index == 0 ? mode
                    : index == 1 ? stepKind
                    : index == 2 ? stepOption
                    : index == 3 ? faces : variantMask;
        }

        // Only the variant mask is cut to its nine bits; mode, step kind, step option and faces
        // take the synced value unchanged.
        @Override public void set(int index, int value) {
            if (index == 0) mode = value;
            else if (index == 1) stepKind = value;
            else if (index == 2) stepOption = value;
            else if (index == 3) faces = value;
            else variantMask = value & ALL_VARIANTS;
        }

        @Override public int getCount() { return 5; }
    };

    /** Tools and the extra-outputs flag taken from a machine recipe; written into processing
        cards — see {@link #setMachineProcess}. */
    private final List<RecipeData.Tool> encoderTools = new ArrayList<>();
    /** The encoder's staged "guaranteed extras" flag. */
    private boolean encoderGuaranteedExtras;

    /**
     * The encoder inventory. Changing the grid, the result or the extras drops the guaranteed-extras
     * flag; a new result drops every tool, a grid slot drops its own tool.
     */
    private final SimpleContainer encoder = new SimpleContainer(ENCODER_SLOTS) {
        // Grid slots 0–8, the result slot 9 and the byproduct slots 12–13 drop the
        // guaranteed-extras flag; for example, writing slot 4 also forgets any tool recorded for
        // slot 4, and writing slot 9 forgets every tool. setMachineProcess relies on this order
        // and sets the flag and tools only after setProcess has written the slots.
        @Override public void setItem(int slot, ItemStack stack) {
            if (slot <= RESULT || slot >= EXTRA && slot < LOC_A) encoderGuaranteedExtras = false;
            if (slot == RESULT) encoderTools.clear();
            if (slot < GRID) encoderTools.removeIf(tool -> tool.slot() == slot);
            super.setItem(slot, stack);
        }

        // Edits made through the menu reach this container, so forwarding setChanged makes encoder
        // edits mark the console for saving.
        @Override public void setChanged() { super.setChanged(); WorkConsoleBlockEntity.this.setChanged(); }
    };

    /** Items the console holds for pickup. */
    public static final int OUTBOX_SLOTS = 27;
    /**
     * Filled by deliveries that have no port and pushed out to neighbours by serverTick every ten
     * ticks; its items drop when the console is broken.
     */
    private final SimpleContainer outbox = new SimpleContainer(OUTBOX_SLOTS) {
        // Changes to the outbox also mark this block entity changed
        @Override public void setChanged() { super.setChanged(); WorkConsoleBlockEntity.this.setChanged(); }
    };
    /**
     * Slot view over the outbox that deliver() inserts into when an order has no delivery port,
     * endpoint or stock target.
     */
    private final IItemHandler outboxHandler = new InvWrapper(outbox);
    /**
     * Random per console and saved with it; escrow entries must match both this identity and the
     * console's position, so a new console at the same position does not pick up another console's
     * entries.
     */
    private UUID escrowConsoleIdentity = UUID.randomUUID();

    public UUID escrowConsoleIdentity() { return escrowConsoleIdentity; }

    /**
     * The order's escrow entry, but only when it was made by this console identity at this
     * position for this orderer; null off the server or when any of these differ, so callers may
     * cast level to ServerLevel after a non-null result.
     */
    private AndroidEscrowData.@Nullable Entry escrowEntry(WorkOrder order) {
        if (order == null || order.escrowRequest == null || !(level instanceof ServerLevel sl)) return null;
        AndroidEscrowData.Entry entry = AndroidEscrowData.get(sl).find(order.escrowRequest);
        return entry != null && entry.consoleIdentity.equals(escrowConsoleIdentity)
                && entry.console.equals(worldPosition) && Objects.equals(entry.owner, order.orderer) ? entry : null;
    }

    /** True when the android's escrow is no longer a running order of this console. */
    public boolean escrowReturning(RuinAndroid android) {
        // Returns false rather than true for an android with no escrow request, so plain workers
        // never read as returning.
        if (android.escrowRequest() == null || !(level instanceof ServerLevel sl)) return false;
        AndroidEscrowData.Entry entry = AndroidEscrowData.get(sl).find(android.escrowRequest());
        // Returning when the entry is gone, no longer RUNNING, made by another console identity,
        // bound to another worker, owned by someone other than the current console owner, or when
        // its order has left this console.
        return entry == null || entry.state != AndroidEscrowData.State.RUNNING
                || !entry.consoleIdentity.equals(escrowConsoleIdentity)
                || !Objects.equals(entry.worker, android.getUUID())
                || !Objects.equals(entry.owner, owner())
                || order(entry.orderId) == null;
    }

    /** Escrowed work returns to this console; other work to the supply points. */
    public List<BlockPos> returnPoints(RuinAndroid android, WorkJob job) {
        // Always a fresh mutable list; escrowed cargo goes back only to the console itself, where
        // depositAt hands it to the escrow entry. The job argument is not consulted.
        return android.escrowRequest() == null ? supplyPoints() : new ArrayList<>(List.of(worldPosition));
    }

    /**
     * Accepts an escrowed external order: records its custody, starts the order and returns a
     * receipt. A known request id only gets its earlier receipt back, and only if it matches.
     */
    public AndroidEscrows.Submission submitEscrowed(UUID caller, UUID requestId, ItemStack target,
            long targetCount, List<ItemStack> custody, @Nullable UUID requestedWorker) {
        // One REJECTED receipt serves for every refusal below, whether the input is bad or the
        // request id clashes.
        AndroidEscrows.Submission duplicate = new AndroidEscrows.Submission(false,
                AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "escrow_request_rejected"));
        // The target must be non-empty with a count in 1..MAX_COUNT, and no custody entry may be
        // null; the caller must also pass externalAllowed.
        if (!externalAllowed(caller) || !(level instanceof ServerLevel sl) || target.isEmpty()
                || targetCount < 1 || targetCount > MAX_COUNT
                || custody.stream().anyMatch(Objects::isNull)) return duplicate;
        AndroidEscrowData data = AndroidEscrowData.get(sl);
        AndroidEscrowData.Entry existing = data.find(requestId);
        // A request id already known to the escrow data is never started twice; its stored receipt
        // is replayed only if the requested worker and every submitted field match, otherwise the
        // caller gets the rejection.
        if (data.isKnown(requestId)) return existing != null
                && Objects.equals(existing.requestedWorker, requestedWorker)
                && data.matches(existing, caller, target, targetCount, custody,
                        worldPosition, escrowConsoleIdentity)
                ? new AndroidEscrows.Submission(false, new AndroidOrders.Receipt(requestId,
                existing.outcome, existing.orderId, existing.count, existing.delivered, null)) : duplicate;
        // The 256-ledger cap is shared with submitExternalOrder; a request id already in the
        // ledger is refused here too.
        if (externalOrders.containsKey(requestId) || externalOrders.size() >= 256) return duplicate;
        AndroidEscrowData.Entry entry = data.create(requestId, caller, worldPosition,
                escrowConsoleIdentity, target, targetCount, custody);
        // create may refuse the entry, in which case nothing has been recorded yet and a plain
        // rejection is enough.
        if (entry == null) return duplicate;
        entry.requestedWorker = requestedWorker;
        data.setDirty();
        // Custody becomes the planner's supply list; liquid samples are keyed by their fluid with
        // the amount as the count, so 2000 of water becomes one entry counting 2000.
        List<ItemCount> escrowGoal = new ArrayList<>();
        for (ItemStack requirement : custody) ItemCount.add(escrowGoal,
                FluidSamples.liquid(requirement) ? FluidSamples.key(requirement) : requirement,
                FluidSamples.amount(requirement));
        // start takes nextOrderId for the order it files, so reading it beforehand gives the id of
        // the order about to be opened.
        int startedOrder = nextOrderId;
        Component startError;
        try {
            // Full start with no destination, toStock and autoRecruit off, stockRun on, the
            // custody list as supply and this request id, which makes start plan only from the
            // custody and bind one empty-handed android.
            startError = start(actorFor(level, caller), target.copy(), targetCount,
                    requestedWorker == null ? List.of() : List.of(requestedWorker),
                    null, false, false, true, escrowGoal, null, requestId);
        } catch (RuntimeException e) {
            // The custody is already recorded: fail the order, release its worker, and hand back a
            // receipt that asks for the materials to be recovered. A cleanup fault stays suppressed.
            if (data.discardPreparing(requestId)) throw e;
            data.markTerminal(entry, AndroidOrders.State.FAILED, entry.delivered);
            // Matches both the order id and the request id, so an order of another request that
            // happens to share the id is left alone.
            orders.removeIf(o -> o.id == entry.orderId && requestId.equals(o.escrowRequest));
            leases.removeIf(l -> l.job.orderId() == entry.orderId);
            UUID worker = entry.worker;
            try {
                Entity recovered = worker == null ? null : sl.getEntity(worker);
                // A worker already bound to this request has its work cleared; a worker that was
                // only assigned to this order without an escrow binding is cleared too, and the
                // entry records the worker as returned.
                if (recovered instanceof RuinAndroid android && requestId.equals(android.escrowRequest())) {
                    android.clearWork();
                } else {
                    if (recovered instanceof RuinAndroid android
                            && worldPosition.equals(android.workConsole())
                            && android.workOrder() == entry.orderId
                            && android.escrowRequest() == null) android.clearWork();
                    data.workerReturned(entry, worker);
                }
            } catch (RuntimeException cleanup) { if (cleanup != e) e.addSuppressed(cleanup); }
            Singulo.LOGGER.error("Escrow start failed after custody acceptance for {}", requestId, e);
            // The recovery ledger uses the entry's order id and is returned as accepted, so the
            // caller receives a FAILED receipt whose reason asks for the materials back.
            ExternalOrderLedger recovery = new ExternalOrderLedger(requestId, caller, entry.orderId,
                    target, targetCount, requestedWorker == null ? List.of() : List.of(requestedWorker), null);
            recovery.state = AndroidOrders.State.FAILED;
            recovery.reason = "escrow_start_failed_recover_materials";
            externalOrders.put(requestId, recovery); setChanged();
            return new AndroidEscrows.Submission(true, recovery.receipt());
        }
        // A refusal from start drops the preparing entry and passes start's message text on as the
        // rejection reason.
        if (startError != null) { data.discardPreparing(requestId); return new AndroidEscrows.Submission(false,
                AndroidOrders.result(requestId, AndroidOrders.State.REJECTED,
                startError.getString())); }
        // The ledger records the id read before start, which is the id of the order start just
        // filed.
        ExternalOrderLedger ledger = new ExternalOrderLedger(requestId, caller, startedOrder,
                target, targetCount, requestedWorker == null ? List.of() : List.of(requestedWorker), null);
        externalOrders.put(requestId, ledger); setChanged();
        return new AndroidEscrows.Submission(true, ledger.receipt());
    }

    /** A linked endpoint's identity, the owner who linked it, and the face it is reached through.
     * The owner is checked again at use time. */
    private record EndpointLink(UUID identity, UUID owner, @Nullable Direction face) {}
    /** External API endpoint links, kept apart from the console's own block links. */
    private final Map<BlockPos, EndpointLink> endpointLinks = new LinkedHashMap<>();

    public AndroidWorkEndpoints.Result linkExternalEndpoint(UUID caller, BlockPos position) {
        // Links with no face, which lets the block entity itself serve as the endpoint.
        return linkExternalEndpoint(caller, position, null);
    }

    public AndroidWorkEndpoints.Result linkExternalEndpoint(UUID caller, BlockPos position,
            @Nullable Direction face) {
        // Refused for callers other than the owner, for the console's own position and for
        // positions not strictly closer than LINK_RANGE; closerThan is a strict comparison, so
        // exactly 64 blocks away is refused.
        if (!externalAllowed(caller) || position.equals(worldPosition)
                || !position.closerThan(worldPosition, LINK_RANGE)) return AndroidWorkEndpoints.Result.REJECTED;
        // An unloaded position answers UNAVAILABLE rather than REJECTED, so the caller can tell it
        // apart from a refusal and try again later.
        if (!level.isLoaded(position)) return AndroidWorkEndpoints.Result.UNAVAILABLE;
        AndroidWorkEndpoint endpoint = endpointAt(position, face);
        // The endpoint must report an id, and its owner must be the caller.
        if (endpoint == null || endpoint.endpointId() == null || !caller.equals(endpoint.endpointOwner()))
            return AndroidWorkEndpoints.Result.REJECTED;
        EndpointLink desired = new EndpointLink(endpoint.endpointId(), caller, face);
        // Linking the same identity, owner and face again answers LINKED even while orders run,
        // since nothing changes.
        if (desired.equals(endpointLinks.get(position))) return AndroidWorkEndpoints.Result.LINKED;
        // Links may not change while orders are running.
        if (!orders.isEmpty()) return AndroidWorkEndpoints.Result.BUSY;
        // At most 64 endpoint links; replacing the link at a position already linked is still
        // allowed at the cap.
        if (endpointLinks.size() >= 64 && !endpointLinks.containsKey(position))
            return AndroidWorkEndpoints.Result.REJECTED;
        endpointLinks.put(position.immutable(), desired); setChanged();
        return AndroidWorkEndpoints.Result.LINKED;
    }

    public AndroidWorkEndpoints.Result unlinkExternalEndpoint(UUID caller, BlockPos position) {
        if (!externalAllowed(caller)) return AndroidWorkEndpoints.Result.REJECTED;
        if (!orders.isEmpty()) return AndroidWorkEndpoints.Result.BUSY;
        // Does not check that the position was linked; the answer is UNLINKED either way.
        endpointLinks.remove(position); setChanged(); return AndroidWorkEndpoints.Result.UNLINKED;
    }

    public @Nullable AndroidWorkEndpoint workEndpoint(BlockPos position) {
        EndpointLink desired = endpointLinks.get(position);
        // Resolves only while the stored owner is still the console owner and the position is
        // loaded.
        if (desired == null || !Objects.equals(owner(), desired.owner()) || this.level == null
                || !level.isLoaded(position)) return null;
        AndroidWorkEndpoint endpoint = endpointAt(position, desired.face());
        // The block found must still report the linked identity and owner, so a different endpoint
        // placed at the same position resolves to null.
        return endpoint != null && desired.identity().equals(endpoint.endpointId())
                && desired.owner().equals(endpoint.endpointOwner()) ? endpoint : null;
    }

    /** A removed block entity yields nothing; without a face the block entity itself may be the
     * endpoint, otherwise the capability is asked. */
    private @Nullable AndroidWorkEndpoint endpointAt(BlockPos position, @Nullable Direction face) {
        BlockEntity owned = this.level.getBlockEntity(position);
        // A removed block entity is never treated as an endpoint and the capability lookup is
        // skipped too.
        if (owned != null && owned.isRemoved()) return null;
        // Without a face a block entity that implements the interface is used directly; otherwise,
        // or when it does not, the capability is asked with the face, which may be null.
        if (face == null && owned instanceof AndroidWorkEndpoint endpoint) return endpoint;
        return this.level.getCapability(AndroidWorkEndpoint.CAPABILITY, position, face);
    }

    /** Whether an endpoint link exists at the position, whoever owns it now. */
    boolean hasEndpointLink(BlockPos position) { return endpointLinks.containsKey(position); }

    private boolean validDelivery(BlockPos position, ItemStack required) {
        AndroidWorkEndpoint capability = workEndpoint(position);
        // Positions without an endpoint link count as valid only if they are a linked delivery
        // port of this console.
        if (capability == null) return deliveryPort(position) != null;
        // A linked endpoint must offer the delivery handler for the sample's kind: chemicals need
        // the chemical handler, fluids the fluid handler, anything else the item handler.
        if (ChemicalSamples.is(required)) return capability.deliveryChemicals() != null;
        return FluidSamples.is(required) ? capability.deliveryFluids() != null
                : capability.deliveryItems() != null;
    }

    /**
     * Live orders in filing order; ids come from nextOrderId, which is saved and restored, and an
     * order leaves the list only through cancel or finishIfDone.
     */
    private final List<WorkOrder> orders = new ArrayList<>();
    private int nextOrderId = 1;
    /**
     * External receipts keyed by request id in insertion order; submit paths and loading keep it
     * at 256 entries or fewer, and acknowledgeExternalOrder is the only way a terminal entry
     * leaves.
     */
    private final Map<UUID, ExternalOrderLedger> externalOrders = new LinkedHashMap<>();
    /** Live job leases. */
    private final List<WorkJob.Lease> leases = new ArrayList<>();
    /** Recurring orders. */
    private final List<StandingOrder> standing = new ArrayList<>();
    /**
     * Ids for standing rules, saved and restored with at least 1 as the floor.
     */
    private int nextStandingId = 1;

    public static final int MAX_STANDING = 16;

    /**
     * Last redstone level seen; onSignal compares against it to spot the rising edge, and
     * KEEP_POWERED rules only run while it is true.
     */
    private boolean powered;

    /** The block's output signal — true while any order is active (server-only bookkeeping). */
    private boolean outputOn;

    /** Monotonic job id. */
    private int nextJobId = 1;
    /** Leases just restored from NBT — granted a fresh beat on the next server tick (see {@link #tick}). */
    private boolean restoredLeases;
    /** Set on load so the supply claims get restored. */
    private boolean restoreSupplyClaims;
    /** Whether legacy supply claims still need migrating on the next tick. */
    private boolean migrateSupplyClaims;
    /** A one-line result for the panel: why an order was refused or came to a halt. */
    private @Nullable Component message;

    /**
     * Ticks an order may stall before it is reported — a minute.
     */
    static final int STALL_NOTIFY_TICKS = 20 * 60;

    public static final int MINE_SPAN = 16;

    public WorkConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.ANDROID_WORK_CONSOLE.get(), pos, state);
    }

    // ─── who may op it ──────────────────────────────────────────────────────────

    /** Unowned consoles are open to all. */
    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public ItemStackHandler permit() {
        return permit;
    }

    public ItemStackHandler routes() {
        return routes;
    }

    /**
     * Reads path rules from the whole route table starting at slot 0; before the level is set
     * there are none.
     */
    public List<PathRule> pathRules() {
        return level == null ? List.of() : PathRule.read(routes, 0, level);
    }

    public SimpleContainer outbox() {
        return outbox;
    }

    public IItemHandler outboxHandler() {
        return outboxHandler;
    }

    /**
     * May {@code player} open/drive this console? Unowned or no permit members → anyone; otherwise
     * the owner, a teammate of the owner, or a member the permit lists.
     */
    public boolean mayOperate(Player player) {
        List<ShieldPermitItem.Member> trusted = ShieldPermitItem.members(permit.getStackInSlot(0));
        if (trusted.isEmpty() || owner == null || owner.equals(player.getUUID())
                || TeamSharing.sameTeam(level, owner, player)) return true;
        // Only each member's id is compared with the player's UUID.
        for (ShieldPermitItem.Member member : trusted)
            if (member.id().equals(player.getUUID())) return true;
        return false;
    }

    public @Nullable Component message() {
        return message;
    }

    // ─── links ──────────────────────────────────────────────────────────────────

    void addLink(BlockPos pos) {
        // An immutable copy is stored so a caller reusing a mutable position cannot change the set
        // afterwards.
        links.add(pos.immutable());
        setChanged();
    }

    void removeLink(BlockPos pos) {
        // Marks the console changed only when a link was actually removed.
        if (links.remove(pos)) setChanged();
    }

    /**
     * Sever a link from the console's side: remove it from BOTH halves, so a dismantled anchor
     * leaves no orphaned pointer behind. Endpoint links only go while no orders run.
     */
    public void unlink(BlockPos pos) {
        // An endpoint position is handled here and never reaches the block-link code; while any
        // order exists the call does nothing at all.
        if (endpointLinks.containsKey(pos)) {
            if (orders.isEmpty()) {
                endpointLinks.remove(pos); setChanged();
            }
            return;
        }
        // The far block's back-pointer is cleared only if it is loaded and still points at this
        // console, so a block linked to another console since then keeps its link.
        if (level != null && level.isLoaded(pos)
                && level.getBlockEntity(pos) instanceof WorkLinkedBlockEntity linked
                && worldPosition.equals(linked.console())) {
            linked.setConsole(null);
        }
        removeLink(pos);
    }

    /** Live linked entities of a type — skips unloaded positions and blocks linked elsewhere. */
    public <T extends WorkLinkedBlockEntity> List<T> linked(Class<T> type) {
        List<T> out = new ArrayList<>();
        if (level == null) return out;
        for (BlockPos pos : links) {
            // Unloaded positions are skipped rather than loaded, and a block that now names
            // another console is left out even though its position is still in the set.
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof WorkLinkedBlockEntity be && type.isInstance(be) && worldPosition.equals(be.console()))
                out.add(type.cast(be));
        }
        return out;
    }

    public List<BlockPos> links() {
        // Block links come first and endpoint positions after, in a fresh list the caller may
        // change.
        List<BlockPos> out = new ArrayList<>(links);
        out.addAll(endpointLinks.keySet());
        return out;
    }

    /** The console's own block links only — never a remote API endpoint's position. */
    public boolean hasWorkshopLink(BlockPos pos) { return links.contains(pos); }

    /** The supply stores: those collected around the console, those behind linked supply ports,
     * and the supply items of linked endpoints, sharing one visited set. */
    public List<IItemHandler> storages() {
        List<IItemHandler> out = new ArrayList<>();
        // One visited set covers the console's own surroundings, every supply port and the
        // endpoints, so a store reachable from two places is listed once.
        HashSet<BlockPos> visited = new HashSet<>();
        SupplyPortBlockEntity.collect(level, worldPosition, visited, out);
        for (SupplyPortBlockEntity port : linked(SupplyPortBlockEntity.class)) port.storages(level, visited, out);
        for (BlockPos position : endpointLinks.keySet()) {
            AndroidWorkEndpoint endpoint = workEndpoint(position);
            if (endpoint != null && endpoint.supplyItems() != null) out.add(endpoint.supplyItems());
        }
        return out;
    }

	/**
	 * Builds the stock at the linked supply points: the non-expired items of every supply
	 * source, ranked by priority, plus the stored liquids as their material samples.
	 */
	public List<ItemCount> stock() {
		List<ItemCount> out = new ArrayList<>();
		List<BlockPos> points = supplyPoints();
		// Sources come from every supply point; each item stack is ranked by the take priority of
		// the point it sits at, so higher-priority ports come first in the stock list.
		for (ItemSupplyStores.Source source : ItemSupplyStores.sources(this, points)) {
			IItemHandler sink = source.handler();
			for (int slot = 0; slot < sink.getSlots(); slot++) {
				ItemStack stack = sink.getStackInSlot(slot);
				// Expired unstable-mouth stacks are left out of the stock entirely.
				if (!stack.isEmpty() && !(UnstableMouthItem.expired(stack, this.level))) {
					ItemCount.addRanked(out, stack, stack.getCount(), priority(source.point(), stack, true));
				}
			}
		}
		// Liquid supplies are counted as their material samples.
		for (List<LiquidStores.Supply> sink : LiquidStores.supplies(this, points).values()) {
			for (LiquidStores.Supply supply : sink) {
				ItemCount.add(out, supply.material().item, supply.material().count);
			}
		}
		return out;
	}

	/** Item stock less what's already held by running orders and claimed by others. */
	public List<ItemCount> available() {
		return available(stock());
	}

	private List<ItemCount> available(List<ItemCount> stock) {
		// Claims restored from NBT are registered before foreign claims are read, otherwise this
		// console's own holds would be missing from the reservation data.
		syncSupplyClaims();
		// Claims that other consoles hold on the same stores, summed by item key.
		Map<WorkPlanner.Key, Long> foreign = foreignClaims(null, stock);
		HashMap<WorkPlanner.Key, Long> held = new HashMap<>();
		for (WorkOrder order : this.orders) {
			// Escrow orders draw only from their escrow input, so what they hold is not subtracted
			// from supply stock.
			if (order.escrowRequest != null) {
				continue;
			}
			for (WorkOrder.Holding hold : order.held) {
				held.merge(WorkPlanner.Key.of(hold.item), hold.count, Long::sum);
			}
		}
		List<ItemCount> out = new ArrayList<>();
		for (ItemCount stocked : stock) {
			ItemCount copy = new ItemCount(stocked.item, stocked.count);
			copy.takePriority = stocked.takePriority;
			WorkPlanner.Key key = WorkPlanner.Key.of(copy.item);
			// Worked example: 10 planks in stock, 3 claimed by another console and 4 held by a
			// running order leave 3 available; when the subtractions exceed the stock, the count
			// is clamped to 0 below.
			copy.count -= foreign.getOrDefault(key, 0L);
			// Wormhole patterns are reduced by what the non-escrow orders still owe of them.
			if (WormholeOrders.pattern(copy.item)) {
				for (WorkOrder order : this.orders) {
					if (order.escrowRequest == null) {
						copy.count -= order.outstanding(copy.item);
					}
				}
			} else {
				// Ingredients already held by an order are not available to another.
				copy.count -= held.getOrDefault(key, 0L);
			}
			copy.count = Math.max(0, copy.count);
			out.add(copy);
		}
		return out;
	}

	/** The entries of every linked recipe rack. */
	public List<RecipeRackBlockEntity.Entry> recipes() {
		List<RecipeRackBlockEntity.Entry> out = new ArrayList<>();
		for (RecipeRackBlockEntity rack : this.linked(RecipeRackBlockEntity.class))
			rack.entries(this.level, out);
		return out;
	}

	/**
	 * Wakes each linked rack holding an entry at `pos` whose recipe yields the output of
	 * `data`, as its main output or as an extra.
	 */
	public void wakeRacks(BlockPos pos, RecipeData data) {
		List<RecipeRackBlockEntity.Entry> found = new ArrayList<>();
		// found is cleared and refilled for each rack, so entries of one rack never reach another
		// rack's check.
		for (RecipeRackBlockEntity rack : this.linked(RecipeRackBlockEntity.class)) {
			found.clear();
			rack.entries(this.level, found);
			for (RecipeRackBlockEntity.Entry entry : found)
				if (entry.location().equals(pos) && (ItemStack.isSameItemSameComponents(entry.recipe().output(), data.output()) || entry.recipe().extras().stream().anyMatch(extra -> ItemStack.isSameItemSameComponents(extra, data.output())))) {
					// The first matching entry wakes the rack and the break moves on, so each rack
					// is woken at most once.
					AndroidEyes.wake(this.level, rack.getBlockPos());
					break;
				}
		}
	}

	public WorkPlanner.Plan plan(ItemStack item, long count) {
		// Wormhole stock is kept in the plan by default.
		return this.plan(item, count, false);
	}

	/**
	 * Plans against the current stock. With excludeWormhole, stock that matches the
	 * requested item as a wormhole order is left out of the plan.
	 */
	public WorkPlanner.Plan plan(ItemStack item, long count, boolean excludeWormhole) {
		// Plans against a freshly collected stock.
		return this.plan(item, count, excludeWormhole, this.stock());
	}

	private WorkPlanner.Plan plan(ItemStack item, long count, boolean excludeWormhole, List<ItemCount> stock) {
		// available() subtracts foreign claims and what other orders already hold, so the planner
		// sees only free stock.
		List<ItemCount> usable = this.available(stock);
		if (excludeWormhole) {
			usable.removeIf(stocked -> WormholeOrders.matches(item, stocked.item));
		}
		// The count is clamped to 1..MAX_COUNT before planning: 0 becomes 1 and 10000 becomes
		// 4096.
		return WorkPlanner.plan(item, Math.max(1, Math.min(MAX_COUNT, count)), this.recipes(), usable, this.level);
	}

	/// A workshop plan together with the worker whose tank contents it counts on, if any
	private record WorkshopPlan(WorkPlanner.Plan plan, @Nullable RuinAndroid tankWorker) {}

	/** Read-only plan preview for the player's order. */
	public WorkPlanner.Plan preview(Player actor, ItemStack item, long count, boolean excludeWormhole) {
		// An empty recipient list lets any eligible android lend its tanks to the preview.
		return this.workshopPlan(actor, List.of(), item, count, excludeWormhole, this.stock())
				.plan();
	}

	/** Read-only plan preview for an external order, limited to the given workers. */
	public WorkPlanner.Plan previewExternalOrder(UUID owner, List<UUID> recipients, ItemStack item,
												 long count) {
		// External previews exclude wormhole stock, as the external submit path does through
		// stockRun.
		return this.workshopPlan(actorFor(this.level, owner), recipients, item, count, true,
				this.stock()).plan();
	}

	private WorkshopPlan workshopPlan(Player actor, List<UUID> recipients, ItemStack item,
										  long count, boolean excludeWormhole, List<ItemCount> stock) {
		// The plain stock plan is tried first; tanks are only consulted when it fails for missing
		// liquids.
		WorkPlanner.Plan base = this.plan(item, count, excludeWormhole, stock);
		WorkshopPlan unchanged = new WorkshopPlan(base, null);
		// A plan that succeeds or hit the count limit, or a liquid target, is returned as is.
		if (base.ok() || base.limited || FluidSamples.liquid(item))
			return unchanged;
		ArrayList<ItemStack> liquids = new ArrayList<>();
		for (ItemCount missing : base.missing) {
			// A missing fluid sample counts directly; a missing item is mapped through
			// BucketCrafting to the liquid it stands for, and items with no liquid give an empty
			// stack and are skipped.
			ItemStack liquid = FluidSamples.is(missing.item) ? missing.item : BucketCrafting.fluid(missing.item);
			if (!liquid.isEmpty())
				liquids.add(FluidSamples.key(liquid));
		}
		// When nothing missing maps to a liquid, the grid ingredients of the plan's crafting steps
		// are searched for liquid-backed items instead.
		if (liquids.isEmpty())
			for (WorkPlanner.Step step : base.steps)
				if ("crafting".equals(step.entry().recipe()
						.mode()))
					for (ItemStack ingredient : step.entry().recipe()
							.grid()) {
						ItemStack barrel = BucketCrafting.fluid(ingredient);
						if (!barrel.isEmpty())
							liquids.add(FluidSamples.key(barrel));
					}
		if (liquids.isEmpty())
			return unchanged;
		List<RecipeRackBlockEntity.Entry> recipes = this.recipes();
		for (RuinAndroid android : this.candidates(actor)) {
			// Androids committed to any console, escrowed, outside the recipient list, or carrying
			// none of the wanted liquids are skipped.
			if (android.workConsole() != null || android.escrowRequest() != null ||
					!(recipients.isEmpty() || recipients.contains(android.getUUID())) ||
					liquids.stream()
							.noneMatch(liquid -> android.liquidAmount(liquid) > 0))
				continue;
			// Each candidate gets its own copy of the available stock, so one android's tank
			// contents never count toward another's plan.
			List<ItemCount> androidStock = this.available(stock);
			if (excludeWormhole)
				androidStock.removeIf(stocked -> WormholeOrders.matches(item, stocked.item));
			for (java.util.Map.Entry<ItemStack, Long> liquid : android.liquids())
				if (FluidSamples.is(liquid.getKey()))
					ItemCount.add(androidStock, liquid.getKey(), liquid.getValue());
			// Replans for base.count, the count the first plan settled on after clamping.
			WorkPlanner.Plan extended = WorkPlanner.plan(item, base.count, recipes, androidStock, this.level);
			// The extended plan is kept only if it succeeds and this android can execute every
			// step itself.
			if (!extended.ok() || !extended.steps.stream()
					.allMatch(step -> canExecuteStep(android, step.entry().recipe())))
				continue;
			// Liquids the worker carries are taken from its own tanks; only the rest comes from stock.
			for (ItemCount source : extended.fromStock)
				if (FluidSamples.is(source.item)) {
					// Worked example: the plan takes 1000 water from stock and the android holds
					// 600, so 600 moves to fromWorker and 400 stays on fromStock.
					long amount = Math.min(source.count, android.liquidAmount(source.item));
					ItemCount.add(extended.fromWorker, source.item, amount);
					source.count -= amount;
				}
			// Entries the tanks covered in full drop out of fromStock, so reserveItems never
			// claims a zero amount.
			extended.fromStock.removeIf(source -> source.count <= 0);
			// The first android in the search order that makes the plan work is chosen; no further
			// candidates are compared.
			return new WorkshopPlan(extended, android);
		}
		return unchanged;
	}

	/**
	 * The living, printed guard Androids with work enabled within 64 blocks of the console
	 * that the player may operate.
	 */
	public List<RuinAndroid> candidates(Player player) {
		if (this.level == null)
			return List.of();
		// Only living, printed guard androids with work enabled that the player may operate are
		// returned.
		return this.level.getEntitiesOfClass(RuinAndroid.class, new AABB(this.worldPosition)
				.inflate(WORKER_RANGE),
				android -> android.isAlive() && android.isGuard() && android.printed() &&
						android.workEnabled() && android.mayOperate(player));
	}

	/** Busy = committed to another console, or to this one while using its personal tanks. */
	public boolean busy(RuinAndroid android) {
		// An android committed to this console is free unless it uses its personal tanks there.
		return android.workConsole() != null &&
				(!this.worldPosition.equals(android.workConsole()) || android.usesPersonalTanks());
	}

	/** The order ledger. */
	public List<WorkOrder> orders() {
		return this.orders;
	}

	@Nullable
	public WorkOrder order(int id) {
		// Linear search by id; null when the order finished or was cancelled.
		for (WorkOrder order : this.orders)
			if (order.id == id)
				return order;
		return null;
	}

	public AndroidOrders.Receipt submitExternalOrder(UUID actor, UUID requestId, ItemStack item, long count,
			List<UUID> androids, @Nullable BlockPos delivery) {
		// External order without a material source.
		return this.submitExternalOrder(actor, requestId, item, count, androids, delivery, null);
	}

	public AndroidOrders.Receipt submitExternalOrder(UUID actor, UUID requestId, ItemStack item, long count,
			List<UUID> androids, @Nullable BlockPos delivery, @Nullable BlockPos materialSource) {
		// Only the console owner on the server thread may submit.
		if (!this.externalAllowed(actor))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "not_console_owner");
		// The item must be non-empty, the count in 1..MAX_COUNT and no worker id null; a liquid
		// target may not use a material source and needs a positive amount.
		if (item.isEmpty() || FluidSamples.liquid(item) && (materialSource != null || FluidSamples.amount(item) <= 0) || count < 1 || count > MAX_COUNT || androids.stream().anyMatch(java.util.Objects::isNull))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "invalid_item_count_or_workers");
		// The request is normalized to its sample key, and the normalized stack is what the ledger
		// compares on a repeat submission.
		ItemStack request = FluidSamples.key(item);
		if (request.isEmpty())
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "invalid_sample");
		ExternalOrderLedger known = this.externalOrders.get(requestId);
		if (known != null) {
			// A known request id answers only its own actor with identical parameters, and then
			// with its current status rather than a new order; anything else is a conflict.
			if (!known.actor.equals(actor) || !known.matches(request, count, androids, delivery, materialSource))
				return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "request_id_conflict");
			return this.externalOrderStatus(actor, requestId);
		}
		// No new request is accepted while 256 receipts are stored; terminal ones must be
		// acknowledged to free room.
		if (this.externalOrders.size() >= 256)
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "receipt_limit_acknowledge_terminal_orders");
		// Delivery to the console itself is refused, since omitting the position already means the
		// console.
		if (delivery != null && (delivery.equals(this.worldPosition) || !this.validDelivery(delivery, request)))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "invalid_delivery_port");
		AndroidWorkEndpoint liquidEndpoint = materialSource == null ? null : workEndpoint(materialSource);
		// A material source must be a linked endpoint that still resolves and offers supply items.
		if (materialSource != null && (liquidEndpoint == null || liquidEndpoint.supplyItems() == null))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "source_endpoint_unavailable");
		// The id the order opened by start() will receive.
		int orderId = this.nextOrderId;
		// Full start with toStock off, auto-recruit when no androids are named, stockRun on and,
		// when a source is given, the items now in that source's stores as supply.
		Component startRejection = start(actorFor(this.level, actor), request.copy(), count,
				List.copyOf(androids), delivery, false, androids.isEmpty(), true,
				materialSource == null ? null : itemsAt(storagesAt(materialSource, new HashSet<>())),
				materialSource);
		if (startRejection != null)
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, startRejection.getString());
		ExternalOrderLedger ledger = new ExternalOrderLedger(requestId, actor, orderId, request,
				count, androids, delivery);
		// An immutable copy is kept so the ledger's later comparisons cannot be changed by the
		// caller.
		ledger.materialSource = materialSource == null ? null : materialSource.immutable();
		this.externalOrders.put(requestId, ledger);
		this.setChanged();
		return ledger.receipt();
	}

	public AndroidOrders.ConsoleSnapshot externalOrderSnapshot(UUID actor) {
		if (!this.externalAllowed(actor))
			return new AndroidOrders.ConsoleSnapshot(AndroidOrders.SnapshotState.REJECTED, List.of(), 0,
					0, 256, 0, MAX_COUNT);
		ArrayList<AndroidOrders.Receipt> rows = new ArrayList<>();
		int active = 0, terminal = 0;
		for (ExternalOrderLedger ledger : this.externalOrders.values()) {
			// Ledgers of any other actor are left out of the rows and the counts.
			if (!ledger.actor.equals(actor))
				continue;
			AndroidOrders.Receipt receipt = ledger.receipt();
			if (ledger.state == AndroidOrders.State.RUNNING) {
				// A running receipt whose order no longer exists is reported as failed.
				WorkOrder order = this.order(ledger.order);
				receipt = new AndroidOrders.Receipt(ledger.request,
						order == null ? AndroidOrders.State.FAILED : AndroidOrders.State.RUNNING, ledger.order, ledger.count,
						order == null ? ledger.delivered : order.delivered,
						order == null ? "order_missing_not_completed" : ledger.reason);
			}
			rows.add(receipt);
			if (receipt.state() == AndroidOrders.State.RUNNING)
				active++;
			else if (receipt.terminal())
				terminal++;
		}
		return new AndroidOrders.ConsoleSnapshot(AndroidOrders.SnapshotState.AVAILABLE, rows, active, terminal,
				256, 256 - this.externalOrders.size(), MAX_COUNT);
	}

	/**
	 * Whether a recipe step is a fuel-less crafting step whose outputs and inputs, including
	 * every alternative, hold no chemicals or catalysts, and liquids only when allowed.
	 */
	private static boolean restrictedStep(RecipeData data, boolean liquidsAllowed) {
		// Only crafting steps qualify, and a step with fuel never does.
		if (!"crafting".equals(data.mode()) || !data.fuel().isEmpty())
			return false;
		for (ItemStack output : data.outputs())
			if (ChemicalSamples.is(output) || !liquidsAllowed && FluidSamples.liquid(output))
				return false;
		for (ItemCount input : data.inputs()) {
			if (unsupportedMaterial(input.item, liquidsAllowed))
				return false;
			// Every alternative ingredient of the slot must be supported too.
			if (input.alt != null)
				for (ItemStack substitute : input.alt.items().map(
						holder -> new ItemStack(holder)).toList())
					if (unsupportedMaterial(substitute, liquidsAllowed))
						return false;
		}
		return true;
	}

	private static boolean unsupportedMaterial(ItemStack stack, boolean liquidsAllowed) {
		// Catalysts and chemicals are never supported; liquids only when the caller allows them.
		return UsesItem.isCatalyst(stack) || ChemicalSamples.is(stack)
				|| !liquidsAllowed && FluidSamples.liquid(stack);
	}

	private boolean externalAllowed(UUID actor) {
		// Only the console owner, on the server thread of a present console, may use external orders.
		if (!(this.level instanceof ServerLevel level &&
				level.getServer()
						.isSameThread()) ||
				this.isRemoved())
			return false;
		// The owner must be set and equal to the actor; mayOperate is then asked for a fake player
		// with the actor's id.
		return this.owner != null && this.owner.equals(actor) &&
				this.mayOperate(actorFor(this.level, actor));
	}

	/** The current receipt of an external request, refreshed from its order. */
	public AndroidOrders.Receipt externalOrderStatus(UUID actor, UUID requestId) {
		if (!this.externalAllowed(actor))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "not_console_owner");
		ExternalOrderLedger ledger = this.externalOrders.get(requestId);
		if (ledger == null) {
			return AndroidOrders.result(requestId, AndroidOrders.State.UNKNOWN, "unknown_request");
		}
		// A request is answered only to the actor that filed it.
		if (!ledger.actor.equals(actor))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "not_request_owner");
		if (ledger.state == AndroidOrders.State.RUNNING) {
			WorkOrder order = this.order(ledger.order);
			// The ledger is written as FAILED and saved, so later status calls keep returning the
			// same outcome.
			if (order == null) {
				// A running order that no longer exists has no verifiable outcome, so it fails.
				ledger.state = AndroidOrders.State.FAILED;
				ledger.reason = "order_missing_not_completed";
				this.setChanged();
			} else
				ledger.delivered = order.delivered;
		}
		return ledger.receipt();
	}

	/** Cancels a running external order and returns its refreshed receipt. */
	public AndroidOrders.Receipt cancelExternalOrder(UUID actor, UUID requestId) {
		AndroidOrders.Receipt current = this.externalOrderStatus(actor, requestId);
		// A null failure makes cancel record the outcome as CANCELLED.
		if (current.state() == AndroidOrders.State.RUNNING)
			this.cancel(current.orderId(), null);
		// Refreshed after the cancel so the receipt reflects the new terminal state; a receipt
		// that was not running is returned as it was.
		return current.state() == AndroidOrders.State.RUNNING ? this.externalOrderStatus(actor, requestId)
				: current;
	}

	public boolean acknowledgeExternalOrder(UUID actor, UUID requestId) {
		// A request still known to the escrow data cannot be acknowledged yet.
		if (this.level instanceof ServerLevel server &&
				AndroidEscrowData.get(server).isKnown(requestId))
			return false;
		// Only terminal receipts may be acknowledged; the status call also applies the owner and
		// actor checks.
		if (!this.externalOrderStatus(actor, requestId).terminal())
			return false;
		// Removing the ledger frees one of the 256 receipt slots.
		this.externalOrders.remove(requestId);
		this.setChanged();
		return true;
	}

	/** Marks the order's escrow entry and its running external ledgers with the final state. */
	private void finishExternalOrder(WorkOrder order, AndroidOrders.State state, @Nullable Component reason) {
		AndroidEscrowData.Entry escrow = escrowEntry(order);
		if (escrow != null) {
			// escrowEntry returns non-null only on a ServerLevel, so the cast holds here.
			AndroidEscrowData.get(((ServerLevel) this.level)).markTerminal(escrow, state, order.delivered);
		}
		for (ExternalOrderLedger ledger : this.externalOrders.values()) {
			// Only still-running ledgers of this order are moved, so a ledger that already ended
			// keeps its outcome.
			if (ledger.order == order.id && ledger.state == AndroidOrders.State.RUNNING) {
				ledger.state = state;
				ledger.delivered = order.delivered;
				ledger.reason = reason == null ? null : reason.getString();
				this.setChanged();
			}
		}
	}

	@Nullable
	public Component start(ServerPlayer player, ItemStack item, long count, List<UUID> androids,
						   @Nullable BlockPos port) {
		// Not forced and with the player's own port.
		return this.start(player, item, count, androids, false, port);
	}

	@Nullable
	public Component start(ServerPlayer player, ItemStack item, long count, List<UUID> androids, boolean forced,
						   @Nullable BlockPos port) {
		// Not quiet.
		return this.start(player, item, count, androids, forced, port, false);
	}

	/** Starts an order and, on success, marks the newest order to notify its orderer. */
	@Nullable
	public Component start(ServerPlayer player, ItemStack item, long count, List<UUID> androids, boolean forced,
						   @Nullable BlockPos port, boolean quiet) {
		// These positional arguments reach the full start as destination = port, toStock = false,
		// autoRecruit = forced and stockRun = quiet.
		Component err = this.start(player, item, count, androids, port, false, forced, quiet);
		// start appends the filed order last, so the final entry is the one just filed and only it
		// is set to notify.
		if (err == null && !this.orders.isEmpty())
			this.orders.get(this.orders.size() - 1).notify = true;
		return err;
	}

	/** Sends the message to the orderer of a notifying order, if online. */
	private void tell(WorkOrder order, Component message) {
		// Only orders marked to notify, with a known orderer, on the server, reach a player, and
		// only when that player is online.
		if (order.notify && order.orderer != null && this.level instanceof ServerLevel level) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(order.orderer);
			if (player != null)
				player.sendSystemMessage(Component.translatable("gui.singulo.work_console.notify",
						message));
		}
	}

	@Nullable
	private Component start(Player player, ItemStack item, long count, List<UUID> androids,
						   @Nullable BlockPos port, boolean bounty) {
		// bounty reaches the full start as toStock.
		return this.start(player, item, count, androids, port, bounty, false, false);
	}

	@Nullable
	private Component start(Player player, ItemStack item, long count, List<UUID> androids,
							@Nullable BlockPos port, boolean bounty, boolean forced, boolean quiet) {
		// No supply list: the plan uses live stock.
		return this.start(player, item, count, androids, port, bounty, forced, quiet, null);
	}

	@Nullable
	private Component start(Player player, ItemStack item, long count, List<UUID> androids,
							@Nullable BlockPos port, boolean bounty, boolean forced, boolean quiet,
							@Nullable List<ItemCount> antecedent) {
		// No material source.
		return this.start(player, item, count, androids, port, bounty, forced, quiet, antecedent, null);
	}

	@Nullable
	private Component start(Player player, ItemStack item, long count, List<UUID> androids,
							@Nullable BlockPos port, boolean bounty, boolean forced, boolean quiet,
							@Nullable List<ItemCount> antecedent,
							@Nullable BlockPos materialSource) {
		return this.start(player, item, count, androids, port, bounty, forced, quiet, antecedent,
				materialSource, null);
	}

	/// Plans and files a work order. A material source limits the order to one plain crafting
	/// step fed from that container; an escrow request binds a single empty-handed android.
	private @Nullable Component start(Player player, ItemStack target, long count, List<UUID> androids,
			@Nullable BlockPos destination, boolean toStock, boolean autoRecruit, boolean stockRun,
			@Nullable List<ItemCount> supply, @Nullable BlockPos source, @Nullable UUID escrowRequest) {
		// The acting player, real or fake, must pass mayOperate before anything is planned.
		if (!mayOperate(player)) return Component.translatable("gui.singulo.work_console.locked");
		RuinAndroid tankWorker = null;
		WorkPlanner.Plan plan;
		if (escrowRequest != null) {
			// Escrow orders plan only from the supplied custody, leaving out any entry that
			// already matches the target so the target cannot be fulfilled from its own custody.
			List<ItemCount> available = new ArrayList<>();
			for (ItemCount held : supply)
				if (!held.matches(target)) available.add(new ItemCount(held.item, held.count));
			plan = WorkPlanner.plan(target, count, recipes(), available, level);
		} else if (source == null) {
			// Stock-bound and stock-run orders leave wormhole stock out; a supply list given by
			// the caller replaces live stock.
			WorkshopPlan workshop = workshopPlan(player, androids, target, count, toStock || stockRun,
					supply == null ? stock() : supply);
			plan = workshop.plan();
			tankWorker = workshop.tankWorker();
		} else {
			syncSupplyClaims();
			// Foreign claims are read for the source point alone.
			Map<WorkPlanner.Key, Long> claims = foreignClaims(List.of(source), supply);
			List<ItemCount> available = new ArrayList<>();
			for (ItemCount held : supply) {
				// Worked example: a source holding 12 planks with 4 claimed by another console and
				// 3 held by an order here leaves 5 free; targets are left out and only positive
				// amounts are offered.
				long free = held.count - claims.getOrDefault(WorkPlanner.Key.of(held.item), 0L);
				for (WorkOrder other : orders) free -= other.held(source, held.item);
				if (free > 0 && !held.matches(target)) available.add(new ItemCount(held.item, free));
			}
			plan = WorkPlanner.plan(target, count, recipes(), available);
		}
		// The planner's failure key becomes the refusal message.
		if (!plan.ok()) return Component.translatable(plan.failureKey());
		// A material-source order must be exactly one plain crafting step without liquids.
		if (source != null && (plan.steps.size() != 1
				|| plan.steps.stream().anyMatch(step -> !restrictedStep(step.entry().recipe(), false))))
			return Component.literal("source_restriction_requires_single_plain_crafting_step");
		// An escrow order needs at least one step, and every step must be plain crafting; liquids
		// are allowed.
		if (escrowRequest != null && (plan.steps.isEmpty()
				|| plan.steps.stream().anyMatch(step -> !restrictedStep(step.entry().recipe(), true))))
			return Component.literal("escrow_requires_plain_crafting_steps_without_fuel_or_catalysts");
		// An order bound for stock, or a stock run, whose plan has no steps has nothing to make
		// and falls through to the missing-items refusal at the end; any other order proceeds even
		// with no steps and just fetches and delivers.
		if (!toStock && !stockRun || !plan.steps.isEmpty()) {
			plan.steps.stream().anyMatch(step -> step.entry().recipe().needsMining());
			plan.steps.stream().anyMatch(step -> step.entry().recipe().needsFelling());
			List<RuinAndroid> chosen = new ArrayList<>();
			for (RuinAndroid android : candidates(player)) {
				// With a tank worker only that android is eligible; named androids limit the
				// choice; busy or escrowed androids are skipped, and an escrow order also needs an
				// empty-handed android not committed to any console.
				if (tankWorker != null && android != tankWorker
						|| !androids.isEmpty() && !androids.contains(android.getUUID())
						|| busy(android) || android.escrowRequest() != null
						|| escrowRequest != null && (!android.carryEmpty() || android.workConsole() != null))
					continue;
				chosen.add(android);
			}
			// An escrow order keeps only the first eligible android.
			if (escrowRequest != null && chosen.size() > 1) chosen.subList(1, chosen.size()).clear();
			if (chosen.isEmpty()) return Component.translatable("gui.singulo.work_console.error.no_android");
			// The id is taken here, so an id consumed by an order refused by a later check stays
			// unused.
			WorkOrder order = WorkOrder.create(nextOrderId++, plan, player.getUUID());
			order.escrowRequest = escrowRequest;
			order.materialSource = source == null ? null : source.immutable();
			order.materialEndpointId = source == null ? null : workEndpoint(source).endpointId();
			// An invalid or self-pointing destination is dropped to null, and destination() then
			// delivers to the console.
			order.destination = destination != null && !destination.equals(worldPosition)
					&& validDelivery(destination, target) ? destination.immutable() : null;
			// A liquid target with no destination goes to stock.
			order.toStock = toStock || FluidSamples.liquid(target) && order.destination == null;
			if (order.destination != null && workEndpoint(order.destination) != null)
				order.deliveryEndpointId = workEndpoint(order.destination).endpointId();
			for (WorkOrder.StepState step : order.steps) {
				boolean capable = false;
				// At least one chosen android must be able to run each step at its current carry
				// and tanks.
				for (RuinAndroid android : chosen) capable |= canExecuteStep(android, step.recipe);
				if (!capable)
					return Component.translatable("gui.singulo.work_console.error.capacity",
							step.recipe.output().getHoverName());
				// Plain crafting steps need a crafting table or an Android Workbench at their
				// location.
				if (!step.recipe.processing() && !step.recipe.procedure() && !isWorkbench(step.block))
					return Component.translatable("gui.singulo.work_console.error.not_workbench",
							step.recipe.output().getHoverName());
				if (step.recipe.processing() && !isMachine(step.location, step.recipe))
					return Component.translatable("gui.singulo.work_console.error.not_machine",
							step.recipe.output().getHoverName());
				if (step.recipe.processing()) {
					// A processing step whose machine refuses one of its inputs on the encoded
					// face is refused, naming the item and the face.
					ItemStack refused = MachineWatch.refusedInput(level, step.location, step.recipe);
					if (!refused.isEmpty())
						return Component.translatable("gui.singulo.work_console.error.wrong_face",
								step.recipe.output().getHoverName(), refused.getHoverName(),
								faceName(step.recipe.inputFaceKey()));
				}
				// The mining, felling, fishing and farming checks each need at least one chosen
				// android with that ability.
				if (step.recipe.needsMining() && chosen.stream().noneMatch(RuinAndroid::canMine))
					return Component.translatable("gui.singulo.work_console.error.no_miner",
							step.recipe.output().getHoverName());
				if (step.recipe.needsFelling() && chosen.stream().noneMatch(RuinAndroid::canFell))
					return Component.translatable("gui.singulo.work_console.error.no_feller",
							step.recipe.output().getHoverName());
				if (step.recipe.needsFishing() && chosen.stream().noneMatch(RuinAndroid::canFish))
					return Component.translatable("gui.singulo.work_console.error.no_fisher",
							step.recipe.output().getHoverName());
				if (step.recipe.needsFarming() && chosen.stream().noneMatch(RuinAndroid::canFarm))
					return Component.translatable("gui.singulo.work_console.error.no_farmer",
							step.recipe.output().getHoverName());
			}
			// Non-escrow orders with no named androids, or with auto-recruit on, get a recruited
			// crew in place of every eligible android.
			if (escrowRequest == null && (androids.isEmpty() || autoRecruit)) chosen = recruit(order, chosen);
			if (escrowRequest != null) {
				AndroidEscrowData escrow = AndroidEscrowData.get((ServerLevel) level);
				// The escrow entry is bound to the new order and to its single android.
				escrow.bind(escrow.find(escrowRequest), order.id, chosen.get(0).getUUID());
			}
			// Idle workers with filled tanks keep them when no step of a solid order uses tanks
			boolean keepTanks = tankWorker == null && source == null && escrowRequest == null
					&& chosen.stream().anyMatch(a -> a.workConsole() == null && !a.tanksEmpty())
					&& !FluidSamples.liquid(target) && order.steps.stream().noneMatch(step -> usesTanks(step.recipe));
			// Any unmet need refuses a non-escrow order and undoes the claims made so far; an
			// escrow order goes ahead even when its custody does not cover everything.
			if (!reserveItems(order, plan.fromStock).isEmpty() && escrowRequest == null) {
				discardClaims(order);
				return Component.translatable("gui.singulo.work_console.error.missing");
			}
			orders.add(order);
			for (RuinAndroid android : chosen) {
				order.workers.add(android.getUUID());
				// An android already working a live order here is listed as a worker but keeps its
				// current assignment.
				if (order(android.workOrder()) != null && worldPosition.equals(android.workConsole())) continue;
				if (android == tankWorker || keepTanks && android.workConsole() == null && !android.tanksEmpty())
					android.retainTanksForWork();
				android.assignWork(worldPosition, order.id);
				if (escrowRequest != null) android.bindEscrow(escrowRequest, player.getUUID());
			}
			// A successful start clears the panel's last refusal message.
			message = null;
			setChanged();
			return null;
		}
		return Component.translatable("gui.singulo.work_console.error.missing");
	}

	/// Takes the nearest candidates up to the needed headcount, adds a capable android for
	/// every step left uncovered, then drops extras that no step depends on.
	private List<RuinAndroid> recruit(WorkOrder order, List<RuinAndroid> candidates) {
		// The headcount is based on the largest carry among the candidates, or 1 with no
		// candidates.
		int needed = workersNeeded(order, candidates.stream().mapToInt(RuinAndroid::carryCapacity).max().orElse(1));
		List<RuinAndroid> ordered = new ArrayList<>(candidates);
		// Androids without a live order here sort first, since false orders before true, then by
		// distance to the console.
		ordered.sort(Comparator.comparing((RuinAndroid a) -> order(a.workOrder()) != null
				&& worldPosition.equals(a.workConsole())).thenComparingDouble(ai -> ai.distanceToSqr(Vec3.atCenterOf(worldPosition))));
		// Takes the first androids up to the headcount, or all of them when fewer.
		List<RuinAndroid> result = new ArrayList<>(ordered.subList(0, Math.min(needed, ordered.size())));
		for (WorkOrder.StepState step : order.steps)
			ensure(result, ordered, true, a -> canExecuteStep(a, step.recipe));
		// Worked example: with a headcount of 2 and A, B, C chosen, A is removed if B or C can
		// still cover every step; the size is then 2 and the loop stops. An android that cannot be
		// removed advances the index instead.
		for (int index = 0; index < result.size() && result.size() > needed;) {
			RuinAndroid removed = result.get(index);
			if (order.steps.stream().allMatch(step -> result.stream().anyMatch(a -> a != removed
					&& canExecuteStep(a, step.recipe)))) result.remove(index);
			else index++;
		}
		return result;
	}

	private static boolean canExecuteStep(RuinAndroid android, RecipeData recipe) {
		if (!canDo(android, recipe)) return false;
		// A working android is judged on its full carry capacity, an idle one on its free carry.
		int carryRoom = android.isWorking() ? android.carryCapacity() : android.freeCarry();
		// The android qualifies if at least one craft fits.
		return maxCrafts(recipe, carryRoom, 1) >= 1;
	}

	private static void ensure(List<RuinAndroid> result, List<RuinAndroid> candidates, boolean needed,
			Predicate<RuinAndroid> matches) {
		// Adds nothing when a member already matches or when needed is false.
		if (!needed || result.stream().anyMatch(matches)) return;
		candidates.stream().filter(matches).findFirst().ifPresent(result::add);
	}

	/// The widest dependency level (distinct locations) capped by the total number of
	/// carry-limited operations the order takes, at least one
	static int workersNeeded(WorkOrder order, int maxCarry) {
		// An order with no steps needs one worker.
		if (order.steps.isEmpty()) return 1;
		int count = order.steps.size();
		int[] depths = new int[count];
		Map<Integer, Set<BlockPos>> levels = new HashMap<>();
		long operations = 0;
		for (int index = 0; index < count; index++) {
			WorkOrder.StepState step = order.steps.get(index);
			// Steps are scanned in list order, so each step's dependencies already have their
			// depths computed.
			depths[index] = depth(order, index, depths);
			levels.computeIfAbsent(depths[index], ignored -> new HashSet<>()).add(step.location);
			long capacity = Math.max(1, maxCrafts(step.recipe, maxCarry, Math.max(1, step.total)));
			// Ceiling division; worked example: 100 crafts with 64 per trip count as 2 operations.
			operations += (Math.max(1, step.total) + capacity - 1) / capacity;
		}
		// Worked example: steps A at P and B at Q with no dependencies, and C after both at P,
		// give depth 0 with {P, Q} and depth 1 with {P}, so byLevel is 2; three steps that each
		// take one trip make 3 operations, and min(2, 3) asks for 2 workers.
		int byLevel = levels.values().stream().mapToInt(Set::size).max().orElse(1);
		return (int) Math.max(1, Math.min(byLevel, operations));
	}

	private static int depth(WorkOrder order, int index, int[] known) {
		int depth = 0;
		for (int dependency : order.steps.get(index).after)
			if (dependency != index && dependency >= 0 && dependency < index)
				depth = Math.max(depth, known[dependency] + 1);
		return depth;
	}

	// ---- Standing rules
	public List<io.github.zensavan.singulo.android.work.StandingOrder> standing() {
		return standing;
	}

	public boolean powered() {
		return powered;
	}

	/// Adds a standing rule; at most 16 rules, each count clamped to 1..4096
	public @Nullable Component register(ServerPlayer player, ItemStack target, long count,
	                                    int trigger, @Nullable BlockPos destination, List<UUID> androids) {
		// Refused for players who may not operate the console, and beyond MAX_STANDING rules.
		if (!mayOperate(player)) return Component.translatable("gui.singulo.work_console.locked");
		if (standing.size() >= MAX_STANDING)
			return Component.translatable("gui.singulo.work_console.standing.full", MAX_STANDING);
		// A destination is kept only if it is a linked delivery port other than the console.
		BlockPos dest = destination != null && !destination.equals(worldPosition)
				&& deliveryPort(destination) != null ? destination : null;
		standing.add(new io.github.zensavan.singulo.android.work.StandingOrder(nextStandingId++, target,
				Math.max(1L, Math.min(MAX_COUNT, count)), trigger, dest, androids,
				player.getUUID()));
		message = Component.translatable("gui.singulo.work_console.standing.added", target.getHoverName());
		setChanged();
		return null;
	}

	public void unregister(int id) {
		// Removing a rule does not touch an order it already started; that order runs on.
		standing.removeIf(s -> s.id == id);
		setChanged();
	}

	/// The redstone trigger: a rising edge queues every pulse rule that has no running order
	public void onSignal(boolean on) {
		// Only the rising edge queues pulses, and only for rules with no running order.
		if (on && !powered) for (io.github.zensavan.singulo.android.work.StandingOrder s : standing)
			if (s.trigger == StandingOrder.PULSE && s.activeOrder < 0) s.pending = true;
		if (powered != on) {
			powered = on;
			setChanged();
		}
	}

	/// Files queued pulses and tops keep-stock rules up to their target count
	private void runStanding(ServerLevel level) {
		// Stock is collected at most once per run and shared by every rule, so later rules in the
		// same run see the same snapshot.
		List<ItemCount> stock = null;
		for (io.github.zensavan.singulo.android.work.StandingOrder s : standing) {
			// Work owns the rule while something it commissioned is still running
			if (s.activeOrder >= 0) {
				// A rule whose order is still live stays RUNNING; once the order is gone the rule
				// is released.
				if (order(s.activeOrder) != null) {
					s.state = StandingOrder.RUNNING;
					continue;
				}
				s.activeOrder = -1;
			}
			long need;
			if (s.trigger == StandingOrder.PULSE)
				// A queued pulse survives waiting for androids or materials
				need = s.pending ? s.count : 0;
			else {
				if (s.trigger == StandingOrder.KEEP_POWERED && !powered) {
					s.state = StandingOrder.NO_SIGNAL;
					s.reason = null;
					continue;
				}
				if (stock == null) stock = stock();
				// Wormhole patterns count matching stock through WormholeOrders; other targets
				// count exact stock.
				long have = WormholeOrders.pattern(s.target)
						? WormholeOrders.inStock(level, stock, s.target, s.count)
						: ItemCount.get(stock, s.target);
				// Worked example: a keep-stock rule for 64 with 40 in stock files an order for 24.
				need = Math.max(0, s.count - have);
			}
			if (need <= 0) {
				s.state = StandingOrder.IDLE;
				s.reason = null;
				continue;
			}
			Player owner = actorFor(level, s.registrant);
			// Read before start, so it is the id the new order will receive.
			int previous = nextOrderId;
			if (stock == null) stock = stock();
			// Starts with the rule's destination and toStock, auto-recruit when no androids are
			// named, stockRun off, and the shared stock as supply.
			var refusal = start(owner, s.target, need, s.androids, s.destination,
					s.toStock(), s.androids.isEmpty(), false, stock);
			if (refusal == null) {
				s.activeOrder = previous;
				s.pending = false;
				s.state = StandingOrder.RUNNING;
				s.reason = null;
				setChanged();
			} else {
				// The refusal is kept on the rule for display, and the rule is tried again next
				// run.
				s.state = StandingOrder.WAITING;
				s.reason = refusal;
			}
		}
	}

	// ---- Orders

	public void cancel(int id, @Nullable Component failure) {
		WorkOrder order = order(id);
		if (order == null) return;
		// A null failure records the outcome as CANCELLED, any message as FAILED.
		finishExternalOrder(order, (failure == null ? AndroidOrders.State.CANCELLED : AndroidOrders.State.FAILED),
				failure);
		// Supply claims are released before the order leaves the list, while its holds are still
		// readable.
		discardClaims(order);
		orders.remove(order);
		// Leases of the order are dropped, so its workers' next heartbeat returns false.
		leases.removeIf(lease -> lease.job.orderId() == id);
		message = failure != null ? failure
				: Component.translatable("gui.singulo.work_console.cancelled", order.target.getHoverName());
		// Orderers are told only about failures; a plain cancel just sets the panel message.
		if (failure != null) tell(order, failure);
		setChanged();
	}

	/// A loaded machine that takes the recipe's input and gives its output
	private boolean isMachine(BlockPos position, RecipeData recipe) {
		// The machine must be loaded and handle both the recipe's inputs and its outputs.
		return level != null && level.isLoaded(position)
				&& MachineWatch.handlesInput(level, position, recipe)
				&& MachineWatch.handlesOutput(level, position, recipe);
	}

	private boolean handles(BlockPos position, Direction side) {
		// A side counts if it exposes an android item view or a liquid store.
		return ItemResourceView.findAndroid(level, position, side) != null || LiquidStores.handles(level, position, side);
	}

	/// Any crafting table block or any Android Workbench tier
	public static boolean isWorkbench(Block block) {
		// Any crafting table block, or any block with a workbench tier above 0.
		return block instanceof CraftingTableBlock
				|| AndroidWorkbenchBlockEntity.tier(block) > 0;
	}

	static long maxCrafts(RecipeData recipe, int carryCapacity, long limit) {
		// No supply is subtracted.
		return maxCrafts(recipe, carryCapacity, limit, List.of());
	}

	/// The largest craft count up to the limit whose peak carry, after the given supply,
	/// fits the carry capacity, found by binary search
	static long maxCrafts(RecipeData recipe, int carryCapacity, long limit, List<ItemCount> supply) {
		long capacity = 0;
		// Each solid output caps the count by what fits in the carry; worked example: 9 slots of a
		// 64-stack output made 4 at a time allows at most 9 × 64 / 4 = 144 crafts. Liquid and
		// empty outputs are skipped.
		for (ItemStack output : recipe.outputs()) {
			if (output.isEmpty() || FluidSamples.liquid(output)) continue;
			limit = Math.min(limit, (long) carryCapacity * Math.max(1, output.getMaxStackSize())
					/ Math.max(1, output.getCount()));
		}
		while (capacity < limit) {
			// Rounding up makes the midpoint always larger than capacity, so the loop ends;
			// capacity always holds a count that fits and limit an upper bound.
			long candidate = (capacity + limit + 1) / 2;
			// The supply left after the inputs for the candidate count is taken counts toward the
			// peak held.
			if (peakStacks(recipe, candidate, rest(supply, recipe, candidate)) <= carryCapacity) capacity = candidate;
			else limit = candidate - 1;
		}
		return capacity;
	}

	/// Crafts per trip for a step. A missing tool costs one carry slot; at an Android
	/// Workbench the empty buffer slots raise the bound while the inputs must still fit
	/// the carry.
	private long workbenchCrafts(WorkOrder.StepState step, int carryCapacity) {
		RecipeData recipe = step.recipe;
		if (level != null && MachineWatch.missingTool(level, step.location, recipe) != null)
			carryCapacity = Math.max(0, carryCapacity - 1);
		// Processing, procedure and variant recipes, and anything not at a loaded Android
		// Workbench, use the plain carry bound.
		if (recipe.processing() || recipe.procedure() || recipe.variants() || level == null
				|| !level.isLoaded(step.location)
				|| !(level.getBlockEntity(step.location) instanceof AndroidWorkbenchBlockEntity bench)) {
			return maxCrafts(recipe, carryCapacity, step.remaining());
		}
		int empty = 0;
		// Empty buffer slots at the bench count as extra room.
		for (int s = 0; s < bench.buffer().getSlots(); s++)
			if (bench.buffer().getStackInSlot(s).isEmpty()) empty++;
		long capacity = 0;
		// Upper bound with the buffer's room added to the carry.
		long operation = maxCrafts(recipe, carryCapacity + empty, step.remaining());
		List<ItemCount> inputs = recipe.inputs();
		// Binary search down from that bound so the inputs alone still fit the carry; worked
		// example: with 9 carry slots and 4 empty buffer slots, the bound comes from 13 slots and
		// is then cut until the input stacks take 9 slots or fewer.
		while (capacity < operation) {
			long candidate = capacity + (operation - capacity + 1) / 2;
			int slots = 0;
			for (ItemCount required : inputs) slots += stacks(required.item, required.count * candidate);
			if (slots <= carryCapacity) capacity = candidate;
			else operation = candidate - 1;
		}
		return capacity;
	}

	/// The supply left after the step's inputs for the given number of crafts are taken from it
	private static List<ItemCount> rest(List<ItemCount> fromStock, RecipeData recipe,
	                                    long nthCraft) {
		List<ItemCount> remaining = new ArrayList<>();
		for (ItemCount held : fromStock) ItemCount.add(remaining, held.item, held.count);
		for (ItemCount required : recipe.inputs())
			ItemCount.add(remaining, required.item,
					-Math.min(ItemCount.get(remaining, required.item), required.count * nthCraft));
		return remaining;
	}

	/// Peak stacks held at once over a run of crafts: unused inputs, crafting remainders,
	/// outputs and extras, sampled in at most about 256 strides
	static int peakStacks(RecipeData recipe, long nthCraft) {
		return peakStacks(recipe, nthCraft, List.of());
	}
	static int peakStacks(RecipeData recipe, long nthCraft, List<ItemCount> fromStock) {
		int peak = 0;
		List<ItemCount> inputs = recipe.inputs();
		// Stride grows with the run; worked example: 512 crafts step by 2, so 257 points are
		// sampled.
		long stride = Math.max(1, nthCraft / 256);
		// After reaching nthCraft exactly, the step jumps past it to end the loop, so the last
		// state, all crafts done, is always sampled.
		for (long processed = 0; processed <= nthCraft; processed = processed == nthCraft ? nthCraft + 1
				: Math.min(nthCraft, processed + stride)) {
			// Inputs not yet used are held for the crafts still pending; remainders, outputs and
			// extras build up with the crafts processed.
			long pending = nthCraft - processed;
			List<ItemCount> held = new ArrayList<>();
			for (ItemCount free : fromStock) ItemCount.add(held, free.item, free.count);
			for (ItemCount required : inputs) {
				ItemCount.add(held, required.item, required.count * pending);
				if (required.item.getItem().getCraftingRemainder(required.item) != null)
					ItemCount.add(held, required.item.getItem().getCraftingRemainder(required.item).create(),
							required.count * processed);
			}
			ItemCount.add(held, recipe.output(), recipe.outputCount() * processed);
			for (ItemStack extra : recipe.extras())
				if (!extra.isEmpty()) ItemCount.add(held, extra, (long) extra.getCount() * processed);
			peak = Math.max(peak, stacks(held));
		}
		// One extra slot is added whenever nthCraft exceeds 256.
		return peak + (nthCraft > 256 ? 1 : 0);
	}

	private static int stacks(ItemStack stack, long count) {
		// Liquids take no carry slot.
		if (FluidSamples.liquid(stack)) return 0;
		int max = Math.max(1, stack.getMaxStackSize());
		// Ceiling division; worked example: 130 items with a 64 stack size take 3 slots.
		return (int) ((count + max - 1) / max);
	}

	/// The orderer of the given order, else the console owner
	public @Nullable UUID actorFor(int orderId) {
		WorkOrder order = order(orderId);
		// Falls back to the console owner when the order is gone or has no orderer.
		return order != null && order.orderer != null ? order.orderer : owner;
	}

	// crafts the android's tanks allow for one run of the recipe; a processing
	// recipe is bounded by its liquid inputs and its liquid outputs separately
	static long tankLimit(RuinAndroid android, RecipeData data) {
		List<ItemCount> fluids = new ArrayList<>();
		List<ItemCount> chemicals = new ArrayList<>();
		for (ItemCount input : data.inputs()) {
			if (FluidSamples.liquid(input.item)) {
				// Liquid inputs are split into chemical and fluid lists.
				ItemCount.add(ChemicalSamples.is(input.item) ? chemicals : fluids, input.item, input.count);
			}
		}
		long limit = Long.MAX_VALUE;
		// A processing recipe bounds its liquid inputs alone and then clears the lists, so its
		// outputs are bounded separately; other recipes bound inputs and outputs together.
		if (data.processing()) {
			limit = tankLimit(android, fluids, chemicals);
			fluids.clear();
			chemicals.clear();
		}
		for (ItemStack output : data.outputs()) {
			if (FluidSamples.liquid(output)) {
				// Liquid outputs are keyed by their fluid with their amount as the count.
				ItemCount.add(ChemicalSamples.is(output) ? chemicals : fluids, FluidSamples.key(output), FluidSamples.amount(output));
			}
		}
		return Math.min(limit, tankLimit(android, fluids, chemicals));
	}

	private static boolean usesTanks(RecipeData data) {
		// A recipe uses tanks if any input, output or procedure step item is a liquid.
		return data.inputs().stream().anyMatch(input -> FluidSamples.liquid(input.item)) || data.outputs().stream().anyMatch(FluidSamples::liquid) || data.steps().stream().anyMatch(step -> FluidSamples.liquid(step.item()));
	}

	// at most two kinds per tank family; none fit without capacity
	private static long tankLimit(RuinAndroid android, List<ItemCount> fluids, List<ItemCount> chemicals) {
		if (fluids.isEmpty() && chemicals.isEmpty()) {
			// With nothing to hold, tanks do not limit the count.
			return Long.MAX_VALUE;
		}
		int fluidCapacity = android.fluidCapacity();
		int chemCapacity = android.chemCapacity();
		// More than two kinds in one family, or a needed family with no capacity, allows no
		// crafts.
		if (!fluids.isEmpty() && (fluidCapacity <= 0 || fluids.size() > 2) || !chemicals.isEmpty() && (chemCapacity <= 0 || chemicals.size() > 2)) {
			return 0;
		}
		long limit = Long.MAX_VALUE;
		for (ItemCount count : fluids) {
			// Worked example: 8000 of fluid capacity with 1000 per craft allows 8 crafts; the
			// smallest bound over all liquids wins.
			limit = Math.min(limit, fluidCapacity / Math.max(1L, count.count));
		}
		for (ItemCount count : chemicals) {
			limit = Math.min(limit, chemCapacity / Math.max(1L, count.count));
		}
		return limit;
	}

	private static boolean canDo(RuinAndroid android, RecipeData data) {
		// The android needs every ability the recipe asks for and room in its tanks for at least
		// one craft.
		return (!data.needsMining() || android.canMine()) && (!data.needsFelling() || android.canFell()) && (!data.needsFishing() || android.canFish()) && (!data.needsFarming() || android.canFarm()) && tankLimit(android, data) > 0;
	}

    /**
     * parked counts parked steps per location; leased holds the locations of live craft and
     * collect jobs.
     */
    private record BusyLocations(Map<BlockPos, Integer> parked, Set<BlockPos> leased) {}

	/**
	 * Picks the next job for the android: its current order first, then any other order it works on;
	 * {@link WorkJob.Type#DEPOSIT} while it carries anything, {@link WorkJob.Type#EXIT} when no order is left.
	 */
	public WorkJob requestJob(RuinAndroid android) {
		// A full request, not a probe.
		return requestJob(android, false);
	}

	// a probe skips the deposit check and the collect and deliver jobs
	public WorkJob requestJob(RuinAndroid android, boolean probe) {
		WorkOrder route = order(android.workOrder());
		// An escrowed android exits when its escrow is returning, it has no order, or its order
		// belongs to another request.
		if (android.escrowRequest() != null && (escrowReturning(android) || route == null || !android.escrowRequest().equals(route.escrowRequest))) {
			return WorkJob.simple(WorkJob.Type.EXIT, android.workOrder());
		}
		// An escrow order turns away any android not bound to its request.
		if (route != null && route.escrowRequest != null && !route.escrowRequest.equals(android.escrowRequest())) {
			return WorkJob.simple(WorkJob.Type.EXIT, android.workOrder());
		}
		WorkOrder order = route;
		if (order == null) {
			// carried leftovers go back before another order is picked
			if (!probe && !android.carryEmpty()) {
				return WorkJob.simple(WorkJob.Type.DEPOSIT, android.workOrder());
			}
			order = nextOrder(android);
			if (order == null) {
				return WorkJob.simple(WorkJob.Type.EXIT, android.workOrder());
			}
			// The android is switched to the first non-escrow order that lists it.
			android.switchOrder(order.id);
		}
		order.workers.add(android.getUUID());
		// never hand out new craft or deliver work on top of leftovers
		if (!probe && !android.carryEmpty()) {
			return WorkJob.simple(WorkJob.Type.DEPOSIT, order.id);
		}
		// Busy locations are computed once and shared by every order scanned below.
		BusyLocations busy = busyLocations();
		// the route's order first, otherwise any other order it works on
		WorkJob job = jobIn(order, android, probe, busy);
		if (job.type() != WorkJob.Type.WAIT) {
			return job;
		}
		// Iterates a copy, since jobIn can finish an order and remove it from the list.
		for (WorkOrder candidate : new ArrayList<>(orders)) {
			// Only non-escrow orders that already list this android are tried, and only for a
			// non-escrowed android.
			if (android.escrowRequest() == null && candidate.escrowRequest == null && candidate != order && candidate.workers.contains(android.getUUID())) {
				WorkJob other = jobIn(candidate, android, probe, busy);
				if (other.type() != WorkJob.Type.WAIT) {
					// The android is switched to whichever order gave it work.
					android.switchOrder(candidate.id);
					return other;

				}
			}
		}
		return job;
	}

	// the first order without escrow that this android works on
	private @Nullable WorkOrder nextOrder(RuinAndroid android) {
		for (WorkOrder order : orders) {
			if (order.escrowRequest == null && order.workers.contains(android.getUUID())) {
				return order;
			}
		}
		return null;
	}

	private WorkJob jobIn(WorkOrder order, RuinAndroid android, boolean probe, BusyLocations busyAll) {
		long now = level.getGameTime();
		// parked outputs are settled or collected only outside a probe
		if (!probe) {
			// Parked steps are settled before any new work is handed out.
			for (int i = 0; i < order.steps.size(); i++) {
				WorkOrder.StepState step = order.steps.get(i);
				if (step.parked > 0) {
					// A parked step with no outputs left to pick up counts its parked crafts as
					// done.
					if (step.parkedOut <= 0) {
						step.done += step.parked;
						step.parked = 0;
						setChanged();
					} else if (step.collectReady && !locationBusy(busyAll, step.location, step) && canDo(android, step.recipe) && !fuelBlocked(step)) {
						// fetch the parked outputs from the site
						step.collectReady = false;
						return lease(new WorkJob(WorkJob.Type.COLLECT, order.id, nextJobId++, step.parkedOut, List.of(), List.of(new WorkJob.Batch(i, step.parked, step.location, step.recipe)), true), android);
					}
				}
			}
		}
		// status 1 waits until retryAt
		if (order.status == WorkOrder.WAIT_ITEMS && now < order.retryAt) {
			return WorkJob.simple(WorkJob.Type.WAIT, order.id);
		}
		int capacity = android.carryCapacity();
		// first choice: several sites at once, if one trip's carry does them all
		WorkJob job = batchJob(order, capacity, android, busyAll);
		if (job != null) {
			return lease(job, android);
		}
		boolean stalled = false;
		int next = -1;
		long nextCrafts = 0;
		// among the sites that can run now, go for the nearest
		double bestDistance = Double.MAX_VALUE;
		// the order's ready steps when it lists them, otherwise every step
		List<Integer> batchable = order.readySteps();
		for (int r = 0; r < (batchable == null ? order.steps.size() : batchable.size()); r++) {
			int s = batchable == null ? r : batchable.get(r);
			WorkOrder.StepState step = order.steps.get(s);
			if (step.remaining() > 0 && (batchable != null || order.ready(step)) && !locationBusy(busyAll, step.location, step) && canDo(android, step.recipe) && !fuelBlocked(step)) {
				// escrow orders size the trip by the carry, others by the workbench;
				// tanks and tools cap it further
				long limit = Math.min(order.escrowRequest != null
					? maxCrafts(step.recipe, capacity, step.remaining())
					: workbenchCrafts(step, capacity), tankLimit(android, step.recipe));
				limit = Math.min(limit, MachineWatch.toolCraftLimit(level, step.location, step.recipe));
				if (limit <= 0) {
					// A step that is ready but fits no craft marks the order as stalled.
					stalled = true;
					continue;
				}
				double distance = android.distanceToSqr(Vec3.atCenterOf(step.location));
				// The nearest runnable step wins, measured from the android.
				if (distance < bestDistance) {
					bestDistance = distance;
					next = s;
					nextCrafts = limit;
				}
			}
		}
		if (next >= 0) {
			int s = next;
			long crafts = nextCrafts;
			WorkOrder.StepState step = order.steps.get(s);
			List<ItemCount> need = new ArrayList<>();
			for (ItemCount input : step.recipe.inputs()) {
				if (input.alt != null) {
					// any matching item serves
					ItemCount.addAlt(need, input.item, input.count * crafts, input.alt);
				} else {
					long amount = input.count * crafts;
					// the android's own tank holds this fluid already
					if (android.usesPersonalTanks() && FluidSamples.is(input.item)) {
						// Worked example: 3000 water needed with 1000 already in a personal tank
						// leaves 2000 to fetch.
						amount -= Math.min(amount, android.personalLiquid(input.item));
					}
					ItemCount.add(need, input.item, amount);
				}
			}
			// inProgress keeps the crafts from being handed out twice; complete, park and fail
			// give them back.
			step.inProgress += crafts;
			return lease(new WorkJob(WorkJob.Type.CRAFT, order.id, nextJobId++, 0, need, List.of(new WorkJob.Batch(s, crafts, step.location, step.recipe)), false), android);
		}
		// deliver the target once no unfinished step still takes it as an input
		if (canDeliver(order) && !probe) {
			long left = order.count - order.delivered - order.deliverInProgress;
			// before the steps finish, only the targets already held can go
			if (!order.stepsFinished()) {
				// Before all steps finish, delivery is limited to targets already held and not
				// already on their way.
				left = Math.min(left, Math.max(0, order.held(null, order.target) - order.deliverInProgress));
			}
			// a stock order counts the held targets as delivered
			if (order.toStock && left > 0) {
				long delivered = Math.min(left, order.held(null, order.target));
				order.delivered += delivered;
				left -= delivered;
				if (left <= 0) {
					finishIfDone(order);
					return WorkJob.simple(WorkJob.Type.WAIT, order.id);
				}
			}
			if (left > 0) {
				// Items are limited by carry slots times stack size, such as 9 × 64 = 576; liquids
				// by the android's free space for that liquid.
				long run = FluidSamples.liquid(order.target) ? Math.min(left, android.liquidSpace(order.target)) : Math.min(left, (long) capacity * order.target.getMaxStackSize());
				if (run <= 0) {
					// no room to carry any of the target
					return WorkJob.simple(WorkJob.Type.WAIT, order.id);
				}
				order.deliverInProgress += run;
				List<ItemCount> payload = new ArrayList<>();
				ItemCount.add(payload, order.target, run);
				WorkJob deliver = new WorkJob(WorkJob.Type.DELIVER, order.id, nextJobId++, run, payload, List.of(), false);
				return lease(deliver, android);
			}
		}
		// a ready step that fit no craft moves status 0 to 2
		if (stalled && order.status == WorkOrder.RUNNING) {
			order.status = WorkOrder.WAIT_CAPACITY;
		}
		return WorkJob.simple(WorkJob.Type.WAIT, order.id);
	}

	/**
	 * A follow-up job for an android that is already out, using only what it carries: the next ready step
	 * it can craft, or a delivery of carried target items.
	 *
	 * @param android the worker taking the job
	 * @param order   the id of the order it works on
	 * @return the leased job, or null when nothing fits
	 */
	public @Nullable WorkJob chainJob(RuinAndroid android, int order) {
		BusyLocations busy = busyLocations();
		var book = order(order);
		if (book == null) {
			return null;
		}
		// an escrow order only chains for its own android while that one isn't returning
		if (book.escrowRequest != null && (!book.escrowRequest.equals(android.escrowRequest()) || escrowReturning(android))) {
			return null;
		}
		List<Integer> batchable = book.readySteps();
		int limit = batchable == null ? book.steps.size() : batchable.size();
		for (int r = 0; r < limit; r++) {
			int s = batchable == null ? r : batchable.get(r);
			WorkOrder.StepState step = book.steps.get(s);
			if (step.remaining() <= 0 || batchable == null && !book.ready(step) || locationBusy(busy, step.location, step) || !canDo(android, step.recipe) || fuelBlocked(step)) {
				continue;
			}
			// bounded by what remains, the tool limit and what is carried
			long crafts = Math.min(step.remaining(), MachineWatch.toolCraftLimit(level, step.location, step.recipe));
			for (ItemCount input : step.recipe.inputs()) {
				// Integer division by what one craft needs; worked example: 10 planks carried with
				// 4 per craft allows 2 crafts.
				crafts = Math.min(crafts, carried(android, input) / input.count);
			}
			// a missing tool takes one carry slot
			boolean needsTool = MachineWatch.missingTool(level, step.location, step.recipe) != null;
			// The carried items count as supply, so only what the run adds to the carry must fit;
			// a missing tool costs one slot.
			crafts = maxCrafts(step.recipe, Math.max(0, android.carryCapacity() - (needsTool ? 1 : 0)), crafts, carriedList(android));
			if (crafts <= 0) {
				continue;
			}
			List<ItemCount> need = new ArrayList<>();
			for (ItemCount input : step.recipe.inputs()) {
				if (input.alt != null) {
					ItemCount.addAlt(need, input.item, input.count * crafts, input.alt);
				} else {
					ItemCount.add(need, input.item, input.count * crafts);
				}
			}
			step.inProgress += crafts;
			return lease(new WorkJob(WorkJob.Type.CRAFT, book.id, nextJobId++, 0, need, List.of(new WorkJob.Batch(s, crafts, step.location, step.recipe)), true), android);
		}
		if (canDeliver(book)) {
			long left = book.count - book.delivered - book.deliverInProgress;
			// a pattern target is taken from the carried items as one entry
			if (left > 0 && WormholeOrders.pattern(book.target)) {
				List<ItemCount> basket = new ArrayList<>();
				WorkPlanner.take(carriedList(android), basket, book.target, left);
				if (basket.isEmpty()) {
					return null;
				}
				// Only the first matched entry is delivered in this job.
				ItemCount hand = basket.getFirst();
				book.deliverInProgress += hand.count;
				return lease(new WorkJob(WorkJob.Type.DELIVER, book.id, nextJobId++, hand.count, List.of(hand), List.of(), true), android);
			}
			long carried = carried(android, book.target);
			if (left > 0 && carried > 0) {
				// Delivers at most what is still owed and what is carried.
				long run = Math.min(left, carried);
				book.deliverInProgress += run;
				List<ItemCount> payload = new ArrayList<>();
				ItemCount.add(payload, book.target, run);
				return lease(new WorkJob(WorkJob.Type.DELIVER, book.id, nextJobId++, run, payload, List.of(), true), android);
			}
		}
		return null;
	}

	// true when no unfinished step still takes the target as an input
	private static boolean canDeliver(WorkOrder order) {
		for (WorkOrder.StepState step : order.steps) {
			// Finished steps are ignored; one unfinished step that takes the target as an input
			// blocks delivery.
			if (!step.finished()) {
				for (ItemCount input : step.recipe.inputs()) {
					if (input.matches(order.target)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	// all remaining steps in one craft trip, when every one is idle, tool-less,
	// tankless and ready once the earlier ones are done; at least two steps
	private @Nullable WorkJob batchJob(WorkOrder order, int carry, RuinAndroid android, BusyLocations busyAll) {
		List<Integer> ready = new ArrayList<>();
		BitSet claimed = new BitSet(order.steps.size());
		for (int s = 0; s < order.steps.size(); s++) {
			WorkOrder.StepState step = order.steps.get(s);
			if (step.remaining() <= 0) {
				continue;
			}
			// One step that is running, needs tools, is at a busy site, is beyond the android or
			// is tank-bound rules out the whole batch.
			if (step.inProgress > 0 || !step.recipe.tools().isEmpty() || locationBusy(busyAll, step.location, step) || !canDo(android, step.recipe) || tankLimit(android, step.recipe) != Long.MAX_VALUE) {
				return null;
			}
			for (int need : step.after) {
				// A prerequisite must be finished or be an earlier step in this same batch.
				if (!order.steps.get(need).finished() && !claimed.get(need)) {
					// a prerequisite neither finished nor in this batch
					return null;
				}
			}
			ready.add(s);
			claimed.set(s);
		}
		// A single step goes through the normal per-step path instead.
		if (ready.size() < 2) {
			return null;
		}
		// binary search on the fraction of each step's remaining crafts;
		// the whole remainder is tried first
		double lo = 0;
		double hi = 1;
		List<WorkJob.Batch> best = null;
		List<ItemCount> bestNeed = null;
		// The full remainder is tried first; if it does not fit, 13 bisections of the fraction
		// follow, keeping the largest fraction that fits.
		for (int i = 0; i < 14; i++) {
			double scale = i == 0 ? 1 : (lo + hi) / 2;
			List<WorkJob.Batch> trial = new ArrayList<>();
			for (int s : ready) {
				WorkOrder.StepState step = order.steps.get(s);
				// Worked example: 100 remaining at a fraction of 0.5 gives 50 crafts; each step
				// gets at least 1 and never more than it has left.
				long crafts = Math.max(1, Math.min(step.remaining(), (long) Math.ceil(step.remaining() * scale)));
				trial.add(new WorkJob.Batch(s, crafts, step.location, step.recipe));
			}
			List<ItemCount> need = simulate(order, trial, carry);
			if (need != null) {
				best = trial;
				bestNeed = need;
				if (i == 0) {
					break;
				}
				lo = scale;
			} else {
				hi = scale;
			}
		}
		if (best == null) {
			return null;
		}
		for (WorkJob.Batch batch : best) {
			// Crafts handed out in the batch are reserved on their steps.
			order.steps.get(batch.step()).inProgress += batch.crafts();
		}
		return new WorkJob(WorkJob.Type.CRAFT, order.id, nextJobId++, 0, bestNeed, best, false);
	}

	// runs the batches in order, earlier outputs feeding later inputs; returns
	// the items to fetch, or null when the order doesn't hold them or the
	// peak stacks (plus extra variants) exceed the carry
	private @Nullable List<ItemCount> simulate(WorkOrder order, List<WorkJob.Batch> trial, int carry) {
		List<ItemCount> carryNow = new ArrayList<>();
		List<ItemCount> served = new ArrayList<>();
		// Batches run in order; outputs made earlier are placed in carryNow and can feed later
		// inputs.
		for (WorkJob.Batch batch : trial) {
			for (ItemCount input : batch.recipe().inputs()) {
				long want = input.count * batch.crafts();
				if (input.alt != null) {
					long got = 0;
					for (ItemCount have : carryNow) {
						if (have.count > 0 && got < want && input.matches(have.item)) {
							long take = Math.min(have.count, want - got);
							have.count -= take;
							got += take;
						}
					}
					if (want > got) {
						ItemCount.addAlt(served, input.item, want - got, input.alt);
					}
				} else {
					long got = Math.min(ItemCount.get(carryNow, input.item), want);
					ItemCount.add(carryNow, input.item, -got);
					ItemCount.add(served, input.item, want - got);
				}
			}
			// The batch's output is added for the batches after it.
			ItemCount.add(carryNow, batch.recipe().outputKey(), batch.recipe().outputCount() * batch.crafts());
		}
		int cost = 0;
		for (ItemCount entry : served) {
			if (entry.count <= 0) {
				continue;
			}
			if (entry.alt == null) {
				// Plain inputs must be fully held by the order anywhere, or the trial fails.
				if (order.held(null, entry.item) < entry.count) {
					return null;
				}
				continue;
			}
			// each further held variant of an alternative takes its own slot
			long pool = 0;
			List<ItemStack> variants = new ArrayList<>();
			for (WorkOrder.Holding item : order.held) {
				if (entry.matches(item.item)) {
					pool += item.count;
					if (variants.stream().noneMatch(seen -> ItemStack.isSameItemSameComponents(seen, item.item))) {
						variants.add(item.item);
					}
				}
			}
			if (pool < entry.count) {
				return null;
			}
			cost += Math.max(0, variants.size() - 1);
		}
		served.removeIf(entry -> entry.count <= 0);
		List<ItemCount> pending = new ArrayList<>();
		for (ItemCount entry : served) {
			ItemCount.add(pending, entry.item, entry.count);
		}
		// The peak starts with everything fetched, then each batch's own peak is added as the
		// carry changes.
		int peak = stacks(pending);
		for (WorkJob.Batch batch : trial) {
			peak = Math.max(peak, peakStacks(batch.recipe(), batch.crafts(), rest(pending, batch.recipe(), batch.crafts())));
			for (ItemCount input : batch.recipe().inputs()) {
				ItemCount.add(pending, input.item, -input.count * batch.crafts());
				if (input.item.getItem().getCraftingRemainder(input.item) != null) {
					ItemCount.add(pending, input.item.getItem().getCraftingRemainder(input.item).create(), input.count * batch.crafts());
				}
			}
			ItemCount.add(pending, batch.recipe().outputKey(), batch.recipe().outputCount() * batch.crafts());
			for (ItemStack extra : batch.recipe().extras()) {
				if (!extra.isEmpty()) {
					ItemCount.add(pending, extra, extra.getCount() * batch.crafts());
				}
			}
		}
		// The trial fits only if the peak plus the variant cost fits the carry.
		return peak + cost <= carry? served : null;
	}

	// the non-liquid items in the carry slots
	private static List<ItemCount> carriedList(RuinAndroid android) {
		List<ItemCount> carry = new ArrayList<>();
		for (int slot : android.carrySlots()) {
			ItemStack stack = android.inventory().getItem(slot);
			// Liquids and empty slots are left out.
			if (!stack.isEmpty() && !FluidSamples.liquid(stack)) {
				ItemCount.add(carry, stack, stack.getCount());
			}
		}
		return carry;
	}

	private static int stacks(List<ItemCount> pending) {
		int sum = 0;
		for (ItemCount entry : pending) {
			if (entry.count > 0) {
				sum += stacks(entry.item, entry.count);
			}
		}
		return sum;
	}

	private static long carried(RuinAndroid android, ItemCount ingredient) {
		if (ingredient.alt == null) {
			// Without alternatives, the item-based count applies.
			return carried(android, ingredient.item);
		}
		long sum = 0;
		for (int slot : android.carrySlots()) {
			if (ingredient.matches(android.inventory().getItem(slot))) {
				sum += android.inventory().getItem(slot).getCount();
			}
		}
		return sum;
	}

	private static long carried(RuinAndroid android, ItemStack target) {
		// A liquid counts what the tanks hold; items count every carried stack that matches,
		// wormhole patterns included.
		if (FluidSamples.liquid(target)) {
			return android.liquidAmount(target);
		}
		long sum = 0;
		for (int slot : android.carrySlots()) {
			if (WormholeOrders.matches(target, android.inventory().getItem(slot))) {
				sum += android.inventory().getItem(slot).getCount();
			}
		}
		return sum;
	}

	private WorkJob lease(WorkJob job, RuinAndroid android) {
		// A new lease starts with a heartbeat at the current game time.
		leases.add(new WorkJob.Lease(job, android.getUUID(), level.getGameTime()));
		setChanged();
		WorkOrder order = order(job.orderId());
		// Handing out work moves a capacity-waiting order back to running.
		if (order != null && order.status == WorkOrder.WAIT_CAPACITY) {
			order.status = WorkOrder.RUNNING;
		}
		return job;
	}

    private BusyLocations busyLocations() {
        Map<BlockPos, Integer> parked = new HashMap<>();
        Set<BlockPos> leased = new HashSet<>();
        for (WorkOrder order : orders)
            for (WorkOrder.StepState state : order.steps)
                if (state.parked > 0)
                    parked.merge(state.location, 1, Integer::sum);
        // Only craft and collect leases occupy a location; deliveries do not.
        for (WorkJob.Lease lease : leases)
            if (lease.job.type() == WorkJob.Type.CRAFT || lease.job.type() == WorkJob.Type.COLLECT)
                for (WorkJob.Batch batch : lease.job.batch())
                    leased.add(batch.location());
        return new BusyLocations(parked, leased);
    }

    /** A crafting location is only usable when nothing else occupies it. */
    private static boolean locationBusy(BusyLocations busy, BlockPos location, WorkOrder.@Nullable StepState state) {
        // A step's own parked entry is tolerated once; worked example: two steps parked at the
        // same spot count 2, which exceeds 1, so the spot stays busy even for them.
        boolean own = state != null && state.parked > 0 && location.equals(state.location);
        return busy.leased.contains(location) || busy.parked.getOrDefault(location, 0) > (own ? 1 : 0);
    }

    private WorkJob.@Nullable Lease lease(int jobId) {
        // Linear search by job id; null after the lease was released or expired.
        for (WorkJob.Lease lease : leases)
            if (lease.job.jobId() == jobId)
                return lease;
        return null;
    }

    /**
     * Renews a job's lease for the given worker. Returns false if the lease or
     * order is gone.
     */
    public boolean heartbeat(RuinAndroid worker, WorkJob job) {
        WorkJob.Lease lease = lease(job.jobId());
        if (lease == null || order(job.orderId()) == null)
            return false;
        // A different android sending the heartbeat takes over the lease.
        if (!lease.worker.equals(worker.getUUID())) {
            lease.worker = worker.getUUID();
            setChanged();
        }
        lease.lastBeat = level.getGameTime();
        return true;
    }

    /**
     * Every supply point: this console, each linked supply port, and every
     * linked work endpoint that exposes item, fluid or chemical storage.
     */
    public List<BlockPos> supplyPoints() {
        List<BlockPos> points = new ArrayList<>();
        // The console is always the first point, then linked ports, then endpoints that offer any
        // supply.
        points.add(worldPosition);
        for (SupplyPortBlockEntity port : linked(SupplyPortBlockEntity.class))
            points.add(port.getBlockPos());
        for (BlockPos point : endpointLinks.keySet()) {
            AndroidWorkEndpoint endpoint = workEndpoint(point);
            if (endpoint != null && (endpoint.supplyItems() != null || endpoint.supplyFluids() != null
                    || endpoint.supplyChemicals() != null))
                points.add(point);
        }
        return points;
    }

    public int priority(BlockPos point, ItemStack item, boolean take) {
        // Positions that are not supply ports have priority 0.
        return level != null && level.getBlockEntity(point) instanceof SupplyPortBlockEntity port
                ? port.priority(item, take) : 0;
    }

    /** Materials are taken from highest-priority ports first. */
    private List<Integer> takeOrder(List<BlockPos> points, ItemStack item) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < points.size(); i++)
            order.add(i);
        // List.sort is stable, so ties keep point order: the console, then ports, then endpoints.
        order.sort(Comparator.comparingInt(i -> -priority(points.get(i), item, true)));
        return order;
    }

    /** True if no other supply point outranks {@code point} for returning {@code item}. */
    private boolean returnsHere(BlockPos point, ItemStack item, Collection<BlockPos> points) {
        // A tie with the best point still counts as returning here.
        int own = priority(point, item, false);
        for (BlockPos other : points)
            if (priority(other, item, false) > own)
                return false;
        return true;
    }

    /**
     * The supply point with the highest return priority for any carried stack,
     * ties going to the nearest.
     */
    public BlockPos nextReturnPoint(RuinAndroid worker, List<BlockPos> stores, BlockPos at) {
        BlockPos best = null;
        // Starting at -1 lets the first store win even with priority 0, so a non-empty list always
        // yields a point; an empty list yields null.
        int bestPriority = -1;
        for (BlockPos store : stores) {
            int priority = 0;
            for (int slot : worker.carrySlots()) {
                ItemStack carried = worker.inventory().getItem(slot);
                if (!carried.isEmpty())
                    priority = Math.max(priority, priority(store, carried, false));
            }
            // Each store ranks by the best return priority of any carried stack; ties go to the
            // store nearer to at.
            if (priority > bestPriority || (priority == bestPriority && store.distSqr(at) < best.distSqr(at))) {
                best = store;
                bestPriority = priority;
            }
        }
        return best;
    }

    /** True if any carried stack belongs at {@code point}. */
    public boolean returnsAnyHere(RuinAndroid worker, BlockPos point, Collection<BlockPos> points) {
        for (int slot : worker.carrySlots()) {
            ItemStack carried = worker.inventory().getItem(slot);
            if (!carried.isEmpty() && returnsHere(point, carried, points))
                return true;
        }
        return false;
    }

    /**
     * Item storages at a supply point, skipping those already in {@code seen};
     * shared storage is counted once under its shared key.
     */
    public List<IItemHandler> storagesAt(BlockPos point, Set<BlockPos> seen) {
        List<IItemHandler> found = new ArrayList<>();
        visitItemStoresAt(point, (location, storage) -> {
            // The seen set is keyed by location, or by the shared key for shared storage.
            if (seen.add(location))
                found.add(storage);
        });
        return found;
    }

    void visitItemStoresAt(BlockPos point, BiConsumer<BlockPos, IItemHandler> storage) {
        // An endpoint position is handled here in full, whether or not it resolves.
        if (endpointLinks.containsKey(point)) {
            AndroidWorkEndpoint endpoint = workEndpoint(point);
            @Nullable IItemHandler items = endpoint == null ? null : endpoint.supplyItems();
            if (items != null)
                storage.accept(items instanceof AndroidSharedStorage shared
                        ? SupplyPortBlockEntity.sharedSeenKey(shared.sharedStorageKey()) : point, items);
            return;
        }
        if (!level.isLoaded(point))
            return;
        // A workbench offers only its buffer.
        if (level.getBlockEntity(point) instanceof AndroidWorkbenchBlockEntity bench) {
            storage.accept(point, bench.buffer());
            return;
        }
        // Other positions offer the stores of the supply port found there.
        SupplyPortBlockEntity.visitItemStores(level, point, storage);
    }

    /**
     * Fluid storages at a supply point, skipping those already in {@code seen};
     * shared storage is counted once under its shared key.
     */
    public List<IFluidHandler> fluidStoresAt(BlockPos point, Set<BlockPos> seen) {
        List<IFluidHandler> found = new ArrayList<>();
        if (endpointLinks.containsKey(point)) {
            AndroidWorkEndpoint endpoint = workEndpoint(point);
            @Nullable IFluidHandler fluids = endpoint == null ? null : endpoint.supplyFluids();
            // Shared fluid storage is added once per shared key.
            if (fluids != null && seen.add(fluids instanceof AndroidSharedStorage shared
                    ? SupplyPortBlockEntity.sharedSeenKey(shared.sharedStorageKey()) : point))
                found.add(fluids);
            return found;
        }
        SupplyPortBlockEntity.collectFluids(level, point, seen, found);
        return found;
    }

    /** How much of {@code item} the stores currently hold. */
    private long countItems(ItemStack item, List<IItemHandler> stores) {
        long total = 0;
        // Counts only exact item and component matches.
        for (IItemHandler store : stores)
            for (int slot = 0; slot < store.getSlots(); slot++)
                if (ItemStack.isSameItemSameComponents(store.getStackInSlot(slot), item))
                    total += store.getStackInSlot(slot).getCount();
        return total;
    }

    /** One stop on a multi-point fetch: walk to {@code point}, then carry {@code items}. */
    public record Pickup(BlockPos point, List<ItemCount> items) {}

    /**
     * Splits a fetch across the points where the order holds stock, visited
     * nearest-first. Returns null unless the held stock covers the whole fetch.
     */
    public @Nullable List<Pickup> planPickup(WorkJob job, BlockPos at) {
        WorkOrder order = order(job.orderId());
        if (order == null)
            return null;
        // Only points where the order holds something are visited.
        List<BlockPos> points = new ArrayList<>();
        for (WorkOrder.Holding held : order.held)
            if (!points.contains(held.point))
                points.add(held.point);
        points.sort(Comparator.comparingDouble(p -> p.distSqr(at)));

        List<ItemCount> remaining = new ArrayList<>();
        for (ItemCount line : job.fetch()) {
            if (line.alt != null)
                ItemCount.addAlt(remaining, line.item, line.count, line.alt);
            else if (WormholeOrders.pattern(line.item)) {
                // A pattern entry is resolved against the held items it matches.
                LinkedHashMap<WorkPlanner.Key, ItemCount> pool = new LinkedHashMap<>();
                for (WorkOrder.Holding any : order.held)
                    if (WormholeOrders.matches(line.item, any.item))
                        pool.computeIfAbsent(WorkPlanner.Key.of(any.item), p -> new ItemCount(any.item, 0)).count += any.count;
                if (WorkPlanner.take(new ArrayList<>(pool.values()), remaining, line.item, line.count) > 0)
                    return null;
            } else
                ItemCount.add(remaining, line.item, line.count);
        }
        List<Pickup> plan = new ArrayList<>();
        // Each leg draws only from what the order holds at that point.
        for (BlockPos point : points) {
            List<ItemCount> take = new ArrayList<>();
            for (ItemCount line : remaining) {
                if (line.alt != null) {
                    for (WorkOrder.Holding held : order.held) {
                        if (line.count <= 0)
                            break;
                        if (held.point.equals(point) && line.matches(held.item)) {
                            // An alternative takes at most the held amount at this point minus
                            // what this leg already takes of the same item.
                            long draw = Math.min(line.count, order.held(point, held.item) - ItemCount.get(take, held.item));
                            if (draw <= 0)
                                continue;
                            line.count -= draw;
                            ItemCount.add(take, held.item, draw);
                        }
                    }
                    continue;
                }
                long draw = Math.min(line.count, order.held(point, line.item));
                if (draw <= 0)
                    continue;
                line.count -= draw;
                ItemCount.add(take, line.item, draw);
            }
            if (!take.isEmpty())
                plan.add(new Pickup(point, take));
        }
        // Any part left uncovered fails the whole pickup.
        for (ItemCount line : remaining)
            if (line.count > 0)
                return null;
        // Order the stops by walking to the nearest remaining one each time.
        List<Pickup> ordered = new ArrayList<>();
        BlockPos from = at;
        // Stops are ordered by walking to the nearest remaining one, starting from at.
        while (!plan.isEmpty()) {
            Pickup nearest = plan.get(0);
            for (Pickup stop : plan)
                if (stop.point().distSqr(from) < nearest.point().distSqr(from))
                    nearest = stop;
            plan.remove(nearest);
            ordered.add(nearest);
            from = nearest.point();
        }
        return ordered;
    }

    private Map<WorkPlanner.Key, Long> foreignClaims(@Nullable List<BlockPos> points, List<ItemCount> needs) {
        // With nothing to claim, or no other console holding claims, the store scan is skipped.
        if (needs.isEmpty() || !(level instanceof ServerLevel server)
                || !SupplyReservations.get(server).hasForeign(server, worldPosition))
            return Map.of();
        return supplies(points == null ? supplyPoints() : points, needs).foreignClaims(worldPosition);
    }

    private WorkshopSupplies supplies(List<BlockPos> points, List<ItemCount> needs) {
        // Item and liquid stores are scanned only when some need is of that kind.
        return new WorkshopSupplies(this, points,
                needs.stream().anyMatch(item -> !FluidSamples.liquid(item.item)),
                needs.stream().anyMatch(item -> FluidSamples.liquid(item.item)));
    }

    private void holdSupply(WorkOrder order, BlockPos requester, BlockPos point, ItemStack item, long amount) {
        // Zero and negative amounts are ignored.
        if (amount <= 0) return;
        order.hold(requester, point, item, amount);
        var level = (ServerLevel) this.level;
        // The world reservation moves with the hold, so other consoles see the same claim.
        SupplyReservations.get(level).change(level, worldPosition, requester, point, item, amount);
    }

    private void releaseSupply(WorkOrder order, BlockPos requester, BlockPos point, ItemStack item, long amount) {
        // Store-bound holds are released first and also leave the world reservation; any rest
        // comes from holds with no store.
        long exact = order.consume(requester, point, false, item, amount);
        var level = (ServerLevel) this.level;
        if (exact > 0)
            SupplyReservations.get(level).change(level, worldPosition, requester, point, item, -exact);
        if (exact < amount)
            order.consume(requester, null, false, item, amount - exact);
    }

    private void releaseReplacedSupply(WorkOrder order, BlockPos requester, ItemStack item, long amount) {
        // Iterates a copy since consume changes the hold list; the store on each matching hold
        // does not matter.
        for (WorkOrder.Holding held : new ArrayList<>(order.held)) {
            if (!requester.equals(held.point) || !ItemStack.isSameItemSameComponents(held.item, item)) continue;
            long take = Math.min(amount, held.count);
            if (held.store == null) order.consume(requester, null, false, item, take);
            else releaseSupply(order, requester, held.store, item, take);
            // Stops once the whole amount is released.
            if ((amount -= take) == 0) break;
        }
    }

    private void discardClaims(WorkOrder order) {
        if (!(level instanceof ServerLevel server)) return;
        for (WorkOrder.Holding held : order.held)
            if (held.store != null)
                SupplyReservations.get(server).change(server, worldPosition, held.point, held.store, held.item, -held.count);
    }

    private void syncSupplyClaims() {
        // Runs once after each load, and only on the server.
        if (!restoreSupplyClaims || !(level instanceof ServerLevel server)) return;
        restoreSupplyClaims = false;
        SupplyReservations claims = SupplyReservations.get(server);
        // This console's world claims are cleared and rebuilt from its orders' holds.
        claims.clear(server, worldPosition);
        for (WorkOrder order : orders)
            for (WorkOrder.Holding held : order.held)
                if (held.store != null)
                    claims.change(server, worldPosition, held.point, held.store, held.item, held.count);
        migrateLegacyClaims();
    }

    private void migrateLegacyClaims() {
        migrateSupplyClaims = false;
        Map<BlockPos, WorkshopSupplies> stores = new HashMap<>();
        for (WorkOrder order : orders) {
            // Escrow orders and holds with a store are skipped; holds without a store are claimed
            // again at their point.
            if (order.escrowRequest != null) continue;
            for (WorkOrder.Holding held : new ArrayList<>(order.held)) {
                if (held.store != null) continue;
                ItemCount need = new ItemCount(held.item, held.count);
                WorkshopSupplies supplies = stores.computeIfAbsent(held.point,
                        point -> new WorkshopSupplies(this, List.of(point), true, true));
                long exact = claimAt(order, need, held.count, supplies, held.point);
                // claimAt returns what it could not claim; a positive remainder makes the next
                // maintenance tick try again.
                if (exact > 0) migrateSupplyClaims = true;
                if (exact < held.count) {
                    // The part just claimed through a store leaves the store-less hold, so the
                    // order does not hold it twice.
                    order.consume(held.point, null, false, held.item, held.count - exact);
                    setChanged();
                }
            }
        }
    }

    /** Claims available supply for the needs and returns what stays unmet. */
    private List<ItemCount> reserveItems(WorkOrder order, List<ItemCount> needs) {
        if (order.escrowRequest != null) {
            // An escrow order draws only from its escrow input; claim what it
            // holds and report the rest unmet.
            List<ItemCount> unmet = new ArrayList<>();
            AndroidEscrowData.Entry entry = escrowEntry(order);
            List<IItemHandler> stores = entry == null ? List.of()
                    : List.of(AndroidEscrowData.get((ServerLevel) level).inputHandler(entry));
            for (ItemCount need : needs) {
                long left = need.count;
                for (ItemCount have : itemsAt(stores, need)) {
                    // Takes only escrow input not already held by the order at the console.
                    long take = Math.min(left, Math.max(0, have.count - order.held(worldPosition, have.item)));
                    order.hold(worldPosition, have.item, take);
                    left -= take;
                }
                if (left > 0)
                    unmet.add(new ItemCount(need.item, left, need.alt));
            }
            return unmet;
        }
        if (needs.isEmpty()) return List.of();
        syncSupplyClaims();
        // A material-source order may draw only from that source, and from nothing if the source
        // is no longer valid.
        List<BlockPos> allowedSupplies = order.materialSource == null ? supplyPoints()
                : validMaterialSource(order) ? List.of(order.materialSource) : List.of();
        WorkshopSupplies supplies = supplies(allowedSupplies, needs);
        List<ItemCount> crafts = new ArrayList<>();
        for (ItemCount need : needs) {
            long left = need.count;
            // Points are tried from the highest take priority down.
            for (int at : takeOrder(allowedSupplies, need.item)) {
                left = claimAt(order, need, left, supplies, allowedSupplies.get(at));
                if (left == 0) break;
            }
            // Whatever no point covers is returned to the caller as unmet.
            if (left > 0) crafts.add(new ItemCount(need.item, left, need.alt));
        }
        return crafts;
    }

    private long claimAt(WorkOrder order, ItemCount need, long remaining, WorkshopSupplies supplies, BlockPos point) {
        List<WorkshopSupplies.Source> sources = supplies.matching(point, need);
        // Alternatives are taken in their life order.
        if (need.alt != null)
            sources = sources.stream()
                    .sorted(Comparator.comparingInt(s -> ItemCount.lifeOrder(s.stock().item)))
                    .toList();
        for (WorkshopSupplies.Source source : sources) {
            if (!need.matches(source.stock().item)) continue;
            // Takes no more than the source has unclaimed.
            long take = Math.min(remaining, supplies.free(source));
            holdSupply(order, point, source.material().store(), source.stock().item, take);
            if ((remaining -= take) == 0) break;
        }
        return remaining;
    }

    private static List<ItemCount> itemsAt(List<IItemHandler> stores, ItemCount need) {
        List<ItemCount> found = new ArrayList<>();
        for (IItemHandler store : stores)
            for (int slot = 0; slot < store.getSlots(); slot++) {
                ItemStack stock = store.getStackInSlot(slot);
                // Liquids match by fluid and components and are counted by amount.
                if (FluidSamples.liquid(need.item)) {
                    if (FluidSamples.is(stock) && FluidSamples.is(need.item)
                            && FluidStack.isSameFluidSameComponents(FluidSamples.fluid(stock), FluidSamples.fluid(need.item)))
                        ItemCount.add(found, FluidSamples.key(stock), FluidSamples.amount(stock));
                } else if (!stock.isEmpty() && need.matches(stock)) ItemCount.add(found, stock, stock.getCount());
            }
        return found;
    }

    private static List<ItemCount> itemsAt(List<IItemHandler> stores) {
        List<ItemCount> found = new ArrayList<>();
        for (IItemHandler store : stores)
            for (int slot = 0; slot < store.getSlots(); slot++) {
                ItemStack stock = store.getStackInSlot(slot);
                // Every slot counts, keyed by item.
                ItemCount.add(found, stock, stock.getCount());
            }
        return found;
    }

    private boolean validMaterialSource(WorkOrder order) {
        AndroidWorkEndpoint endpoint = order.materialSource == null ? null : workEndpoint(order.materialSource);
        // The endpoint must still report the id recorded when the order was filed, and still offer
        // supply items.
        return endpoint != null && endpoint.endpointId().equals(order.materialEndpointId)
                && endpoint.supplyItems() != null;
    }

    /**
     * The highest-priority supply point with some of {@code item} free to take,
     * ties going to the nearest.
     */
    public @Nullable BlockPos fuelPoint(ItemStack item, BlockPos at) {
        BlockPos best = null;
        int bestPriority = -1;
        List<BlockPos> points = supplyPoints();
        syncSupplyClaims();
        WorkshopSupplies supplies = new WorkshopSupplies(this, points, true, false);
        for (BlockPos point : points) {
            // Only points with some unclaimed matching stock count.
            if (supplies.at(point).stream().noneMatch(source -> source.stock().matches(item)
                    && supplies.free(source) > 0))
                continue;
            int priority = priority(point, item, true);
            // The highest take priority wins; ties go to the point nearer to at.
            if (best == null || priority > bestPriority
                    || (priority == bestPriority && point.distSqr(at) < best.distSqr(at))) {
                best = point;
                bestPriority = priority;
            }
        }
        return best;
    }

    /**
     * Picks a free stocked item that the tool slot accepts, preferring the one
     * with the fewest uses left; otherwise a matching recipe output, otherwise
     * the given stack itself.
     */
    public ItemStack toolSupply(RecipeData.Tool spec, ItemStack broken) {
        ItemStack best = ItemStack.EMPTY;
        List<BlockPos> points = supplyPoints();
        syncSupplyClaims();
        WorkshopSupplies rescue = new WorkshopSupplies(this, points, true, false);

        for (BlockPos point : points)
            for (WorkshopSupplies.Source source : rescue.at(point)) {
                ItemStack tool = source.stock().item;
                // Among free stock the slot accepts, the tool with the fewest uses left is
                // preferred.
                if (spec.accepts(broken, tool) && rescue.free(source) > 0
                        && (best.isEmpty() || UsesHelper.remaining(tool) < UsesHelper.remaining(best)))
                    best = tool;
            }

        if (!best.isEmpty()) return best;

        for (RecipeRackBlockEntity.Entry entry : recipes()) {
            ItemStack output = entry.recipe().output();
            // A rack recipe that makes the same item gives a single copy of its output as the
            // fallback.
            if (ItemStack.isSameItem(output, broken) && spec.accepts(broken, output))
                return output.copyWithCount(1);
        }
        return broken;
    }

    /**
     * Moves up to {@code wanted} of the fuel from the stores at {@code point}
     * into the android, capped by the room its carry slots have. Returns how
     * many were moved.
     */
    public int takeFuel(RuinAndroid android, BlockPos point, ItemStack fuel, int wanted) {
        syncSupplyClaims();
        // Carry slots are compacted before the room is measured.
        android.compactCarry();
        int room = 0;
        for (int slot : android.carrySlots()) {
            ItemStack carried = android.inventory().getItem(slot);
            // Worked example: two empty slots and one slot with 10 of a 64-stack fuel give 64 + 64
            // + 54 = 182 of room.
            if (carried.isEmpty()) room += fuel.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(carried, fuel))
                room += Math.max(0, carried.getMaxStackSize() - carried.getCount());
        }

        int requested = Math.min(room, wanted);
        if (requested <= 0) return 0;
        WorkshopSupplies fuelSupplies = new WorkshopSupplies(this, List.of(point), true, false);
        int moved = 0;
        for (WorkshopSupplies.Source source : fuelSupplies.at(point)) {
            if (!source.stock().matches(fuel)) continue;
            // Takes no more than the source has unclaimed.
            int asked = (int) Math.min(requested - moved, fuelSupplies.free(source));
            if (asked <= 0) continue;
            long pulled = source.take(android, asked);
            moved += (int) pulled;
            // Stops on a short take or once the request is covered.
            if (pulled < asked || moved == requested) break;
        }
        return moved;
    }

    /** Adds the crafts needed to cover {@code missing} output and reserves their inputs. */
    public void reportShort(WorkJob job, int batchIndex, long missing) {
        WorkOrder order = order(job.orderId());
        // Ignored when the order is gone, the batch index is out of range or nothing is missing.
        if (order == null || batchIndex < 0 || batchIndex >= job.batch().size() || missing <= 0) return;
        WorkJob.Batch batch = job.batch().get(batchIndex);
        if (batch.step() >= order.steps.size()) return;
        WorkOrder.StepState step = order.steps.get(batch.step());
        int perCraft = step.recipe.outputCount();
        // Ceiling division; worked example: 5 missing at 4 per craft adds 2 crafts.
        long crafts = (missing + perCraft - 1) / perCraft;
        step.total += crafts;
        // The new needs are merged with any still-unreserved ones and reserved together; what
        // stays unmet puts the order into WAIT_ITEMS.
        List<ItemCount> needed = new ArrayList<>(order.pendingReserve);
        for (ItemCount input : step.recipe.inputs()) {
            if (input.alt != null) ItemCount.addAlt(needed, input.item, input.count * crafts, input.alt);
            else ItemCount.add(needed, input.item, input.count * crafts);
        }
        order.pendingReserve.clear();
        order.pendingReserve.addAll(reserveItems(order, needed));
        if (!order.pendingReserve.isEmpty()) order.status = WorkOrder.WAIT_ITEMS;
        setChanged();
    }

    public void park(WorkJob job, int batchIndex, long parkedOut) {
        // A negative crafts count parks the whole batch.
        park(job, batchIndex, -1L, parkedOut);
    }

    /**
     * Releases the job's lease and leaves the given batch parked at its station;
     * earlier batches count as done. A negative {@code parkedCrafts} parks the
     * whole batch.
     */
    public void park(WorkJob job, int batchIndex, long parkedCrafts, long parkedOut) {
        WorkJob.Lease lease = lease(job.jobId());
        // Ignored once the lease has already been released.
        if (lease == null) return;
        leases.remove(lease);
        WorkOrder order = order(job.orderId());
        if (order == null) return;

        for (int i = 0; i < job.batch().size(); i++) {
            WorkJob.Batch batch = job.batch().get(i);
            if (batch.step() >= order.steps.size()) continue;
            WorkOrder.StepState step = order.steps.get(batch.step());
            if (job.type() == WorkJob.Type.COLLECT) {
                // A collect job only updates how many outputs remain parked.
                if (i == batchIndex) step.parkedOut = Math.max(0L, parkedOut);
            } else {
                step.inProgress = Math.max(0L, step.inProgress - batch.crafts());
                // Crafts before the parked batch are counted as done; later batches just return
                // their reserved crafts.
                if (i < batchIndex) step.done += batch.crafts();
                else if (i == batchIndex) {
                    step.parked += parkedCrafts < 0 ? batch.crafts() : Math.min(parkedCrafts, batch.crafts());
                    step.parkedOut += Math.max(0L, parkedOut);
                }
            }
            // The parked step waits to be marked ready again, and its watch fields are reset for
            // MachineWatch.
            if (i == batchIndex) {
                step.collectReady = false;
                step.watchSig = Long.MIN_VALUE;
                step.watchChanged = level.getGameTime();
            }
        }

        // The order runs again only when nothing is left to reserve.
        if (order.pendingReserve.isEmpty()) order.status = WorkOrder.RUNNING;
        setChanged();
    }

    public boolean orderFuel(WorkJob job, ItemStack fuel, int amount, boolean tool) {
        WorkOrder order = order(job.orderId());
        if (order == null || amount <= 0 || fuel.isEmpty()) return false;
        // A fuel already being made is not ordered again; this reports failure only when the job's
        // own order is the one making it.
        if (makingFuel(fuel)) return !ItemStack.isSameItemSameComponents(order.target, FluidSamples.key(fuel));

        // Planned without wormhole stock.
        WorkPlanner.Plan plan = plan(fuel, amount, true);
        if (!plan.ok() || plan.steps.isEmpty()) return false;
        for (WorkPlanner.Step step : plan.steps) {
            RecipeData recipe = step.entry().recipe();
            // A processing step that burns this fuel or uses it as a tool would need its own
            // output, so no order is filed.
            if (recipe.processing() && (ItemStack.isSameItem(recipe.fuel(), fuel)
                    || recipe.tools().stream().anyMatch(spec -> spec.accepts(recipe.grid().get(spec.slot()), fuel))))
                return false;
        }

        Player actor = actorFor(level, order.orderer);
        // This is the private overload whose last flag is toStock, so the fuel or tool is made for
        // stock and the order's workers are reused.
        if (start(actor, fuel, amount, List.copyOf(order.workers), null, true) != null) return false;
        message = Component.translatable(tool ? "gui.singulo.work_console.tool_ordered"
                : "gui.singulo.work_console.fuel_ordered", fuel.getHoverName(), amount);
        setChanged();
        return true;
    }

    private Player actorFor(Level level, @Nullable UUID orderer) {
        // A fake player for the orderer, else the owner, else a fixed fallback id.
        return FakePlayerFactory.get((ServerLevel) level, new GameProfile(orderer != null ? orderer : owner != null ? owner : UUID.nameUUIDFromBytes(new byte[0]), "[Singulo]"));
    }

    public boolean hasOtherWork(RuinAndroid android, WorkJob job, int failedBatch) {
        BusyLocations busy = busyLocations();
        // The failed batch's step, or -1 when the index is past the batch list.
        int currentStep = failedBatch < job.batch().size() ? job.batch().get(failedBatch).step() : -1;
        long now = level.getGameTime();
        for (WorkOrder order : orders) {
            // Looks at the job's own order and every order that lists this android.
            if (order.id != job.orderId() && !order.workers.contains(android.getUUID())) continue;
            for (int stepIndex = 0; stepIndex < order.steps.size(); stepIndex++) {
                WorkOrder.StepState step = order.steps.get(stepIndex);
                if (order.id == job.orderId() && stepIndex == currentStep) continue;
                // A parked step ready to collect at a free site counts as other work.
                if (step.parked > 0 && step.collectReady && !locationBusy(busy, step.location, step)) return true;
                if (order.status == WorkOrder.WAIT_ITEMS && now < order.retryAt) continue;
                if (step.remaining() <= 0 || !order.ready(step)
                        || locationBusy(busy, step.location, step) || !canDo(android, step.recipe)
                        || fuelBlocked(step)) continue;
                return true;
            }
            // Another order whose steps are done but still owes deliveries also counts.
            if (order.id != job.orderId() && order.stepsFinished()
                    && order.count - order.delivered - order.deliverInProgress > 0) return true;
        }
        return false;
    }

    /**
     * Releases the job's lease and counts every batch up to and including the
     * given index as done (or collected, for collect jobs).
     */
    public void completeUpTo(WorkJob job, int failedBatch) {
        WorkJob.Lease lease = lease(job.jobId());
        if (lease == null) return;
        leases.remove(lease);
        WorkOrder order = order(job.orderId());
        if (order == null) return;

        for (int i = 0; i < job.batch().size(); i++) {
            WorkJob.Batch batch = job.batch().get(i);
            if (batch.step() >= order.steps.size()) continue;
            WorkOrder.StepState step = order.steps.get(batch.step());
            if (job.type() == WorkJob.Type.COLLECT) {
                // For a collect job, batches up to the failed one count as collected.
                if (i <= failedBatch) collected(step, batch.crafts(), job.amount());
                continue;
            }
            step.inProgress = Math.max(0, step.inProgress - batch.crafts());
            // Batches up to and including the given index count as done; all return their reserved
            // crafts.
            if (i <= failedBatch) step.done += batch.crafts();
        }

        if (order.pendingReserve.isEmpty()) order.status = WorkOrder.RUNNING;
        finishIfDone(order);
        setChanged();
    }

    /** Banks the runs finished in the given batch, then completes the batches before it. */
    public void completePartialCraft(WorkJob job, int failedBatch, long bankedRuns) {
        // Does nothing once the lease is gone, because completeUpTo would then do nothing either.
        if (lease(job.jobId()) == null) return;
        WorkOrder order = order(job.orderId());
        if (order != null && failedBatch >= 0 && failedBatch < job.batch().size()) {
            WorkJob.Batch batch = job.batch().get(failedBatch);
            if (batch.step() >= 0 && batch.step() < order.steps.size())
                order.steps.get(batch.step()).done += Math.max(0, Math.min(batch.crafts(), bankedRuns));
        }
        // The failed batch was credited just above, so completion stops one batch short of it.
        completeUpTo(job, failedBatch - 1);
    }

    public void awaitTool(WorkJob job, int step, ItemStack tool) {
        WorkOrder order = order(job.orderId());
        if (order == null || step < 0 || step >= order.steps.size()) return;
        // A single unit is kept as the tool being waited for.
        order.steps.get(step).awaitingTool = tool.copyWithCount(1);
        setChanged();
    }

    private boolean fuelBlocked(WorkOrder.StepState step) {
        if (!step.awaitingTool.isEmpty()) {
            // Keep waiting only while the tool is being made, no store offers it
            // and the machine still lacks it.
            if (makingFuel(step.awaitingTool) && fuelPoint(step.awaitingTool, step.location) == null
                    && MachineWatch.missingTool(level, step.location, step.recipe) != null) return true;
            step.awaitingTool = ItemStack.EMPTY;
        }
        ItemStack fuel = step.recipe.fuel();
        // A fueled processing step is blocked only when its machine is out of fuel, no store
        // offers the fuel and an order is already making it.
        return !fuel.isEmpty() && step.recipe.processing()
                && MachineWatch.outOfFuel(level, step.location, step.recipe)
                && fuelPoint(fuel, step.location) == null && makingFuel(fuel);
    }

    private boolean makingFuel(ItemStack fuel) {
        // Fuel is compared through its sample key against each order's target.
        for (WorkOrder order : orders)
            if (ItemStack.isSameItemSameComponents(order.target, FluidSamples.key(fuel))) return true;
        return false;
    }

    public boolean fetchAt(RuinAndroid android, WorkJob job, Pickup pickup) {
        WorkOrder order = order(job.orderId());
        // An escrowed android may only fetch for its own request's order.
        if (android.escrowRequest() != null && (order == null || !android.escrowRequest().equals(order.escrowRequest)))
            return false;
        AndroidEscrowData.Entry entry = escrowEntry(order);
        if (order != null && order.escrowRequest != null) {
            WorkJob.Lease lease = lease(job.jobId());
            // Escrow pickups need a running entry, a lease and entry bound to this android, and
            // must be made at the console.
            if (entry == null || entry.state != AndroidEscrowData.State.RUNNING || lease == null
                    || !android.getUUID().equals(lease.worker) || !android.getUUID().equals(entry.worker)
                    || !order.escrowRequest.equals(android.escrowRequest()) || !worldPosition.equals(pickup.point()))
                return false;
            // An escrow pickup may not exceed what the order holds at the console.
            for (ItemCount wanted : pickup.items())
                if (wanted.count > order.held(worldPosition, wanted.item)) return false;
        }
        if (order != null && order.materialSource != null && !validMaterialSource(order)) return false;

        // Simulate the carry slots to check that every solid item fits.
        android.compactCarry();
        // Carry is simulated on copies: first topping up matching stacks, then filling empty
        // slots.
        List<ItemStack> carry = new ArrayList<>();
        for (int slot : android.carrySlots()) carry.add(android.inventory().getItem(slot).copy());
        for (ItemCount wanted : pickup.items()) {
            // An expired unstable mouth cancels the whole order.
            if (UnstableMouthItem.expired(wanted.item, level)) {
                if (order != null) cancel(order.id, Component.translatable("gui.singulo.wormhole.mouth_collapsed"));
                return false;
            }
            if (FluidSamples.liquid(wanted.item)) continue;
            long left = wanted.count;
            // First pass tops up matching stacks, second fills empty slots.
            for (int pass = 0; pass < 2 && left > 0; pass++)
                for (int i = 0; i < carry.size() && left > 0; i++) {
                    ItemStack stack = carry.get(i);
                    if (pass == 0 && !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, wanted.item)) {
                        int added = (int) Math.min(left, Math.max(0, stack.getMaxStackSize() - stack.getCount()));
                        stack.grow(added);
                        left -= added;
                    } else if (pass == 1 && stack.isEmpty()) {
                        int added = (int) Math.min(left, wanted.item.getMaxStackSize());
                        carry.set(i, wanted.item.copyWithCount(added));
                        left -= added;
                    }
                }
            // Any solid item that does not fit fails the pickup before anything is moved.
            if (left > 0) return false;
        }
        if (!pickupTanksFit(android, pickup.items())) return false;
        if (entry == null) return fetchShared(android, order, pickup);

        AndroidEscrowData escrow = AndroidEscrowData.get((ServerLevel) level);
        List<IItemHandler> handlers = List.of(escrow.inputHandler(entry));
        LiquidStores liquids = LiquidStores.of(escrow.fluidHandler(entry, false));
        for (ItemCount wanted : pickup.items()) {
            // Escrow stock is checked in full before anything moves; a short item is written to
            // the order's shortage list.
            long available = FluidSamples.liquid(wanted.item) ? liquids.amount(wanted.item) : countItems(wanted.item, handlers);
            if (available < wanted.count) {
                WorkOrder current = order(job.orderId());
                if (current != null) {
                    current.shortage.removeIf(shortage -> shortage.matches(wanted.item));
                    current.shortage.add(new ItemCount(wanted.item, wanted.count - available));
                }
                return false;
            }
            if (FluidSamples.liquid(wanted.item) && android.liquidSpace(wanted.item) < wanted.count) return false;
        }

        WorkOrder current = order(job.orderId());
        if (current != null) current.shortage.clear();
        for (ItemCount wanted : pickup.items()) {
            if (FluidSamples.liquid(wanted.item)) {
                // Liquids are simulated into the tanks first, then drained; whatever the android
                // did not take goes back to the escrow.
                long fits = Math.min(wanted.count, android.fillLiquid(wanted.item, wanted.count, true));
                long drained = liquids.drain(wanted.item, fits, false);
                long filled = android.fillLiquid(wanted.item, drained, false);
                if (filled < drained) liquids.fill(wanted.item, drained - filled, false);
                if (current != null) current.release(pickup.point(), wanted.item, filled);
                continue;
            }
            long left = wanted.count;
            for (IItemHandler handler : handlers)
                for (int slot = 0; slot < handler.getSlots() && left > 0; slot++)
                    while (left > 0 && wanted.matches(handler.getStackInSlot(slot))) {
                        ItemStack taken = handler.extractItem(slot,
                                (int) Math.min(left, handler.getStackInSlot(slot).getMaxStackSize()), false);
                        if (taken.isEmpty()) break;
                        left -= taken.getCount();
                        ItemStack rest = android.addToCarry(taken);
                        if (!rest.isEmpty()) {
                            // Put back what the android could not carry.
                            ItemHandlerHelper.insertItemStacked(handler, rest, false);
                            left += rest.getCount();
                            break;
                        }
                    }
            // The order's hold is released by what was actually taken.
            if (current != null) current.release(pickup.point(), wanted.item, wanted.count - left);
        }
        if (current != null && current.status == WorkOrder.WAIT_ITEMS) current.status = WorkOrder.RUNNING;
        setChanged();
        return true;
    }

    /** Checks that the liquids of a pickup fit into the android's free fluid and chemical tanks. */
    private static boolean pickupTanksFit(RuinAndroid android, List<ItemCount> items) {
        if (items.stream().noneMatch(item -> FluidSamples.liquid(item.item))) return true;
        int fluidCapacity = android.fluidCapacity();
        int chemCapacity = android.chemCapacity();
        // Two fluid tanks in total; chemical tanks are counted from free chemical space.
        long freeFluidTanks = 2 - android.tankFluids().size();
        long freeChemTanks = chemCapacity == 0 ? 0 : android.chemSpace("") / chemCapacity;
        long fluidTanksNeeded = 0;
        long chemTanksNeeded = 0;
        for (ItemCount item : items) {
            if (!FluidSamples.liquid(item.item)) continue;
            boolean chemical = ChemicalSamples.is(item.item);
            int capacity = chemical ? chemCapacity : fluidCapacity;
            long space = android.liquidSpace(item.item);
            if (capacity <= 0 || space < item.count) return false;
            // Worked example: capacity 4000, space 6000 and one free tank leave 2000 in partly
            // filled tanks, so 3000 needs (1000 + 3999) / 4000 = 1 new tank.
            long tanks = (Math.max(0, item.count - (space - (chemical ? freeChemTanks : freeFluidTanks) * capacity))
                    + capacity - 1) / capacity;
            if (chemical) chemTanksNeeded += tanks;
            else fluidTanksNeeded += tanks;
        }
        return chemTanksNeeded <= freeChemTanks && fluidTanksNeeded <= freeFluidTanks;
    }

    private record Draw(WorkshopSupplies.Source source, long count, boolean replacement) {}

    private boolean fetchShared(RuinAndroid android, @Nullable WorkOrder order, Pickup pickup) {
        syncSupplyClaims();
        WorkshopSupplies supplies = supplies(List.of(pickup.point()), pickup.items());
        List<Draw> draws = new ArrayList<>();
        // What the order already holds at this point, per store and item.
        Map<WorkshopSupplies.Material, Long> held = new HashMap<>();
        if (order != null)
            for (WorkOrder.Holding holding : order.held)
                if (holding.store != null && holding.point.equals(pickup.point()))
                    held.merge(new WorkshopSupplies.Material(holding.store, WorkPlanner.Key.of(holding.item)),
                            holding.count, Long::sum);

        for (ItemCount wanted : pickup.items()) {
            long left = wanted.count;
            List<WorkshopSupplies.Source> sources = supplies.matching(pickup.point(), wanted);
            Map<WorkshopSupplies.Source, Long> drawnHeld = new IdentityHashMap<>();
            // Draw from the order's own holdings first.
            for (WorkshopSupplies.Source source : sources) {
                // The first pass draws from stock the order itself holds.
                long own = held.getOrDefault(source.material(), 0L);
                long amount = Math.min(left, Math.min(source.stock().count, own));
                if (amount == 0) continue;
                draws.add(new Draw(source, amount, false));
                drawnHeld.put(source, amount);
                held.put(source.material(), own - amount);
                left -= amount;
                if (left == 0) break;
            }
            // Cover the rest from free stock, up to what the order still holds here.
            long replaceable = order == null ? left
                    : Math.min(left, order.held(pickup.point(), wanted.item) - (wanted.count - left));
            for (WorkshopSupplies.Source source : sources) {
                if (replaceable <= 0) break;
                long amount = Math.min(replaceable,
                        Math.min(source.stock().count - drawnHeld.getOrDefault(source, 0L), supplies.free(source)));
                if (amount <= 0) continue;
                draws.add(new Draw(source, amount, true));
                replaceable -= amount;
                left -= amount;
            }
            // A shortfall records a shortage and fails before anything is taken.
            if (left > 0) {
                if (order != null) {
                    order.shortage.removeIf(shortage -> shortage.matches(wanted.item));
                    order.shortage.add(new ItemCount(wanted.item, left));
                }
                return false;
            }
        }

        for (Draw draw : draws) {
            WorkshopSupplies.Source source = draw.source;
            long taken = source.take(android, draw.count);
            if (order != null) {
                // Replacement draws release holds by item at this point; own draws release the
                // exact store.
                if (draw.replacement) releaseReplacedSupply(order, pickup.point(), source.stock().item, taken);
                else releaseSupply(order, pickup.point(), source.material().store(), source.stock().item, taken);
            }
            // A short take stops the fetch; holds already released stay released.
            if (taken < draw.count) {
                setChanged();
                return false;
            }
        }
        if (order != null) {
            order.shortage.clear();
            if (order.status == WorkOrder.WAIT_ITEMS) order.status = WorkOrder.RUNNING;
        }
        setChanged();
        return true;
    }

    public void holdBuffered(WorkJob job, BlockPos pos, ItemStack item, long amount) {
        WorkOrder order = order(job.orderId());
        if (order != null && amount > 0L) {
            // The position is both the requester and the store, so the hold is tied to that exact
            // buffer.
            holdSupply(order, pos, pos, item, amount);
            setChanged();
        }
    }

    public void releaseBuffered(WorkJob job, BlockPos pos, ItemStack item, long amount) {
        WorkOrder order = order(job.orderId());
        if (order != null && amount > 0L) {
            releaseSupply(order, pos, pos, item, amount);
            setChanged();
        }
    }

    public long buffered(WorkJob job, BlockPos pos, ItemStack item) {
        WorkOrder order = order(job.orderId());
        // What the order holds at this position.
        return order == null ? 0L : order.held(pos, item);
    }

    public boolean depositAt(RuinAndroid android, @Nullable WorkJob job, BlockPos pos) {
        return depositAt(android, job, pos, null);
    }

    public boolean depositAt(RuinAndroid android, @Nullable WorkJob job, BlockPos pos,
                             @Nullable Collection<BlockPos> returnsTo) {
        WorkOrder order = job == null ? null : order(job.orderId());
        if (android.escrowRequest() != null) {
            // Escrow workers hand their cargo back to the escrow entry, only at this console.
            AndroidEscrowData data = AndroidEscrowData.get((ServerLevel) level);
            AndroidEscrowData.Entry entry = data.find(android.escrowRequest());
            if (entry != null && android.getUUID().equals(entry.worker)
                    && entry.consoleIdentity.equals(escrowConsoleIdentity) && worldPosition.equals(pos)) {
                boolean all = true;
                for (int slot : android.carrySlots()) {
                    ItemStack carried = android.inventory().getItem(slot);
                    ItemStack left = data.returnCargo(entry, carried);
                    // What the escrow took back is held by the order again.
                    if (order != null && android.escrowRequest().equals(order.escrowRequest)) {
                        order.hold(worldPosition, carried, carried.getCount() - left.getCount());
                    }
                    android.inventory().setItem(slot, left);
                    all &= left.isEmpty();
                }
                LiquidStores escrowLiquids = LiquidStores.of(data.fluidHandler(entry, false));
                // Iterates a copy, since draining changes the android's liquid map.
                for (Map.Entry<ItemStack, Long> liquid : new ArrayList<>(android.liquids())) {
                    // Samples that FluidSamples.is rejects cannot go back and leave the deposit
                    // incomplete.
                    if (!FluidSamples.is(liquid.getKey())) {
                        all = false;
                        continue;
                    }
                    long filled = escrowLiquids.fill(liquid.getKey(), liquid.getValue(), false);
                    if (filled > 0L) {
                        android.drainLiquid(liquid.getKey(), filled, false);
                        if (order != null && android.escrowRequest().equals(order.escrowRequest)) {
                            order.hold(worldPosition, FluidSamples.key(liquid.getKey()), filled);
                        }
                    }
                    all &= filled >= liquid.getValue();
                }
                setChanged();
                return all;
            }
            // An escrowed android at any other position deposits nothing.
            return false;
        }
        syncSupplyClaims();
        List<ItemSupplyStores.Source> sources = ItemSupplyStores.sources(this, List.of(pos));
        boolean all = true;
        boolean kept = false;
        for (int slot : android.carrySlots()) {
            ItemStack carried = android.inventory().getItem(slot);
            if (carried.isEmpty()) continue;
            // A stack with a better return point stays carried.
            if (returnsTo != null && !returnsHere(pos, carried, returnsTo)) {
                // belongs somewhere else; stays in the android's inventory
                kept = true;
                continue;
            }
            ItemStack left = carried.copy();
            for (ItemSupplyStores.Source source : sources) {
                int before = left.getCount();
                left = ItemHandlerHelper.insertItemStacked(source.handler(), left, false);
                if (order != null) {
                    // Each store's share is held for the order under that store's key.
                    holdSupply(order, pos, source.key(), carried, before - left.getCount());
                }
                if (left.isEmpty()) break;
            }
            android.inventory().setItem(slot, left);
            all &= left.isEmpty();
        }
        for (Map.Entry<ItemStack, Long> liquid : android.liquids()) {
            // Liquid in personal tanks stays with the android.
            long spare = liquid.getValue()
                    - (android.usesPersonalTanks() ? android.personalLiquid(liquid.getKey()) : 0L);
            if (spare <= 0L) continue;
            long filled = LiquidStores.fillAt(this, pos, liquid.getKey(), spare, (target, amount) -> {
                if (order != null) {
                    holdSupply(order, pos, target, liquid.getKey(), amount);
                }
            });
            if (filled > 0L) {
                android.drainLiquid(liquid.getKey(), filled, false);
            }
            all &= filled >= spare;
        }
        // A deposit with leftovers holds the order in WAIT_SPACE until a later deposit fits.
        if (!all && order != null) {
            order.status = WorkOrder.WAIT_SPACE;
        } else if (order != null && order.status == WorkOrder.WAIT_SPACE) {
            order.status = WorkOrder.RUNNING;
        }
        setChanged();
        // False when anything was kept, even if every stack offered here fit.
        return all && !kept;
    }

    public BlockPos destination(WorkJob job) {
        WorkOrder order = order(job.orderId());
        if (order != null && order.toStock) {
            // best-priority supply point that can actually take the target
            BlockPos best = null;
            int bestPriority = -1;
            // A stock order goes to the best return priority among points that can take the
            // target, else to the console.
            for (BlockPos p : supplyPoints()) {
                int priority = priority(p, order.target, false);
                if (priority > bestPriority && (FluidSamples.liquid(order.target)
                        ? LiquidStores.canFillAt(this, p, order.target)
                        : !storagesAt(p, new HashSet<>()).isEmpty())) {
                    best = p;
                    bestPriority = priority;
                }
            }
            return best != null ? best : worldPosition;
        }
        // An endpoint delivery goes to its position even if it does not resolve now; deliver()
        // then checks it.
        if (order != null && order.deliveryEndpointId != null && order.destination != null) {
            return order.destination;
        }
        // Otherwise only a linked delivery port qualifies, else the console.
        return order != null && order.destination != null && deliveryPort(order.destination) != null
                ? order.destination
                : worldPosition;
    }

    public @Nullable DeliveryPortBlockEntity deliveryPort(BlockPos pos) {
        // Only ports linked to this console count.
        for (DeliveryPortBlockEntity port : linked(DeliveryPortBlockEntity.class)) {
            if (port.getBlockPos().equals(pos)) return port;
        }
        return null;
    }

    public boolean deliver(RuinAndroid android, WorkJob job) {
        WorkJob.Lease lease = lease(job.jobId());
        // Without a live lease nothing is delivered.
        if (lease == null) return false;
        BlockPos pos = destination(job);
        DeliveryPortBlockEntity port = deliveryPort(pos);
        WorkOrder order = order(job.orderId());
        // The first fetch entry is the target.
        ItemStack wanted = job.fetch().get(0).item;
        if (FluidSamples.liquid(wanted)) {
            return deliverFluid(android, job, pos, order, lease);
        }
        // Stock orders insert across every store at the point, port orders into the port, others
        // into the outbox.
        IItemHandler handler = order != null && order.toStock ? stockHandler(pos)
                : port != null ? port.handler() : outboxHandler;
        // Escrow deliveries go to the escrow product handler, but only for its bound worker with a
        // running entry.
        if (order != null && order.escrowRequest != null) {
            AndroidEscrowData.Entry entry = escrowEntry(order);
            if (entry == null || entry.state != AndroidEscrowData.State.RUNNING
                    || !android.getUUID().equals(entry.worker) || !android.getUUID().equals(lease.worker)
                    || !order.escrowRequest.equals(android.escrowRequest())) {
                return false;
            }
            handler = AndroidEscrowData.get((ServerLevel) level).productHandler(entry);
        }
        // An endpoint delivery that no longer resolves to the same id waits for space instead.
        if (order != null && order.deliveryEndpointId != null) {
            AndroidWorkEndpoint endpoint = workEndpoint(pos);
            if (endpoint == null || !order.deliveryEndpointId.equals(endpoint.endpointId())
                    || endpoint.deliveryItems() == null) {
                order.status = WorkOrder.WAIT_SPACE;
                return false;
            }
            handler = endpoint.deliveryItems();
        }
        boolean allInserted = true;
        long moved = 0L;
        long remaining = lease.remainingDelivery;
        for (int slot : android.carrySlots()) {
            ItemStack carried = android.inventory().getItem(slot);
            if (!carried.isEmpty() && remaining > moved && WormholeOrders.matches(wanted, carried)) {
                // No more than the lease still owes is offered.
                int offered = (int) Math.min(carried.getCount(), remaining - moved);
                int rejected = ItemHandlerHelper.insertItemStacked(handler, carried.copyWithCount(offered), false).getCount();
                moved += offered - rejected;
                // Rejected items go back into the same slot.
                android.inventory().setItem(slot, carried.copyWithCount(carried.getCount() - offered + rejected));
                allInserted &= rejected == 0;
            }
        }
        android.compactCarry();
        lease.remainingDelivery = Math.max(0L, lease.remainingDelivery - moved);
        boolean done = lease.remainingDelivery == 0L;
        if (order != null) {
            order.delivered += moved;
            AndroidEscrowData.Entry entry = escrowEntry(order);
            if (entry != null) {
                // The escrow entry mirrors the order's delivered count.
                entry.delivered = order.delivered;
                AndroidEscrowData.get((ServerLevel) level).setDirty();
            }
            order.deliverInProgress = Math.max(0L, order.deliverInProgress - moved);
            // A completed delivery sets status 0; otherwise status 3.
            order.status = done ? 0 : 3;
        }
        setChanged();
        return done;
    }

    private boolean deliverFluid(RuinAndroid android, WorkJob job, BlockPos pos, @Nullable WorkOrder order,
                                 WorkJob.Lease lease) {
        ItemStack liquid = job.fetch().get(0).item;
        // Never more than the lease owes or the tanks hold.
        long amount = Math.min(lease.remainingDelivery, android.liquidAmount(liquid));
        long filled;
        if (order != null && order.deliveryEndpointId != null) {
            AndroidWorkEndpoint endpoint = workEndpoint(pos);
            if (endpoint == null || !order.deliveryEndpointId.equals(endpoint.endpointId())) {
                order.status = WorkOrder.WAIT_SPACE;
                return false;
            }
            filled = LiquidStores.endpoint(endpoint, true).fill(liquid, amount, false);
        } else if (order != null && order.toStock) {
            // Stock deliveries fill across the point's liquid stores.
            filled = LiquidStores.fillAt(this, pos, liquid, amount, (target, count) -> {});
        } else {
            filled = LiquidStores.at(level, pos).fill(liquid, amount, false);
        }
        // Only what was filled leaves the tanks.
        android.drainLiquid(liquid, filled, false);
        lease.remainingDelivery = Math.max(0L, lease.remainingDelivery - filled);
        boolean done = lease.remainingDelivery == 0L;
        if (order != null) {
            order.delivered += filled;
            order.deliverInProgress = Math.max(0L, order.deliverInProgress - filled);
            order.status = done ? 0 : 3;
        }
        setChanged();
        return done;
    }

    // Insert-only view over every storage reachable from the given point.
    private IItemHandler stockHandler(BlockPos pos) {
        List<IItemHandler> stores = storagesAt(pos, new HashSet<>());
        // One virtual slot that reports empty and takes anything, trying each store in turn.
        return new IItemHandler() {
            @Override
            public int getSlots() {
                return 1;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return ItemStack.EMPTY;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Leftover from each store passes on to the next.
                ItemStack left = stack;
                for (IItemHandler store : stores) {
                    left = ItemHandlerHelper.insertItemStacked(store, left, simulate);
                    if (left.isEmpty()) break;
                }
                return left;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return ItemStack.EMPTY;
            }

            @Override
            public int getSlotLimit(int slot) {
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return true;
            }
        };
    }

    public void complete(WorkJob job) {
        WorkJob.Lease lease = lease(job.jobId());
        if (lease == null) return;
        leases.remove(lease);
        WorkOrder order = order(job.orderId());
        if (order == null) return;
        // Craft batches become done and return their reserved crafts.
        if (job.type() == WorkJob.Type.CRAFT) {
            for (WorkJob.Batch batch : job.batch()) {
                if (batch.step() < order.steps.size()) {
                    WorkOrder.StepState state = order.steps.get(batch.step());
                    state.inProgress = Math.max(0L, state.inProgress - batch.crafts());
                    state.done += batch.crafts();
                }
            }
        } else if (job.type() == WorkJob.Type.COLLECT) {
            for (WorkJob.Batch batch : job.batch()) {
                if (batch.step() < order.steps.size()) {
                    collected(order.steps.get(batch.step()), batch.crafts(), job.amount());
                }
            }
        }
        // Any finished job sets the order running again, then checks whether it is complete.
        order.status = WorkOrder.RUNNING;
        finishIfDone(order);
        setChanged();
    }

    private static void collected(WorkOrder.StepState state, long crafts, long amount) {
        // Worked example: 5 parked with 3 collected leaves 2 parked; parkedOut drops by the amount
        // collected, and to 0 once nothing is parked.
        long taken = Math.min(crafts, state.parked);
        state.parked -= taken;
        state.done += taken;
        state.parkedOut = state.parked > 0L ? Math.max(0L, state.parkedOut - amount) : 0L;
    }

    public void fail(WorkJob job, Failure failure) {
        WorkJob.Lease lease = lease(job.jobId());
        // The dropped job's reserved crafts or delivery amount go back to the order.
        if (lease != null) {
            leases.remove(lease);
            release(lease.job, lease.remainingDelivery);
        }
        WorkOrder order = order(job.orderId());
        if (order == null) return;
        switch (failure) {
            case MISSING:
                // MISSING retries after RETRY_DELAY ticks.
                order.status = WorkOrder.WAIT_ITEMS;
                order.retryAt = level.getGameTime() + RETRY_DELAY;
                break;
            case UNREACHABLE:
                cancel(order.id, Component.translatable("gui.singulo.work_console.cancelled.unreachable",
                        order.target.getHoverName()));
                break;
            case BAD_RECIPE:
                cancel(order.id, Component.translatable("gui.singulo.work_console.cancelled.recipe",
                        order.target.getHoverName()));
                break;
            case STALLED:
                cancel(order.id, Component.translatable("gui.singulo.work_console.cancelled.stalled",
                        order.target.getHoverName()));
                break;
            case WRONG_FACE: {
                RecipeData recipe = job.batch().stream().map(WorkJob.Batch::recipe)
                        .filter(RecipeData::processing).findFirst().orElse(null);
                // With no processing batch, a null failure cancels the order as CANCELLED instead
                // of FAILED.
                cancel(order.id, recipe == null ? null
                        : Component.translatable("gui.singulo.work_console.cancelled.wrong_face",
                        recipe.output().getHoverName(), faceName(recipe.inputFaceKey())));
                break;
            }
            // DEFERRED changes nothing but the released lease.
            default:
                break;
        }
        setChanged();
    }

    public enum Failure {
        MISSING,
        UNREACHABLE,
        BAD_RECIPE,
        STALLED,
        DEFERRED,
        WRONG_FACE
    }

    private static Component faceName(String face) {
        return Component.translatable("gui.singulo.recipe_encoder.face." + face);
    }

    // Gives back the progress a dropped job had reserved on its order.
    private void release(WorkJob job, long remainingDelivery) {
        WorkOrder order = order(job.orderId());
        if (order == null) return;
        if (job.type() == WorkJob.Type.CRAFT) {
            for (WorkJob.Batch batch : job.batch()) {
                if (batch.step() < order.steps.size()) {
                    WorkOrder.StepState state = order.steps.get(batch.step());
                    state.inProgress = Math.max(0L, state.inProgress - batch.crafts());
                }
            }
        } else if (job.type() == WorkJob.Type.DELIVER) {
            // A dropped delivery gives back only the part it had not yet delivered.
            order.deliverInProgress = Math.max(0L, order.deliverInProgress - remainingDelivery);
        }
    }

    private void finishIfDone(WorkOrder order) {
        // Unfinished orders are left alone.
        if (!order.finished()) return;
        // External receipts and escrow are marked completed, claims released, and then the order
        // is removed.
        finishExternalOrder(order, AndroidOrders.State.COMPLETED, null);
        discardClaims(order);
        orders.remove(order);
        if (order.orderer != null && level instanceof ServerLevel serverLevel) {
            PendingMilestones.award(serverLevel.getServer(), order.orderer, "android_order_complete");
        }
        message = Component.translatable("gui.singulo.work_console.done",
                order.target.getHoverName(), order.count);
        tell(order, message);
        if (level != null) {
            level.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.BLOCKS, 0.8F, 1.6F);
        }
    }

    public BlockPos nearestSupply(BlockPos pos) {
        BlockPos nearest = worldPosition;
        // The console or the nearest linked supply port.
        for (SupplyPortBlockEntity port : linked(SupplyPortBlockEntity.class)) {
            if (port.getBlockPos().distSqr(pos) < nearest.distSqr(pos)) {
                nearest = port.getBlockPos();
            }
        }
        return nearest;
    }

    public List<BlockPos> deliveryTargets() {
        List<BlockPos> targets = new ArrayList<>();
        // The console plus each linked delivery port.
        targets.add(worldPosition);
        for (DeliveryPortBlockEntity port : linked(DeliveryPortBlockEntity.class)) {
            targets.add(port.getBlockPos());
        }
        return targets;
    }

    public SimpleContainer encoder() {
        return encoder;
    }

    public void updateResult() {
        // Only the server previews a result, and only in crafting mode.
        if (!(level instanceof ServerLevel sl)) return;
        // only the crafting mode previews a result
        if (mode != MODE_CRAFTING) return;
        NonNullList<ItemStack> items = NonNullList.withSize(GRID, ItemStack.EMPTY);
        // Each ingredient counts once for the preview.
        for (int i = 0; i < GRID; i++) items.set(i, encoder.getItem(i).copyWithCount(1));
        CraftingInput in = CraftingInput.of(3, 3, items);
        ItemStack result = sl.recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, in, sl)
                .map(h -> h.value().assemble(in))
                .orElse(ItemStack.EMPTY);
        encoder.setItem(RESULT, result);
    }

    public int mode() {
        return mode;
    }

    public void cycleMode() {
        // Steps to the next mode, wrapping after procedure.
        setMode((mode + 1) % MODES);
    }

    public void setMode(int newMode) {
        // Setting the same mode again changes nothing.
        if (mode == newMode) return;
        boolean crafting = newMode == MODE_CRAFTING;
        mode = newMode;
        // clear the result slot and the two component slots
        encoder.setItem(RESULT, ItemStack.EMPTY);
        for (int i = 0; i < EXTRAS; i++)
            encoder.setItem(EXTRA + i, ItemStack.EMPTY);
        // Crafting mode cuts grid counts to 1.
        if (crafting) {
            for (int i = 0; i < GRID; i++) {
                ItemStack s = encoder.getItem(i);
                if (!s.isEmpty()) encoder.setItem(i, s.copyWithCount(1));
            }
        }
        updateResult();
        setChanged();
    }

    private static final int OUTBOX_SIZE = 27;

    /** Loads a machine recipe into the encoder as a processing-mode process, preferring the
        given slot items where they match the recipe's ingredients. */
    public void setMachineProcess(MachineRecipe recipe, List<ItemStack> slotItems) {
        List<ItemStack> inputs = new ArrayList<>();
        List<ItemStack> outputs = new ArrayList<>();
        // A mass input becomes whole prototype blocks, between 1 and 64; otherwise nothing is
        // loaded.
        if (recipe.mass().isPresent()) {
            MachineRecipe.MassInput massInput = recipe.mass().get();
            ItemStack prototype = new ItemStack(massInput.metalOnly() ? Items.IRON_BLOCK : Items.COBBLESTONE);
            double weight = MassValues.INSTANCE.massOf(prototype);
            int count = (int) Math.ceil(massInput.amount() / weight);
            if (weight <= 0 || count < 1 || count > 64 || (massInput.metalOnly() && !MassValues.isMetal(prototype))) return;
            inputs.add(prototype.copyWithCount(count));
        }
        int slotIndex = 0;
        for (MachineRecipe.ItemInput entry : recipe.ingredients()) {
            ItemStack current = slotIndex < slotItems.size() ? slotItems.get(slotIndex) : ItemStack.EMPTY;
            slotIndex++;
            // Without a level nothing is loaded.
            if (level == null) return;
            // The item in that slot is used when it fits the ingredient; otherwise the first
            // matching display stack.
            ItemStack item = !current.isEmpty() && entry.ingredient().test(current) ? current :
                    entry.ingredient().display().resolveForStacks(SlotDisplayContext.fromLevel(level))
                            .stream().filter(entry.ingredient()).findFirst().orElse(ItemStack.EMPTY);
            if (item.isEmpty()) return;
            inputs.add(item.copyWithCount(Math.max(1, entry.count())));
        }
        ItemStack result = recipe.result();
        // A restore input loads one tool, and the result is the restored tool.
        if (recipe.restore().isPresent()) {
            ItemStack[] samples = recipe.restore().get().items().map(ItemStack::new).toArray(ItemStack[]::new);
            if (samples.length == 0) return;
            ItemStack tool = slotIndex < slotItems.size() && recipe.restore().get().test(slotItems.get(slotIndex))
                    ? slotItems.get(slotIndex).copyWithCount(1) : samples[0].copyWithCount(1);
            // A tool that cannot be restored is used up to zero first; if it still cannot be
            // restored, nothing is loaded.
            if (!UsesHelper.canRestore(tool)) tool = UsesHelper.consume(tool, UsesHelper.remaining(tool));
            if (!UsesHelper.canRestore(tool)) return;
            inputs.add(tool);
            result = UsesHelper.restore(tool, result);
        }
        for (MachineRecipe.FluidInput entry : recipe.fluidIngredients()) {
            inputs.add(FluidSamples.of(new FluidStack(entry.fluid(), entry.amount())));
        }
        if (!result.isEmpty()) outputs.add(result);
        if (!recipe.byproduct().isEmpty()) outputs.add(recipe.byproduct());
        for (FluidStack entry : recipe.fluidResults()) outputs.add(FluidSamples.of(entry));
        setProcess(inputs, outputs);
        // Set only after setProcess, because setProcess writes every grid, result and byproduct
        // slot through encoder.setItem, which clears the flag and the tools.
        encoderGuaranteedExtras = outputs.size() > 1;
        // Record the grid slot of every ingredient that is used as a tool.
        for (MachineRecipe.ItemInput entry : recipe.ingredients()) {
            if (entry.uses() == 0) continue;
            for (int slot = 0; slot < GRID; slot++)
                if (entry.ingredient().test(encoder.getItem(slot))) {
                    encoderTools.add(new RecipeData.Tool(slot, entry.uses(), entry.tier()));
                    break;
                }
        }
    }

    public void setProcess(List<ItemStack> inputs, List<ItemStack> outputs) {
        // Merge inputs that share item and components (fluid samples by their fluid key),
        // adding up their amounts; item stacks are capped at 64.
        mode = MODE_PROCESSING;
        List<ItemStack> consolidated = new ArrayList<>();
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            boolean merged = false;
            for (int i = 0; i < consolidated.size(); i++) {
                ItemStack existing = consolidated.get(i);
                // Worked example: two inputs of 3 iron merge into one of 6; fluids merge by their
                // key, adding amounts.
                if (ItemStack.isSameItemSameComponents(FluidSamples.key(existing), FluidSamples.key(input))) {
                    consolidated.set(i, FluidSamples.withAmount(existing,
                            (int) (FluidSamples.amount(existing) + FluidSamples.amount(input))));
                    merged = true;
                    break;
                }
            }
            // New item stacks are capped at 64.
            if (!merged) consolidated.add(FluidSamples.liquid(input)
                    ? input.copy() : input.copyWithCount(Math.min(64, input.getCount())));
        }
        // Only the first nine merged inputs fit; any more are dropped.
        for (int i = 0; i < GRID; i++) encoder.setItem(i, i < consolidated.size() ? consolidated.get(i) : ItemStack.EMPTY);
        List<ItemStack> extraOutputs = outputs.stream().filter(stack -> !stack.isEmpty()).toList();
        // The first output is the result; the next two fill the byproduct slots.
        encoder.setItem(RESULT, extraOutputs.isEmpty() ? ItemStack.EMPTY : extraOutputs.get(0).copy());
        for (int i = 0; i < EXTRAS; i++) encoder.setItem(EXTRA + i,
                i + 1 < extraOutputs.size() ? extraOutputs.get(i + 1).copy() : ItemStack.EMPTY);
        setChanged();
    }

    /** Outside crafting mode, steps a ghost slot's amount: items by {@code delta} (1..64),
        fluid samples by {@code delta * 100} (1..1,000,000). Slots 10, 11, 14 and 15 are skipped. */
    public void adjustGhost(int slot, int delta) {
        if (mode == MODE_CRAFTING || slot < 0 || slot >= ENCODER_SLOTS) return;
        // Card, stock and location slots are never adjusted.
        if ((slot >= CARD && slot <= STOCK) || slot == LOC_A || slot == LOC_B) return;
        ItemStack current = encoder.getItem(slot);
        if (FluidSamples.liquid(current)) {
            int capacity = (int) FluidSamples.amount(current);
            // Worked example: 1000 of fluid with delta 2 becomes 1200, kept within 1..1,000,000.
            encoder.setItem(slot, FluidSamples.withAmount(current, Math.max(1, Math.min(1_000_000, capacity + delta * 100))));
        } else if (!current.isEmpty()) {
            // Empty slots stay empty.
            encoder.setItem(slot, current.copyWithCount(Math.max(1, Math.min(64, current.getCount() + delta))));
        }
    }

    /** Writes the grid into a blank card; the card's variant changes with the encoder mode. */
    public boolean encode() {
        ItemStack result = encoder.getItem(RESULT);
        if (result.isEmpty() || level == null) return false;
        if (mode == MODE_PROCEDURE) {
            // a procedure needs at least one step, and every step's place must be in this level
            if (procSteps.isEmpty() || !procedureLocationsValid()) return false;
        }
        ItemStack blank = encoder.getItem(CARD);
        // An empty card slot takes one card of the right kind from the stock slot.
        if (blank.isEmpty()) {
            // no card in the input slot: take one from the output slot
            ItemStack offered = encoder.getItem(STOCK);
            if (!RecipeCardItem.isCard(offered) || offered.isEmpty()
                    || ProcedureCardItem.isProcedureCard(offered) != (mode == MODE_PROCEDURE)) return false;
            blank = offered.split(1);
            encoder.setItem(STOCK, offered);
            encoder.setItem(CARD, blank);
        }
        // The card must match the mode: procedure cards only in procedure mode.
        if (!RecipeCardItem.isCard(blank)
                || ProcedureCardItem.isProcedureCard(blank) != (mode == MODE_PROCEDURE)) return false;
        if (mode == MODE_PROCEDURE) {
            RecipeData.procedure(procSteps, result.copy()).write(blank, level.registryAccess());
        } else {
            boolean processing = mode == MODE_PROCESSING;
            // Processing keeps counts; crafting cuts each slot to 1.
            List<ItemStack> grid = new ArrayList<>();
            for (int i = 0; i < GRID; i++) grid.add(processing
                    ? encoder.getItem(i).copy() : encoder.getItem(i).copyWithCount(1));
            if (processing) {
                List<ItemStack> byproducts = new ArrayList<>();
                for (int i = 0; i < EXTRAS; i++) {
                    if (!encoder.getItem(EXTRA + i).isEmpty())
                        byproducts.add(encoder.getItem(EXTRA + i).copy());
                }
                // Processing cards carry byproducts, fuel, faces, tools and the guaranteed-extras
                // flag.
                new RecipeData("processing", grid, result.copy(), byproducts,
                        List.of(), encoder.getItem(FUEL).copy(),
                        faces, List.of(), 0, List.copyOf(encoderTools), encoderGuaranteedExtras)
                        .write(blank, level.registryAccess());
            } else if (variantMask != 0) {
                RecipeData.crafting(grid, result.copy(), alternatives(grid))
                        .write(blank, level.registryAccess());
            } else {
                new RecipeData(grid, result.copy()).write(blank, level.registryAccess());
            }
        }
        encoder.setChanged();
        level.playSound(null, worldPosition, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.BLOCKS, 0.7f, 1.4f);
        return true;
    }

    /** In procedure mode clears the steps, the required item and the result. Otherwise empties
        the grid; outside crafting mode the mode is kept and the result is cleared too. */
    public void clearGrid() {
        if (mode == MODE_PROCEDURE) {
            procSteps.clear();
            encoder.setItem(PITEM, ItemStack.EMPTY);
            encoder.setItem(RESULT, ItemStack.EMPTY);
            setChanged();
            return;
        }
        int keepMode = mode;
        // setGrid switches to crafting, so the previous mode is put back afterwards.
        setGrid(List.of());
        if (keepMode != MODE_CRAFTING) {
            mode = keepMode;
            encoder.setItem(RESULT, ItemStack.EMPTY);
        }
    }

    public ContainerData modeData() {
        return modeData;
    }

    /** Switches to crafting mode and fills the grid with single items, clearing the byproduct slots. */
    public void setGrid(List<ItemStack> items) {
        // Mode is set directly here, not through setMode, so the result slot is rebuilt by
        // updateResult.
        mode = MODE_CRAFTING;
        for (int i = 0; i < EXTRAS; i++) encoder.setItem(EXTRA + i, ItemStack.EMPTY);
        for (int i = 0; i < GRID; i++) encoder.setItem(i, i < items.size() ? items.get(i).copyWithCount(1) : ItemStack.EMPTY);
        updateResult();
    }

    public List<ProcedureStep> procSteps() {
        return procSteps;
    }

    /** Every step's place still lies in this level. */
    boolean procedureLocationsValid() {
        return level != null && procSteps.stream().allMatch(step -> step.isIn(level));
    }

    /** Moves the step kind picker (-1 when {@code backward}, else +1); the option resets to the kind's default. */
    public void cycleStepKind(boolean backward) {
        // floorMod keeps the kind in range when stepping backward from 0.
        stepKind = Math.floorMod(stepKind + (backward ? -1 : 1), ProcedureStep.KINDS);
        stepOption = ProcedureStep.defaultOption(stepKind);
    }

    /** Master switch for every "alternatives" toggle at once. */
    public void toggleVariants() {
        // Any partial mask turns all nine bits on.
        variantMask = variantMask == ALL_VARIANTS ? 0 : ALL_VARIANTS;
        setChanged();
    }

    /** Flips one slot's "alternatives" toggle. Does not check that the slot holds an item
        with substitutes. */
    public void toggleVariantSlot(int slot) {
        if (slot < 0 || slot >= GRID) return;
        // Slot i maps to bit i.
        variantMask ^= 1 << slot;
        setChanged();
    }

    /** Flips the fuel-fill bit in the face settings. */
    public void toggleFuelFill() {
        faces ^= 0x200;
        setChanged();
    }

    /** Per-slot ingredient keys for the slots marked in {@link #variantMask}; a slot gets a key
        only if its ingredient accepts more than one item and every one of them still matches
        the crafting recipe. Other slots get an empty string. */
    private List<String> alternatives(List<ItemStack> base) {
        List<String> result = new ArrayList<>();
        CraftingRecipe selected = null;
        // The recipe is only looked up on the server; without it no slot gets a key.
        if (level instanceof ServerLevel serverLevel) {
            NonNullList<ItemStack> recipeGrid = NonNullList.withSize(GRID, ItemStack.EMPTY);
            for (int i = 0; i < GRID; i++) recipeGrid.set(i, base.get(i).copyWithCount(1));
            CraftingInput probeInput = CraftingInput.of(3, 3, recipeGrid);
            selected = serverLevel.recipeAccess().getRecipeFor(RecipeType.CRAFTING, probeInput, serverLevel)
                    .map(holder -> holder.value()).orElse(null);
        }
        List<Ingredient> vanillaSlots = alternativeSlots(selected, base);
        for (int i = 0; i < base.size(); i++) {
            ItemStack item = base.get(i);
            String key = "";
            // Only non-empty slots with their variant bit set are considered.
            if (!item.isEmpty() && (variantMask >> i & 1) != 0) {
                Ingredient ingredient = vanillaSlots.get(i);
                // The ingredient must accept the item, offer a second option, and every option
                // must still match the recipe.
                if (ingredient != null && !ingredient.isEmpty()
                        // the item itself must be accepted and there must be at least one other option
                        && ingredient.test(item)
                        && ingredient.items().limit(2).count() > 1
                        && validAlternatives(selected, base, i, ingredient)) key = ItemCount.key(ingredient);
            }
            result.add(key);
        }
        return result;
    }

    /** Maps the grid slots to the ingredients of a shaped (also mirrored) or shapeless recipe;
        slots that cannot be mapped are {@code null}. */
    private static List<Ingredient> alternativeSlots(CraftingRecipe recipe, List<ItemStack> base) {
        List<Ingredient> slots = new ArrayList<>(Collections.nCopies(base.size(), null));
        // This upgrade recipe is mapped through its shaped form.
        if (recipe instanceof SmesUpgradeRecipe upgrade) recipe = upgrade.shapedRecipe();
        if (recipe instanceof ShapedRecipe shaped) {
            // Top-left filled cell; the shape is placed from there.
            int firstColumn = 3, firstRow = 3;
            for (int i = 0; i < base.size(); i++) if (!base.get(i).isEmpty()) {
                firstColumn = Math.min(firstColumn, i % 3);
                firstRow = Math.min(firstRow, i / 3);
            }
            // Tried unmirrored, then mirrored; a failing try resets every slot to null.
            for (boolean mirrored : new boolean[]{false, true}) {
                boolean matches = true;
                for (int y = 0; y < shaped.getHeight(); y++) for (int x = 0; x < shaped.getWidth(); x++) {
                    int outputSlot = (firstRow + y) * 3 + firstColumn + x;
                    int recipeIndex = y * shaped.getWidth() + (mirrored ? shaped.getWidth() - 1 - x : x);
                    Optional<Ingredient> ingredient = shaped.getIngredients().get(recipeIndex);
                    // Every cell of the shape must match the item at its grid slot.
                    if (outputSlot >= base.size() || !Ingredient.testOptionalIngredient(ingredient, base.get(outputSlot))) {
                        matches = false;
                    } else slots.set(outputSlot, ingredient.orElse(null));
                }
                if (matches) return slots;
                Collections.fill(slots, null);
            }
        } else if (recipe instanceof ShapelessRecipe) {
            List<Integer> indices = new ArrayList<>();
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < base.size(); i++) if (!base.get(i).isEmpty()) {
                indices.add(i);
                items.add(base.get(i));
            }
            // Filled slots are matched to ingredients; no match leaves every slot null.
            int[] matches = RecipeMatcher.findMatches(items, recipe.placementInfo().ingredients());
            if (matches != null) for (int i = 0; i < matches.length; i++)
                slots.set(indices.get(i), recipe.placementInfo().ingredients().get(matches[i]));
        }
        return slots;
    }

    private boolean validAlternatives(CraftingRecipe selected, List<ItemStack> base, int slot, Ingredient ingredient) {
        // Without a recipe or level, alternatives are refused.
        if (selected == null || level == null) return false;
        List<ItemStack> grid = new ArrayList<>(base);
        for (Iterator<ItemStack> iterator = ingredient.items().map(item -> new ItemStack(item)).toList().iterator(); iterator.hasNext();) {
            ItemStack option = iterator.next();
            grid.set(slot, option.copyWithCount(1));
            // Every option placed into the slot must still match the recipe.
            if (!selected.matches(CraftingInput.of(3, 3, grid), level)) return false;
        }
        return true;
    }

    /** Cycles the face choice for one slot through its 11 options (-1 when {@code backward}, else +1). */
    public void cycleFace(int slot, boolean backward) {
        // floorMod wraps over the face choices in both directions.
        int choice = Math.floorMod(RecipeData.faceChoice(faces, slot)
                + (backward ? -1 : 1), RecipeData.FACE_CHOICES);
        faces = RecipeData.withFaceChoice(faces, slot, choice);
        setChanged();
    }

    /** Adjusts the picked step's option: kind 9 steps through three modes (wrapping),
        other kinds with an option clamp to 1..64, kinds without an option ignore this. */
    public void adjustStepOption(int delta) {
        // USE cycles by the sign of delta only.
        if (stepKind == ProcedureStep.USE) {
            stepOption = Math.floorMod(stepOption + Integer.signum(delta), ProcedureStep.USE_MODES);
        } else if (ProcedureStep.hasOption(stepKind)) {
            stepOption = Math.max(1, Math.min(64, stepOption + delta));
        }
    }

    /** Appends the step the encoder describes: the workplace card names the place, the
        optional area card an outer corner, the required item the thing used. Returns an
        error message, or {@code null} when the step was added. */
    public Component addStep() {
        // At most RecipeData.MAX_STEPS steps.
        if (procSteps.size() >= RecipeData.MAX_STEPS) {
            return Component.translatable("gui.singulo.recipe_encoder.step.full");
        }
        ItemStack workplace = encoder.getItem(LOC_A);
        BlockPos place = WorkLocationCardItem.pos(workplace);
        // The workplace card must name a position in this dimension.
        if (place == null || level == null || !WorkLocationCardItem.sameDimension(workplace, level)) {
            return Component.translatable("gui.singulo.recipe_encoder.step.no_place");
        }
        ItemStack item = encoder.getItem(PITEM).copy();
        if (ProcedureStep.needsItem(stepKind) && item.isEmpty()) {
            return Component.translatable("gui.singulo.recipe_encoder.step.no_item");
        }
        BlockPos area = null;
        if (ProcedureStep.usesArea(stepKind)) {
            ItemStack areaCard = encoder.getItem(LOC_B);
            BlockPos corner = WorkLocationCardItem.pos(areaCard);
            if (corner != null) {
                if (!WorkLocationCardItem.sameDimension(areaCard, level)) {
                    return Component.translatable("gui.singulo.recipe_encoder.step.no_place");
                }
                // The area corner must be under 16 blocks away on each axis; worked example: 15 is
                // accepted, 16 is refused.
                if (Math.abs(corner.getX() - place.getX()) >= 16
                        || Math.abs(corner.getY() - place.getY()) >= 16
                        || Math.abs(corner.getZ() - place.getZ()) >= 16) {
                    return Component.translatable("gui.singulo.recipe_encoder.step.too_big", 16);
                }
                area = corner;
            }
        }
        // Kinds without an option use their default.
        int option = ProcedureStep.hasOption(stepKind) ? stepOption : ProcedureStep.defaultOption(stepKind);
        procSteps.add(new ProcedureStep(stepKind, place, area,
                stepKind == ProcedureStep.USE ? ItemStack.EMPTY : item, option).recordedIn(level));
        setChanged();
        return null;
    }

    public void removeStep(int index) {
        // Out-of-range indexes are ignored.
        if (index >= 0 && index < procSteps.size()) {
            procSteps.remove(index);
            setChanged();
        }
    }

    /** Erases the card sitting in the card input slot (10). */
    public void clearCard() {
        ItemStack card = encoder.getItem(CARD);
        // Only a card is cleared.
        if (RecipeCardItem.isCard(card)) {
            RecipeData.clear(card);
            encoder.setChanged();
        }
    }

    /**
     * Server tick. Work is staggered by a position-based offset: maintenance runs every
     * 20 ticks, the outbox is pushed out every 10 ticks, 5 ticks apart from it.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, WorkConsoleBlockEntity be) {
        // Supply claims are restored before anything else runs.
        be.syncSupplyClaims();
        be.eyes.tick(level, pos, state);
        // Worked example: an offset of 7 runs maintenance when the game time modulo 20 is 13, and
        // pushes the outbox when time plus 12 is divisible by 10.
        long maintenance = Math.floorMod(pos.hashCode(), 20);
        if ((level.getGameTime() + maintenance) % 20 == 0) be.tick((ServerLevel) level);
        if ((level.getGameTime() + maintenance + 5) % 10 == 0) SupplyPortBlockEntity.pushOut(level, pos, be.outbox);
    }

    private void tick(final ServerLevel level) {
        if (migrateSupplyClaims) migrateLegacyClaims();
        final long t = level.getGameTime();
        // Just-restored leases get a fresh beat so a stale value loaded from disk does not expire them at once.
        if (restoredLeases) {
            // Restored leases get a fresh beat.
            for (final WorkJob.Lease l : leases) l.lastBeat = t;
            restoredLeases = false;
        }
        // Drop leases whose order is gone; expire leases whose worker is loaded but has not beaten for 300 ticks.
        // Cancels are collected and applied after the iteration.
        final java.util.List<Integer> leaseExpired = new java.util.ArrayList<>();
        for (final java.util.Iterator<WorkJob.Lease> it = leases.iterator(); it.hasNext();) {
            final WorkJob.Lease lease = it.next();
            // A worker that is not loaded never times out.
            final boolean online = level.getEntity(lease.worker) != null;
            final WorkOrder order = order(lease.job.orderId());
            // A lease whose order is gone is just dropped.
            if (order == null) { it.remove(); continue; }
            if (online && t - lease.lastBeat > LEASE_TIMEOUT) {
                it.remove();
                leaseExpired.add(lease.job.orderId());
            }
        }
        // Cancels run after the loop, since cancel edits the lease list.
        for (final int id : leaseExpired) cancel(id, null);
        // Iterates a copy, since finishIfDone removes orders.
        for (final WorkOrder order : new ArrayList<>(orders)) {
            // Retry reserving the items that could not be reserved yet; status 1 = still waiting for items.
            if (!order.pendingReserve.isEmpty()) {
                final List<ItemCount> retry = new ArrayList<>(order.pendingReserve);
                order.pendingReserve.clear();
                order.pendingReserve.addAll(reserveItems(order, retry));
                // The order runs again only once every pending item is reserved.
                order.status = order.pendingReserve.isEmpty() ? WorkOrder.RUNNING : WorkOrder.WAIT_ITEMS;
            }
            // Stall notice: sent once after the order has waited 1200 ticks.
            if (order.status == WorkOrder.WAIT_ITEMS) {
                // The first tick in WAIT_ITEMS starts the timer; the notice goes out once per
                // wait.
                if (order.waitingSince < 0L) order.waitingSince = t;
                else if (!order.stallNotified && t - order.waitingSince >= STALL_NOTIFY_TICKS) {
                    order.stallNotified = true;
                    final List<ItemCount> missing = order.missing();
                    // Names the first missing item and how many others are missing.
                    tell(order, missing.isEmpty()
                            ? Component.translatable("gui.singulo.work_console.notify.waiting",
                                    order.target.getHoverName())
                            : Component.translatable(missing.size() > 1
                                    ? "gui.singulo.work_console.notify.missing.more"
                                    : "gui.singulo.work_console.notify.missing",
                                    order.target.getHoverName(), missing.get(0).item.getHoverName(),
                                    missing.get(0).count, missing.size() - 1));
                }
            } else {
                order.waitingSince = -1L;
                order.stallNotified = false;
            }
            // Keep watching the machines of parked steps.
            for (final WorkOrder.StepState s : order.steps) {
                if (s.parked > 0L) {
                    // A parked step's machine is watched, passing whether its fuel is available.
                    MachineWatch.watch(level, s, t, s.recipe.fuel().isEmpty()
                            || fuelPoint(s.recipe.fuel(), s.location) != null);
                }
            }
            finishIfDone(order);
        }
        runStanding(level);
        // Output signal: comparators see whether any order is active.
        final boolean on = !orders.isEmpty();
        if (on != outputOn) {
            outputOn = on;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
        // Push the progress snapshot to whoever has THIS menu open — only sent when it changed.
        CompoundTag common = null;
        for (final ServerPlayer sp : level.players()) {
            // Only players with this console's menu open who may operate it get a snapshot.
            if (sp.containerMenu instanceof WorkConsoleMenu wm && worldPosition.equals(wm.pos()) && mayOperate(sp)) {
                common = common == null ? WorkConsoleView.common(this) : common;
                sendSnapshot(sp, wm.containerId,
                        WorkConsoleView.forPlayer(this, sp, null, common), false);
            }
        }
    }

    /** Builds a fresh view and sends it to the player regardless of the last snapshot. */
    public void sendView(final ServerPlayer sp, final int containerId, final @Nullable CompoundTag stockRequest) {
        sendSnapshot(sp, containerId, WorkConsoleView.build(this, sp, stockRequest), true);
    }

    /** Sends a snapshot to the player's open console menu if it changed, or always when forced. */
    private void sendSnapshot(final ServerPlayer sp, final int containerId, final CompoundTag tag,
            final boolean force) {
        // Sent only to the menu with this container id.
        if (sp.containerMenu instanceof WorkConsoleMenu wm
                && wm.containerId == containerId && (wm.shouldSend(tag) || force))
            PacketDistributor.sendToPlayer(sp, new WorkConsoleViewPayload(containerId, tag));
    }

    @Override
    public void openMenu(final ServerPlayer player) {
        // The first opener becomes the owner.
        if (owner == null) setOwner(player.getUUID());
        if (!mayOperate(player)) {
            player.sendOverlayMessage(Component.translatable("gui.singulo.work_console.locked"));
            return;
        }
        // The menu gets the console position.
        player.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        // Send the initial view right after opening.
        sendView(player, player.containerMenu.containerId, null);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(final int id, final Inventory inv, final Player player) {
        return new WorkConsoleMenu(id, inv, worldPosition, permit, encoder, outbox, routes, modeData);
    }

    /** Drop the permit, routes, encoder items and the outbox; release linked blocks. */
    @Override
    public void onBroken(final Level level) {
        if (level instanceof ServerLevel serverLevel) {
            // Supply claims are released on the server.
            SupplyReservations.get(serverLevel).clear(serverLevel, worldPosition);
            // Cancel escrow-backed orders and mark this console's running escrow entries as cancelled.
            for (final WorkOrder o : new java.util.ArrayList<>(orders)) {
                // Escrow-backed orders are cancelled first.
                if (o.escrowRequest != null) cancel(o.id, null);
            }
            // Any entry of this identity still running is marked cancelled.
            for (final AndroidEscrowData.Entry entry : AndroidEscrowData.get(serverLevel).entries()) {
                if (entry.consoleIdentity.equals(escrowConsoleIdentity)
                        && entry.state == AndroidEscrowData.State.RUNNING) {
                    AndroidEscrowData.get(serverLevel).markTerminal(entry, AndroidOrders.State.CANCELLED,
                            entry.delivered);
                }
            }
        }
        Block.popResource(level, worldPosition, permit.getStackInSlot(0));
        for (int i = 0; i < routes.getSlots(); i++) Block.popResource(level, worldPosition, routes.getStackInSlot(i));
        // Card, stock and location slots drop; the grid and result slots do not.
        Block.popResource(level, worldPosition, encoder.getItem(CARD));
        Block.popResource(level, worldPosition, encoder.getItem(STOCK));
        Block.popResource(level, worldPosition, encoder.getItem(LOC_A));
        Block.popResource(level, worldPosition, encoder.getItem(LOC_B));
        for (int i = 0; i < OUTBOX_SLOTS; i++) Block.popResource(level, worldPosition, outbox.getItem(i));
        // Linked blocks still pointing here are unlinked.
        for (final net.minecraft.core.BlockPos lp : links) {
            if (level.isLoaded(lp) && level.getBlockEntity(lp) instanceof WorkLinkedBlockEntity wlbe
                    && worldPosition.equals(wlbe.console())) {
                wlbe.setConsole(null);
            }
        }
    }

    // ---- persistence -------------------------------------------------------------------------

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The identity is saved so escrow entries still match after reload.
        tag.store("escrow_console_identity", UUIDUtil.CODEC, escrowConsoleIdentity);
        if (owner != null) tag.store("owner", UUIDUtil.CODEC, owner);
        tag.put("permit", NbtCompat.serialize(permit, registries));
        tag.put("routes", NbtCompat.serialize(routes, registries));
        final ListTag rl = new ListTag();
        for (final net.minecraft.core.BlockPos lp : links) rl.add(NbtCompat.writeBlockPos(lp));
        tag.put("links", rl);
        final ListTag endpoints = new ListTag(); endpointLinks.forEach((pos, link) -> {
            final CompoundTag e = new CompoundTag();
            e.putLong("pos", pos.asLong()); e.store("identity", UUIDUtil.CODEC, link.identity());
            e.store("owner", UUIDUtil.CODEC, link.owner());
            if (link.face() != null) e.putString("face", link.face().getSerializedName());
            endpoints.add(e);
        }); tag.put("work_endpoints_v1", endpoints);
        final ListTag ol = new ListTag();
        for (final WorkOrder o : orders) ol.add(o.save(registries));
        tag.put("orders", ol);
        final ListTag ext = new ListTag(); for (final ExternalOrderLedger ledger : externalOrders.values()) ext.add(ledger.save(registries));
        tag.put("external_orders_v1", ext);
        tag.putInt("next_order", nextOrderId);
        tag.putInt("next_job", nextJobId);
        final ListTag ll = new ListTag();
        for (final WorkJob.Lease lease : leases) {
            final CompoundTag e = new CompoundTag();
            e.put("job", lease.job.save(registries));
            e.store("worker", UUIDUtil.CODEC, lease.worker);
            e.putLong("last_beat", lease.lastBeat);
            e.putLong("remaining_delivery", lease.remainingDelivery);
            ll.add(e);
        }
        tag.put("leases", ll);
        final ListTag sl = new ListTag();
        for (final StandingOrder s : standing) sl.add(s.save(registries));
        tag.put("standing", sl);
        tag.putInt("next_standing", nextStandingId);
        tag.putBoolean("powered", powered);
        final NonNullList<ItemStack> grid = NonNullList.withSize(ENCODER_SLOTS, ItemStack.EMPTY);
        for (int i = 0; i < ENCODER_SLOTS; i++) grid.set(i, encoder.getItem(i));
        tag.put("encoder", NbtCompat.saveAllItems(new CompoundTag(), grid, registries));
        tag.putInt("encoder_mode", mode);
        tag.putInt("step_kind", stepKind);
        tag.putInt("step_option", stepOption);
        tag.putInt("faces", faces);
        tag.putInt("variant_mask", variantMask);
        tag.putIntArray("machine_tools", RecipeData.saveTools(encoderTools));
        if (encoderGuaranteedExtras) tag.putBoolean("guaranteed_extras", true);
        final ListTag sList = new ListTag();
        for (final ProcedureStep s : procSteps) sList.add(s.save(registries));
        tag.put("proc_steps", sList);
        final NonNullList<ItemStack> boxList = NonNullList.withSize(OUTBOX_SLOTS, ItemStack.EMPTY);
        for (int i = 0; i < OUTBOX_SLOTS; i++) boxList.set(i, outbox.getItem(i));
        tag.put("outbox", NbtCompat.saveAllItems(new CompoundTag(), boxList, registries));
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A save without an identity gets a new random one.
        escrowConsoleIdentity = tag.read("escrow_console_identity", UUIDUtil.CODEC)
                .isPresent() ? tag.read("escrow_console_identity", UUIDUtil.CODEC).orElseThrow()
                : UUID.randomUUID();
        owner = tag.read("owner", UUIDUtil.CODEC).isPresent() ? tag.read("owner", UUIDUtil.CODEC).orElseThrow() : null;
        if (tag.contains("permit")) NbtCompat.deserialize(permit, registries, tag.getCompoundOrEmpty("permit"));
        final CompoundTag stored = tag.getCompoundOrEmpty("routes");
        // The route store always loads with 16 slots, whatever size was saved.
        stored.putInt("Size", 16);
        NbtCompat.deserialize(routes, registries, stored);
        links.clear();
        endpointLinks.clear();
        for (final var e : tag.getListOrEmpty("work_endpoints_v1")) {
            final CompoundTag d = (CompoundTag) e;
            final net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.of(d.getLongOr("pos", 0L));
            final Direction face = Direction.byName(d.getStringOr("face", ""));
            // Entries with an unreadable face, or past 64 links, are skipped; the rest need an
            // identity and owner and must lie in range.
            if (d.contains("face") && face == null || endpointLinks.size() >= 64);
            else if (d.read("identity", UUIDUtil.CODEC).isPresent() && d.read("owner", UUIDUtil.CODEC).isPresent()
                    && !pos.equals(worldPosition) && pos.closerThan(worldPosition, LINK_RANGE))
                endpointLinks.putIfAbsent(pos, new EndpointLink(d.read("identity", UUIDUtil.CODEC).orElseThrow(),
                        d.read("owner", UUIDUtil.CODEC).orElseThrow(), face));
        }
        for (final var e : tag.getListOrEmpty("links")) NbtCompat.readBlockPos(wrap(e), "p").ifPresent(links::add);
        // Claims are rebuilt on the next sync.
        restoreSupplyClaims = true;
        orders.clear();
        for (final var e : tag.getListOrEmpty("orders")) {
            final WorkOrder o = WorkOrder.load((CompoundTag) e, registries);
            if (o != null) orders.add(o);
        }
        externalOrders.clear();
        for (final var e : tag.getListOrEmpty("external_orders_v1")) {
            final ExternalOrderLedger ledger = ExternalOrderLedger.load((CompoundTag) e, registries);
            // Duplicate request ids keep the first entry; at most 256 are loaded.
            if (ledger != null && externalOrders.size() < 256)
                externalOrders.putIfAbsent(ledger.request, ledger);
        }
        // Ids floor at 1.
        nextOrderId = Math.max(1, tag.getIntOr("next_order", 0));
        nextJobId = Math.max(1, tag.getIntOr("next_job", 0));
        leases.clear();
        // Restored leases get a fresh beat on the next tick.
        restoredLeases = true;
        // Leases without a loadable job, a live order or a worker are dropped; restored jobs put their
        // in-progress amounts back on the order.
        for (final var e : tag.getListOrEmpty("leases")) {
            final CompoundTag d = (CompoundTag) e;
            final WorkJob job = WorkJob.load(d.getCompoundOrEmpty("job"), registries);
            final WorkOrder o = job == null ? null : order(job.orderId());
            if (job == null || o == null || !d.read("worker", UUIDUtil.CODEC).isPresent()) continue;
            final WorkJob.Lease lease = new WorkJob.Lease(job, d.read("worker", UUIDUtil.CODEC).orElseThrow(), d.getLongOr("last_beat", 0L));
            // The owed delivery is kept within 0 and the job's amount.
            lease.remainingDelivery = Math.max(0L, Math.min(job.amount(), d.getLongOr("remaining_delivery", 0L)));
            leases.add(lease);
            // Job ids resume past every restored job.
            nextJobId = Math.max(nextJobId, job.jobId() + 1);
            // Restored jobs put their reserved crafts or delivery back on the order.
            if (job.type() == WorkJob.Type.CRAFT) {
                for (final WorkJob.Batch b : job.batch())
                    if (b.step() < o.steps.size()) o.steps.get(b.step()).inProgress += b.crafts();
            } else if (job.type() == WorkJob.Type.DELIVER) {
                o.deliverInProgress += lease.remainingDelivery;
            }
        }
        standing.clear();
        for (final var e : tag.getListOrEmpty("standing")) {
            final StandingOrder s = StandingOrder.load((CompoundTag) e, registries);
            if (s != null) standing.add(s);
        }
        nextStandingId = Math.max(1, tag.getIntOr("next_standing", 0));
        powered = tag.getBooleanOr("powered", false);
        final NonNullList<ItemStack> encGrid = NonNullList.withSize(ENCODER_SLOTS, ItemStack.EMPTY);
        NbtCompat.loadAllItems(tag.getCompoundOrEmpty("encoder"), encGrid, registries);
        mode = Math.floorMod(tag.getIntOr("encoder_mode", 0), MODES);
        stepKind = Math.floorMod(tag.getIntOr("step_kind", 0), ProcedureStep.KINDS);
        // A missing option falls back to the kind's default.
        stepOption = tag.contains("step_option")
                ? tag.getIntOr("step_option", 0)
                : ProcedureStep.defaultOption(stepKind);
        faces = tag.contains("faces") ? tag.getIntOr("faces", 0) : RecipeData.DEFAULT_FACES;
        variantMask = tag.contains("variant_mask")
                ? tag.getIntOr("variant_mask", 0) & ALL_VARIANTS
                // older saves only stored a boolean "variants" flag
                : tag.getBooleanOr("variants", false) ? ALL_VARIANTS : 0;
        procSteps.clear();
        for (final var e : tag.getListOrEmpty("proc_steps"))
            if (procSteps.size() < RecipeData.MAX_STEPS) procSteps.add(ProcedureStep.load((CompoundTag) e, registries));
        for (int i = 0; i < ENCODER_SLOTS; i++) {
            final ItemStack it = encGrid.get(i);
            // The fuel slot is normalized through RecipeData.fuelItem.
            encoder.setItem(i, i == FUEL ? RecipeData.fuelItem(it) : it);
        }
        encoderTools.clear();
        encoderTools.addAll(RecipeData.readTools(tag.getIntArray("machine_tools").orElse(new int[0])));
        encoderGuaranteedExtras = tag.getBooleanOr("guaranteed_extras", false);
        final NonNullList<ItemStack> boxList = NonNullList.withSize(OUTBOX_SLOTS, ItemStack.EMPTY);
        NbtCompat.loadAllItems(tag.getCompoundOrEmpty("outbox"), boxList, registries);
        for (int i = 0; i < OUTBOX_SLOTS; i++) outbox.setItem(i, boxList.get(i));
    }

    private static CompoundTag wrap(final net.minecraft.nbt.Tag value) {
        // Wraps a bare position tag so readBlockPos can read it under "p".
        final CompoundTag out = new CompoundTag(); out.put("p", value); return out;
    }

    // ---- item output as a capability so automation can reach the outbox ----
    public ResourceHandler<ItemResource> transferItems() { return VanillaContainerWrapper.of(outbox); }
}
