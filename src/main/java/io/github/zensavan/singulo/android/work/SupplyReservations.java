/*
 * Tracks how many of each item every console has reserved at each storage position, split by the
 * delivery point the reservation goes through. The per-console claim map holds the actual amounts.
 * Three running-sum maps (per point, per console and material, and per material overall) get the
 * same applied amount on every change or clear, so the lookup methods answer without iterating
 * claims. Zero-valued entries are removed everywhere, which lets hasForeign rely on map sizes.
 * Saving writes one flat tag per claim, and loading replays each through change to rebuild the
 * sums.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.LegacySavedDataTypes;
import io.github.zensavan.singulo.compat.NbtCompat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server-wide supply reservations keyed by console -> delivery point ->
 * storage position -> item and changed through signed deltas. The state is
 * stored with the overworld's saved data. */
final class SupplyReservations extends SavedData {
    /**
     * Sum of claims per delivery point and material, across every console.
     */
    private final Map<Access, Long> pointTotals = new HashMap<>();
    /**
     * Sum of claims per console and material, used to separate one console's share from the rest.
     */
    private final Map<Owner, Map<Material, Long>> ownerTotals = new HashMap<>();
    /**
     * Sum of claims per material across all consoles and points.
     */
    private final Map<Material, Long> totals = new HashMap<>();

    private record Store(String dimension, BlockPos pos) {
    }

    /**
     * Identifies a console or a delivery point; kept as a type apart from Store, though both hold
     * a dimension and a position.
     */
    private record Owner(String dimension, BlockPos pos) {
    }

    private record Material(Store store, WorkPlanner.Key item) {
    }

    private record Access(Owner point, Material material) {
    }

    /**
     * Console to (point, material) claims; an inner map is dropped once its last claim reaches
     * zero.
     */
    private final Map<Owner, Map<Access, ItemCount>> owners = new HashMap<>();

    private static final SavedDataType<SupplyReservations> TYPE =
            LegacySavedDataTypes.create("singulo_android_supply_claims",
                    SupplyReservations::new, SupplyReservations::load, SupplyReservations::save);

    static SupplyReservations get(ServerLevel level) {
        // Always reads the overworld's storage, so every dimension shares one instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private static Store store(ServerLevel level, BlockPos pos) {
        // Sentinel positions at the minimum X carry no dimension.
        boolean invalid = pos.getX() == Integer.MIN_VALUE || pos.getX() == -2147483647;
        // With an empty dimension, such positions compare equal whichever level asks.
        return new Store(invalid ? "" : level.dimension().identifier().toString(), pos);
    }

    private static Owner owner(ServerLevel level, BlockPos pos) {
        return new Owner(level.dimension().identifier().toString(), pos);
    }

    /** Whether another console holds reservations. */
    boolean hasForeign(ServerLevel level, BlockPos console) {
        // Relies on empty console maps being removed: two or more keys, or a single key that is
        // not this console, means another console holds claims.
        return owners.size() > 1 || !owners.isEmpty() && !owners.containsKey(owner(level, console));
    }

    /** Total reserved amount of the item at the storage over all consoles;
     * missing entries count as zero. */
    long total(ServerLevel level, BlockPos store, ItemStack item) {
        return totals.getOrDefault(new Material(store(level, store), WorkPlanner.Key.of(item)), 0L);
    }

    /** Quantity reserved by other consoles at the storage. */
    long foreign(ServerLevel level, BlockPos console, BlockPos store,
                 ItemStack item) {
        Material material = new Material(store(level, store), WorkPlanner.Key.of(item));
        long allItems = totals.getOrDefault(material, 0L);
        // Example: 10 reserved in total with 4 held by this console gives 6; a zero total skips
        // the per-console lookup.
        if (allItems == 0L) return 0L;
        return allItems - ownerTotals
                .getOrDefault(owner(level, console), Map.of())
                .getOrDefault(material, 0L);
    }

    /** Quantity reserved through one delivery point. */
    long at(ServerLevel level, BlockPos point,
            BlockPos store, ItemStack item) {
        return pointTotals.getOrDefault(new Access(
                owner(level, point),
                new Material(store(level, store), WorkPlanner.Key.of(item))), 0L);
    }

    /** Applies a signed change to the reservation; a zero delta is ignored. */
    void change(ServerLevel level, BlockPos console, BlockPos point, BlockPos store,
                ItemStack item, long delta) {
        // Skipping zero avoids marking the data dirty when nothing changes.
        if (delta == 0L) return;
        change(owner(level, console), owner(level, point), store(level, store),
                item, delta);
    }

    private static <K> void adjust(Map<K, Long> map, K key, long delta) {
        // merge inserts the delta for a new key or adds it to the old value; a sum of zero removes
        // the key, so 5 followed by -5 leaves no entry.
        if (map.merge(key, delta, Long::sum) == 0L) map.remove(key);
    }

    private void change(Owner owner, Owner point, Store store, ItemStack item,
                        long delta) {
        Material material = new Material(store, WorkPlanner.Key.of(item));
        Access access = new Access(point, material);
        Map<Access, ItemCount> claims = owners.computeIfAbsent(owner,
                ignored -> new HashMap<>());
        ItemCount count = claims.computeIfAbsent(access, ignored ->
                new ItemCount(item, 0L));
        // Never release more than is currently reserved.
        long applied = Math.max(-count.count, delta);
        // Example: with 3 reserved, a delta of -5 applies -3 and the claim drops to zero; positive
        // deltas pass through unchanged.
        count.count += applied;
        if (count.count == 0L) claims.remove(access);
        // The same clamped amount goes to all three sums, so they stay equal to the totals of the
        // claims.
        adjust(ownerTotals.computeIfAbsent(owner, ignored -> new HashMap<>()),
                material, applied);
        adjust(pointTotals, access, applied);
        adjust(totals, material, applied);
        // Dropping both maps for a console with no claims left means an idle console leaves no
        // keys behind.
        if (claims.isEmpty()) {
            owners.remove(owner);
            ownerTotals.remove(owner);
        }
        setDirty();
    }

    /** Removes all reservations of the console. */
    void clear(ServerLevel level, BlockPos console) {
        Owner owner = owner(level, console);
        // Removing the claim map returns everything that must be subtracted; the console's own
        // sums are dropped whole.
        Map<Access, ItemCount> claims = owners.remove(owner);
        if (claims == null) return;
        ownerTotals.remove(owner);
        claims.forEach((access, count) -> {
            // Each claim is taken out of the shared point and material sums, leaving other
            // consoles' amounts intact.
            adjust(pointTotals, access, -count.count);
            adjust(totals, access.material, -count.count);
        });
        setDirty();
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        owners.forEach((console, claims) -> claims.forEach((access, count) -> {
            // The item tag from ItemCount is extended with positions; no point dimension is
            // written because change always gives the point the console's dimension.
            CompoundTag claim = count.save(registries);
            claim.putString("dimension", console.dimension);
            claim.put("console", NbtCompat.writeBlockPos(console.pos));
            claim.put("point", NbtCompat.writeBlockPos(access.point.pos));
            claim.putString("store_dimension", access.material.store.dimension);
            claim.put("store", NbtCompat.writeBlockPos(access.material.store.pos));
            list.add(claim);
        }));
        tag.put("claims", list);
        return tag;
    }

    static SupplyReservations load(CompoundTag tag, HolderLookup.Provider registries) {
        SupplyReservations result = new SupplyReservations();
        for (Tag element : tag.getListOrEmpty("claims")) {
            if (!(element instanceof CompoundTag claim)) continue;
            ItemCount count = ItemCount.load(claim, registries);
            var console = NbtCompat.readBlockPos(claim, "console");
            var store = NbtCompat.readBlockPos(claim, "store");
            // Claims without a positive count, an item, or both console and store positions are
            // dropped.
            if (count.count <= 0L || count.item.isEmpty()
                    || console.isEmpty() || store.isEmpty()) continue;
            String dimension = claim.getStringOr("dimension", "");
            // Replaying through change rebuilds the three sums; the point takes the console's
            // dimension and falls back to the console position when absent.
            result.change(new Owner(dimension, console.get()),
                    new Owner(dimension, NbtCompat.readBlockPos(claim, "point")
                            .orElse(console.get())),
                    new Store(claim.getStringOr("store_dimension", ""), store.get()),
                    count.item, count.count);
        }
        // The replayed changes marked the data dirty, but nothing differs from what was just read.
        result.setDirty(false);
        return result;
    }
}
