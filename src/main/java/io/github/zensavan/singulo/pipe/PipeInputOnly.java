/*
 * Empty marker interface; it declares no methods of its own.
 */
package io.github.zensavan.singulo.pipe;

public interface PipeInputOnly {
}
