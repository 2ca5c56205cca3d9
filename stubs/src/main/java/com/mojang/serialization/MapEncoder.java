// Stand-in for Mojang's DataFixerUpper MapEncoder; the real interface ships with the game's libraries.
package com.mojang.serialization;

import java.util.stream.Stream;

/** Writes a value as fields of a map. */
public interface MapEncoder<A> {
    <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    /** The keys this encoder writes. */
    <T> Stream<T> keys(DynamicOps<T> ops);
}
