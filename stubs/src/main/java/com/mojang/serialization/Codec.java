// Stand-in for Mojang's DataFixerUpper Codec; the real interface ships with the game's libraries.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.datafixers.util.Unit;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Encodes and decodes values of one type to and from any {@link DynamicOps} format. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    // --- building ------------------------------------------------------------------------------

    static <A> Codec<A> of(final Encoder<A> encoder, final Decoder<A> decoder) {
        return of(encoder, decoder, "Codec[" + encoder + " " + decoder + "]");
    }

    static <A> Codec<A> of(final Encoder<A> encoder, final Decoder<A> decoder, final String name) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final A input, final DynamicOps<T> ops, final T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(final DynamicOps<T> ops, final T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    static <A> MapCodec<A> of(final MapEncoder<A> encoder, final MapDecoder<A> decoder) {
        return MapCodec.of(encoder, decoder);
    }

    /** Always decodes to the value and encodes nothing. */
    static <A> Codec<A> unit(final A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(final Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    static <E> Codec<List<E>> list(final Codec<E> elementCodec) {
        return list(elementCodec, 0, Integer.MAX_VALUE);
    }

    static <E> Codec<List<E>> list(final Codec<E> elementCodec, final int minSize, final int maxSize) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final List<E> input, final DynamicOps<T> ops, final T prefix) {
                if (input.size() < minSize || input.size() > maxSize) {
                    return DataResult.error(() -> "List size " + input.size() + " outside of range [" + minSize + "-" + maxSize + "]");
                }
                final ListBuilder<T> builder = ops.listBuilder();
                for (final E element : input) {
                    builder.add(elementCodec.encodeStart(ops, element));
                }
                return builder.build(prefix);
            }

            @Override
            public <T> DataResult<Pair<List<E>, T>> decode(final DynamicOps<T> ops, final T input) {
                return ops.getStream(input).flatMap(stream -> {
                    final List<E> read = new ArrayList<>();
                    final List<String> errors = new ArrayList<>();
                    stream.forEach(element -> {
                        final DataResult<E> result = elementCodec.parse(ops, element);
                        result.error().ifPresent(e -> errors.add(e.message()));
                        result.resultOrPartial().ifPresent(read::add);
                    });
                    if (read.size() < minSize || read.size() > maxSize) {
                        return DataResult.error(() -> "List size " + read.size() + " outside of range [" + minSize + "-" + maxSize + "]");
                    }
                    final Pair<List<E>, T> pair = Pair.of(List.copyOf(read), input);
                    if (!errors.isEmpty()) {
                        return DataResult.error(() -> String.join("; ", errors), pair);
                    }
                    return DataResult.success(pair);
                });
            }

            @Override
            public String toString() {
                return "ListCodec[" + elementCodec + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(final Codec<K> keyCodec, final Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final Map<K, V> input, final DynamicOps<T> ops, final T prefix) {
                final RecordBuilder<T> builder = ops.mapBuilder();
                for (final Map.Entry<K, V> entry : input.entrySet()) {
                    builder.add(keyCodec.encodeStart(ops, entry.getKey()), elementCodec.encodeStart(ops, entry.getValue()));
                }
                return builder.build(prefix);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(final DynamicOps<T> ops, final T input) {
                return ops.getMap(input).flatMap(map -> {
                    final Map<K, V> read = new LinkedHashMap<>();
                    final List<String> errors = new ArrayList<>();
                    map.entries().forEach(entry -> {
                        final DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        final DataResult<V> value = elementCodec.parse(ops, entry.getSecond());
                        final DataResult<Pair<K, V>> both = key.apply2(Pair::of, value);
                        both.error().ifPresent(e -> errors.add(e.message()));
                        both.resultOrPartial().ifPresent(p -> read.put(p.getFirst(), p.getSecond()));
                    });
                    final Pair<Map<K, V>, T> pair = Pair.of(Map.copyOf(read), input);
                    if (!errors.isEmpty()) {
                        return DataResult.error(() -> String.join("; ", errors), pair);
                    }
                    return DataResult.success(pair);
                });
            }

            @Override
            public String toString() {
                return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
            }
        };
    }

    /** The first codec if it reads the input, otherwise the second. */
    static <F, S> Codec<Either<F, S>> either(final Codec<F> first, final Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final Either<F, S> input, final DynamicOps<T> ops, final T prefix) {
                return input.map(l -> first.encode(l, ops, prefix), r -> second.encode(r, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(final DynamicOps<T> ops, final T input) {
                final DataResult<Pair<Either<F, S>, T>> left = first.decode(ops, input)
                        .map(p -> Pair.of(Either.<F, S>left(p.getFirst()), p.getSecond()));
                if (left.isSuccess()) {
                    return left;
                }
                final DataResult<Pair<Either<F, S>, T>> right = second.decode(ops, input)
                        .map(p -> Pair.of(Either.<F, S>right(p.getFirst()), p.getSecond()));
                if (right.isSuccess()) {
                    return right;
                }
                return left.apply2((l, r) -> r, right);
            }

            @Override
            public String toString() {
                return "EitherCodec[" + first + ", " + second + "]";
            }
        };
    }

    /** Encodes with the primary codec; decodes with the primary, else the alternative. */
    static <T> Codec<T> withAlternative(final Codec<T> primary, final Codec<? extends T> alternative) {
        return either(primary, alternative).xmap(e -> e.map(Function.<T>identity(), Function.<T>identity()), Either::left);
    }

    // --- ranges --------------------------------------------------------------------------------

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(final N min, final N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    static Codec<Integer> intRange(final int min, final int max) {
        final Function<Integer, DataResult<Integer>> check = checkRange(min, max);
        return INT.flatXmap(check, check);
    }

    static Codec<String> string(final int minSize, final int maxSize) {
        return STRING.validate(value -> value.length() >= minSize && value.length() <= maxSize
                ? DataResult.success(value)
                : DataResult.error(() -> "String \"" + value + "\" length outside of range [" + minSize + "-" + maxSize + "]"));
    }

    // --- primitives ----------------------------------------------------------------------------

    private static <A> Codec<A> primitive(final String name, final PrimitiveReader<A> reader, final PrimitiveWriter<A> writer) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final A input, final DynamicOps<T> ops, final T prefix) {
                return ops.mergeToPrimitive(prefix, writer.write(ops, input));
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(final DynamicOps<T> ops, final T input) {
                return reader.read(ops, input).map(r -> Pair.of(r, ops.empty()));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** Reads one primitive. */
    interface PrimitiveReader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    /** Writes one primitive. */
    interface PrimitiveWriter<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    Codec<Boolean> BOOL = primitive("Bool", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<Boolean> read(final DynamicOps<T> ops, final T input) {
            return ops.getBooleanValue(input);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final Boolean value) {
            return ops.createBoolean(value);
        }
    });

    Codec<Byte> BYTE = primitive("Byte", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<Byte> read(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::byteValue);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final Byte value) {
            return ops.createByte(value);
        }
    });

    Codec<Short> SHORT = primitive("Short", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<Short> read(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::shortValue);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final Short value) {
            return ops.createShort(value);
        }
    });

    Codec<Integer> INT = primitive("Int", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<Integer> read(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final Integer value) {
            return ops.createInt(value);
        }
    });

    Codec<Long> LONG = primitive("Long", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<Long> read(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final Long value) {
            return ops.createLong(value);
        }
    });

    Codec<Float> FLOAT = primitive("Float", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<Float> read(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final Float value) {
            return ops.createFloat(value);
        }
    });

    Codec<Double> DOUBLE = primitive("Double", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<Double> read(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final Double value) {
            return ops.createDouble(value);
        }
    });

    Codec<String> STRING = primitive("String", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<String> read(final DynamicOps<T> ops, final T input) {
            return ops.getStringValue(input);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final String value) {
            return ops.createString(value);
        }
    });

    Codec<ByteBuffer> BYTE_BUFFER = primitive("ByteBuffer", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<ByteBuffer> read(final DynamicOps<T> ops, final T input) {
            return ops.getByteBuffer(input);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final ByteBuffer value) {
            return ops.createByteList(value);
        }
    });

    Codec<IntStream> INT_STREAM = primitive("IntStream", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<IntStream> read(final DynamicOps<T> ops, final T input) {
            return ops.getIntStream(input);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final IntStream value) {
            return ops.createIntList(value);
        }
    });

    Codec<LongStream> LONG_STREAM = primitive("LongStream", new PrimitiveReader<>() {
        @Override
        public <T> DataResult<LongStream> read(final DynamicOps<T> ops, final T input) {
            return ops.getLongStream(input);
        }
    }, new PrimitiveWriter<>() {
        @Override
        public <T> T write(final DynamicOps<T> ops, final LongStream value) {
            return ops.createLongList(value);
        }
    });

    /** Any input, kept as it is in its own format. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(final DynamicOps<T> ops, final T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(final Dynamic<?> input, final DynamicOps<T> ops, final T prefix) {
            final T value = input.convert(ops).getValue();
            if (Objects.equals(value, ops.emptyMap())) {
                return DataResult.success(prefix);
            }
            return ops.getMap(value).<DataResult<T>>map(map -> ops.mergeToMap(prefix, map))
                    .result().orElseGet(() -> ops.mergeToPrimitive(prefix, value));
        }

        @Override
        public String toString() {
            return "passthrough";
        }
    };

    MapCodec<Unit> EMPTY = MapCodec.unit(Unit.INSTANCE);

    // --- transforming --------------------------------------------------------------------------

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        return of(comap(from), map(to), toString() + "[xmapped]");
    }

    default <S> Codec<S> comapFlatMap(final Function<? super A, ? extends DataResult<? extends S>> to, final Function<? super S, ? extends A> from) {
        return of(comap(from), flatMap(to), toString() + "[comapFlatMapped]");
    }

    default <S> Codec<S> flatXmap(final Function<? super A, ? extends DataResult<? extends S>> to, final Function<? super S, ? extends DataResult<? extends A>> from) {
        return of(flatComap(from), flatMap(to), toString() + "[flatXmapped]");
    }

    /** Checks each value both ways; a failed check is an error. */
    default Codec<A> validate(final Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    default MapCodec<A> fieldOf(final String name) {
        return MapCodec.field(name, this);
    }

    /** An absent field is an empty optional; a present field that fails is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(final String name) {
        return MapCodec.optionalField(name, this, false);
    }

    /** An absent field is the default; the default is not written. */
    default MapCodec<A> optionalFieldOf(final String name, final A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /**
     * Gives back this same codec and leaves lifecycles untouched in this stub, unlike
     * DataFixerUpper, where stable() returns a copy whose results are marked with
     * Lifecycle.stable().
     */
    default Codec<A> stable() {
        return this;
    }

    // --- dispatch ------------------------------------------------------------------------------

    /** A value whose type (this codec) is written under "type", and whose fields follow. */
    default <E> Codec<E> dispatch(final Function<? super E, ? extends A> type, final Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    default <E> Codec<E> dispatch(final String typeKey, final Function<? super E, ? extends A> type, final Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }

    default <E> MapCodec<E> dispatchMap(final String typeKey, final Function<? super E, ? extends A> type, final Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return MapCodec.dispatch(typeKey, this, type, codec);
    }
}
