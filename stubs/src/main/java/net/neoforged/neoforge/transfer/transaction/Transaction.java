// Stand-in for NeoForge's Transaction; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A root or nested transaction on the current thread. Closing without {@link #commit()} rolls back
 * every change the enlisted journals recorded; committing a nested one hands them to its parent, and
 * committing the root makes them final.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<Deque<Transaction>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final @Nullable Transaction parent;
    private final int depth;
    private final List<Participant> participants = new ArrayList<>();
    private boolean closed;

    private Transaction(@Nullable Transaction parent) {
        this.parent = parent;
        this.depth = parent == null ? 0 : parent.depth + 1;
    }

    /** Opens a root transaction; fails if one is already open on this thread. */
    public static Transaction openRoot() {
        if (!OPEN.get().isEmpty()) {
            throw new IllegalStateException("A transaction is already open on this thread");
        }
        return push(new Transaction(null));
    }

    /** Opens a transaction nested in parent, or a root one when parent is null. */
    public static Transaction open(@Nullable TransactionContext parent) {
        if (parent == null) {
            return openRoot();
        }
        Transaction outer = (Transaction) parent;
        if (OPEN.get().peek() != outer) {
            throw new IllegalStateException("Nested transactions must be opened on the innermost open transaction");
        }
        return push(new Transaction(outer));
    }

    private static Transaction push(Transaction transaction) {
        OPEN.get().push(transaction);
        return transaction;
    }

    @Override
    public int depth() {
        return depth;
    }

    @Nullable Transaction parent() {
        return parent;
    }

    void enlist(Participant participant) {
        checkOpen();
        participants.add(participant);
    }

    /** Keeps the changes made in this transaction and closes it. */
    public void commit() {
        finish(true);
    }

    /** Rolls back the changes made in this transaction unless it was committed. */
    @Override
    public void close() {
        if (!closed) {
            finish(false);
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Transaction already closed");
        }
    }

    private void finish(boolean committed) {
        checkOpen();
        if (OPEN.get().peek() != this) {
            throw new IllegalStateException("Close the nested transactions first");
        }
        closed = true;
        OPEN.get().pop();
        List<Runnable> afterRoot = new ArrayList<>();
        for (int i = participants.size() - 1; i >= 0; i--) {
            Runnable after = participants.get(i).onClose(this, committed);
            if (after != null) {
                afterRoot.add(after);
            }
        }
        for (int i = afterRoot.size() - 1; i >= 0; i--) {
            afterRoot.get(i).run();
        }
    }

    /** A journal taking part in a transaction. */
    interface Participant {
        /** Returns an action to run once the root has closed, or null. */
        @Nullable Runnable onClose(Transaction transaction, boolean committed);
    }
}
