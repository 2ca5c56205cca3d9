// Stand-in for Mojang's DataFixerUpper Encoder; the real interface ships with the game's libraries.
package com.mojang.serialization;

import java.util.function.Function;

/** Writes a value into a serialized format. */
public interface Encoder<A> {
    /** Encodes the input and merges it into the prefix. */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final A input) {
        return encode(input, ops, ops.empty());
    }

    default <B> Encoder<B> comap(final Function<? super B, ? extends A> function) {
        final Encoder<A> self = this;
        return new Encoder<>() {
            @Override
            public <T> DataResult<T> encode(final B input, final DynamicOps<T> ops, final T prefix) {
                return self.encode(function.apply(input), ops, prefix);
            }
        };
    }

    default <B> Encoder<B> flatComap(final Function<? super B, ? extends DataResult<? extends A>> function) {
        final Encoder<A> self = this;
        return new Encoder<>() {
            @Override
            public <T> DataResult<T> encode(final B input, final DynamicOps<T> ops, final T prefix) {
                return function.apply(input).<A>map(a -> a).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }
}
