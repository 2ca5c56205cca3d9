package io.github.zensavan.singulo.api.android;

/**
 * Optional marker for shared storage.
 */
public interface AndroidSharedStorage {
    /** Returns the key identifying the shared storage. */
    long sharedStorageKey();
}
