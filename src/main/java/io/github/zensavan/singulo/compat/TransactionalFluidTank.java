/*
 * Adapts a single fluid tank to the transactional resource-handler API while keeping the older
 * fill, drain and setter methods working. Transactional insert and extract record a copy of the
 * current stack in the journal before changing it. An aborted transaction puts that copy back, and
 * only the outermost commit fires the change callback. The legacy mutators throw while a
 * transaction is open, because their changes would bypass the journal and could not be rolled
 * back.
 */
package io.github.zensavan.singulo.compat;

import java.util.Objects;
import java.util.function.Predicate;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class TransactionalFluidTank extends FluidTank implements ResourceHandler<FluidResource> {
    /**
     * The snapshot is a copy of the stack, so later in-place changes to the live stack cannot
     * alter the saved state; revert simply reinstates that copy as the live stack.
     */
    private final SnapshotJournal<FluidStack> journal = new SnapshotJournal<FluidStack>() {
        @Override protected FluidStack createSnapshot() { return fluid.copy(); }
        @Override protected void revertToSnapshot(FluidStack snapshot) { fluid = snapshot; }
        @Override protected void onRootCommit(FluidStack snapshot) { onContentsChanged(); }
    };

    public TransactionalFluidTank(int capacity) { super(capacity); }
    public TransactionalFluidTank(int capacity, Predicate<FluidStack> validator) { super(capacity, validator); }

    /**
     * The tank exposes exactly one slot, so any index other than 0 throws
     * IndexOutOfBoundsException.
     */
    private void checkIndex(int index) { Objects.checkIndex(index, 1); }
    private void requireNoTransaction() {
        if (journal.isInTransaction()) throw new IllegalStateException("Legacy fluid mutation during a transaction");
    }

    @Override public int size() { return 1; }
    @Override public FluidResource getResource(int index) { checkIndex(index); return FluidResource.of(fluid); }
    @Override public long getAmountAsLong(int index) { checkIndex(index); return fluid.getAmount(); }
    /**
     * An empty resource reports the full capacity, a valid fluid reports the full capacity, and a
     * fluid the validator rejects reports 0.
     */
    @Override public long getCapacityAsLong(int index, FluidResource resource) { checkIndex(index); return resource.isEmpty() || isValid(index, resource) ? getCapacity() : 0; }
    /**
     * The validator is asked with a one-unit stack, so it judges fluid type and data, never
     * amount.
     */
    @Override public boolean isValid(int index, FluidResource resource) { checkIndex(index); return !resource.isEmpty() && isFluidValid(resource.toStack(1)); }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        checkIndex(index);
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        // A tank already holding a different fluid accepts nothing, and neither does a fluid the
        // validator rejects.
        if (!isValid(index, resource) || !fluid.isEmpty() && !resource.matches(fluid)) return 0;
        // Free space is clamped at zero in case the stored amount exceeds capacity; e.g. capacity
        // 1000 holding 800 with a request of 500 inserts 200.
        int inserted = Math.min(amount, Math.max(0, getCapacity() - fluid.getAmount()));
        if (inserted > 0) {
            // The snapshot must be taken before the assignment so revert restores the pre-insert
            // stack; when nothing moves, the journal is not touched at all.
            journal.updateSnapshots(transaction);
            fluid = resource.toStack(fluid.getAmount() + inserted);
        }
        return inserted;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        checkIndex(index);
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        if (!resource.matches(fluid)) return 0;
        // E.g. 300 stored with a request of 500 extracts 300.
        int extracted = Math.min(amount, fluid.getAmount());
        if (extracted > 0) {
            journal.updateSnapshots(transaction);
            fluid = resource.toStack(fluid.getAmount() - extracted);
        }
        return extracted;
    }

    /**
     * Simulated fill and drain only read state, so they stay allowed inside a transaction;
     * executing ones throw.
     */
    @Override public int fill(FluidStack resource, FluidAction action) { if (action.execute()) requireNoTransaction(); return super.fill(resource, action); }
    @Override public FluidStack drain(int maxDrain, FluidAction action) { if (action.execute()) requireNoTransaction(); return super.drain(maxDrain, action); }
    @Override public void setFluid(FluidStack stack) { requireNoTransaction(); super.setFluid(stack); }
    @Override public TransactionalFluidTank setCapacity(int capacity) { requireNoTransaction(); super.setCapacity(capacity); return this; }
    @Override public TransactionalFluidTank setValidator(Predicate<FluidStack> validator) { requireNoTransaction(); super.setValidator(validator); return this; }
}
