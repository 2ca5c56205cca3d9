package io.github.zensavan.singulo.android.work;
import io.github.zensavan.singulo.api.android.AndroidOrders;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.item.ShieldPermitItem;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

public class WorkConsoleBlockEntity extends LegacyBlockEntity
        implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, MenuProvider, AndroidEyes.Holder {

    /** Bound owner; set by the first player who opens the menu. */
    @Nullable private UUID owner;
    /** Single slot that only accepts a {@link ShieldPermitItem}. */
    private final ItemStackHandler permit = new ItemStackHandler(1) {
        // Marks the console dirty so a permit change is saved.
        @Override protected void onContentsChanged(final int slot) { setChanged(); }
        @Override public boolean isItemValid(final int slot, final ItemStack stack) {
            // Only shield permits are accepted into the slot.
            return stack.getItem() instanceof ShieldPermitItem;
        }
    };

    /** Encoder mode selection. */
    private int mode;
    /** Procedure step kind + option staged in the encoder. */
    private int stepKind;
    private int stepOption;
    /** Which block faces the staged Transform considers, as a {@link RecipeData} face mask. */
    private int faces = RecipeData.DEFAULT_FACES;
    /** Which block-family variants the staged Transform considers, as a bitmask. */
    private int variantMask;
    /** The procedure's steps staged in the encoder (at most 8 are restored on load). */
    private final List<ProcedureStep> procSteps = new ArrayList<>();
    /** Machine tools staged in the encoder. */
    private final List<RecipeData.Tool> encoderTools = new ArrayList<>();
    /** The encoder's staged "guaranteed extras" flag. */
    private boolean encoderGuaranteedExtras;
    /** Finished items waiting for pickup; exposed to item automation via {@link #transferItems()}. */
    private final SimpleContainer outbox = new SimpleContainer(27) {
        // Changes made through automation also mark the console dirty.
        @Override public void setChanged() { super.setChanged(); WorkConsoleBlockEntity.this.setChanged(); }
    };

    /** Positions of linked work blocks. */
    private final Set<net.minecraft.core.BlockPos> links = new java.util.LinkedHashSet<>();
    /** Identity this console uses for its escrow entries. */
    private UUID escrowConsoleIdentity = UUID.randomUUID();

    /** Persistent endpoint links, keyed by position; at most 64 are restored on load. */
    private record EndpointLink(UUID identity, UUID owner, @Nullable Direction face) {}

    private final Map<net.minecraft.core.BlockPos, EndpointLink> endpointLinks = new LinkedHashMap<>();

    private final List<WorkOrder> orders = new ArrayList<>();
    private int nextOrderId = 1;
    private final Map<UUID, ExternalOrderLedger> externalOrders = new LinkedHashMap<>();

    /** Live job leases. */
    private final List<WorkJob.Lease> leases = new ArrayList<>();
    /** Recurring orders. */
    private final List<StandingOrder> standing = new ArrayList<>();
    private int nextStandingId = 1;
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

    private void tick(final ServerLevel level) {
        if (migrateSupplyClaims) migrateLegacyClaims();
        final long t = level.getGameTime();
        // Just-restored leases get a fresh beat so a stale value loaded from disk does not expire them at once.
        if (restoredLeases) {
            for (final WorkJob.Lease l : leases) l.lastBeat = t;
            restoredLeases = false;
        }
        // Drop leases whose order is gone; expire leases whose worker is loaded but has not beaten for 300 ticks.
        // Cancels are collected and applied after the iteration.
        final java.util.List<Integer> leaseExpired = new java.util.ArrayList<>();
        for (final java.util.Iterator<WorkJob.Lease> it = leases.iterator(); it.hasNext();) {
            final WorkJob.Lease lease = it.next();
            final boolean online = level.getEntity(lease.worker) != null;
            final WorkOrder order = order(lease.job.orderId());
            // A lease whose order no longer exists is removed without a cancel.
            if (order == null) { it.remove(); continue; }
            // Only loaded workers can expire; 15 * 20 = 300 ticks, about 15 seconds at 20 ticks
            // per second. Leases of unloaded workers are kept however old their beat is.
            if (online && t - lease.lastBeat > 15L * 20L) {
                it.remove();
                leaseExpired.add(lease.job.orderId());
            }
        }
        for (final int id : leaseExpired) cancel(id, null);
        // Iterating a copy lets the loop body change the orders list without disturbing this loop.
        for (final WorkOrder order : new ArrayList<>(orders)) {
            // Retry reserving the items that could not be reserved yet; status 1 = still waiting for items.
            if (!order.pendingReserve.isEmpty()) {
                final List<ItemCount> retry = new ArrayList<>(order.pendingReserve);
                order.pendingReserve.clear();
                order.pendingReserve.addAll(reserveItems(order, retry));
                // The status is only rewritten while something was pending; otherwise it is left
                // as it was.
                order.status = order.pendingReserve.isEmpty() ? 0 : 1;
            }
            // Stall notice: sent once after the order has waited 1200 ticks.
            if (order.status == 1) {
                // -1 means "not waiting"; the first tick in status 1 starts the clock. With 1200
                // ticks (about 60 seconds) elapsed, the notice goes out once.
                if (order.waitingSince < 0L) order.waitingSince = t;
                else if (!order.stallNotified && t - order.waitingSince >= 1200L) {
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
                // Leaving the waiting state rearms the notice for a later stall.
                order.waitingSince = -1L;
                order.stallNotified = false;
            }
            // Keep watching the machines of parked steps.
            for (final WorkOrder.StepState s : order.steps) {
                if (s.parked > 0L) {
                    // The last argument is true when the recipe needs no fuel or a fuel point is
                    // found.
                    MachineWatch.watch(level, s, t, s.recipe.fuel().isEmpty()
                            || fuelPoint(s.recipe.fuel(), s.location) != null);
                }
            }
            finishIfDone(order);
        }
        runStanding(level);
        // Output signal: comparators see whether any order is active.
        final boolean on = !orders.isEmpty();
        // Neighbours are only updated when the signal flips, not every tick.
        if (on != outputOn) {
            outputOn = on;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
        // Push the progress snapshot to whoever has THIS menu open — only sent when it changed.
        CompoundTag common = null;
        for (final ServerPlayer sp : level.players()) {
            // The access check runs on every tick, so a player who loses access stops receiving
            // updates.
            if (sp.containerMenu instanceof WorkConsoleMenu wm && worldPosition.equals(wm.pos()) && mayOperate(sp)) {
                // The shared part of the view is built at most once per tick, and only if someone
                // is watching.
                common = common == null ? WorkConsoleView.common(this) : common;
                sendSnapshot(sp, wm.containerId,
                        WorkConsoleView.forPlayer(this, sp, null, common), false);
            }
        }
    }

    /** Builds a fresh view and sends it to the player regardless of the last snapshot. */
    public void sendView(final ServerPlayer sp, final int containerId, final @Nullable CompoundTag stockRequest) {
        // Forced, so the view is sent even when it matches the last snapshot.
        sendSnapshot(sp, containerId, WorkConsoleView.build(this, sp, stockRequest), true);
    }

    /** Sends a snapshot to the player's open console menu if it changed, or always when forced. */
    private void sendSnapshot(final ServerPlayer sp, final int containerId, final CompoundTag tag,
            final boolean force) {
        // Matching the container id keeps a snapshot from reaching a different menu the player has
        // since opened.
        if (sp.containerMenu instanceof WorkConsoleMenu wm
                && wm.containerId == containerId && (wm.shouldSend(tag) || force))
            PacketDistributor.sendToPlayer(sp, new WorkConsoleViewPayload(containerId, tag));
    }

    @Override
    public void openMenu(final ServerPlayer player) {
        // The owner is bound before the access check, so the first opener becomes the owner.
        if (owner == null) setOwner(player.getUUID());
        if (!mayOperate(player)) {
            player.sendOverlayMessage(Component.translatable("gui.singulo.work_console.locked"));
            return;
        }
        // The client reads this position back to find the console.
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
            SupplyReservations.get(serverLevel).clear(serverLevel, worldPosition);
            // Cancel escrow-backed orders and mark this console's running escrow entries as cancelled.
            for (final WorkOrder o : new java.util.ArrayList<>(orders)) {
                // Only escrow-backed orders are cancelled when the block breaks.
                if (o.escrowRequest != null) cancel(o.id, null);
            }
            for (final AndroidEscrowData.Entry entry : AndroidEscrowData.get(serverLevel).entries()) {
                // Only RUNNING entries of this console are touched; their delivered amount is kept
                // in the terminal state.
                if (entry.consoleIdentity.equals(escrowConsoleIdentity)
                        && entry.state == AndroidEscrowData.State.RUNNING) {
                    AndroidEscrowData.get(serverLevel).markTerminal(entry, AndroidOrders.State.CANCELLED,
                            entry.delivered);
                }
            }
        }
        Block.popResource(level, worldPosition, permit.getStackInSlot(0));
        for (int i = 0; i < routes.getSlots(); i++) Block.popResource(level, worldPosition, routes.getStackInSlot(i));
        Block.popResource(level, worldPosition, encoder.getItem(10));
        Block.popResource(level, worldPosition, encoder.getItem(11));
        Block.popResource(level, worldPosition, encoder.getItem(14));
        Block.popResource(level, worldPosition, encoder.getItem(15));
        for (int i = 0; i < 27; i++) Block.popResource(level, worldPosition, outbox.getItem(i));
        for (final net.minecraft.core.BlockPos lp : links) {
            // A linked block is unbound only when it is loaded and still points at this console.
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
        tag.store("escrow_console_identity", UUIDUtil.CODEC, escrowConsoleIdentity);
        // Omitted when unbound; load turns a missing key back into null.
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
        final NonNullList<ItemStack> grid = NonNullList.withSize(18, ItemStack.EMPTY);
        for (int i = 0; i < 18; i++) grid.set(i, encoder.getItem(i));
        tag.put("encoder", NbtCompat.saveAllItems(new CompoundTag(), grid, registries));
        tag.putInt("encoder_mode", mode);
        tag.putInt("step_kind", stepKind);
        tag.putInt("step_option", stepOption);
        tag.putInt("faces", faces);
        tag.putInt("variant_mask", variantMask);
        tag.putIntArray("machine_tools", RecipeData.saveTools(encoderTools));
        // Written only when true; load defaults a missing flag to false.
        if (encoderGuaranteedExtras) tag.putBoolean("guaranteed_extras", true);
        final ListTag sList = new ListTag();
        for (final ProcedureStep s : procSteps) sList.add(s.save(registries));
        tag.put("proc_steps", sList);
        final NonNullList<ItemStack> boxList = NonNullList.withSize(27, ItemStack.EMPTY);
        for (int i = 0; i < 27; i++) boxList.set(i, outbox.getItem(i));
        tag.put("outbox", NbtCompat.saveAllItems(new CompoundTag(), boxList, registries));
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A save without an identity gets a fresh random one. Escrow entries stored under any
        // earlier identity then no longer match in onBroken.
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
            // The empty branch skips an entry whose face name is unknown, and every entry once 64
            // links are held. Since && binds tighter than ||, an entry with no "face" key still
            // passes, with a null face.
            if (d.contains("face") && face == null || endpointLinks.size() >= 64);
            else if (d.read("identity", UUIDUtil.CODEC).isPresent() && d.read("owner", UUIDUtil.CODEC).isPresent()
                    && !pos.equals(worldPosition) && pos.closerThan(worldPosition, 64))
                endpointLinks.putIfAbsent(pos, new EndpointLink(d.read("identity", UUIDUtil.CODEC).orElseThrow(),
                        d.read("owner", UUIDUtil.CODEC).orElseThrow(), face));
        }
        // wrap places the raw list element under "p" so readBlockPos can read it from a compound.
        for (final var e : tag.getListOrEmpty("links")) NbtCompat.readBlockPos(wrap(e), "p").ifPresent(links::add);
        restoreSupplyClaims = true;
        orders.clear();
        for (final var e : tag.getListOrEmpty("orders")) {
            final WorkOrder o = WorkOrder.load((CompoundTag) e, registries);
            if (o != null) orders.add(o);
        }
        externalOrders.clear();
        for (final var e : tag.getListOrEmpty("external_orders_v1")) {
            final ExternalOrderLedger ledger = ExternalOrderLedger.load((CompoundTag) e, registries);
            // At most 256 ledgers are restored, and the first ledger for a request wins.
            if (ledger != null && externalOrders.size() < 256)
                externalOrders.putIfAbsent(ledger.request, ledger);
        }
        // A missing or non-positive counter restarts at 1, so ids never start at 0.
        nextOrderId = Math.max(1, tag.getIntOr("next_order", 0));
        nextJobId = Math.max(1, tag.getIntOr("next_job", 0));
        // Orders must already be loaded here, because each lease is only kept when order() finds
        // its order.
        leases.clear();
        // tick() refreshes every lease's beat once, so the saved beat values cannot expire leases
        // immediately.
        restoredLeases = true;
        // Leases without a loadable job, a live order or a worker are dropped; restored jobs put their
        // in-progress amounts back on the order.
        for (final var e : tag.getListOrEmpty("leases")) {
            final CompoundTag d = (CompoundTag) e;
            final WorkJob job = WorkJob.load(d.getCompoundOrEmpty("job"), registries);
            final WorkOrder o = job == null ? null : order(job.orderId());
            if (job == null || o == null || !d.read("worker", UUIDUtil.CODEC).isPresent()) continue;
            // This saved beat is only provisional, because the first tick overwrites it while
            // restoredLeases is set.
            final WorkJob.Lease lease = new WorkJob.Lease(job, d.read("worker", UUIDUtil.CODEC).orElseThrow(), d.getLongOr("last_beat", 0L));
            // Clamped to 0..job.amount(). With an amount of 32, a saved 40 becomes 32 and a saved
            // -5 becomes 0.
            lease.remainingDelivery = Math.max(0L, Math.min(job.amount(), d.getLongOr("remaining_delivery", 0L)));
            leases.add(lease);
            // Raises the counter past every restored job id so new ids cannot collide. With
            // next_job 3 and a restored job 7, it becomes 8.
            nextJobId = Math.max(nextJobId, job.jobId() + 1);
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
        final NonNullList<ItemStack> encGrid = NonNullList.withSize(18, ItemStack.EMPTY);
        NbtCompat.loadAllItems(tag.getCompoundOrEmpty("encoder"), encGrid, registries);
        // floorMod keeps the mode in 0..2 even for negative values; -1 becomes 2.
        mode = Math.floorMod(tag.getIntOr("encoder_mode", 0), 3);
        // Kept within 0..11 the same way.
        stepKind = Math.floorMod(tag.getIntOr("step_kind", 0), 12);
        // A save without an option falls back to the kind's default option.
        stepOption = tag.contains("step_option")
                ? tag.getIntOr("step_option", 0)
                : ProcedureStep.defaultOption(stepKind);
        faces = tag.contains("faces") ? tag.getIntOr("faces", 0) : RecipeData.DEFAULT_FACES;
        variantMask = tag.contains("variant_mask")
                ? tag.getIntOr("variant_mask", 0) & 0x1ff
                // older saves only stored a boolean "variants" flag
                : tag.getBooleanOr("variants", false) ? 511 : 0;
        procSteps.clear();
        for (final var e : tag.getListOrEmpty("proc_steps"))
            if (procSteps.size() < 8) procSteps.add(ProcedureStep.load((CompoundTag) e, registries));
        for (int i = 0; i < 18; i++) {
            final ItemStack it = encGrid.get(i);
            // Slot 17 passes through RecipeData.fuelItem before it is stored; the other 17 slots
            // are restored as saved.
            encoder.setItem(i, i == 17 ? RecipeData.fuelItem(it) : it);
        }
        encoderTools.clear();
        // A missing tool array loads as no tools.
        encoderTools.addAll(RecipeData.readTools(tag.getIntArray("machine_tools").orElse(new int[0])));
        encoderGuaranteedExtras = tag.getBooleanOr("guaranteed_extras", false);
        final NonNullList<ItemStack> boxList = NonNullList.withSize(27, ItemStack.EMPTY);
        NbtCompat.loadAllItems(tag.getCompoundOrEmpty("outbox"), boxList, registries);
        for (int i = 0; i < 27; i++) outbox.setItem(i, boxList.get(i));
    }

    private static CompoundTag wrap(final net.minecraft.nbt.Tag value) {
        final CompoundTag out = new CompoundTag(); out.put("p", value); return out;
    }

    // ---- item output as a capability so automation can reach the outbox ----
    public ResourceHandler<ItemResource> transferItems() { return VanillaContainerWrapper.of(outbox); }
}
