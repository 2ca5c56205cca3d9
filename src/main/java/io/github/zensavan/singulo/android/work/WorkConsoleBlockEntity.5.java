package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.api.android.AndroidSharedStorage;
import io.github.zensavan.singulo.api.android.AndroidWorkEndpoint;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jspecify.annotations.Nullable;

public class WorkConsoleBlockEntity extends LegacyBlockEntity
        implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, MenuProvider, AndroidEyes.Holder {
    private final Map<BlockPos, EndpointLink> endpointLinks = new LinkedHashMap<>();

    private final List<WorkOrder> orders = new ArrayList<>();

    private final List<WorkJob.Lease> leases = new ArrayList<>();

    private boolean restoreSupplyClaims;

    private boolean migrateSupplyClaims;

    /**
     * Counts, per location, the steps parked there; a location is leased only through the batches
     * of CRAFT or COLLECT jobs.
     */
    private record BusyLocations(Map<BlockPos, Integer> parked, Set<BlockPos> leased) {}

    private BusyLocations busyLocations() {
        Map<BlockPos, Integer> parked = new HashMap<>();
        Set<BlockPos> leased = new HashSet<>();
        for (WorkOrder order : orders)
            for (WorkOrder.StepState state : order.steps)
                if (state.parked > 0)
                    parked.merge(state.location, 1, Integer::sum);
        for (WorkJob.Lease lease : leases)
            if (lease.job.type() == WorkJob.Type.CRAFT || lease.job.type() == WorkJob.Type.COLLECT)
                for (WorkJob.Batch batch : lease.job.batch())
                    leased.add(batch.location());
        return new BusyLocations(parked, leased);
    }

    /** A crafting location is only usable when nothing else occupies it. */
    private static boolean locationBusy(BusyLocations busy, BlockPos location, WorkOrder.@Nullable StepState state) {
        // A step parked at this same location counts once toward its own parked total, so only a
        // second parked step makes the location busy. For example, a total of 1 with own is free,
        // while a total of 2 is busy.
        boolean own = state != null && state.parked > 0 && location.equals(state.location);
        return busy.leased.contains(location) || busy.parked.getOrDefault(location, 0) > (own ? 1 : 0);
    }

    private WorkJob.@Nullable Lease lease(int jobId) {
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
        // Another worker may have picked up the job; the lease follows the worker that beats, and
        // the entity is only marked changed when the worker actually changes.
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
        // The console comes first, then ports, then endpoints. takeOrder's sort is stable, so this
        // order decides ties in priority.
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
        // Only supply ports carry a priority; every other point, or a missing level, ranks 0.
        return level != null && level.getBlockEntity(point) instanceof SupplyPortBlockEntity port
                ? port.priority(item, take) : 0;
    }

    /** Materials are taken from highest-priority ports first. */
    private List<Integer> takeOrder(List<BlockPos> points, ItemStack item) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < points.size(); i++)
            order.add(i);
        // Sorts indices by descending take priority; equal priorities keep supply-point order.
        order.sort(Comparator.comparingInt(i -> -priority(points.get(i), item, true)));
        return order;
    }

    /** True if no other supply point outranks {@code point} for returning {@code item}. */
    private boolean returnsHere(BlockPos point, ItemStack item, Collection<BlockPos> points) {
        // An equal priority elsewhere still counts as returning here, so several points can
        // qualify for one stack.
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
        // Carried priorities start at 0 and are never negative, so the first store always beats -1
        // and best is set before any tie compares distances. An empty store list returns null.
        BlockPos best = null;
        int bestPriority = -1;
        for (BlockPos store : stores) {
            int priority = 0;
            for (int slot : worker.carrySlots()) {
                ItemStack carried = worker.inventory().getItem(slot);
                if (!carried.isEmpty())
                    priority = Math.max(priority, priority(store, carried, false));
            }
            // Ties keep the earlier store unless a later one is strictly nearer.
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
            if (seen.add(location))
                found.add(storage);
        });
        return found;
    }

    void visitItemStoresAt(BlockPos point, BiConsumer<BlockPos, IItemHandler> storage) {
        // A linked endpoint is served only through its own supply items, even when a port-like
        // block sits there.
        if (endpointLinks.containsKey(point)) {
            AndroidWorkEndpoint endpoint = workEndpoint(point);
            @Nullable IItemHandler items = endpoint == null ? null : endpoint.supplyItems();
            if (items != null)
                storage.accept(items instanceof AndroidSharedStorage shared
                        ? SupplyPortBlockEntity.sharedSeenKey(shared.sharedStorageKey()) : point, items);
            return;
        }
        // Unloaded points yield nothing rather than being read.
        if (!level.isLoaded(point))
            return;
        if (level.getBlockEntity(point) instanceof AndroidWorkbenchBlockEntity bench) {
            storage.accept(point, bench.buffer());
            return;
        }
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
        // The total is a long, so a sum across many full stores does not overflow an int.
        long total = 0;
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
        // Each distinct point where the order holds stock, nearest to at first, so closer holdings
        // are drawn first.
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
                // Any part of a pattern entry that the matching held items cannot cover makes the
                // whole plan fail.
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
                            // Several holdings can carry the same item at one point while
                            // order.held already sums them all, so what this leg already takes is
                            // subtracted to avoid drawing it twice.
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
        // The plan is all or nothing: any line still short returns null, so no partial pickup is
        // planned.
        for (ItemCount line : remaining)
            if (line.count > 0)
                return null;
        // Order the stops by walking to the nearest remaining one each time.
        List<Pickup> ordered = new ArrayList<>();
        BlockPos at2 = at;
        // Greedy nearest-neighbour order from the worker's position. A strict comparison keeps the
        // earlier stop on equal distances.
        while (!plan.isEmpty()) {
            Pickup nearest = plan.get(0);
            for (Pickup stop : plan)
                if (stop.point().distSqr(at2) < nearest.point().distSqr(at2))
                    nearest = stop;
            plan.remove(nearest);
            ordered.add(nearest);
            at2 = nearest.point();
        }
        return ordered;
    }

    private Map<WorkPlanner.Key, Long> foreignClaims(@Nullable List<BlockPos> points, List<ItemCount> needs) {
        // Without needs, a server level, or any reservation by another console, the full supply
        // scan is skipped.
        if (needs.isEmpty() || !(level instanceof ServerLevel server)
                || !SupplyReservations.get(server).hasForeign(server, worldPosition))
            return Map.of();
        // A null points list means every supply point.
        return supplies(points == null ? supplyPoints() : points, needs).foreignClaims(worldPosition);
    }

    private WorkshopSupplies supplies(List<BlockPos> points, List<ItemCount> needs) {
        // Item and fluid scanning are switched on only when some need is a solid item or a liquid
        // respectively.
        return new WorkshopSupplies(this, points,
                needs.stream().anyMatch(item -> !FluidSamples.liquid(item.item)),
                needs.stream().anyMatch(item -> FluidSamples.liquid(item.item)));
    }

    private void holdSupply(WorkOrder order, BlockPos requester, BlockPos point, ItemStack item, long amount) {
        // Zero or negative amounts are ignored, so claimAt can pass a take of 0 safely.
        if (amount <= 0) return;
        // The order's holding and the level-wide reservation change together so the two totals
        // stay equal.
        order.hold(requester, point, item, amount);
        var level = (ServerLevel) this.level;
        SupplyReservations.get(level).change(level, worldPosition, requester, point, item, amount);
    }

    private void releaseSupply(WorkOrder order, BlockPos requester, BlockPos point, ItemStack item, long amount) {
        // Holdings tied to the store are released first, and only that exact part comes off the
        // reservations. The rest comes from holdings with no store, which were never reserved.
        long exact = order.consume(requester, point, false, item, amount);
        var level = (ServerLevel) this.level;
        if (exact > 0)
            SupplyReservations.get(level).change(level, worldPosition, requester, point, item, -exact);
        if (exact < amount)
            order.consume(requester, null, false, item, amount - exact);
    }

    private void releaseReplacedSupply(WorkOrder order, BlockPos requester, ItemStack item, long amount) {
        // Iterates a copy because consuming changes order.held.
        for (WorkOrder.Holding held : new ArrayList<>(order.held)) {
            if (!requester.equals(held.point) || !ItemStack.isSameItemSameComponents(held.item, item)) continue;
            long take = Math.min(amount, held.count);
            // A holding without a store has no reservation to undo.
            if (held.store == null) order.consume(requester, null, false, item, take);
            else releaseSupply(order, requester, held.store, item, take);
            if ((amount -= take) == 0) break;
        }
    }

    private void discardClaims(WorkOrder order) {
        if (!(level instanceof ServerLevel server)) return;
        // Only holdings tied to a store were reserved. The order's holdings themselves are left in
        // place.
        for (WorkOrder.Holding held : order.held)
            if (held.store != null)
                SupplyReservations.get(server).change(server, worldPosition, held.point, held.store, held.item, -held.count);
    }

    private void syncSupplyClaims() {
        // Runs once per set flag. The console's reservations are cleared and rebuilt from its
        // orders so they match what the orders hold.
        if (!restoreSupplyClaims || !(level instanceof ServerLevel server)) return;
        restoreSupplyClaims = false;
        SupplyReservations claims = SupplyReservations.get(server);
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
            // Escrow orders hold from their escrow input and never reserve supply points.
            if (order.escrowRequest != null) continue;
            for (WorkOrder.Holding held : new ArrayList<>(order.held)) {
                if (held.store != null) continue;
                ItemCount need = new ItemCount(held.item, held.count);
                WorkshopSupplies supplies = stores.computeIfAbsent(held.point,
                        point -> new WorkshopSupplies(this, List.of(point), true, true));
                // claimAt returns what it could not claim, so held.count - exact has just been
                // claimed again at a concrete store.
                long exact = claimAt(order, need, held.count, supplies, held.point);
                // Part of this holding is still without a store; the flag records that.
                if (exact > 0) migrateSupplyClaims = true;
                if (exact < held.count) {
                    // Removes the re-claimed amount from the storeless holding so it is not held
                    // twice.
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
                    // Only stock beyond what the order already holds here may be taken, never
                    // below 0.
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
        // An invalid material source yields no points, so every need comes back unmet.
        List<BlockPos> allowedSupplies = order.materialSource == null ? supplyPoints()
                : validMaterialSource(order) ? List.of(order.materialSource) : List.of();
        WorkshopSupplies supplies = supplies(allowedSupplies, needs);
        List<ItemCount> crafts = new ArrayList<>();
        for (ItemCount need : needs) {
            long left = need.count;
            for (int at : takeOrder(allowedSupplies, need.item)) {
                left = claimAt(order, need, left, supplies, allowedSupplies.get(at));
                if (left == 0) break;
            }
            // What no point could supply is returned as the amount to craft, keeping its
            // alternatives.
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
            // matching may return sources this need does not accept, so each one is checked again.
            if (!need.matches(source.stock().item)) continue;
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
                // Liquid needs match by fluid and components, counted by fluid amount rather than
                // stack count.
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
                ItemCount.add(found, stock, stock.getCount());
            }
        return found;
    }

    private boolean validMaterialSource(WorkOrder order) {
        AndroidWorkEndpoint endpoint = order.materialSource == null ? null : workEndpoint(order.materialSource);
        // The endpoint at the position must still be the recorded one and must still offer items.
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
        // Reservations are synced first, so free reflects what other orders claim.
        syncSupplyClaims();
        WorkshopSupplies supplies = new WorkshopSupplies(this, points, true, false);
        for (BlockPos point : points) {
            // Only points with some unclaimed matching stock count.
            if (supplies.at(point).stream().noneMatch(source -> source.stock().matches(item)
                    && supplies.free(source) > 0))
                continue;
            int priority = priority(point, item, true);
            // best == null lets the first candidate win even when port priorities are negative.
            if (best == null || priority > bestPriority
                    || (priority == bestPriority && point.distSqr(at) < best.distSqr(at))) {
                best = point;
                bestPriority = priority;
            }
        }
        return best;
    }
}
