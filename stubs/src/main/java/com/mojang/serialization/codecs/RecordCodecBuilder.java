// Stand-in for Mojang's DataFixerUpper RecordCodecBuilder; the real class ships with the game's libraries.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function10;
import com.mojang.datafixers.util.Function11;
import com.mojang.datafixers.util.Function12;
import com.mojang.datafixers.util.Function13;
import com.mojang.datafixers.util.Function14;
import com.mojang.datafixers.util.Function15;
import com.mojang.datafixers.util.Function16;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Builds a codec for a record-like object from its fields: each field is a {@link MapCodec} with
 * a getter, and a constructor joins the decoded fields.
 *
 * <p>Use: {@code RecordCodecBuilder.create(i -> i.group(A.fieldOf("a").forGetter(R::a), ...).apply(i, R::new))}.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final FieldEncoder<O> encoder;
    private final FieldDecoder<F> decoder;
    private final KeySource keys;

    private RecordCodecBuilder(final Function<O, F> getter, final FieldEncoder<O> encoder, final FieldDecoder<F> decoder, final KeySource keys) {
        this.getter = getter;
        this.encoder = encoder;
        this.decoder = decoder;
        this.keys = keys;
    }

    /** Writes the fields of an object. */
    private interface FieldEncoder<O> {
        <T> RecordBuilder<T> encode(O object, DynamicOps<T> ops, RecordBuilder<T> prefix);
    }

    /** Reads one value from the fields of a map. */
    private interface FieldDecoder<F> {
        <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input);
    }

    /** The keys written and read. */
    private interface KeySource {
        <T> Stream<T> keys(DynamicOps<T> ops);
    }

    /** One field: read with the map codec, written from the object through the getter. */
    public static <O, F> RecordCodecBuilder<O, F> of(final Function<O, F> getter, final MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, new FieldEncoder<>() {
            @Override
            public <T> RecordBuilder<T> encode(final O object, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return codec.encode(getter.apply(object), ops, prefix);
            }
        }, codec::decode, codec::keys);
    }

    public static <O, F> RecordCodecBuilder<O, F> of(final Function<O, F> getter, final String name, final Codec<F> fieldCodec) {
        return of(getter, fieldCodec.fieldOf(name));
    }

    /** A constant: reads and writes nothing. */
    public static <O, F> RecordCodecBuilder<O, F> point(final F value) {
        return new RecordCodecBuilder<>(o -> value, new FieldEncoder<>() {
            @Override
            public <T> RecordBuilder<T> encode(final O object, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return prefix;
            }
        }, new FieldDecoder<>() {
            @Override
            public <T> DataResult<F> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                return DataResult.success(value);
            }
        }, new KeySource() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return Stream.empty();
            }
        });
    }

    public static <O> Instance<O> instance() {
        return new Instance<>();
    }

    /** A codec of whole maps, built by the function. */
    public static <O> Codec<O> create(final Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return build(builder.apply(instance())).codec();
    }

    public static <O> MapCodec<O> mapCodec(final Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return build(builder.apply(instance()));
    }

    public static <O> MapCodec<O> build(final RecordCodecBuilder<O, O> builder) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return builder.keys.keys(ops);
            }

            @Override
            public <T> DataResult<O> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                return builder.decoder.decode(ops, input);
            }

            @Override
            public <T> RecordBuilder<T> encode(final O input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return builder.encoder.encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                // This stub always gives the fixed name "RecordCodec", whereas the library's
                // record codec puts its decoder inside the brackets of "RecordCodec[...]".
                return "RecordCodec";
            }
        };
    }

    /** The joined builder: every part decoded, then the constructor applied. */
    @SuppressWarnings("unchecked")
    private static <O, R> RecordCodecBuilder<O, R> join(final List<RecordCodecBuilder<O, ?>> parts, final Function<Object[], R> constructor) {
        return new RecordCodecBuilder<>(o -> {
            throw new UnsupportedOperationException("A joined record builder has no getter");
        }, new FieldEncoder<>() {
            @Override
            public <T> RecordBuilder<T> encode(final O object, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                RecordBuilder<T> builder = prefix;
                for (final RecordCodecBuilder<O, ?> part : parts) {
                    builder = part.encoder.encode(object, ops, builder);
                }
                return builder;
            }
        }, new FieldDecoder<>() {
            @Override
            public <T> DataResult<R> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                final Object[] values = new Object[parts.size()];
                final List<String> errors = new ArrayList<>();
                for (int i = 0; i < values.length; i++) {
                    final DataResult<?> result = parts.get(i).decoder.decode(ops, input);
                    final int index = i;
                    result.error().ifPresent(e -> errors.add(e.message()));
                    result.resultOrPartial().ifPresent(v -> values[index] = v);
                }
                // Here any failing field gives a bare error with no partial record, and the
                // constructor is not called. The library's record decoding keeps partial field
                // values instead, so it can return an error that still carries a partial record.
                if (!errors.isEmpty()) {
                    return DataResult.error(() -> String.join("; ", errors));
                }
                // The success here ignores the lifecycles of the field results, whereas the
                // library combines them, so a deprecated field there makes the decoded record
                // deprecated too.
                return DataResult.success(constructor.apply(values));
            }
        }, new KeySource() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return parts.stream().flatMap(p -> p.keys.keys(ops));
            }
        });
    }

    /** The place where fields are grouped and joined. */
    public static final class Instance<O> {
        /**
         * This stub's instance offers only point and group. The library's instance also has
         * stable, deprecated, ap and map, among others.
         */
        Instance() {
        }

        public <A> RecordCodecBuilder<O, A> point(final A value) {
            return RecordCodecBuilder.point(value);
        }

        public <F1> P1<O, F1> group(final RecordCodecBuilder<O, F1> b1) {
            return new P1<>(List.of(b1));
        }

        public <F1, F2> P2<O, F1, F2> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2) {
            return new P2<>(List.of(b1, b2));
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3) {
            return new P3<>(List.of(b1, b2, b3));
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4) {
            return new P4<>(List.of(b1, b2, b3, b4));
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5) {
            return new P5<>(List.of(b1, b2, b3, b4, b5));
        }

        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6) {
            return new P6<>(List.of(b1, b2, b3, b4, b5, b6));
        }

        public <F1, F2, F3, F4, F5, F6, F7> P7<O, F1, F2, F3, F4, F5, F6, F7> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6, final RecordCodecBuilder<O, F7> b7) {
            return new P7<>(List.of(b1, b2, b3, b4, b5, b6, b7));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8> P8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6, final RecordCodecBuilder<O, F7> b7, final RecordCodecBuilder<O, F8> b8) {
            return new P8<>(List.of(b1, b2, b3, b4, b5, b6, b7, b8));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9> P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6, final RecordCodecBuilder<O, F7> b7, final RecordCodecBuilder<O, F8> b8, final RecordCodecBuilder<O, F9> b9) {
            return new P9<>(List.of(b1, b2, b3, b4, b5, b6, b7, b8, b9));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6, final RecordCodecBuilder<O, F7> b7, final RecordCodecBuilder<O, F8> b8, final RecordCodecBuilder<O, F9> b9, final RecordCodecBuilder<O, F10> b10) {
            return new P10<>(List.of(b1, b2, b3, b4, b5, b6, b7, b8, b9, b10));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> P11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6, final RecordCodecBuilder<O, F7> b7, final RecordCodecBuilder<O, F8> b8, final RecordCodecBuilder<O, F9> b9, final RecordCodecBuilder<O, F10> b10, final RecordCodecBuilder<O, F11> b11) {
            return new P11<>(List.of(b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> P12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6, final RecordCodecBuilder<O, F7> b7, final RecordCodecBuilder<O, F8> b8, final RecordCodecBuilder<O, F9> b9, final RecordCodecBuilder<O, F10> b10, final RecordCodecBuilder<O, F11> b11, final RecordCodecBuilder<O, F12> b12) {
            return new P12<>(List.of(b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> P13<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6, final RecordCodecBuilder<O, F7> b7, final RecordCodecBuilder<O, F8> b8, final RecordCodecBuilder<O, F9> b9, final RecordCodecBuilder<O, F10> b10, final RecordCodecBuilder<O, F11> b11, final RecordCodecBuilder<O, F12> b12, final RecordCodecBuilder<O, F13> b13) {
            return new P13<>(List.of(b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> P14<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6, final RecordCodecBuilder<O, F7> b7, final RecordCodecBuilder<O, F8> b8, final RecordCodecBuilder<O, F9> b9, final RecordCodecBuilder<O, F10> b10, final RecordCodecBuilder<O, F11> b11, final RecordCodecBuilder<O, F12> b12, final RecordCodecBuilder<O, F13> b13, final RecordCodecBuilder<O, F14> b14) {
            return new P14<>(List.of(b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> P15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6, final RecordCodecBuilder<O, F7> b7, final RecordCodecBuilder<O, F8> b8, final RecordCodecBuilder<O, F9> b9, final RecordCodecBuilder<O, F10> b10, final RecordCodecBuilder<O, F11> b11, final RecordCodecBuilder<O, F12> b12, final RecordCodecBuilder<O, F13> b13, final RecordCodecBuilder<O, F14> b14, final RecordCodecBuilder<O, F15> b15) {
            return new P15<>(List.of(b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> P16<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> group(final RecordCodecBuilder<O, F1> b1, final RecordCodecBuilder<O, F2> b2, final RecordCodecBuilder<O, F3> b3, final RecordCodecBuilder<O, F4> b4, final RecordCodecBuilder<O, F5> b5, final RecordCodecBuilder<O, F6> b6, final RecordCodecBuilder<O, F7> b7, final RecordCodecBuilder<O, F8> b8, final RecordCodecBuilder<O, F9> b9, final RecordCodecBuilder<O, F10> b10, final RecordCodecBuilder<O, F11> b11, final RecordCodecBuilder<O, F12> b12, final RecordCodecBuilder<O, F13> b13, final RecordCodecBuilder<O, F14> b14, final RecordCodecBuilder<O, F15> b15, final RecordCodecBuilder<O, F16> b16) {
            return new P16<>(List.of(b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16));
        }
    }

    /** 1 grouped field. */
    public static final class P1<O, F1> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P1(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        /**
         * The instance argument is ignored here and in every other apply of this stub. In the
         * library, the products combine their fields through that applicative instance.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function<F1, R> function) {
            return join(parts, v -> function.apply((F1) v[0]));
        }
    }

    /** 2 grouped fields. */
    public static final class P2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P2(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final BiFunction<F1, F2, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1]));
        }
    }

    /** 3 grouped fields. */
    public static final class P3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P3(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function3<F1, F2, F3, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2]));
        }
    }

    /** 4 grouped fields. */
    public static final class P4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P4(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function4<F1, F2, F3, F4, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }
    }

    /** 5 grouped fields. */
    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P5(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function5<F1, F2, F3, F4, F5, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]));
        }
    }

    /** 6 grouped fields. */
    public static final class P6<O, F1, F2, F3, F4, F5, F6> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P6(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function6<F1, F2, F3, F4, F5, F6, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]));
        }
    }

    /** 7 grouped fields. */
    public static final class P7<O, F1, F2, F3, F4, F5, F6, F7> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P7(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function7<F1, F2, F3, F4, F5, F6, F7, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6]));
        }
    }

    /** 8 grouped fields. */
    public static final class P8<O, F1, F2, F3, F4, F5, F6, F7, F8> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P8(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function8<F1, F2, F3, F4, F5, F6, F7, F8, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7]));
        }
    }

    /** 9 grouped fields. */
    public static final class P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P9(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8]));
        }
    }

    /** 10 grouped fields. */
    public static final class P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P10(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function10<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9]));
        }
    }

    /** 11 grouped fields. */
    public static final class P11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P11(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function11<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10]));
        }
    }

    /** 12 grouped fields. */
    public static final class P12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P12(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function12<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11]));
        }
    }

    /** 13 grouped fields. */
    public static final class P13<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P13(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function13<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12]));
        }
    }

    /** 14 grouped fields. */
    public static final class P14<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P14(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function14<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12], (F14) v[13]));
        }
    }

    /** 15 grouped fields. */
    public static final class P15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P15(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function15<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12], (F14) v[13], (F15) v[14]));
        }
    }

    /** 16 grouped fields. */
    public static final class P16<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P16(final List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(final Instance<O> instance, final Function16<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16, R> function) {
            return join(parts, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12], (F14) v[13], (F15) v[14], (F16) v[15]));
        }
    }
}
