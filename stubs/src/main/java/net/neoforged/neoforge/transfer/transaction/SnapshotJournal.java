// Stand-in for NeoForge's SnapshotJournal; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer.transaction;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Records a snapshot of some state the first time it changes in each open transaction, and puts
 * it back when that transaction is rolled back.
 */
public abstract class SnapshotJournal<T> {
    private final Map<Transaction, T> snapshots = new IdentityHashMap<>();
    private final Transaction.Participant participant = this::onClose;

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    /** Called after the root transaction committed, with the state from before it. */
    protected void onRootCommit(T originalState) {
    }

    /** Called when a snapshot is no longer needed. */
    protected void releaseSnapshot(T snapshot) {
    }

    /** Call before changing the state inside transaction. */
    public void updateSnapshots(TransactionContext transaction) {
        Transaction tx = (Transaction) transaction;
        if (!snapshots.containsKey(tx)) {
            snapshots.put(tx, createSnapshot());
            tx.enlist(participant);
        }
    }

    /** Whether this journal holds a snapshot for an open transaction. */
    public boolean isInTransaction() {
        return !snapshots.isEmpty();
    }

    private @Nullable Runnable onClose(Transaction tx, boolean committed) {
        T snapshot = snapshots.remove(tx);
        if (snapshot == null) {
            return null;
        }
        if (!committed) {
            revertToSnapshot(snapshot);
            releaseSnapshot(snapshot);
            return null;
        }
        Transaction parent = tx.parent();
        if (parent == null) {
            return () -> {
                onRootCommit(snapshot);
                releaseSnapshot(snapshot);
            };
        }
        if (snapshots.containsKey(parent)) {
            releaseSnapshot(snapshot);
        } else {
            snapshots.put(parent, snapshot);
            parent.enlist(participant);
        }
        return null;
    }
}
