// Stand-in for NeoForge's TransactionContext; the real interface ships with NeoForge.
package net.neoforged.neoforge.transfer.transaction;

/** An open transaction as seen by the handlers that take part in it. */
public interface TransactionContext {
    /** 0 for a root transaction, one more for each nesting level. */
    int depth();
}
