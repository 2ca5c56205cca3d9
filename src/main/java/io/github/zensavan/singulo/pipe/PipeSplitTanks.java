/*
 * Deprecated empty marker interface; it declares no methods.
 */
package io.github.zensavan.singulo.pipe;

@Deprecated
public interface PipeSplitTanks {
}
