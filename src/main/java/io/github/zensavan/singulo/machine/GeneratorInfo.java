package io.github.zensavan.singulo.machine;

/** Gives access to a generator's synced values. */
public interface GeneratorInfo {
    /**
     * Implementations return the values they share for syncing.
     */
    SyncedInts syncData();
}
