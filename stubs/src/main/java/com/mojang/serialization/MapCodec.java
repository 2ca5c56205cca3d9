// Stand-in for Mojang's DataFixerUpper MapCodec; the real class ships with the game's libraries.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Encodes and decodes a value as a set of fields in a map. */
public abstract class MapCodec<A> implements MapEncoder<A>, MapDecoder<A> {

    @Override
    public abstract <T> Stream<T> keys(DynamicOps<T> ops);

    @Override
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    @Override
    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    /**
     * This stub always returns a map builder. DataFixerUpper returns a compressed, list-based
     * builder when ops.compressMaps() is true.
     */
    public <T> RecordBuilder<T> compressedBuilder(final DynamicOps<T> ops) {
        return ops.mapBuilder();
    }

    /** This map codec as a codec of a whole map value. */
    public Codec<A> codec() {
        final MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final A input, final DynamicOps<T> ops, final T prefix) {
                return self.encode(input, ops, self.compressedBuilder(ops)).build(prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(final DynamicOps<T> ops, final T input) {
                // This stub always reads the input as a map, even for formats whose compressMaps()
                // is true.
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(r -> Pair.of(r, input));
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    /** The field of a record builder, read from an object with the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(final Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public MapCodec<A> fieldOf(final String name) {
        return codec().fieldOf(name);
    }

    public <S> MapCodec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        final MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return self.keys(ops);
            }

            @Override
            public <T> DataResult<S> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> RecordBuilder<T> encode(final S input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override
            public String toString() {
                return self + "[xmapped]";
            }
        };
    }

    /**
     * This stub returns the same codec unchanged. DataFixerUpper gives back a codec whose results
     * carry a stable lifecycle.
     */
    public MapCodec<A> stable() {
        return this;
    }

    // --- factories -----------------------------------------------------------------------------

    public static <A> MapCodec<A> of(final MapEncoder<A> encoder, final MapDecoder<A> decoder) {
        return of(encoder, decoder, () -> "MapCodec[" + encoder + " " + decoder + "]");
    }

    public static <A> MapCodec<A> of(final MapEncoder<A> encoder, final MapDecoder<A> decoder, final Supplier<String> name) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return Stream.concat(encoder.keys(ops), decoder.keys(ops)).distinct();
            }

            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> RecordBuilder<T> encode(final A input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                return name.get();
            }
        };
    }

    /** Reads no field and always gives the value; writes nothing. */
    public static <A> MapCodec<A> unit(final A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(final Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return Stream.empty();
            }

            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> RecordBuilder<T> encode(final A input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return prefix;
            }

            @Override
            public String toString() {
                return "UnitMapCodec[" + value.get() + "]";
            }
        };
    }

    /**
     * A codec whose whole input is a map, used as a map codec: it reads every field of the map and
     * writes its own fields into the builder.
     */
    public static <A> MapCodec<A> assumeMapUnsafe(final Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                // This stub never checks ops.compressMaps() and declares no keys. DataFixerUpper
                // handles compressed formats separately here.
                return Stream.empty();
            }

            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                return codec.parse(ops, ops.createMap(input.entries()));
            }

            @Override
            public <T> RecordBuilder<T> encode(final A input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                final DataResult<T> encoded = codec.encodeStart(ops, input);
                final DataResult<MapLike<T>> map = encoded.flatMap(ops::getMap);
                map.resultOrPartial().ifPresent(m -> m.entries().forEach(e -> prefix.add(e.getFirst(), e.getSecond())));
                return prefix.withErrorsFrom(map);
            }

            @Override
            public String toString() {
                return "AssumeMap[" + codec + "]";
            }
        };
    }

    /** One named field holding a value of the codec. */
    static <A> MapCodec<A> field(final String name, final Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                final T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input);
                }
                return codec.parse(ops, value).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> RecordBuilder<T> encode(final A input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return prefix.add(name, codec.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + codec + "]";
            }
        };
    }

    /** One named field that may be absent; with lenient, a field that fails counts as absent. */
    static <A> MapCodec<Optional<A>> optionalField(final String name, final Codec<A> codec, final boolean lenient) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<Optional<A>> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                final T value = input.get(name);
                if (value == null) {
                    return DataResult.success(Optional.empty());
                }
                final DataResult<A> parsed = codec.parse(ops, value);
                if (parsed.isError() && lenient) {
                    return DataResult.success(Optional.empty());
                }
                return parsed.map(Optional::of).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> RecordBuilder<T> encode(final Optional<A> input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, codec.encodeStart(ops, input.get())) : prefix;
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + codec + "]";
            }
        };
    }

    /** A type written under the key, and the fields of that type's map codec beside it. */
    static <K, V> MapCodec<V> dispatch(final String typeKey, final Codec<K> keyCodec,
            final Function<? super V, ? extends K> type, final Function<? super K, ? extends MapCodec<? extends V>> codec) {
        return partialDispatch(typeKey, keyCodec, v -> DataResult.success(type.apply(v)), k -> DataResult.success(codec.apply(k)));
    }

    static <K, V> MapCodec<V> partialDispatch(final String typeKey, final Codec<K> keyCodec,
            final Function<? super V, ? extends DataResult<? extends K>> type,
            final Function<? super K, ? extends DataResult<? extends MapCodec<? extends V>>> codec) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return Stream.of(ops.createString(typeKey));
            }

            @Override
            public <T> DataResult<V> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                final T typeValue = input.get(typeKey);
                if (typeValue == null) {
                    return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                }
                return keyCodec.parse(ops, typeValue).flatMap(k -> codec.apply(k).<MapCodec<? extends V>>map(c -> c)
                        .flatMap(c -> c.decode(ops, input).<V>map(v -> v)));
            }

            @Override
            public <T> RecordBuilder<T> encode(final V input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                final DataResult<? extends K> key = type.apply(input);
                if (key.result().isEmpty()) {
                    return prefix.withErrorsFrom(key);
                }
                final DataResult<? extends MapCodec<? extends V>> valueCodec = codec.apply(key.result().get());
                if (valueCodec.result().isEmpty()) {
                    return prefix.withErrorsFrom(valueCodec);
                }
                prefix.add(typeKey, keyCodec.encodeStart(ops, key.result().get()));
                return encodeWith(valueCodec.result().get(), input, ops, prefix);
            }

            @SuppressWarnings("unchecked")
            private <T, E extends V> RecordBuilder<T> encodeWith(final MapCodec<E> valueCodec, final V input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return valueCodec.encode((E) input, ops, prefix);
            }

            @Override
            public String toString() {
                return "KeyDispatchCodec[" + keyCodec + "]";
            }
        };
    }

    @Override
    public String toString() {
        return "MapCodec";
    }

}
