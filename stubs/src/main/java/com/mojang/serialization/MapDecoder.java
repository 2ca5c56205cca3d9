// Stand-in for Mojang's DataFixerUpper MapDecoder; the real interface ships with the game's libraries.
package com.mojang.serialization;

import java.util.stream.Stream;

/** Reads a value from fields of a map. */
public interface MapDecoder<A> {
    <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /** The keys this decoder reads. */
    <T> Stream<T> keys(DynamicOps<T> ops);
}
