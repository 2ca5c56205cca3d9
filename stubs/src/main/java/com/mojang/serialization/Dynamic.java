// Stand-in for Mojang's DataFixerUpper Dynamic; the real class ships with the game's libraries.
package com.mojang.serialization;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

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

    public DataResult<String> asString() {
        return ops.getStringValue(value);
    }

    public DataResult<Boolean> asBoolean() {
        return ops.getBooleanValue(value);
    }

    public Number asNumber(final Number defaultValue) {
        return asNumber().result().orElse(defaultValue);
    }

    public int asInt(final int defaultValue) {
        return asNumber(defaultValue).intValue();
    }

    public long asLong(final long defaultValue) {
        return asNumber(defaultValue).longValue();
    }

    public float asFloat(final float defaultValue) {
        return asNumber(defaultValue).floatValue();
    }

    public double asDouble(final double defaultValue) {
        return asNumber(defaultValue).doubleValue();
    }

    public boolean asBoolean(final boolean defaultValue) {
        return asBoolean().result().orElse(defaultValue);
    }

    public String asString(final String defaultValue) {
        return asString().result().orElse(defaultValue);
    }

    public DataResult<Stream<Dynamic<T>>> asStreamOpt() {
        return ops.getStream(value).map(s -> s.map(this::createDynamic));
    }

    public <U> List<U> asList(final Function<Dynamic<T>, U> deserializer) {
        return asStreamOpt().result().orElse(Stream.empty()).map(deserializer).toList();
    }

    /** The value under the key, if this is a map holding it. */
    public DataResult<Dynamic<T>> getElement(final String key) {
        return ops.get(value, key).map(this::createDynamic);
    }

    public Dynamic<T> set(final String key, final Dynamic<?> child) {
        return new Dynamic<>(ops, ops.set(value, key, child.convert(ops).getValue()));
    }

    public Dynamic<T> remove(final String key) {
        return new Dynamic<>(ops, ops.remove(value, key));
    }

    public Dynamic<T> createDynamic(final T child) {
        return new Dynamic<>(ops, child);
    }

    public Dynamic<T> createString(final String text) {
        return createDynamic(ops.createString(text));
    }

    public Dynamic<T> createInt(final int number) {
        return createDynamic(ops.createInt(number));
    }

    public Dynamic<T> emptyMap() {
        return createDynamic(ops.emptyMap());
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
