/*
 * Exposes a transfer-API item handler through IItemHandler's slot-based calls. Reads map directly
 * onto the handler. insertItem and extractItem each validate the amount the handler reports before
 * committing. findAndroid checks a shared Android inventory capability first, and only then the
 * ordinary item capability that find wraps.
 */
package io.github.zensavan.singulo.compat;

import io.github.zensavan.singulo.api.android.AndroidStorageCapabilities;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Adapts a transfer ResourceHandler&lt;ItemResource&gt; as an IItemHandler.
 * Each call runs in its own root transaction, which is committed only when
 * not simulating.
 */
public final class ItemResourceView implements IItemHandler {
    private final ResourceHandler<ItemResource> handler;

    public ItemResourceView(ResourceHandler<ItemResource> handler) {
        this.handler = Objects.requireNonNull(handler);
    }

    public static @Nullable IItemHandler of(@Nullable ResourceHandler<ItemResource> h) {
        // A missing handler stays null rather than becoming an empty view.
        return h == null ? null : new ItemResourceView(h);
    }

    /**
     * Looks up the item capability at the given position and wraps it as an
     * IItemHandler.
     */
    public static @Nullable IItemHandler find(Level level, BlockPos pos, @Nullable Direction side) {
        return of(level.getCapability(Capabilities.Item.BLOCK, pos, side));
    }

    /**
     * Prefers a shared Android inventory and falls back to ordinary transfer
     * containers.
     */
    public static @Nullable IItemHandler findAndroid(Level level, BlockPos pos, @Nullable Direction side) {
        IItemHandler shared = level.getCapability(AndroidStorageCapabilities.SHARED_ITEMS, pos, side);
        // The shared capability already yields an IItemHandler, so it is returned as is, without
        // wrapping.
        return shared != null ? shared : find(level, pos, side);
    }

    @Override
    public int getSlots() {
        return handler.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        var resource = handler.getResource(slot);
        // An empty resource becomes ItemStack.EMPTY instead of being converted with a zero amount.
        return resource.isEmpty() ? ItemStack.EMPTY : resource.toStack(handler.getAmountAsInt(slot));
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        try (var transaction = Transaction.openRoot()) {
            int accepted = handler.insert(slot, ItemResource.of(stack), stack.getCount(), transaction);
            if (accepted < 0 || accepted > stack.getCount()) {
                throw new IllegalStateException("Invalid transactional insertion result");
            }
            if (!simulate) transaction.commit();
            // Returns the remainder that did not fit. Inserting 64 with 40 accepted returns a copy
            // of 24, and accepting everything returns an empty stack.
            return stack.copyWithCount(stack.getCount() - accepted);
        }
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.EMPTY;
        var resource = handler.getResource(slot);
        if (resource.isEmpty()) return ItemStack.EMPTY;
        try (var transaction = Transaction.openRoot()) {
            // The request is capped at the item's max stack size, so asking for 100 of an item
            // that stacks to 64 extracts at most 64. The check below uses the same cap.
            int extracted = handler.extract(slot, resource, Math.min(amount, resource.getMaxStackSize()), transaction);
            if (extracted < 0 || extracted > Math.min(amount, resource.getMaxStackSize())) {
                throw new IllegalStateException("Invalid transactional extraction result");
            }
            if (!simulate) transaction.commit();
            return resource.toStack(extracted);
        }
    }

    @Override
    public int getSlotLimit(int slot) {
        // Queried with the empty resource, so the limit does not depend on a particular item.
        return handler.getCapacityAsInt(slot, ItemResource.EMPTY);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Empty stacks are never valid.
        return !stack.isEmpty() && handler.isValid(slot, ItemResource.of(stack));
    }
}
