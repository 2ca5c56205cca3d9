/*
 * Presents a restricted, re-indexed window onto an item resource handler. Each view index is
 * checked against the view's own size, mapped to a storage slot, and each read, validity check,
 * insert and extract is forwarded to that slot. Insert and extract are gated by predicates that
 * receive the view index rather than the mapped slot, and a refusal returns 0. The static combined
 * method works the other way, joining several handlers end to end into one flat index space.
 */
package io.github.zensavan.singulo.compat;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.IntUnaryOperator;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class ItemTransferView implements ResourceHandler<ItemResource> {
    private final ResourceHandler<ItemResource> storage;
    /**
     * Maps view indices to storage slots; with index -> index + 9 and size 27, storage slots 9 to
     * 35 are exposed, and view index 0 reaches slot 9.
     */
    private final IntUnaryOperator mapping;
    /**
     * The three-argument constructor copies handler.size() once, so later growth of that handler
     * does not widen the view.
     */
    private final int size;
    private final BiPredicate<Integer, ItemResource> insert;
    private final BiPredicate<Integer, ItemResource> extract;

    public ItemTransferView(
            ResourceHandler<ItemResource> handler,
            BiPredicate<Integer, ItemResource> insertPredicate,
            BiPredicate<Integer, ItemResource> extractPredicate
    ) {
        this(handler, handler.size(), index -> index, insertPredicate, extractPredicate);
    }

    public ItemTransferView(
            ResourceHandler<ItemResource> storage,
            int size,
            IntUnaryOperator mapping,
            BiPredicate<Integer, ItemResource> insert,
            BiPredicate<Integer, ItemResource> extract
    ) {
        this.storage = storage;
        this.size = size;
        this.mapping = mapping;
        this.insert = insert;
        this.extract = extract;
    }

    /**
     * Every accessor goes through here, so an index outside 0..size-1 throws before the mapping or
     * the storage sees it; the mapped slot itself is not range-checked.
     */
    private int slot(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
        return mapping.applyAsInt(index);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public ItemResource getResource(int index) {
        return storage.getResource(slot(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return storage.getAmountAsLong(slot(index));
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return storage.getCapacityAsLong(slot(index), resource);
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        int slot = slot(index);
        // Validity reuses the insert predicate, so a slot that refuses insertion reports every
        // resource as invalid.
        return !resource.isEmpty() && insert.test(index, resource) && storage.isValid(slot, resource);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        // Preconditions run before the bounds check, so an empty resource or a negative amount
        // fails even for an out-of-range index.
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int slot = slot(index);
        return insert.test(index, resource) ? storage.insert(slot, resource, amount, transaction) : 0;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int slot = slot(index);
        return extract.test(index, resource) ? storage.extract(slot, resource, amount, transaction) : 0;
    }

    /**
     * Index ranges are concatenated in argument order; List.of rejects null handlers and is
     * unaffected by later writes to the array.
     */
    public static ResourceHandler<ItemResource> combined(ResourceHandler<ItemResource>... handlers) {
        List<ResourceHandler<ItemResource>> copy = List.of(handlers);
        return new ResourceHandler<>() {
            // Subtracts each handler's size until the index fits: with sizes 3 and 5, index 4
            // skips the first (4-3=1) and lands in the second, while index 8 becomes 5, which is
            // not below 5, and throws.
            private ResourceHandler<ItemResource> handler(int index) {
                if (index < 0) {
                    throw new IndexOutOfBoundsException(index);
                }
                for (ResourceHandler<ItemResource> handler : copy) {
                    if (index < handler.size()) {
                        return handler;
                    }
                    index -= handler.size();
                }
                throw new IndexOutOfBoundsException(index);
            }

            // Repeats the same walk to get the index within the chosen handler, 1 for combined
            // index 4 above; negatives are rejected by handler, which each caller evaluates first.
            private int local(int index) {
                for (ResourceHandler<ItemResource> handler : copy) {
                    if (index < handler.size()) {
                        return index;
                    }
                    index -= handler.size();
                }
                throw new IndexOutOfBoundsException(index);
            }

            // Re-summed on every call, so the combined size follows the handlers' current sizes.
            @Override public int size() { return copy.stream().mapToInt(ResourceHandler::size).sum(); }
            @Override public ItemResource getResource(int index) { return handler(index).getResource(local(index)); }
            @Override public long getAmountAsLong(int index) { return handler(index).getAmountAsLong(local(index)); }
            @Override public long getCapacityAsLong(int index, ItemResource resource) { return handler(index).getCapacityAsLong(local(index), resource); }
            @Override public boolean isValid(int index, ItemResource resource) { return handler(index).isValid(local(index), resource); }
            @Override public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
                return handler(index).insert(local(index), resource, amount, transaction);
            }
            @Override public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
                return handler(index).extract(local(index), resource, amount, transaction);
            }
        };
    }
}
