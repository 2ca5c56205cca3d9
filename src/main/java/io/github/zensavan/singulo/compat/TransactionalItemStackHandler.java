/*
 * Adds the transactional resource-handler interface to a slot-based item inventory without
 * removing its legacy methods. Before the first change in a transaction, the journal snapshots a
 * deep copy of every slot and restores copies if the transaction aborts. On the outermost commit
 * it fires onContentsChanged for each slot that differs from the snapshot. Non-simulated legacy
 * mutations throw while a transaction is open. The slot count must not change during a
 * transaction; if it does, revert throws.
 */
package io.github.zensavan.singulo.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class TransactionalItemStackHandler extends ItemStackHandler implements ResourceHandler<ItemResource> {
    private final SnapshotJournal<List<ItemStack>> journal = new SnapshotJournal<>() {
        // Each stack is copied, so later mutation of a live stack cannot leak into the snapshot.
        @Override protected List<ItemStack> createSnapshot() { List<ItemStack> r = new ArrayList<>(stacks.size()); for (ItemStack s : stacks) r.add(s.copy()); return r; }
        // Stacks put back are fresh copies, not the snapshot's own objects.
        @Override protected void revertToSnapshot(List<ItemStack> s) { if (s.size() != stacks.size()) throw new IllegalStateException("Inventory resized during transaction"); for (int i = 0; i < s.size(); i++) stacks.set(i, s.get(i).copy()); }
        // Slots are compared with ItemStack.matches, so a slot that was changed and then changed
        // back within the transaction fires no callback.
        @Override protected void onRootCommit(List<ItemStack> s) { for (int i = 0; i < s.size(); i++) if (!ItemStack.matches(s.get(i), stacks.get(i))) onContentsChanged(i); }
    };

    public TransactionalItemStackHandler() { this(1); }
    public TransactionalItemStackHandler(int size) { super(size); }

    private void requireNoTransaction() {
        // The journal is null only if this runs before field initializers, such as from a
        // superclass constructor; no transaction can be open then, so the check passes.
        if (journal != null && journal.isInTransaction()) throw new IllegalStateException("Legacy item mutation during a transaction");
    }
    @Override public void setSize(int size) { requireNoTransaction(); super.setSize(size); }
    @Override public void setStackInSlot(int slot, ItemStack stack) { requireNoTransaction(); super.setStackInSlot(slot, stack); }
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { if (!simulate) requireNoTransaction(); return super.insertItem(slot, stack, simulate); }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { if (!simulate) requireNoTransaction(); return super.extractItem(slot, amount, simulate); }

    /**
     * Transactional counterpart of setStackInSlot. An identical stack returns before any snapshot
     * is taken, and a copy is stored so the caller's later edits to the stack do not reach the
     * inventory.
     */
    public void setStackInSlot(int slot, ItemStack stack, TransactionContext transaction) {
        validateSlotIndex(slot);
        if (ItemStack.matches(stacks.get(slot), stack)) return;
        journal.updateSnapshots(transaction);
        stacks.set(slot, stack.copy());
    }

    @Override public int size() { return getSlots(); }
    @Override public ItemResource getResource(int index) { return ItemResource.of(getStackInSlot(index)); }
    @Override public long getAmountAsLong(int index) { return getStackInSlot(index).getCount(); }
    /**
     * A valid item is capped by both the slot limit and its own max stack size; e.g. a slot limit
     * of 99 and an item max of 16 gives 16. An empty resource reports the slot limit, and an item
     * the slot rejects reports 0.
     */
    @Override public long getCapacityAsLong(int index, ItemResource resource) { validateSlotIndex(index); return resource.isEmpty() ? getSlotLimit(index) : isValid(index, resource) ? Math.min(getSlotLimit(index), resource.getMaxStackSize()) : 0; }
    @Override public boolean isValid(int index, ItemResource resource) { validateSlotIndex(index); return !resource.isEmpty() && isItemValid(index, resource.toStack()); }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        validateSlotIndex(index);
        // A zero amount returns before the journal is touched.
        if (amount == 0 || !isValid(index, resource)) return 0;
        ItemStack current = stacks.get(index);
        if (!current.isEmpty() && !resource.matches(current)) return 0;
        // E.g. capacity 64 holding 60 with a request of 10 inserts 4; Math.max keeps the result at
        // zero if the count already exceeds capacity.
        int inserted = (int) Math.min(amount, Math.max(0, getCapacityAsLong(index, resource) - current.getCount()));
        if (inserted > 0) { journal.updateSnapshots(transaction); stacks.set(index, resource.toStack(current.getCount() + inserted)); }
        return inserted;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        validateSlotIndex(index);
        ItemStack current = stacks.get(index);
        // Unlike insert, extract does not consult the validator, so items a slot would reject can
        // still be taken out.
        if (amount == 0 || current.isEmpty() || !resource.matches(current)) return 0;
        int extracted = Math.min(amount, current.getCount());
        // A snapshot is always needed here: past the guard, both amount and the current count are
        // at least 1, so extracted is at least 1.
        journal.updateSnapshots(transaction);
        stacks.set(index, current.copyWithCount(current.getCount() - extracted));
        return extracted;
    }
}
