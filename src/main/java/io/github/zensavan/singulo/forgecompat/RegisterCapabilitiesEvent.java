/*
 * Records capability registrations without applying them. Each call appends an entry, pairing the
 * Forge capability with its provider, to a list keyed by block entity type or by item. Both maps
 * are package-visible.
 */
package io.github.zensavan.singulo.forgecompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Collects block entity and item capability registrations. */
public final class RegisterCapabilitiesEvent {

    /** A capability provider; may return {@code null} when it has no capability. */
    @FunctionalInterface
    public interface Provider<O, C, T> {
        @Nullable T getCapability(O object, C context);
    }

    /** A captured registration: the Forge capability and its provider. */
    record Entry<O>(Object forgeCap, Provider<O, Object, ?> provider) {}

    /**
     * Lists keep registration order and allow several entries per key, duplicates included.
     */
    final Map<BlockEntityType<?>, List<Entry<BlockEntity>>> blocks = new HashMap<>();
    final Map<Item, List<Entry<ItemStack>>> items = new HashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T, C, BE extends BlockEntity> void registerBlockEntity(
            BlockCapability<T, C> cap, BlockEntityType<BE> type,
            Provider<? super BE, C, T> provider) {
        // The provider is stored through a raw cast to fit the erased Entry signature. The cast is
        // unchecked, so an entry must only be called with block entities of the type it was
        // registered under.
        this.blocks.computeIfAbsent(type, t -> new ArrayList<>())
                .add(new Entry<>(cap.forge(), (Provider) provider));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T, C> void registerItem(ItemCapability<T, C> cap,
                                    Provider<ItemStack, C, T> provider,
                                    ItemLike... items) {
        // One entry is added per item, and all of them share the same provider; an empty items
        // array registers nothing. asItem normalizes each key, so a block and its item share one
        // list.
        for (var item : items) {
            this.items.computeIfAbsent(item.asItem(), t -> new ArrayList<>())
                    .add(new Entry<>(cap.forge(), (Provider) provider));
        }
    }
}
