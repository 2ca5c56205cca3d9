// Stand-in for Mojang's DataFixerUpper Dynamic; the real class ships with the game's libraries.
package com.mojang.serialization;

import java.util.Objects;

/** A value together with the format ({@link DynamicOps}) it is written in. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(final DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(final DynamicOps<T> ops, final T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <U> Dynamic<U> convert(final DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, convert(ops, outOps, value));
    }

    @SuppressWarnings("unchecked")
    public static <S, T> T convert(final DynamicOps<S> inOps, final DynamicOps<T> outOps, final S input) {
        if (Objects.equals(inOps, outOps)) {
            return (T) input;
        }
        return inOps.convertTo(outOps, input);
    }

    public DataResult<Number> asNumber() {
        return ops.getNumberValue(value);
    }

    public Dynamic<T> set(final String key, final Dynamic<?> child) {
        return new Dynamic<>(ops, ops.set(value, key, child.convert(ops).getValue()));
    }

    public Dynamic<T> remove(final String key) {
        return new Dynamic<>(ops, ops.remove(value, key));
    }

    public <A> DataResult<A> read(final Decoder<A> decoder) {
        return decoder.parse(ops, value);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Dynamic<?> other && Objects.equals(ops, other.ops) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    @Override
    public String toString() {
        return ops + " " + value;
    }
}
