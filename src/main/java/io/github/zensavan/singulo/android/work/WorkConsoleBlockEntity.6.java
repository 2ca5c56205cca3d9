package io.github.zensavan.singulo.android.work;

import com.mojang.authlib.GameProfile;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.wormhole.UnstableMouthItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jspecify.annotations.Nullable;

/**
 * Holds work orders and the leases of jobs running for them; every method that changes order state
 * calls setChanged.
 */
public class WorkConsoleBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, MenuProvider, AndroidEyes.Holder {
    private @Nullable UUID owner;

    private final List<WorkOrder> orders = new ArrayList<>();
    private final List<WorkJob.Lease> leases = new ArrayList<>();

    private @Nullable Component message;

    private record BusyLocations(Map<BlockPos, Integer> parked, Set<BlockPos> leased) {}

    /** A point to fetch from plus the items to take there. */
    public record Pickup(BlockPos point, List<ItemCount> items) {}

    /**
     * Picks a free stocked item that the tool slot accepts, preferring the one
     * with the fewest uses left; otherwise a matching recipe output, otherwise
     * the given stack itself.
     */
    public ItemStack toolSupply(RecipeData.Tool spec, ItemStack broken) {
        ItemStack best = ItemStack.EMPTY;
        List<BlockPos> points = supplyPoints();
        // Claims are synced before free counts are read, so stock other orders already hold is not
        // offered.
        syncSupplyClaims();
        WorkshopSupplies rescue = new WorkshopSupplies(this, points, true, false);

        for (BlockPos point : points)
            for (WorkshopSupplies.Source source : rescue.at(point)) {
                ItemStack tool = source.stock().item;
                // Ties keep the first candidate found; only a strictly lower remaining-use count
                // replaces it.
                if (spec.accepts(broken, tool) && rescue.free(source) > 0
                        && (best.isEmpty() || UsesHelper.remaining(tool) < UsesHelper.remaining(best)))
                    best = tool;
            }

        if (!best.isEmpty()) return best;

        for (RecipeRackBlockEntity.Entry entry : recipes()) {
            ItemStack output = entry.recipe().output();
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
        // Compacting first merges partial stacks, so the room count below is not split across
        // duplicate slots.
        android.compactCarry();
        int room = 0;
        for (int slot : android.carrySlots()) {
            ItemStack carried = android.inventory().getItem(slot);
            // An empty slot counts a full fuel stack; e.g. two empty slots plus one slot holding
            // 60 of 64 gives 64 + 64 + 4 = 132.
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
            // The cast cannot overflow because the result is capped by requested - moved, which is
            // an int.
            int requested2 = (int) Math.min(requested - moved, fuelSupplies.free(source));
            if (requested2 <= 0) continue;
            long pulled = source.take(android, requested2);
            moved += (int) pulled;
            // A source that gives less than asked is treated as drained; the loop also ends once
            // the request is met.
            if (pulled < requested2 || moved == requested) break;
        }
        return moved;
    }

    /** Adds the crafts needed to cover {@code missing} output and reserves their inputs. */
    public void reportShort(WorkJob job, int batchIndex, long missing) {
        WorkOrder order = order(job.orderId());
        if (order == null || batchIndex < 0 || batchIndex >= job.batch().size() || missing <= 0) return;
        WorkJob.Batch batch = job.batch().get(batchIndex);
        if (batch.step() >= order.steps.size()) return;
        WorkOrder.StepState step = order.steps.get(batch.step());
        int perCraft = step.recipe.outputCount();
        // Rounds up to whole crafts; e.g. 5 missing at 4 per craft gives 2 crafts.
        long crafts = (missing + perCraft - 1) / perCraft;
        step.total += crafts;
        // The new inputs are merged into what is still pending, and the whole set is reserved
        // again; whatever reserveItems returns becomes the new pending list.
        List<ItemCount> needed = new ArrayList<>(order.pendingReserve);
        for (ItemCount input : step.recipe.inputs()) {
            if (input.alt != null) ItemCount.addAlt(needed, input.item, input.count * crafts, input.alt);
            else ItemCount.add(needed, input.item, input.count * crafts);
        }
        order.pendingReserve.clear();
        order.pendingReserve.addAll(reserveItems(order, needed));
        // Status 1 marks an order waiting on reserves; hasOtherWork skips its steps until retryAt.
        if (!order.pendingReserve.isEmpty()) order.status = 1;
        setChanged();
    }

    /**
     * Records how much output is parked and parks the whole batch.
     */
    public void park(WorkJob job, int batchIndex, long parkedOut) {
        park(job, batchIndex, -1L, parkedOut);
    }

    /**
     * Releases the job's lease and leaves the given batch parked at its station;
     * earlier batches count as done. A negative {@code parkedCrafts} parks the
     * whole batch.
     */
    public void park(WorkJob job, int batchIndex, long parkedCrafts, long parkedOut) {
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
                // Collect jobs replace the parked output count, while craft jobs add to it.
                if (i == batchIndex) step.parkedOut = Math.max(0L, parkedOut);
            } else {
                // Floored at zero so a second release of the same batch cannot drive the count
                // negative.
                step.inProgress = Math.max(0L, step.inProgress - batch.crafts());
                if (i < batchIndex) step.done += batch.crafts();
                else if (i == batchIndex) {
                    // A negative count parks the whole batch; otherwise the count is capped at the
                    // batch's crafts.
                    step.parked += parkedCrafts < 0 ? batch.crafts() : Math.min(parkedCrafts, batch.crafts());
                    step.parkedOut += Math.max(0L, parkedOut);
                }
            }
            if (i == batchIndex) {
                step.collectReady = false;
                step.watchSig = Long.MIN_VALUE;
                step.watchChanged = level.getGameTime();
            }
        }

        // Status returns to 0 only when no reserve is still pending.
        if (order.pendingReserve.isEmpty()) order.status = 0;
        setChanged();
    }

    /**
     * Orders fuel or a tool for the job's order. Returns true when it was ordered or another order
     * already makes it.
     */
    public boolean orderFuel(WorkJob job, ItemStack fuel, int amount, boolean tool) {
        WorkOrder order = order(job.orderId());
        if (order == null || amount <= 0 || fuel.isEmpty()) return false;
        // If some order already makes this fuel, that counts as success unless it is this very
        // order, which would then wait on its own output.
        if (makingFuel(fuel)) return !ItemStack.isSameItemSameComponents(order.target, FluidSamples.key(fuel));

        WorkPlanner.Plan plan = plan(fuel, amount, true);
        if (!plan.ok() || plan.steps.isEmpty()) return false;
        for (WorkPlanner.Step step : plan.steps) {
            RecipeData recipe = step.entry().recipe();
            // Plans whose processing steps need the fuel itself as fuel or tool are refused, since
            // they could never start.
            if (recipe.processing() && (ItemStack.isSameItem(recipe.fuel(), fuel)
                    || recipe.tools().stream().anyMatch(spec -> spec.accepts(recipe.grid().get(spec.slot()), fuel))))
                return false;
        }

        Player actor = actorFor(level, order.orderer);
        // A non-null result from start means the order could not be started.
        if (start(actor, fuel, amount, List.copyOf(order.workers), null, true) != null) return false;
        message = Component.translatable(tool ? "gui.singulo.work_console.tool_ordered"
                : "gui.singulo.work_console.fuel_ordered", fuel.getHoverName(), amount);
        setChanged();
        return true;
    }

    private Player actorFor(Level level, @Nullable UUID orderer) {
        // Falls back from the orderer to the owner, then to a fixed UUID, so a fake player is
        // always available.
        return FakePlayerFactory.get((ServerLevel) level, new GameProfile(orderer != null ? orderer : owner != null ? owner : UUID.nameUUIDFromBytes(new byte[0]), "[Singulo]"));
    }

    /**
     * Tells whether the android has other work than the failed step of this job: in the job's own
     * order or in orders it works for.
     */
    public boolean hasOtherWork(RuinAndroid android, WorkJob job, int failedBatch) {
        BusyLocations busy = busyLocations();
        // A batch index past the end excludes no step.
        int currentStep = failedBatch < job.batch().size() ? job.batch().get(failedBatch).step() : -1;
        long now = level.getGameTime();
        for (WorkOrder order : orders) {
            if (order.id != job.orderId() && !order.workers.contains(android.getUUID())) continue;
            for (int stepIndex = 0; stepIndex < order.steps.size(); stepIndex++) {
                WorkOrder.StepState step = order.steps.get(stepIndex);
                if (order.id == job.orderId() && stepIndex == currentStep) continue;
                // Parked output ready to collect counts even while the order is in its retry wait.
                if (step.parked > 0 && step.collectReady && !locationBusy(busy, step.location, step)) return true;
                if (order.status == 1 && now < order.retryAt) continue;
                if (step.remaining() <= 0 || !order.ready(step)
                        || locationBusy(busy, step.location, step) || !canDo(android, step.recipe)
                        || fuelBlocked(step)) continue;
                return true;
            }
            // Finished steps with deliveries still owed count as work, but only for other orders.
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
                // Collect batches up to and including the failed one count as collected.
                if (i <= failedBatch) collected(step, batch.crafts(), job.amount());
                continue;
            }
            step.inProgress = Math.max(0, step.inProgress - batch.crafts());
            if (i <= failedBatch) step.done += batch.crafts();
        }

        if (order.pendingReserve.isEmpty()) order.status = 0;
        finishIfDone(order);
        setChanged();
    }

    /** Banks the runs finished in the given batch, then completes the batches before it. */
    public void completePartialCraft(WorkJob job, int failedBatch, long bankedRuns) {
        // Without a lease this call has already run, because completeUpTo removes the lease; runs
        // are not banked twice.
        if (lease(job.jobId()) == null) return;
        WorkOrder order = order(job.orderId());
        if (order != null && failedBatch >= 0 && failedBatch < job.batch().size()) {
            WorkJob.Batch batch = job.batch().get(failedBatch);
            if (batch.step() >= 0 && batch.step() < order.steps.size())
                order.steps.get(batch.step()).done += Math.max(0, Math.min(batch.crafts(), bankedRuns));
        }
        // Only the batches before the failed one count as fully done; the failed batch's
        // in-progress crafts are still released there.
        completeUpTo(job, failedBatch - 1);
    }

    public void awaitTool(WorkJob job, int failedBatch, ItemStack tool) {
        WorkOrder order = order(job.orderId());
        if (order == null || failedBatch < 0 || failedBatch >= order.steps.size()) return;
        order.steps.get(failedBatch).awaitingTool = tool.copyWithCount(1);
        setChanged();
    }

    /**
     * A step is blocked while it waits on a tool or fuel that an order is making and no store
     * offers.
     */
    private boolean fuelBlocked(WorkOrder.StepState step) {
        if (!step.awaitingTool.isEmpty()) {
            // Keep waiting only while the tool is being made, no store offers it
            // and the machine still lacks it.
            if (makingFuel(step.awaitingTool) && fuelPoint(step.awaitingTool, step.location) == null
                    && MachineWatch.missingTool(level, step.location, step.recipe) != null) return true;
            // Once any wait condition fails, the step stops waiting on that tool.
            step.awaitingTool = ItemStack.EMPTY;
        }
        ItemStack fuel = step.recipe.fuel();
        // Fuel blocks only a processing recipe whose machine is out of fuel, when no store has it
        // and some order makes it.
        return !fuel.isEmpty() && step.recipe.processing()
                && MachineWatch.outOfFuel(level, step.location, step.recipe)
                && fuelPoint(fuel, step.location) == null && makingFuel(fuel);
    }

    /**
     * Fuel is matched through its FluidSamples key, so liquid fuel matches an order for its sample
     * item.
     */
    private boolean makingFuel(ItemStack fuel) {
        for (WorkOrder order : orders)
            if (ItemStack.isSameItemSameComponents(order.target, FluidSamples.key(fuel))) return true;
        return false;
    }

    /**
     * Moves a pickup's items into the android, from escrow when the order has an entry, otherwise
     * from shared stores. Returns false and moves nothing when the pickup is refused or short.
     */
    public boolean fetchAt(RuinAndroid android, WorkJob job, Pickup pickup) {
        WorkOrder order = order(job.orderId());
        // An android bound to an escrow request may only fetch for the order with that same
        // request.
        if (android.escrowRequest() != null && (order == null || !android.escrowRequest().equals(order.escrowRequest)))
            return false;
        AndroidEscrowData.Entry entry = escrowEntry(order);
        if (order != null && order.escrowRequest != null) {
            WorkJob.Lease lease = lease(job.jobId());
            // Escrow pickups happen only at the console itself, by the leased worker, while the
            // entry is running.
            if (entry == null || entry.state != AndroidEscrowData.State.RUNNING || lease == null
                    || !android.getUUID().equals(lease.worker) || !android.getUUID().equals(entry.worker)
                    || !order.escrowRequest.equals(android.escrowRequest()) || !worldPosition.equals(pickup.point()))
                return false;
            for (ItemCount wanted : pickup.items())
                if (wanted.count > order.held(worldPosition, wanted.item)) return false;
        }
        if (order != null && order.materialSource != null && !validMaterialSource(order)) return false;

        // Simulate the carry slots to check that every solid item fits.
        android.compactCarry();
        List<ItemStack> carry = new ArrayList<>();
        // Copies keep the fit check from touching the real inventory.
        for (int slot : android.carrySlots()) carry.add(android.inventory().getItem(slot).copy());
        for (ItemCount wanted : pickup.items()) {
            // An expired mouth cancels the whole order, not just this pickup.
            if (UnstableMouthItem.expired(wanted.item, level)) {
                if (order != null) cancel(order.id, Component.translatable("gui.singulo.wormhole.mouth_collapsed"));
                return false;
            }
            // Liquids take no carry slots; pickupTanksFit checks them.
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
            if (left > 0) return false;
        }
        if (!pickupTanksFit(android, pickup.items())) return false;
        if (entry == null) return fetchShared(android, order, pickup);

        AndroidEscrowData escrow = AndroidEscrowData.get((ServerLevel) level);
        List<IItemHandler> handlers = List.of(escrow.inputHandler(entry));
        LiquidStores liquids = LiquidStores.of(escrow.fluidHandler(entry, false));
        for (ItemCount wanted : pickup.items()) {
            long available = FluidSamples.liquid(wanted.item) ? liquids.amount(wanted.item) : countItems(wanted.item, handlers);
            if (available < wanted.count) {
                WorkOrder current = order(job.orderId());
                if (current != null) {
                    current.shortage.removeIf(shortage -> shortage.matches(wanted.item));
                    current.shortage.add(new ItemCount(wanted.item, wanted.count - available));
                }
                return false;
            }
            // Liquid space is checked before anything is moved, so a failing later item leaves the
            // stores untouched.
            if (FluidSamples.liquid(wanted.item) && android.liquidSpace(wanted.item) < wanted.count) return false;
        }

        WorkOrder current = order(job.orderId());
        if (current != null) current.shortage.clear();
        for (ItemCount wanted : pickup.items()) {
            if (FluidSamples.liquid(wanted.item)) {
                // Simulates the fill first, then drains only that much; anything still refused
                // goes back to the stores.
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
            if (current != null) current.release(pickup.point(), wanted.item, wanted.count - left);
        }
        if (current != null && current.status == 1) current.status = 0;
        setChanged();
        return true;
    }

    /** Checks that the liquids of a pickup fit into the android's free fluid and chemical tanks. */
    private static boolean pickupTanksFit(RuinAndroid android, List<ItemCount> items) {
        if (items.stream().noneMatch(item -> FluidSamples.liquid(item.item))) return true;
        int fluidCapacity = android.fluidCapacity();
        int chemCapacity = android.chemCapacity();
        // The android has two fluid tanks; each stored fluid occupies one.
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
            // New tanks needed after filling space in used tanks; e.g. capacity 1000, space 2500,
            // 2 free tanks gives 500 in used tanks, so 1200 needs (700 + 999) / 1000 = 1 tank.
            long tanks = (Math.max(0, item.count - (space - (chemical ? freeChemTanks : freeFluidTanks) * capacity))
                    + capacity - 1) / capacity;
            if (chemical) chemTanksNeeded += tanks;
            else fluidTanksNeeded += tanks;
        }
        return chemTanksNeeded <= freeChemTanks && fluidTanksNeeded <= freeFluidTanks;
    }

    /**
     * replacement marks a draw from free stock standing in for the order's own holding.
     */
    private record Draw(WorkshopSupplies.Source source, long count, boolean replacement) {}

    /**
     * Plans every draw before taking any, so a shortage found while planning leaves the stores
     * untouched.
     */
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
            // Identity keys keep sources that compare equal counted apart.
            Map<WorkshopSupplies.Source, Long> drawnHeld = new IdentityHashMap<>();
            // Draw from the order's own holdings first.
            for (WorkshopSupplies.Source source : sources) {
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
                if (draw.replacement) releaseReplacedSupply(order, pickup.point(), source.stock().item, taken);
                else releaseSupply(order, pickup.point(), source.material().store(), source.stock().item, taken);
            }
            // A short take stops the pickup, but draws already taken stay with the android and
            // their release is kept.
            if (taken < draw.count) {
                setChanged();
                return false;
            }
        }
        if (order != null) {
            order.shortage.clear();
            if (order.status == 1) order.status = 0;
        }
        setChanged();
        return true;
    }
}
