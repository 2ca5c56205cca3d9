// Stand-in for NeoForge's ItemStacksResourceHandler; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Item slots kept in a list of stacks, which it changes in place. */
public class ItemStacksResourceHandler implements ResourceHandler<ItemResource> {
    protected final NonNullList<ItemStack> stacks;

    private final SnapshotJournal<List<ItemStack>> journal = new SnapshotJournal<>() {
        @Override
        protected List<ItemStack> createSnapshot() {
            List<ItemStack> copy = new ArrayList<>(stacks.size());
            for (ItemStack stack : stacks) {
                copy.add(stack.copy());
            }
            return copy;
        }

        @Override
        protected void revertToSnapshot(List<ItemStack> snapshot) {
            for (int i = 0; i < snapshot.size(); i++) {
                stacks.set(i, snapshot.get(i));
            }
        }

        @Override
        protected void onRootCommit(List<ItemStack> originalState) {
            for (int i = 0; i < originalState.size(); i++) {
                if (!ItemStack.matches(originalState.get(i), stacks.get(i))) {
                    onContentsChanged(i, originalState.get(i));
                }
            }
        }
    };

    public ItemStacksResourceHandler(int size) {
        this(NonNullList.withSize(size, ItemStack.EMPTY));
    }

    public ItemStacksResourceHandler(NonNullList<ItemStack> stacks) {
        this.stacks = stacks;
    }

    /** Called after a committed change of one slot, with its stack from before. */
    protected void onContentsChanged(int index, ItemStack previousContents) {
    }

    protected int getCapacity(int index, ItemResource resource) {
        return resource.isEmpty() ? 99 : resource.getMaxStackSize();
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return stacks.get(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return getCapacity(index, resource);
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return true;
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        ItemStack current = stacks.get(index);
        if (amount == 0 || !isValid(index, resource) || !current.isEmpty() && !resource.matches(current)) {
            return 0;
        }
        int inserted = Math.min(amount, Math.max(0, getCapacity(index, resource) - current.getCount()));
        if (inserted > 0) {
            journal.updateSnapshots(transaction);
            stacks.set(index, resource.toStack(current.getCount() + inserted));
        }
        return inserted;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        ItemStack current = stacks.get(index);
        if (amount == 0 || current.isEmpty() || !resource.matches(current)) {
            return 0;
        }
        int extracted = Math.min(amount, current.getCount());
        journal.updateSnapshots(transaction);
        stacks.set(index, current.copyWithCount(current.getCount() - extracted));
        return extracted;
    }
}
