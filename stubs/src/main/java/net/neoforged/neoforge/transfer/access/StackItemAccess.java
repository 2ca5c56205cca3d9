// Stand-in for NeoForge's stack-backed item access; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer.access;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Changes the given stack in place: its count, and its components when the item stays the same. */
final class StackItemAccess implements ItemAccess {
    private final ItemStack stack;
    private final SnapshotJournal<ItemStack> journal = new SnapshotJournal<>() {
        @Override
        protected ItemStack createSnapshot() {
            return stack.copy();
        }

        /** The stack gets back the snapshot's whole component patch: what was added since is dropped too. */
        @Override
        protected void revertToSnapshot(ItemStack snapshot) {
            DataComponentPatch kept = snapshot.getComponentsPatch();
            for (var entry : stack.getComponentsPatch().entrySet()) {
                if (kept.get(entry.getKey()) == null) reset(entry.getKey());
            }
            write(snapshot, snapshot.getCount());
        }
    };

    StackItemAccess(ItemStack stack) {
        this.stack = stack;
    }

    /** The component goes back to the item's default. */
    private <T> void reset(DataComponentType<T> type) {
        T fallback = stack.getItem().components().get(type);
        if (fallback != null) stack.set(type, fallback);
        else stack.remove(type);
    }

    private void write(ItemStack from, int count) {
        stack.applyComponents(from.getComponentsPatch());
        stack.setCount(count);
    }

    @Override
    public ItemResource getResource() {
        return ItemResource.of(stack);
    }

    @Override
    public int getAmount() {
        return stack.getCount();
    }

    @Override
    public int insert(ItemResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0 || stack.isEmpty() || !resource.matches(stack)) {
            return 0;
        }
        int inserted = Math.min(amount, stack.getMaxStackSize() - stack.getCount());
        if (inserted <= 0) {
            return 0;
        }
        journal.updateSnapshots(transaction);
        stack.setCount(stack.getCount() + inserted);
        return inserted;
    }

    @Override
    public int extract(ItemResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0 || !resource.matches(stack)) {
            return 0;
        }
        int extracted = Math.min(amount, stack.getCount());
        journal.updateSnapshots(transaction);
        stack.setCount(stack.getCount() - extracted);
        return extracted;
    }

    /** The whole stack can take new components of the same item; other exchanges are refused. */
    @Override
    public int exchange(ItemResource newResource, int amount, TransactionContext transaction) {
        if (stack.isEmpty() || amount != stack.getCount() || newResource.isEmpty()
                || newResource.getItem() != stack.getItem()) {
            return 0;
        }
        journal.updateSnapshots(transaction);
        write(newResource.toStack(1), amount);
        return amount;
    }
}
