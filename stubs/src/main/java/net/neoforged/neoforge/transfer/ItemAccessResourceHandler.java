// Stand-in for NeoForge's ItemAccessResourceHandler; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A handler whose contents live in the accessed item; a change swaps the item for an updated one.
 * Amounts are per item.
 */
public abstract class ItemAccessResourceHandler<T extends Resource> implements ResourceHandler<T> {
    protected final ItemAccess itemAccess;
    protected final int size;

    protected ItemAccessResourceHandler(ItemAccess itemAccess, int size) {
        this.itemAccess = itemAccess;
        this.size = size;
    }

    protected abstract T getResourceFrom(ItemResource accessResource, int index);

    protected abstract int getAmountFrom(ItemResource accessResource, int index);

    /** The item after the index holds newAmount of newResource, or ItemResource.EMPTY if it cannot. */
    protected abstract ItemResource update(ItemResource accessResource, int index, T newResource, int newAmount);

    protected abstract int getCapacity(int index, T resource);

    @Override
    public int size() {
        return size;
    }

    @Override
    public T getResource(int index) {
        return getResourceFrom(itemAccess.getResource(), index);
    }

    @Override
    public long getAmountAsLong(int index) {
        return getAmountFrom(itemAccess.getResource(), index);
    }

    @Override
    public long getCapacityAsLong(int index, T resource) {
        return getCapacity(index, resource);
    }

    @Override
    public boolean isValid(int index, T resource) {
        return true;
    }

    @Override
    public int insert(int index, T resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        ItemResource item = itemAccess.getResource();
        if (amount == 0 || item.isEmpty() || !isValid(index, resource)) {
            return 0;
        }
        T current = getResourceFrom(item, index);
        int held = getAmountFrom(item, index);
        if (!current.isEmpty() && !current.equals(resource)) {
            return 0;
        }
        int inserted = Math.min(amount, Math.max(0, getCapacity(index, resource) - held));
        if (inserted <= 0) {
            return 0;
        }
        ItemResource updated = update(item, index, resource, held + inserted);
        if (updated.isEmpty()) {
            return 0;
        }
        return itemAccess.exchange(updated, 1, transaction) == 1 ? inserted : 0;
    }

    @Override
    public int extract(int index, T resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        ItemResource item = itemAccess.getResource();
        if (amount == 0 || item.isEmpty()) {
            return 0;
        }
        T current = getResourceFrom(item, index);
        int held = getAmountFrom(item, index);
        if (current.isEmpty() || !current.equals(resource)) {
            return 0;
        }
        int extracted = Math.min(amount, held);
        if (extracted <= 0) {
            return 0;
        }
        ItemResource updated = update(item, index, resource, held - extracted);
        if (updated.isEmpty()) {
            return 0;
        }
        return itemAccess.exchange(updated, 1, transaction) == 1 ? extracted : 0;
    }
}
