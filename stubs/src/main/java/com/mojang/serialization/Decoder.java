// Stand-in for Mojang's DataFixerUpper Decoder; the real interface ships with the game's libraries.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.function.Function;

/** Reads a value from a serialized format. */
public interface Decoder<A> {
    /** The value read and the rest of the input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<Pair<A, T>> decode(final Dynamic<T> input) {
        return decode(input.getOps(), input.getValue());
    }

    default <T> DataResult<A> parse(final Dynamic<T> input) {
        return decode(input).map(Pair::getFirst);
    }

    default <B> Decoder<B> map(final Function<? super A, ? extends B> function) {
        final Decoder<A> self = this;
        return new Decoder<>() {
            @Override
            public <T> DataResult<Pair<B, T>> decode(final DynamicOps<T> ops, final T input) {
                return self.decode(ops, input).map(p -> Pair.of(function.apply(p.getFirst()), p.getSecond()));
            }
        };
    }

    default <B> Decoder<B> flatMap(final Function<? super A, ? extends DataResult<? extends B>> function) {
        final Decoder<A> self = this;
        return new Decoder<>() {
            @Override
            public <T> DataResult<Pair<B, T>> decode(final DynamicOps<T> ops, final T input) {
                return self.decode(ops, input).flatMap(p -> function.apply(p.getFirst())
                        .<Pair<B, T>>map(b -> Pair.of(b, p.getSecond())));
            }
        };
    }
}
