package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.api.android.AndroidEscrows;
import io.github.zensavan.singulo.api.android.AndroidOrders;
import io.github.zensavan.singulo.api.android.AndroidWorkEndpoint;
import io.github.zensavan.singulo.api.android.AndroidWorkEndpoints;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.item.ShieldPermitItem;
import io.github.zensavan.singulo.item.TeamSharing;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.jspecify.annotations.Nullable;

/**
 * The work console: orders, job leases, delivery bookkeeping, and the linked infrastructure.
 */
public class WorkConsoleBlockEntity extends LegacyBlockEntity implements MenuProvider,
        AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, AndroidEyes.Holder {
    final AdjacentItemStores adjacentItems = new AdjacentItemStores(this);

    /**
     * The adjacent store cache is emptied on removal and again when the entity returns, so
     * handlers from before are never reused.
     */
    @Override public void setRemoved() { adjacentItems.clear(); super.setRemoved(); }
    @Override public void clearRemoved() { super.clearRemoved(); adjacentItems.clear(); }

    protected final AndroidEyes eyes = new AndroidEyes();
    @Override public AndroidEyes eyes() { return eyes; }

    public enum LinkKind { SUPPLY, DELIVERY, RACK }

    /** How close an external endpoint must be to the console to be linked. */
    public static final double LINK_RANGE = 64.0;
    public static final double WORKER_RANGE = 64.0;
    static final int LEASE_TIMEOUT = 300;
    static final int RETRY_DELAY = 100;
    /** Largest target count one order may ask for. */
    public static final int MAX_COUNT = 4096;

    private @Nullable UUID owner;
    /** Flat links; each BE declares what it is, the console routes by type (no string tags). */
    private final Set<BlockPos> links = new LinkedHashSet<>();

    /**
     * PATHS — a 4×4 table of path items, one item per cell; the column (slot % 4) decides which
     * kind of path item a cell takes.
     */
    private final ItemStackHandler routes = new ItemStackHandler(16) {
        @Override protected void onContentsChanged(int slot) { setChanged(); }
        /** Only an item fitting the cell's column. */
        @Override public boolean isItemValid(int slot, ItemStack stack) { return PathRule.fits(slot % 4, stack); }
        /** One path item per cell. */
        @Override public int getSlotLimit(int slot) { return 1; }
    };

    /**
     * Permit slot: a shield permit whose listed members may operate this console.
     */
    private final ItemStackHandler permit = new ItemStackHandler(1) {
        @Override protected void onContentsChanged(int slot) { setChanged(); }

        @Override public boolean isItemValid(int slot, ItemStack stack) { return stack.getItem() instanceof ShieldPermitItem; }
    };

    /** The encoder's 3×3 grid; the slots after it are indexed below. */
    public static final int GRID = 9;

    /** The encoder inventory's layout. */
    public static final int RESULT = GRID, CARD = GRID + 1, STOCK = GRID + 2, EXTRA = STOCK + 1;
    public static final int EXTRAS = 2;
    /**
     * With GRID 9 the layout is RESULT 9, CARD 10, STOCK 11, extras 12..13, LOC_A 14, LOC_B 15,
     * PITEM 16, FUEL 17: eighteen slots, matching ENCODER_SLOTS.
     */
    public static final int LOC_A = EXTRA + EXTRAS, LOC_B = LOC_A + 1;
    public static final int PITEM = LOC_B + 1, FUEL = PITEM + 1;
    public static final int ENCODER_SLOTS = 18;

    public static final int MODE_CRAFTING = 0, MODE_PROCESSING = 1, MODE_PROCEDURE = 2;
    public static final int MODES = 3;
    private int mode;
    private int stepKind;
    private int stepOption;
    private int faces = RecipeData.DEFAULT_FACES;
    private int variantMask;
    /** All nine variant bits set. */
    public static final int ALL_VARIANTS = 511;
    private final List<ProcedureStep> procSteps = new ArrayList<>();

    /** Menu-synced values: mode, step kind, step option, faces, variant mask. */
    private final ContainerData modeData = new ContainerData() {
        @Override public int get(int index) {
            // Index 4 and any higher index map to the variant mask.
            return index == 0 ? mode
                    : index == 1 ? stepKind
                    : index == 2 ? stepOption
                    : index == 3 ? faces : variantMask;
        }

        @Override public void set(int index, int value) {
            if (index == 0) mode = value;
            else if (index == 1) stepKind = value;
            else if (index == 2) stepOption = value;
            else if (index == 3) faces = value;
            else variantMask = value & ALL_VARIANTS;
        }

        @Override public int getCount() { return 5; }
    };

    private final List<RecipeData.Tool> encoderTools = new ArrayList<>();
    private boolean encoderGuaranteedExtras;

    /**
     * The encoder inventory. Changing the grid, the result or the extras drops the guaranteed-extras
     * flag; a new result drops every tool, a grid slot drops its own tool.
     */
    private final SimpleContainer encoder = new SimpleContainer(ENCODER_SLOTS) {
        @Override public void setItem(int slot, ItemStack stack) {
            // Slots 0..9 are the grid and the result; 12..13 are the two extras. Card, stock,
            // locations, path item and fuel keep the flag.
            if (slot <= RESULT || slot >= EXTRA && slot < LOC_A) encoderGuaranteedExtras = false;
            if (slot == RESULT) encoderTools.clear();
            // Only the tool tied to the replaced grid cell goes; tools on other cells stay.
            if (slot < GRID) encoderTools.removeIf(tool -> tool.slot() == slot);
            super.setItem(slot, stack);
        }

        @Override public void setChanged() { super.setChanged(); WorkConsoleBlockEntity.this.setChanged(); }
    };

    /** Items the console holds for pickup. */
    public static final int OUTBOX_SLOTS = 27;
    private final SimpleContainer outbox = new SimpleContainer(OUTBOX_SLOTS) {
        @Override public void setChanged() { super.setChanged(); WorkConsoleBlockEntity.this.setChanged(); }
    };
    private final IItemHandler outboxHandler = new InvWrapper(outbox);
    /** Identifies this console in escrow records; an entry belongs to it only while this matches. */
    private UUID escrowConsoleIdentity = UUID.randomUUID();

    public UUID escrowConsoleIdentity() { return escrowConsoleIdentity; }

    private AndroidEscrowData.@Nullable Entry escrowEntry(WorkOrder order) {
        if (order == null || order.escrowRequest == null || !(level instanceof ServerLevel sl)) return null;
        AndroidEscrowData.Entry entry = AndroidEscrowData.get(sl).find(order.escrowRequest);
        // A record whose identity or position differs, or whose owner is not the order's orderer,
        // counts as absent.
        return entry != null && entry.consoleIdentity.equals(escrowConsoleIdentity)
                && entry.console.equals(worldPosition) && Objects.equals(entry.owner, order.orderer) ? entry : null;
    }

    /** True when the android's escrow is no longer a running order of this console. */
    public boolean escrowReturning(RuinAndroid android) {
        if (android.escrowRequest() == null || !(level instanceof ServerLevel sl)) return false;
        AndroidEscrowData.Entry entry = AndroidEscrowData.get(sl).find(android.escrowRequest());
        // Returning when any link to a running order of this console breaks: no entry, not
        // RUNNING, another identity, another worker, another owner, or the order already gone.
        return entry == null || entry.state != AndroidEscrowData.State.RUNNING
                || !entry.consoleIdentity.equals(escrowConsoleIdentity)
                || !Objects.equals(entry.worker, android.getUUID())
                || !Objects.equals(entry.owner, owner())
                || order(entry.orderId) == null;
    }

    /** Escrowed work returns to this console; other work to the supply points. */
    public List<BlockPos> returnPoints(RuinAndroid android, WorkJob job) {
        // Returns a fresh list holding only this console's position for escrowed work.
        return android.escrowRequest() == null ? supplyPoints() : new ArrayList<>(List.of(worldPosition));
    }

    /**
     * Accepts an escrowed external order: records its custody, starts the order and returns a
     * receipt. A known request id only gets its earlier receipt back, and only if it matches.
     */
    public AndroidEscrows.Submission submitEscrowed(UUID caller, UUID requestId, ItemStack target,
            long targetCount, List<ItemStack> custody, @Nullable UUID requestedWorker) {
        AndroidEscrows.Submission duplicate = new AndroidEscrows.Submission(false,
                AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "escrow_request_rejected"));
        // Every refusal, including invalid input, returns the same rejection result. The count
        // must lie in 1..4096 and no custody stack may be null.
        if (!externalAllowed(caller) || !(level instanceof ServerLevel sl) || target.isEmpty()
                || targetCount < 1 || targetCount > MAX_COUNT
                || custody.stream().anyMatch(Objects::isNull)) return duplicate;
        AndroidEscrowData data = AndroidEscrowData.get(sl);
        AndroidEscrowData.Entry existing = data.find(requestId);
        // A known request id never starts a second order. A matching replay gets the earlier
        // outcome back with accepted false; a mismatch, or a known id whose entry is gone, is
        // rejected.
        if (data.isKnown(requestId)) return existing != null
                && Objects.equals(existing.requestedWorker, requestedWorker)
                && data.matches(existing, caller, target, targetCount, custody,
                        worldPosition, escrowConsoleIdentity)
                ? new AndroidEscrows.Submission(false, new AndroidOrders.Receipt(requestId,
                existing.outcome, existing.orderId, existing.count, existing.delivered, null)) : duplicate;
        // At most 256 external orders are tracked; the 257th is refused before any custody is
        // recorded.
        if (externalOrders.containsKey(requestId) || externalOrders.size() >= 256) return duplicate;
        AndroidEscrowData.Entry entry = data.create(requestId, caller, worldPosition,
                escrowConsoleIdentity, target, targetCount, custody);
        if (entry == null) return duplicate;
        entry.requestedWorker = requestedWorker;
        data.setDirty();
        List<ItemCount> escrowGoal = new ArrayList<>();
        // Fluid samples are merged under their fluid key and counted by fluid amount, items by
        // their own stack amount.
        for (ItemStack requirement : custody) ItemCount.add(escrowGoal,
                FluidSamples.liquid(requirement) ? FluidSamples.key(requirement) : requirement,
                FluidSamples.amount(requirement));
        // Read before start so the ledger records the id that start gives the new order.
        int startedOrder = nextOrderId;
        Component startError;
        try {
            startError = start(actorFor(level, caller), target.copy(), targetCount,
                    requestedWorker == null ? List.of() : List.of(requestedWorker),
                    null, false, false, true, escrowGoal, null, requestId);
        } catch (RuntimeException e) {
            // The custody is already recorded: fail the order, release its worker, and hand back a
            // receipt that asks for the materials to be recovered. A cleanup fault stays suppressed.
            if (data.discardPreparing(requestId)) throw e;
            // From here the custody stays recorded, so the failure is reported through a FAILED
            // receipt instead of an exception.
            data.markTerminal(entry, AndroidOrders.State.FAILED, entry.delivered);
            orders.removeIf(o -> o.id == entry.orderId && requestId.equals(o.escrowRequest));
            leases.removeIf(l -> l.job.orderId() == entry.orderId);
            UUID worker = entry.worker;
            try {
                Entity recovered = worker == null ? null : sl.getEntity(worker);
                // An android bound to this request is cleared directly. Otherwise only an android
                // still working this console's order without any escrow request is cleared, and
                // the worker is always recorded as returned.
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
            ExternalOrderLedger recovery = new ExternalOrderLedger(requestId, caller, entry.orderId,
                    target, targetCount, requestedWorker == null ? List.of() : List.of(requestedWorker), null);
            recovery.state = AndroidOrders.State.FAILED;
            recovery.reason = "escrow_start_failed_recover_materials";
            externalOrders.put(requestId, recovery); setChanged();
            // Accepted is true even though the order failed: the caller must act on the receipt's
            // reason to recover the materials.
            return new AndroidEscrows.Submission(true, recovery.receipt());
        }
        // A refused start leaves nothing behind: the preparing record is dropped and the refusal
        // text becomes the rejection reason.
        if (startError != null) { data.discardPreparing(requestId); return new AndroidEscrows.Submission(false,
                AndroidOrders.result(requestId, AndroidOrders.State.REJECTED,
                startError.getString())); }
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
        return linkExternalEndpoint(caller, position, null);
    }

    public AndroidWorkEndpoints.Result linkExternalEndpoint(UUID caller, BlockPos position,
            @Nullable Direction face) {
        if (!externalAllowed(caller) || position.equals(worldPosition)
                || !position.closerThan(worldPosition, LINK_RANGE)) return AndroidWorkEndpoints.Result.REJECTED;
        // Unloaded is reported apart from REJECTED, since the same request may succeed once the
        // chunk loads.
        if (!level.isLoaded(position)) return AndroidWorkEndpoints.Result.UNAVAILABLE;
        AndroidWorkEndpoint endpoint = endpointAt(position, face);
        // Only an endpoint that reports an id and is owned by the caller may be linked.
        if (endpoint == null || endpoint.endpointId() == null || !caller.equals(endpoint.endpointOwner()))
            return AndroidWorkEndpoints.Result.REJECTED;
        EndpointLink desired = new EndpointLink(endpoint.endpointId(), caller, face);
        // Re-linking the same identity, owner and face succeeds even while orders run, because
        // this check comes before the busy check.
        if (desired.equals(endpointLinks.get(position))) return AndroidWorkEndpoints.Result.LINKED;
        // Links may not change while orders are running.
        if (!orders.isEmpty()) return AndroidWorkEndpoints.Result.BUSY;
        // The 64-link cap only blocks new positions; replacing the link at an already linked
        // position is still allowed.
        if (endpointLinks.size() >= 64 && !endpointLinks.containsKey(position))
            return AndroidWorkEndpoints.Result.REJECTED;
        // Stored as an immutable copy so a mutable position passed in cannot later move the key.
        endpointLinks.put(position.immutable(), desired); setChanged();
        return AndroidWorkEndpoints.Result.LINKED;
    }

    public AndroidWorkEndpoints.Result unlinkExternalEndpoint(UUID caller, BlockPos position) {
        if (!externalAllowed(caller)) return AndroidWorkEndpoints.Result.REJECTED;
        if (!orders.isEmpty()) return AndroidWorkEndpoints.Result.BUSY;
        // Reports UNLINKED even when no link existed at the position.
        endpointLinks.remove(position); setChanged(); return AndroidWorkEndpoints.Result.UNLINKED;
    }

    public @Nullable AndroidWorkEndpoint workEndpoint(BlockPos position) {
        EndpointLink desired = endpointLinks.get(position);
        // A link only resolves while the console's current owner is the one who made it. A change
        // of owner disables every endpoint link without removing it.
        if (desired == null || !Objects.equals(owner(), desired.owner()) || this.level == null
                || !level.isLoaded(position)) return null;
        AndroidWorkEndpoint endpoint = endpointAt(position, desired.face());
        // Identity and owner are checked again, so a different endpoint placed at the same
        // position is never used.
        return endpoint != null && desired.identity().equals(endpoint.endpointId())
                && desired.owner().equals(endpoint.endpointOwner()) ? endpoint : null;
    }

    /** A removed block entity yields nothing; without a face the block entity itself may be the
     * endpoint, otherwise the capability is asked. */
    private @Nullable AndroidWorkEndpoint endpointAt(BlockPos position, @Nullable Direction face) {
        BlockEntity owned = this.level.getBlockEntity(position);
        if (owned != null && owned.isRemoved()) return null;
        // With no face, a block entity that is itself an endpoint wins over the capability lookup.
        if (face == null && owned instanceof AndroidWorkEndpoint endpoint) return endpoint;
        return this.level.getCapability(AndroidWorkEndpoint.CAPABILITY, position, face);
    }

    /** Whether an endpoint link exists at the position, whoever owns it now. */
    boolean hasEndpointLink(BlockPos position) { return endpointLinks.containsKey(position); }

    private boolean validDelivery(BlockPos position, ItemStack required) {
        AndroidWorkEndpoint capability = workEndpoint(position);
        // A position with no usable endpoint counts as a delivery target only if it is a delivery
        // port.
        if (capability == null) return deliveryPort(position) != null;
        // Chemicals are checked before fluids, so a chemical sample always needs the chemical
        // handler.
        if (ChemicalSamples.is(required)) return capability.deliveryChemicals() != null;
        return FluidSamples.is(required) ? capability.deliveryFluids() != null
                : capability.deliveryItems() != null;
    }

    private final List<WorkOrder> orders = new ArrayList<>();
    private int nextOrderId = 1;
    private final Map<UUID, ExternalOrderLedger> externalOrders = new LinkedHashMap<>();
    private final List<WorkJob.Lease> leases = new ArrayList<>();
    private final List<StandingOrder> standing = new ArrayList<>();
    private int nextStandingId = 1;

    public static final int MAX_STANDING = 16;

    private boolean powered;

    private boolean outputOn;

    private int nextJobId = 1;
    private boolean restoredLeases;
    private boolean restoreSupplyClaims;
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
        // An empty permit opens the console to everyone, even when it has an owner.
        if (trusted.isEmpty() || owner == null || owner.equals(player.getUUID())
                || TeamSharing.sameTeam(level, owner, player)) return true;
        for (ShieldPermitItem.Member member : trusted)
            if (member.id().equals(player.getUUID())) return true;
        return false;
    }

    public @Nullable Component message() {
        return message;
    }

    // ─── links ──────────────────────────────────────────────────────────────────

    void addLink(BlockPos pos) {
        links.add(pos.immutable());
        setChanged();
    }

    void removeLink(BlockPos pos) {
        // Marks the entity changed only when a link was actually removed.
        if (links.remove(pos)) setChanged();
    }

    /**
     * Sever a link from the console's side: remove it from BOTH halves, so a dismantled anchor
     * leaves no orphaned pointer behind. Endpoint links only go while no orders run.
     */
    public void unlink(BlockPos pos) {
        // Endpoint link positions never fall through to block link removal. While orders run the
        // call does nothing and reports nothing.
        if (endpointLinks.containsKey(pos)) {
            if (orders.isEmpty()) {
                endpointLinks.remove(pos); setChanged();
            }
            return;
        }
        // The other half is only cleared when it is loaded and still points at this console, so a
        // block relinked elsewhere keeps its link.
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
            if (!level.isLoaded(pos)) continue;
            // Only blocks that still name this console as theirs are returned.
            if (level.getBlockEntity(pos) instanceof WorkLinkedBlockEntity be && type.isInstance(be) && worldPosition.equals(be.console()))
                out.add(type.cast(be));
        }
        return out;
    }

    public List<BlockPos> links() {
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
        HashSet<BlockPos> visited = new HashSet<>();
        SupplyPortBlockEntity.collect(level, worldPosition, visited, out);
        for (SupplyPortBlockEntity port : linked(SupplyPortBlockEntity.class)) port.storages(level, visited, out);
        for (BlockPos position : endpointLinks.keySet()) {
            AndroidWorkEndpoint endpoint = workEndpoint(position);
            // Endpoint supply items do not go through the visited set, so they are added once per
            // linked endpoint that has them.
            if (endpoint != null && endpoint.supplyItems() != null) out.add(endpoint.supplyItems());
        }
        return out;
    }

}
