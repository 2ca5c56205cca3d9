package io.github.zensavan.singulo.api.android;

import java.util.Map;

/**
 * Storage for chemicals keyed by chemical id.
 *
 * <p>Every mutation reports the amount actually inserted or extracted.
 */
public interface AndroidChemicalStorage {
    long amount(String chemicalId);

    /**
     * Returns the amount actually inserted, which can be less than the amount requested.
     */
    long insert(String chemicalId, long amount, boolean simulate);

    long extract(String chemicalId, long amount, boolean simulate);

    Map<String, Long> contents();
}
