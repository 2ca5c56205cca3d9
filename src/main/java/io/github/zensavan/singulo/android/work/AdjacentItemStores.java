/*
 * Finds an item handler for the block next to each face of the owning block entity. It prefers the
 * shared item capability and otherwise wraps the native item-resource capability. get creates both
 * capability caches for a side together, and rebuilds them when the owner's level changes. It
 * keeps the wrapped view until the neighbor's handler object changes, comparing by identity. clear
 * drops all per-side state, so the next get starts fresh.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.api.android.AndroidStorageCapabilities;
import io.github.zensavan.singulo.compat.ItemResourceView;

import java.util.EnumMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** Resolves adjacent item storages while reusing one capability cache per face. */
final class AdjacentItemStores {
    private final BlockEntity owner;
    private final EnumMap<Direction, BlockCapabilityCache<IItemHandler, Direction>> sharedCaches =
            new EnumMap<>(Direction.class);
    private final EnumMap<Direction, BlockCapabilityCache<ResourceHandler<ItemResource>, Direction>> nativeCaches =
            new EnumMap<>(Direction.class);
    /**
     * The handler last wrapped for each side, compared by identity so a new view is built only
     * when the neighbor's capability object changes.
     */
    private final EnumMap<Direction, Object> seen = new EnumMap<>(Direction.class);
    private final EnumMap<Direction, IItemHandler> views = new EnumMap<>(Direction.class);

    AdjacentItemStores(BlockEntity owner) {
        this.owner = owner;
    }

    void clear() {
        seen.clear();
        views.clear();
        sharedCaches.clear();
        nativeCaches.clear();
    }

    IItemHandler get(Direction side) {
        // Returns null on the client or after removal, leaving the caches untouched.
        if (!(owner.getLevel() instanceof ServerLevel level) || owner.isRemoved()) return null;
        BlockCapabilityCache<IItemHandler, Direction> cache = sharedCaches.get(side);
        BlockCapabilityCache<ResourceHandler<ItemResource>, Direction> nativeHandler = nativeCaches.get(side);
        // Both caches are created together, so a non-null shared cache means the native cache for
        // that side exists too.
        if (cache == null || cache.level() != level) {
            BlockPos pos = owner.getBlockPos().relative(side);
            // Queries the neighbor's face that touches the owner, so a north side asks for the
            // neighbor's south face. The invalidation listener does nothing, so changes are caught
            // by polling in get.
            cache = BlockCapabilityCache.create(AndroidStorageCapabilities.SHARED_ITEMS, level, pos, side.getOpposite(),
                    () -> !owner.isRemoved() && owner.getLevel() == level, () -> {});
            nativeHandler = BlockCapabilityCache.create(Capabilities.Item.BLOCK, level, pos, side.getOpposite(),
                    () -> !owner.isRemoved() && owner.getLevel() == level, () -> {});
            sharedCaches.put(side, cache);
            nativeCaches.put(side, nativeHandler);
            // Forgetting the old handler and view makes the check below rebuild from the new
            // caches.
            seen.remove(side);
            views.remove(side);
        }
        IItemHandler sharedHandler = cache.getCapability();
        ResourceHandler<ItemResource> native26Handler = sharedHandler == null ? nativeHandler.getCapability() : null;
        Object current = sharedHandler != null ? sharedHandler : native26Handler;
        // When neither capability exists, current is null and the view is rebuilt on every call.
        if (current == null || current != seen.get(side)) {
            seen.put(side, current);
            IItemHandler handler = sharedHandler != null ? sharedHandler : ItemResourceView.of(native26Handler);
            views.put(side, androidView(level, owner.getBlockPos().relative(side), side.getOpposite(), handler));
        }
        return views.get(side);
    }

    static IItemHandler androidView(Level level, BlockPos pos, Direction side, IItemHandler raw) {
        // An AndroidStorageView neighbor supplies its own android view for that face instead of
        // the raw handler.
        if (raw != null && level.getBlockEntity(pos) instanceof AndroidStorageView view)
            return ExtractableItems.of(view.androidItems(side));
        return ExtractableItems.of(raw);
    }
}
