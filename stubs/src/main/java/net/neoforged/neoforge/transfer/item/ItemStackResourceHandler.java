// Stand-in for NeoForge's ItemStackResourceHandler; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** One item slot whose stack the subclass keeps; changes are journaled. */
public abstract class ItemStackResourceHandler extends SnapshotJournal<ItemStack> implements ResourceHandler<ItemResource> {
    protected abstract ItemStack getStack();

    protected abstract void setStack(ItemStack stack);

    @Override
    protected ItemStack createSnapshot() {
        return getStack().copy();
    }

    @Override
    protected void revertToSnapshot(ItemStack snapshot) {
        setStack(snapshot);
    }

    protected int getCapacity(ItemResource resource) {
        return resource.isEmpty() ? 99 : resource.getMaxStackSize();
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public ItemResource getResource(int index) {
        java.util.Objects.checkIndex(index, 1);
        return ItemResource.of(getStack());
    }

    @Override
    public long getAmountAsLong(int index) {
        java.util.Objects.checkIndex(index, 1);
        return getStack().getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        java.util.Objects.checkIndex(index, 1);
        return getCapacity(resource);
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        java.util.Objects.checkIndex(index, 1);
        return true;
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        java.util.Objects.checkIndex(index, 1);
        ItemStack current = getStack();
        if (amount == 0 || !isValid(index, resource) || !current.isEmpty() && !resource.matches(current)) {
            return 0;
        }
        int inserted = Math.min(amount, Math.max(0, getCapacity(resource) - current.getCount()));
        if (inserted > 0) {
            updateSnapshots(transaction);
            setStack(resource.toStack(current.getCount() + inserted));
        }
        return inserted;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        java.util.Objects.checkIndex(index, 1);
        ItemStack current = getStack();
        if (amount == 0 || current.isEmpty() || !resource.matches(current)) {
            return 0;
        }
        int extracted = Math.min(amount, current.getCount());
        updateSnapshots(transaction);
        setStack(current.copyWithCount(current.getCount() - extracted));
        return extracted;
    }
}
