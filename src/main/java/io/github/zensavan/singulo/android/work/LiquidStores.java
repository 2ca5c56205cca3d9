/*
 * Puts fluid handlers and chemical storages behind one API in which the material is named by a
 * sample item: ChemicalSamples items go to the chemical list, and all other items go to the fluid
 * handlers. Instances come from factories: a single handler, a work endpoint's supply or delivery
 * side, one machine side, or every storage next to a point. After that, amount, drain, fill and
 * addTo walk the lists in order. The console-facing statics use an endpoint's stores when a point
 * is linked to one and the adjacent storages otherwise. supplies counts each material once per
 * storage key.
 */
package io.github.zensavan.singulo.android.work;

import com.google.common.math.LongMath;

import io.github.zensavan.singulo.api.android.AndroidChemicalStorage;
import io.github.zensavan.singulo.api.android.AndroidSharedStorage;
import io.github.zensavan.singulo.api.android.AndroidWorkEndpoint;
import io.github.zensavan.singulo.compat.FluidResourceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jspecify.annotations.Nullable;

/** Fluid and chemical stores at a point, addressed by fluid/chemical sample items. */
public final class LiquidStores {
    /**
     * Fluid handlers in the order found; drain and fill use earlier ones first.
     */
    private final List<IFluidHandler> fluids = new ArrayList<>();
    /**
     * Chemical stores in the order found; they are not deduplicated by identity the way fluid
     * handlers are in at.
     */
    private final List<AndroidChemicalStorage> chemicals = new ArrayList<>();
    /**
     * When set, contents replaces raw tank totals with what a simulated drain yields. machine is
     * the only factory that leaves it false.
     */
    private boolean storage;

    private LiquidStores() {}

    /** Stores backed by a single fluid handler. */
    public static LiquidStores of(IFluidHandler handler) {
        LiquidStores store = new LiquidStores();
        store.storage = true;
        store.fluids.add(handler);
        return store;
    }

    static LiquidStores endpoint(AndroidWorkEndpoint endpoint, boolean output) {
        LiquidStores store = new LiquidStores();
        store.storage = true;
        // output picks the delivery side, otherwise the supply side. A null handler is left out,
        // so the result may hold no stores at all.
        IFluidHandler fluids = output ? endpoint.deliveryFluids() : endpoint.supplyFluids();
        AndroidChemicalStorage chemicals = output ? endpoint.deliveryChemicals() : endpoint.supplyChemicals();
        if (fluids != null) store.fluids.add(fluids);
        if (chemicals != null) store.chemicals.add(chemicals);
        return store;
    }

    /** Liquid storages on all six sides of {@code pos}, skipping positions already in {@code claimed}. */
    public static LiquidStores at(Level level, BlockPos pos, Set<BlockPos> claimed) {
        LiquidStores store = new LiquidStores();
        store.storage = true;
        // The same handler instance may be reached from several neighbors; add it once.
        Set<IFluidHandler> fluids = Collections.newSetFromMap(new IdentityHashMap<>());
        adjacent(level, pos, (neighbor, s) -> {
            // claimed also acts as a visited set: a neighbour taken by an earlier call is skipped
            // entirely, chemicals included.
            if (!claimed.add(neighbor)) return;
            for (IFluidHandler fluid : s.fluids) if (fluids.add(fluid)) store.fluids.add(fluid);
            store.chemicals.addAll(s.chemicals);
        });
        return store;
    }

    private static void adjacent(Level level, BlockPos pos, BiConsumer<BlockPos, LiquidStores> visit) {
        // Nothing is collected around an unloaded point, or around a point that is itself a work
        // endpoint.
        if (!level.isLoaded(pos) || level.getBlockEntity(pos) instanceof AndroidWorkEndpoint) return;
        for (Direction face : Direction.values()) {
            BlockPos neighbor = pos.relative(face);
            if (level.isLoaded(neighbor)) {
                BlockEntity blockEntity = level.getBlockEntity(neighbor);
                // Work blocks and consoles next to the point are never treated as storage.
                if (blockEntity instanceof WorkLinkedBlockEntity || blockEntity instanceof WorkConsoleBlockEntity) continue;
                // The handler is looked up on the neighbour's face that points back toward pos.
                IFluidHandler fluids = FluidResourceView.find(level, neighbor, face.getOpposite());
                Chemicals.Store chemicals = Chemicals.present() ? anySide(level, neighbor) : null;
                // A neighbour with no tanks and no chemicals is skipped, so visit only sees stores
                // holding at least one handler.
                if ((fluids == null || fluids.getTanks() <= 0) && chemicals == null) continue;
                LiquidStores store = new LiquidStores();
                store.storage = true;
                if (fluids != null && fluids.getTanks() > 0) store.fluids.add(fluids);
                if (chemicals != null) store.chemicals.add(chemicals);
                visit.accept(neighbor, store);
            }
        }
    }
    /** One fluid/chemical source: its storage key, the work point it was found from, its amount and its stores. */
    record Supply(BlockPos key, BlockPos point, ItemCount material, LiquidStores store) {}

    /**
     * A linked point reads only its endpoint's supply side, keyed by the point itself. Any other
     * point sees every adjacent storage, each keyed by the neighbour's position.
     */
    private static void visitSupply(WorkConsoleBlockEntity console, BlockPos point, BiConsumer<BlockPos, LiquidStores> visit) {
        if (console.hasEndpointLink(point)) {
            AndroidWorkEndpoint endpoint = console.workEndpoint(point);
            if (endpoint != null) visit.accept(point, endpoint(endpoint, false));
        } else adjacent(console.getLevel(), point, visit);
    }

    /** Shared storages map to their shared key; everything else is keyed by its position. */
    private BlockPos storageKey(ItemStack stored, BlockPos point) {
        // Precondition: the store holds at least one storage of the sample's kind, because
        // getFirst throws on an empty list.
        Object first = ChemicalSamples.is(stored) ? chemicals.getFirst() : fluids.getFirst();
        return first instanceof AndroidSharedStorage shared ? SupplyPortBlockEntity.sharedSeenKey(shared.sharedStorageKey()) : point;
    }

    static boolean canFillAt(WorkConsoleBlockEntity console, BlockPos point, ItemStack sample) {
        boolean[] seen = {false};
        // One store accepting a simulated single unit is enough; later stores are still visited
        // but not asked.
        visitSupply(console, point, (ignored, store) -> { if (!seen[0]) seen[0] = store.fill(sample, 1, true) > 0; });
        return seen[0];
    }

    static long fillAt(WorkConsoleBlockEntity console, BlockPos point, ItemStack sample, long requested, BiConsumer<BlockPos, Long> visit) {
        long[] total = {0};
        visitSupply(console, point, (key, store) -> {
            // Once the request is met, later stores are visited but left alone. Each real fill is
            // reported against its storage key: a request of 1000 with stores taking 600 and 800
            // reports 600, then 400.
            if (total[0] == requested) return;
            long moved = store.fill(sample, requested - total[0], false);
            if (moved <= 0) return;
            total[0] += moved;
            visit.accept(store.storageKey(sample, key), moved);
        });
        return total[0];
    }

    /** Collect the supplies seen from the points, grouped by point. Per storage key, each material appears once,
        at its largest amount. */
    static Map<BlockPos, List<Supply>> supplies(WorkConsoleBlockEntity console, List<BlockPos> points) {
        Map<BlockPos, List<Supply>> keyed = new LinkedHashMap<>();
        // Keying by storage identity puts a shared storage seen from several points into one
        // bucket. Its key is computed once, from the first sample that reaches it.
        IdentityHashMap<Object, BlockPos> keyByStorage = new IdentityHashMap<>();
        for (BlockPos point : points) {
            visitSupply(console, point, (key, store) -> {
                List<ItemCount> samples = new ArrayList<>();
                store.addTo(samples);
                for (ItemCount sample : samples) {
                    BlockPos storeKey = keyByStorage.computeIfAbsent(FluidSamples.is(sample.item)
                            ? store.fluids.getFirst() : store.chemicals.getFirst(), ignored -> store.storageKey(sample.item, key));
                    List<Supply> bucket = keyed.computeIfAbsent(storeKey, ignored -> new ArrayList<>());
                    Supply candidate = new Supply(storeKey, point, sample, store);
                    int i = 0;
                    while (i < bucket.size() && !bucket.get(i).material.matches(sample.item)) i++;
                    if (i == bucket.size()) bucket.add(candidate);
                    else if (bucket.get(i).material.count < sample.count) bucket.set(i, candidate);
                }
            });
        }
        // Regroups the winning supplies by the point they were seen from, keeping bucket order.
        Map<BlockPos, List<Supply>> seen = new LinkedHashMap<>();
        for (List<Supply> supplies : keyed.values()) {
            for (Supply supply : supplies) seen.computeIfAbsent(supply.point, ignored -> new ArrayList<>()).add(supply);
        }
        return seen;
    }

    /** Sum of what the supplies hold of one material, saturating at Long.MAX_VALUE. */
    static long available(List<Supply> supplies, ItemStack probe) {
        long total = 0;
        for (Supply supply : supplies) if (supply.material.matches(probe)) total = LongMath.saturatedAdd(total, supply.material.count);
        return total;
    }

    /** Drain up to {@code count} units of one material from the supplies in order; returns the amount actually drained. */
    static long take(List<Supply> supplies, ItemStack probe, long count) {
        long drained = 0;
        for (Supply supply : supplies) {
            if (drained >= count) break;
            // Each matching supply is drained for real, for the amount still missing.
            if (supply.material.matches(probe)) drained += supply.store.drain(probe, count - drained, false);
        }
        return drained;
    }

    /** True for a fluid/chemical sample whose kind of store is present more than once here. */
    boolean hasMultipleSources(ItemStack sample) {
        // A non-fluid, non-chemical sample always yields false.
        return ChemicalSamples.is(sample) ? chemicals.size() > 1 : FluidSamples.is(sample) && fluids.size() > 1;
    }

    /** Combines the chemical stores on every side of a block into one Store, or null if there are none. */
    private static Chemicals.@Nullable Store anySide(Level level, BlockPos point) {
        List<Chemicals.Store> sides = new ArrayList<>();
        for (Direction face : Direction.values()) {
            Chemicals.Store side = Chemicals.store(level, point, face);
            if (side != null) sides.add(side);
        }
        if (sides.isEmpty()) return null;
        return new Chemicals.Store() {
            // The amount is what a simulated extraction of everything would yield.
            @Override public long amount(String type) { return extract(type, Long.MAX_VALUE, true); }
            @Override public long insert(String type, long amount, boolean simulate) {
                long done = 0;
                for (Chemicals.Store side : sides) {
                    if (done >= amount) break;
                    // A simulation reports the best single side, because sides may front the same
                    // storage. A real insert asks each side for what remains and sums the results.
                    // With amount 100 and sides simulating 70 and 60, the simulation reports 70,
                    // while a real run takes 70, then up to 30.
                    done = simulate ? Math.max(done, side.insert(type, amount, true))
                            : done + side.insert(type, amount - done, false);
                }
                return done;
            }
            @Override public long extract(String type, long amount, boolean simulate) {
                long done = 0;
                for (Chemicals.Store side : sides) {
                    if (done >= amount) break;
                    // Same single-side-versus-summed rule as insert.
                    done = simulate ? Math.max(done, side.extract(type, amount, true))
                            : done + side.extract(type, amount - done, false);
                }
                return done;
            }
            /** Per chemical, the largest amount any single side can extract in simulation. */
            @Override public Map<String, Long> contents() {
                LinkedHashMap<String, Long> inventory = new LinkedHashMap<>();
                sides.forEach(side -> side.contents().forEach((type, observed) -> {
                    long existing = inventory.getOrDefault(type, 0L);
                    // A side reporting no more than is already recorded is not rechecked.
                    if (observed <= existing) return;
                    // Count only what a simulated extraction confirms.
                    long proven = side.extract(type, observed, true);
                    if (proven > existing) inventory.put(type, proven);
                }));
                return inventory;
            }
        };
    }

    public static LiquidStores at(Level level, BlockPos pos) {
        return at(level, pos, new HashSet<>());
    }

    /** Current amount of the material {@code item} (a fluid or chemical sample), summed over the stores. */
    public long amount(ItemStack item) {
        if (ChemicalSamples.is(item)) {
            String type = ChemicalSamples.id(item);
            long first = 0;
            // Chemical amounts are summed across stores and saturate instead of overflowing.
            for (AndroidChemicalStorage store : chemicals) first = LongMath.saturatedAdd(first, store.amount(type));
            return first;
        }

        FluidStack fluid = FluidSamples.fluid(item);
        long total = 0;
        for (IFluidHandler store : fluids) {
            // Matching ignores amount and compares fluid and data components.
            for (FluidAmount amount : contents(store)) if (FluidStack.isSameFluidSameComponents(amount.type(), fluid)) {
                total = LongMath.saturatedAdd(total, amount.amount());
            }
        }
        return total;
    }

    /** Fluid contents of a handler, merged across tanks by fluid and components. */
    private record FluidAmount(FluidStack type, long amount) {}
    private List<FluidAmount> contents(IFluidHandler store) {
        List<FluidAmount> amounts = new ArrayList<>();
        for (int tank = 0; tank < store.getTanks(); tank++) {
            FluidStack content = store.getFluidInTank(tank);
            if (content.isEmpty()) continue;

            // Tanks of the same fluid and components add up under a 1-unit copy as key: two water
            // tanks of 4000 and 2000 give one entry of 6000.
            int found = -1;
            for (int i = 0; i < amounts.size(); i++) {
                if (FluidStack.isSameFluidSameComponents(amounts.get(i).type(), content)) { found = i; break; }
            }
            if (found < 0) amounts.add(new FluidAmount(content.copyWithAmount(1), content.getAmount()));
            else {
                FluidAmount old = amounts.get(found);
                amounts.set(found, new FluidAmount(old.type(), old.amount() + content.getAmount()));
            }
        }

        if (storage) {
            // Replace each tank total by what a simulated drain of that fluid actually yields.
            amounts.replaceAll(b -> new FluidAmount(b.type(), store.drain(b.type().copyWithAmount(
                    (int) Math.min((long) Integer.MAX_VALUE, b.amount())), IFluidHandler.FluidAction.SIMULATE).getAmount()));
            amounts.removeIf(b -> b.amount() <= 0);
        }
        return amounts;
    }

    /** Drain up to {@code amount} of the material {@code item} (a fluid or chemical sample) from the stores. */
    public long drain(ItemStack item, long amount, boolean simulate) {
        long total = 0;
        if (ChemicalSamples.is(item)) {
            String type = ChemicalSamples.id(item);
            for (AndroidChemicalStorage store : chemicals) {
                // Each chemical store is asked only for the amount still missing.
                if (total >= amount) break;
                total += store.extract(type, amount - total, simulate);
            }
            return total;
        }

        FluidStack match = FluidSamples.fluid(item);
        IFluidHandler.FluidAction action = simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
        for (IFluidHandler store : fluids) {
            if (total >= amount) break;
            // Each call is clamped to Integer.MAX_VALUE, and any larger remainder is left to later
            // handlers.
            total += store.drain(match.copyWithAmount((int) Math.min((long) Integer.MAX_VALUE, amount - total)), action).getAmount();
        }
        return total;
    }

    /** Push up to {@code amount} of the material {@code item} (a fluid or chemical sample) into the stores. */
    public long fill(ItemStack item, long amount, boolean simulate) {
        long total = 0;
        if (ChemicalSamples.is(item)) {
            String type = ChemicalSamples.id(item);
            for (AndroidChemicalStorage store : chemicals) {
                if (total >= amount) break;
                total += store.insert(type, amount - total, simulate);
            }
            return total;
        }

        FluidStack content = FluidSamples.fluid(item);
        IFluidHandler.FluidAction action = simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
        for (IFluidHandler store : fluids) {
            if (total >= amount) break;
            // Same clamping as drain; each handler is offered only what is still unplaced.
            total += store.fill(content.copyWithAmount((int) Math.min((long) Integer.MAX_VALUE, amount - total)), action);
        }
        return total;
    }

    /** This point's liquids as sample-item counts, appended to {@code out}. */
    public void addTo(List<ItemCount> out) {
        for (IFluidHandler store : fluids) {
            for (FluidAmount amount : contents(store)) {
                // The counts come from contents, so stores with storage set report drain-checked
                // amounts.
                ItemCount.add(out, FluidSamples.of(amount.type().copyWithAmount(1)), amount.amount());
            }
        }
        for (AndroidChemicalStorage store : chemicals) {
            for (Map.Entry<String, Long> chemical : store.contents().entrySet()) ItemCount.add(out, ChemicalSamples.of(chemical.getKey(), 1), chemical.getValue());
        }
    }

    /** Liquid storages exposed by one machine side. */
    public static LiquidStores machine(Level level, BlockPos machine, Direction side) { LiquidStores stores = new LiquidStores(); IFluidHandler fluids = FluidResourceView.find(level, machine, side); if (fluids != null) stores.fluids.add(fluids); Chemicals.Store chemicals = Chemicals.store(level, machine, side); if (chemicals != null) stores.chemicals.add(chemicals); return stores; }
    /** Whether the side exposes a fluid handler or a chemical store. */
    public static boolean handles(Level level, BlockPos machine, Direction side) { return FluidResourceView.find(level, machine, side) != null || Chemicals.store(level, machine, side) != null; }
}
