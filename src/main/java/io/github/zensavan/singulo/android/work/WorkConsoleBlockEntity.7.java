package io.github.zensavan.singulo.android.work;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.api.android.AndroidOrders;
import io.github.zensavan.singulo.api.android.AndroidWorkEndpoint;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.registry.PendingMilestones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.jspecify.annotations.Nullable;

public class WorkConsoleBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, MenuProvider, AndroidEyes.Holder {
    private final List<WorkOrder> orders = new ArrayList<>();

    private final List<WorkJob.Lease> leases = new ArrayList<>();

    private int mode;

    private @Nullable Component message;

    private final IItemHandler outboxHandler = new InvWrapper(outbox);

    /**
     * Checked against escrow entries in depositAt. An entry that names another identity is
     * refused.
     */
    private UUID escrowConsoleIdentity = UUID.randomUUID();

    public void holdBuffered(WorkJob job, BlockPos pos, ItemStack item, long amount) {
        WorkOrder order = order(job.orderId());
        // Unknown orders and amounts of zero or less are ignored. The same position is passed as
        // both supply positions.
        if (order != null && amount > 0L) {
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
        // Reads 0 once the order is gone.
        return order == null ? 0L : order.held(pos, item);
    }

    public boolean depositAt(RuinAndroid android, @Nullable WorkJob job, BlockPos pos) {
        return depositAt(android, job, pos, null);
    }

    public boolean depositAt(RuinAndroid android, @Nullable WorkJob job, BlockPos pos,
                             @Nullable Collection<BlockPos> returnsTo) {
        WorkOrder order = job == null ? null : order(job.orderId());
        // An android on an escrow request deposits only into its escrow entry, and only when it is
        // the entry's worker, the entry names this console's identity and the target is this
        // console's own position. Any other case returns false and moves nothing.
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
                    // Returned cargo counts as held for the order only when the order belongs to
                    // this same escrow request.
                    if (order != null && android.escrowRequest().equals(order.escrowRequest)) {
                        order.hold(worldPosition, carried, carried.getCount() - left.getCount());
                    }
                    android.inventory().setItem(slot, left);
                    all &= left.isEmpty();
                }
                LiquidStores escrowLiquids = LiquidStores.of(data.fluidHandler(entry, false));
                // The loop walks a copy because drainLiquid changes the android's liquids while
                // the loop runs.
                for (Map.Entry<ItemStack, Long> liquid : new ArrayList<>(android.liquids())) {
                    // A liquid entry that is not a fluid sample cannot go back to escrow, so the
                    // deposit counts as incomplete.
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
            return false;
        }
        syncSupplyClaims();
        List<ItemSupplyStores.Source> sources = ItemSupplyStores.sources(this, List.of(pos));
        boolean all = true;
        boolean kept = false;
        for (int slot : android.carrySlots()) {
            ItemStack carried = android.inventory().getItem(slot);
            if (carried.isEmpty()) continue;
            // Stacks that belong to another return point stay carried, and the method then returns
            // false even if everything else went in.
            if (returnsTo != null && !returnsHere(pos, carried, returnsTo)) {
                // belongs somewhere else; stays in the android's inventory
                kept = true;
                continue;
            }
            // A copy is worked on so that carried stays unchanged as the item key for holdSupply.
            ItemStack left = carried.copy();
            for (ItemSupplyStores.Source source : sources) {
                int before = left.getCount();
                left = ItemHandlerHelper.insertItemStacked(source.handler(), left, false);
                if (order != null) {
                    // Each source is credited with exactly what it accepted, the count before
                    // insertion minus what is left.
                    holdSupply(order, pos, source.key(), carried, before - left.getCount());
                }
                if (left.isEmpty()) break;
            }
            android.inventory().setItem(slot, left);
            all &= left.isEmpty();
        }
        for (Map.Entry<ItemStack, Long> liquid : android.liquids()) {
            // With personal tanks, only the amount above the android's personal share is
            // deposited.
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
        // Status 3 flags an incomplete deposit. It goes back to 0 only if it was 3, so other
        // statuses are left alone.
        if (!all && order != null) {
            order.status = 3;
        } else if (order != null && order.status == 3) {
            order.status = 0;
        }
        setChanged();
        return all && !kept;
    }

    public BlockPos destination(WorkJob job) {
        WorkOrder order = order(job.orderId());
        if (order != null && order.toStock) {
            // best-priority supply point that can actually take the target
            BlockPos best = null;
            int bestPriority = -1;
            for (BlockPos p : supplyPoints()) {
                int priority = priority(p, order.target, false);
                // bestPriority starts at -1, so only priorities of 0 or more qualify, and ties
                // keep the first point found. The point must also be able to take the target, as
                // fluid or as item storage.
                if (priority > bestPriority && (FluidSamples.liquid(order.target)
                        ? LiquidStores.canFillAt(this, p, order.target)
                        : !storagesAt(p, new HashSet<>()).isEmpty())) {
                    best = p;
                    bestPriority = priority;
                }
            }
            // With no usable supply point, delivery falls back to the console itself.
            return best != null ? best : worldPosition;
        }
        // Endpoint orders go to their stored destination without a linked-port check. Other orders
        // use it only if it is still a linked delivery port.
        if (order != null && order.deliveryEndpointId != null && order.destination != null) {
            return order.destination;
        }
        return order != null && order.destination != null && deliveryPort(order.destination) != null
                ? order.destination
                : worldPosition;
    }

    public @Nullable DeliveryPortBlockEntity deliveryPort(BlockPos pos) {
        for (DeliveryPortBlockEntity port : linked(DeliveryPortBlockEntity.class)) {
            // Returns null when pos is not a linked delivery port.
            if (port.getBlockPos().equals(pos)) return port;
        }
        return null;
    }

    public boolean deliver(RuinAndroid android, WorkJob job) {
        WorkJob.Lease lease = lease(job.jobId());
        if (lease == null) return false;
        BlockPos pos = destination(job);
        DeliveryPortBlockEntity port = deliveryPort(pos);
        WorkOrder order = order(job.orderId());
        ItemStack wanted = job.fetch().get(0).item;
        if (FluidSamples.liquid(wanted)) {
            return deliverFluid(android, job, pos, order, lease);
        }
        // Handler precedence: stock storage for toStock orders, then a linked port, then the
        // outbox. An escrow product handler replaces that choice, and a work endpoint replaces
        // both.
        IItemHandler handler = order != null && order.toStock ? stockHandler(pos)
                : port != null ? port.handler() : outboxHandler;
        if (order != null && order.escrowRequest != null) {
            AndroidEscrowData.Entry entry = escrowEntry(order);
            // Escrow delivery needs a RUNNING entry, the android as both the entry's worker and
            // the lease's worker, and a matching request id.
            if (entry == null || entry.state != AndroidEscrowData.State.RUNNING
                    || !android.getUUID().equals(entry.worker) || !android.getUUID().equals(lease.worker)
                    || !order.escrowRequest.equals(android.escrowRequest())) {
                return false;
            }
            handler = AndroidEscrowData.get((ServerLevel) level).productHandler(entry);
        }
        if (order != null && order.deliveryEndpointId != null) {
            AndroidWorkEndpoint endpoint = workEndpoint(pos);
            // A missing or swapped endpoint at the destination marks the order status 3 instead of
            // delivering elsewhere.
            if (endpoint == null || !order.deliveryEndpointId.equals(endpoint.endpointId())
                    || endpoint.deliveryItems() == null) {
                order.status = 3;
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
                // The offer is capped by what the lease still needs, so the int cast is bounded by
                // the stack count. Example: remaining 10 with 64 carried offers 10; if 3 are
                // rejected, moved is 7 and the slot keeps 64 - 10 + 3 = 57.
                int offered = (int) Math.min(carried.getCount(), remaining - moved);
                int rejected = ItemHandlerHelper.insertItemStacked(handler, carried.copyWithCount(offered), false).getCount();
                moved += offered - rejected;
                android.inventory().setItem(slot, carried.copyWithCount(carried.getCount() - offered + rejected));
                allInserted &= rejected == 0;
            }
        }
        android.compactCarry();
        // Clamped at zero so remainingDelivery never goes negative.
        lease.remainingDelivery = Math.max(0L, lease.remainingDelivery - moved);
        boolean done = lease.remainingDelivery == 0L;
        if (order != null) {
            order.delivered += moved;
            AndroidEscrowData.Entry entry = escrowEntry(order);
            if (entry != null) {
                entry.delivered = order.delivered;
                AndroidEscrowData.get((ServerLevel) level).setDirty();
            }
            order.deliverInProgress = Math.max(0L, order.deliverInProgress - moved);
            order.status = done ? 0 : 3;
        }
        setChanged();
        return done;
    }

    private boolean deliverFluid(RuinAndroid android, WorkJob job, BlockPos pos, @Nullable WorkOrder order,
                                 WorkJob.Lease lease) {
        ItemStack liquid = job.fetch().get(0).item;
        // No more fluid than the lease still needs and the android actually holds.
        long amount = Math.min(lease.remainingDelivery, android.liquidAmount(liquid));
        long filled;
        if (order != null && order.deliveryEndpointId != null) {
            AndroidWorkEndpoint endpoint = workEndpoint(pos);
            if (endpoint == null || !order.deliveryEndpointId.equals(endpoint.endpointId())) {
                order.status = 3;
                return false;
            }
            filled = LiquidStores.endpoint(endpoint, true).fill(liquid, amount, false);
        } else if (order != null && order.toStock) {
            // Stock fills record no supply holds.
            filled = LiquidStores.fillAt(this, pos, liquid, amount, (target, count) -> {});
        } else {
            filled = LiquidStores.at(level, pos).fill(liquid, amount, false);
        }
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
        // One virtual slot that accepts anything and never yields items. Inserts fill the storages
        // in list order, and the list is the one found when this view was made.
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
        // Without a lease the call is ignored, so a repeated complete does not count progress
        // twice.
        if (lease == null) return;
        leases.remove(lease);
        WorkOrder order = order(job.orderId());
        if (order == null) return;
        if (job.type() == WorkJob.Type.CRAFT) {
            for (WorkJob.Batch batch : job.batch()) {
                // Batches whose step index is beyond the order's steps are skipped.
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
        order.status = 0;
        finishIfDone(order);
        setChanged();
    }

    private static void collected(WorkOrder.StepState state, long crafts, long amount) {
        // Collection is capped by what is parked. Example: parked 5 with crafts 8 takes 5, leaves
        // parked 0 and resets parkedOut to 0.
        long taken = Math.min(crafts, state.parked);
        state.parked -= taken;
        state.done += taken;
        // parkedOut shrinks by the job amount only while something stays parked.
        state.parkedOut = state.parked > 0L ? Math.max(0L, state.parkedOut - amount) : 0L;
    }

    public void fail(WorkJob job, Failure failure) {
        WorkJob.Lease lease = lease(job.jobId());
        if (lease != null) {
            leases.remove(lease);
            // The lease is released before the failure is handled, so reserved progress is
            // returned even when the order is gone.
            release(lease.job, lease.remainingDelivery);
        }
        WorkOrder order = order(job.orderId());
        if (order == null) return;
        switch (failure) {
            case MISSING:
                order.status = 1;
                // A missing input pauses the order with status 1 and retries 100 game ticks later.
                order.retryAt = level.getGameTime() + 100L;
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
                cancel(order.id, recipe == null ? null
                        : Component.translatable("gui.singulo.work_console.cancelled.wrong_face",
                        recipe.output().getHoverName(), faceName(recipe.inputFaceKey())));
                break;
            }
            // DEFERRED lands here and only gives up the lease.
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
            // Only the part of the delivery the lease had not yet moved is returned. COLLECT jobs
            // return nothing.
            order.deliverInProgress = Math.max(0L, order.deliverInProgress - remainingDelivery);
        }
    }

    private void finishIfDone(WorkOrder order) {
        if (!order.finished()) return;
        // The external order is closed and its claims discarded before the order leaves the list.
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
        for (SupplyPortBlockEntity port : linked(SupplyPortBlockEntity.class)) {
            // The comparison is strict, so ties keep the console or the earlier port.
            if (port.getBlockPos().distSqr(pos) < nearest.distSqr(pos)) {
                nearest = port.getBlockPos();
            }
        }
        return nearest;
    }

    public List<BlockPos> deliveryTargets() {
        List<BlockPos> targets = new ArrayList<>();
        // The console is always the first target.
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
        if (!(level instanceof ServerLevel sl)) return;
        // only the crafting mode previews a result
        if (mode != 0) return;
        NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
        // Each grid slot is matched at count 1, so stack sizes do not affect which recipe is
        // found.
        for (int i = 0; i < 9; i++) items.set(i, encoder.getItem(i).copyWithCount(1));
        CraftingInput in = CraftingInput.of(3, 3, items);
        ItemStack result = sl.recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, in, sl)
                .map(h -> h.value().assemble(in))
                .orElse(ItemStack.EMPTY);
        // Slot 9 holds the previewed result, or empty when nothing matches.
        encoder.setItem(9, result);
    }

    public int mode() {
        return mode;
    }

    public void cycleMode() {
        // Modes cycle 0, 1, 2 and wrap back to 0.
        setMode((mode + 1) % 3);
    }

    public void setMode(int newMode) {
        // Setting the current mode again is a no-op and leaves the slots untouched.
        if (mode == newMode) return;
        boolean crafting = newMode == 0;
        mode = newMode;
        // clear the result slot and the two component slots
        encoder.setItem(9, ItemStack.EMPTY);
        for (int i = 0; i < 2; i++)
            encoder.setItem(12 + i, ItemStack.EMPTY);
        if (crafting) {
            for (int i = 0; i < 9; i++) {
                ItemStack s = encoder.getItem(i);
                // Entering crafting mode cuts every grid stack down to a single item.
                if (!s.isEmpty()) encoder.setItem(i, s.copyWithCount(1));
            }
        }
        updateResult();
        setChanged();
    }
}
