// Stand-in for NeoForge's SimpleEnergyHandler; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer.energy;

import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** An int energy buffer with insert and extract rate limits, rolled back with its transaction. */
public class SimpleEnergyHandler implements EnergyHandler {
    protected int energy;
    protected int capacity;
    protected int maxInsert;
    protected int maxExtract;

    private final SnapshotJournal<Integer> journal = new SnapshotJournal<>() {
        @Override
        protected Integer createSnapshot() {
            return energy;
        }

        @Override
        protected void revertToSnapshot(Integer snapshot) {
            energy = snapshot;
        }

        @Override
        protected void onRootCommit(Integer originalState) {
            if (originalState != energy) {
                onEnergyChanged(originalState);
            }
        }
    };

    public SimpleEnergyHandler(int capacity) {
        this(capacity, capacity, capacity);
    }

    public SimpleEnergyHandler(int capacity, int maxTransfer) {
        this(capacity, maxTransfer, maxTransfer);
    }

    public SimpleEnergyHandler(int capacity, int maxInsert, int maxExtract) {
        this(capacity, maxInsert, maxExtract, 0);
    }

    public SimpleEnergyHandler(int capacity, int maxInsert, int maxExtract, int energy) {
        this.capacity = capacity;
        this.maxInsert = maxInsert;
        this.maxExtract = maxExtract;
        this.energy = Math.max(0, Math.min(capacity, energy));
    }

    /** Called after a change, outside any transaction, with the amount from before it. */
    protected void onEnergyChanged(int previousAmount) {
    }

    /** Sets the stored amount outside a transaction. */
    public void set(int amount) {
        int previous = energy;
        energy = amount;
        if (previous != amount) {
            onEnergyChanged(previous);
        }
    }

    @Override
    public long getAmountAsLong() {
        return energy;
    }

    @Override
    public long getCapacityAsLong() {
        return capacity;
    }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonNegative(amount);
        int inserted = Math.max(0, Math.min(amount, Math.min(maxInsert, capacity - energy)));
        if (inserted > 0) {
            journal.updateSnapshots(transaction);
            energy += inserted;
        }
        return inserted;
    }

    @Override
    public int extract(int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonNegative(amount);
        int extracted = Math.max(0, Math.min(amount, Math.min(maxExtract, energy)));
        if (extracted > 0) {
            journal.updateSnapshots(transaction);
            energy -= extracted;
        }
        return extracted;
    }
}
