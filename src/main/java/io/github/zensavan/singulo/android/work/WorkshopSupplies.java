package io.github.zensavan.singulo.android.work;

import com.google.common.math.LongMath;

import io.github.zensavan.singulo.android.RuinAndroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jspecify.annotations.Nullable;

/** Selected source points plus one shared, per-store reservation view for every supported output. */
final class WorkshopSupplies {
    /**
     * One item in one store. A store reached through several points shares this identity for
     * counts and claims.
     */
    record Material(BlockPos store, WorkPlanner.Key item) {}

    /** A supply source backed either by an item handler or by a liquid store. */
    record Source(Material material, BlockPos point, ItemCount stock, @Nullable IItemHandler items,
                  @Nullable LiquidStores liquids) {
        /** Moves up to the requested amount from this source into the robot and returns how much moved. */
        long take(RuinAndroid android, long requested) {
            var sample = stock.item;
            if (liquids != null) {
                // A simulated fill sizes the robot's liquid capacity; anything it then refuses goes back.
                long amount = Math.min(requested, android.fillLiquid(sample, requested, true));
                long drained = liquids.drain(sample, amount, false);
                long moved = android.fillLiquid(sample, drained, false);
                // The robot may accept less than was drained, and the rest goes back into the
                // store.
                if (moved < drained) liquids.fill(sample, drained - moved, false);
                return moved;
            }
            long remaining = requested;
            // Pull every matching slot.
            for (int slot = 0; slot < items.getSlots() && remaining > 0L; slot++) {
                // Repeats on the same slot until it empties or holds something else.
                while (remaining > 0L && stock.matches(items.getStackInSlot(slot))) {
                    // Each extract is capped at one max stack, which also keeps the int cast in
                    // range.
                    var taken = items.extractItem(slot, (int) Math.min(remaining, sample.getMaxStackSize()), false);
                    if (taken.isEmpty()) break;
                    var refused = android.addToCarry(taken);
                    // Only the part the robot kept counts as moved.
                    remaining -= taken.getCount() - refused.getCount();
                    if (!refused.isEmpty()) {
                        // Never delete an extracted stack: return the refusal to the source and drop
                        // whatever still does not fit at the robot.
                        var rejected = ItemHandlerHelper.insertItemStacked(items, refused, false);
                        if (!rejected.isEmpty() && android.level() instanceof ServerLevel server) android.spawnAtLocation(server, rejected);
                        // After a refusal, the remaining slots are not tried.
                        return requested - remaining;
                    }
                }
            }
            return requested - remaining;
        }
    }

    /**
     * The linked map keeps sources in the order their stores were found.
     */
    private final Map<BlockPos, List<Source>> byPoint = new LinkedHashMap<>();
    private record AtPoint(BlockPos point, WorkPlanner.Key item) {}

    private final Map<AtPoint, List<Source>> byItem = new HashMap<>();
    private final Map<Material, Long> counts = new HashMap<>();
    private final SupplyReservations claims;
    private final ServerLevel level;

    WorkshopSupplies(WorkConsoleBlockEntity console, List<BlockPos> points, boolean items, boolean liquids) {
        level = (ServerLevel) console.getLevel();
        claims = SupplyReservations.get(level);
        if (items) for (var supply : ItemSupplyStores.sources(console, points)) {
            var batch = new LinkedHashMap<WorkPlanner.Key, ItemCount>();
            for (int slot = 0; slot < supply.handler().getSlots(); slot++) {
                var stack = supply.handler().getStackInSlot(slot);
                // All slots of one handler that hold the same key merge into one source with their
                // summed count.
                if (!stack.isEmpty()) batch.computeIfAbsent(WorkPlanner.Key.of(stack), ignored -> new ItemCount(stack, 0L)).count += stack.getCount();
            }
            batch.forEach((item, count) -> add(new Source(new Material(supply.key(), item), supply.point(), count, supply.handler(), null)));
        }
        if (liquids) for (var marked : LiquidStores.supplies(console, points).values()) for (var supply : marked) {
            // Liquids are keyed by their fluid sample; the store itself still drains the exact material.
            var identity = new Material(supply.key(), WorkPlanner.Key.of(supply.material().item));
            add(new Source(identity, supply.point(), supply.material(), null, supply.store()));
        }
    }

    private void add(Source source) {
        byPoint.computeIfAbsent(source.point, ignored -> new ArrayList<>()).add(source);
        byItem.computeIfAbsent(new AtPoint(source.point, source.material.item), ignored -> new ArrayList<>()).add(source);
        // Saturated, so summing many sources never wraps past Long.MAX_VALUE.
        counts.merge(source.material, source.stock.count, LongMath::saturatedAdd);
    }

    List<Source> at(BlockPos point) {
        return byPoint.getOrDefault(point, List.of());
    }

    /** Sources at a point that can serve the ingredient; alternatives are tested against every source there. */
    List<Source> matching(BlockPos point, ItemCount ingredient) {
        // byItem is keyed by exact item, so an ingredient with alternatives has to test every
        // source at the point.
        if (ingredient.alt != null) return at(point).stream().filter(source -> ingredient.matches(source.stock.item)).toList();
        return byItem.getOrDefault(new AtPoint(point, WorkPlanner.Key.of(ingredient.item)), List.of());
    }

    /** Amount of a source not yet reserved, neither at its point nor across its whole store. */
    long free(Source source) {
        // For example, a source count of 10 with 4 claimed at the point, and a store count of 10
        // with 8 claimed in total, gives min(6, 2) = 2.
        long storeFree = this.counts.get(source.material) - claims.total(level, source.material.store, source.stock.item);
        return Math.max(0L, Math.min(source.stock.count - claims.at(level, source.point, source.material.store, source.stock.item), storeFree));
    }

    Map<WorkPlanner.Key, Long> foreignClaims(BlockPos console) {
        var claimed = new HashMap<WorkPlanner.Key, Long>();
        var countedStores = new HashSet<Material>();
        // Each store and item is counted once even when several points reach it, and its claim is
        // capped at the store's count.
        for (var sources : byPoint.values()) for (var source : sources) if (countedStores.add(source.material)) {
            long amount = claims.foreign(level, console, source.material.store, source.stock.item);
            if (amount > 0L) claimed.merge(source.material.item, Math.min(this.counts.get(source.material), amount), LongMath::saturatedAdd);
        }
        return claimed;
    }
}
