// Stand-in for Minecraft's ByteBufCodecs; the real class ships with the game.
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

/** Stream codecs for plain values, collections, and values carried by a {@link Codec}. */
public final class ByteBufCodecs {
    public static final int MAX_STRING_LENGTH = 32767;

    private ByteBufCodecs() {
    }

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    public static final StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);

    public static final StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);

    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);

    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);

    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);

    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);

    /** A compound tag, every tag type kept. */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = new StreamCodec<>() {
        @Override
        public CompoundTag decode(final ByteBuf buffer) {
            // Reads the stub's typed tree and converts it to NBT. The game reads binary NBT under
            // a byte quota, which this lacks, and throws Netty's DecoderException for a tag that
            // is not a compound, where this throws IllegalStateException.
            final Tag tag = WireOps.INSTANCE.convertTo(NbtOps.INSTANCE, WireOps.read(buffer));
            if (tag instanceof CompoundTag compound) {
                return compound;
            }
            throw new IllegalStateException("Expected a compound tag, got " + tag);
        }

        @Override
        public void encode(final ByteBuf buffer, final CompoundTag value) {
            // Sends the tag as the stub's typed tree, not as the binary NBT the game writes, so
            // the bytes differ from the game's.
            WireOps.write(buffer, NbtOps.INSTANCE.convertTo(WireOps.INSTANCE, value));
        }
    };

    public static StreamCodec<ByteBuf, String> stringUtf8(final int maxLength) {
        return StreamCodec.of((buf, text) -> Utf8String.write(buf, text, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    /** A value carried through its codec, with registry access from the buffer. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(final Codec<T> codec) {
        return new StreamCodec<>() {
            @Override
            public T decode(final RegistryFriendlyByteBuf buffer) {
                // The game runs the codec through NBT ops with this registry context and sends
                // binary NBT. This stub runs it through WireOps instead, and a failure throws
                // IllegalStateException where the game throws Netty's DecoderException or
                // EncoderException.
                final DynamicOps<Object> ops = buffer.registryAccess().createSerializationContext(WireOps.INSTANCE);
                return codec.parse(ops, WireOps.read(buffer)).getOrThrow(message -> new IllegalStateException("Failed to decode: " + message));
            }

            @Override
            public void encode(final RegistryFriendlyByteBuf buffer, final T value) {
                final DynamicOps<Object> ops = buffer.registryAccess().createSerializationContext(WireOps.INSTANCE);
                WireOps.write(buffer, codec.encodeStart(ops, value).getOrThrow(message -> new IllegalStateException("Failed to encode " + value + ": " + message)));
            }
        };
    }

    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(final StreamCodec<B, V> codec) {
        return new StreamCodec<>() {
            @Override
            public Optional<V> decode(final B buffer) {
                return buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty();
            }

            @Override
            public void encode(final B buffer, final Optional<V> value) {
                buffer.writeBoolean(value.isPresent());
                value.ifPresent(v -> codec.encode(buffer, v));
            }
        };
    }

    private static int readCount(final ByteBuf buffer, final int maxSize) {
        final int count = VarInt.read(buffer);
        if (count > maxSize) {
            throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        }
        return count;
    }

    private static void writeCount(final ByteBuf buffer, final int count, final int maxSize) {
        if (count > maxSize) {
            throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        }
        VarInt.write(buffer, count);
    }

    /** A count, then each element. */
    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            final IntFunction<C> factory, final StreamCodec<? super B, V> codec, final int maxSize) {
        return new StreamCodec<>() {
            @Override
            public C decode(final B buffer) {
                final int count = readCount(buffer, maxSize);
                final C result = factory.apply(Math.min(count, 65536));
                for (int i = 0; i < count; i++) {
                    result.add(codec.decode(buffer));
                }
                return result;
            }

            @Override
            public void encode(final B buffer, final C value) {
                writeCount(buffer, value.size(), maxSize);
                for (final V element : value) {
                    codec.encode(buffer, element);
                }
            }
        };
    }

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            final IntFunction<C> factory, final StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(final int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    /**
     * A plain tree of typed values (the numbers keep their width) that any {@link DynamicOps}
     * format converts to and from, written to the buffer with a type byte before each value.
     */
    static final class WireOps implements DynamicOps<Object> {
        static final WireOps INSTANCE = new WireOps();
        private static final Object EMPTY = new Object() {
            @Override
            public String toString() {
                return "empty";
            }
        };

        private WireOps() {
        }

        /** A list of values. */
        record WList(List<Object> values) {
        }

        /** A map of keys to values, in order. */
        record WMap(Map<Object, Object> values) {
        }

        @Override
        public Object empty() {
            return EMPTY;
        }

        @Override
        public <U> U convertTo(final DynamicOps<U> outOps, final Object input) {
            return switch (input) {
                case Byte b -> outOps.createByte(b);
                case Short s -> outOps.createShort(s);
                case Integer i -> outOps.createInt(i);
                case Long l -> outOps.createLong(l);
                case Float f -> outOps.createFloat(f);
                case Double d -> outOps.createDouble(d);
                case Number n -> outOps.createNumeric(n);
                case String s -> outOps.createString(s);
                case byte[] bytes -> outOps.createByteList(ByteBuffer.wrap(bytes));
                case int[] ints -> outOps.createIntList(IntStream.of(ints));
                case long[] longs -> outOps.createLongList(LongStream.of(longs));
                case WList list -> convertList(outOps, list);
                case WMap map -> convertMap(outOps, map);
                default -> outOps.empty();
            };
        }

        @Override
        public DataResult<Number> getNumberValue(final Object input) {
            return input instanceof Number n ? DataResult.success(n) : DataResult.error(() -> "Not a number: " + input);
        }

        @Override
        public Object createNumeric(final Number i) {
            return i;
        }

        @Override
        public Object createByte(final byte value) {
            return value;
        }

        @Override
        public Object createShort(final short value) {
            return value;
        }

        @Override
        public Object createInt(final int value) {
            return value;
        }

        @Override
        public Object createLong(final long value) {
            return value;
        }

        @Override
        public Object createFloat(final float value) {
            return value;
        }

        @Override
        public Object createDouble(final double value) {
            return value;
        }

        @Override
        public DataResult<String> getStringValue(final Object input) {
            return input instanceof String s ? DataResult.success(s) : DataResult.error(() -> "Not a string: " + input);
        }

        @Override
        public Object createString(final String value) {
            return value;
        }

        @Override
        public DataResult<Object> mergeToList(final Object list, final Object value) {
            if (list == EMPTY) {
                final List<Object> values = new ArrayList<>();
                values.add(value);
                return DataResult.success(new WList(values));
            }
            if (list instanceof WList(List<Object> values)) {
                final List<Object> copy = new ArrayList<>(values);
                copy.add(value);
                return DataResult.success(new WList(copy));
            }
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }

        @Override
        public DataResult<Object> mergeToMap(final Object map, final Object key, final Object value) {
            final Map<Object, Object> copy = new LinkedHashMap<>();
            if (map instanceof WMap(Map<Object, Object> values)) {
                copy.putAll(values);
            } else if (map != EMPTY) {
                return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
            }
            copy.put(key, value);
            return DataResult.success(new WMap(copy));
        }

        @Override
        public DataResult<Stream<Pair<Object, Object>>> getMapValues(final Object input) {
            if (input instanceof WMap(Map<Object, Object> values)) {
                return DataResult.success(values.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
            }
            return DataResult.error(() -> "Not a map: " + input);
        }

        @Override
        public Object createMap(final Stream<Pair<Object, Object>> map) {
            final Map<Object, Object> values = new LinkedHashMap<>();
            map.forEach(p -> values.put(p.getFirst(), p.getSecond()));
            return new WMap(values);
        }

        @Override
        public DataResult<Stream<Object>> getStream(final Object input) {
            return switch (input) {
                case WList(List<Object> values) -> DataResult.success(values.stream());
                case byte[] bytes -> DataResult.success(IntStream.range(0, bytes.length).mapToObj(i -> (Object) bytes[i]));
                case int[] ints -> DataResult.success(IntStream.of(ints).boxed().map(i -> (Object) i));
                case long[] longs -> DataResult.success(LongStream.of(longs).boxed().map(l -> (Object) l));
                default -> DataResult.error(() -> "Not a list: " + input);
            };
        }

        @Override
        public Object createList(final Stream<Object> input) {
            return new WList(new ArrayList<>(input.toList()));
        }

        @Override
        public DataResult<ByteBuffer> getByteBuffer(final Object input) {
            return input instanceof byte[] bytes ? DataResult.success(ByteBuffer.wrap(bytes)) : DynamicOps.super.getByteBuffer(input);
        }

        @Override
        public Object createByteList(final ByteBuffer input) {
            final byte[] bytes = new byte[input.remaining()];
            input.duplicate().get(bytes);
            return bytes;
        }

        @Override
        public DataResult<IntStream> getIntStream(final Object input) {
            return input instanceof int[] ints ? DataResult.success(IntStream.of(ints)) : DynamicOps.super.getIntStream(input);
        }

        @Override
        public Object createIntList(final IntStream input) {
            return input.toArray();
        }

        @Override
        public DataResult<LongStream> getLongStream(final Object input) {
            return input instanceof long[] longs ? DataResult.success(LongStream.of(longs)) : DynamicOps.super.getLongStream(input);
        }

        @Override
        public Object createLongList(final LongStream input) {
            return input.toArray();
        }

        @Override
        public Object remove(final Object input, final String key) {
            if (input instanceof WMap(Map<Object, Object> values)) {
                final Map<Object, Object> copy = new LinkedHashMap<>(values);
                copy.remove(key);
                return new WMap(copy);
            }
            return input;
        }

        @Override
        public String toString() {
            return "Wire";
        }

        /**
         * Type bytes 0 to 6, 11 and 12 match NBT tag ids, but strings, lists, maps and byte arrays
         * use 7, 8, 9 and 10 here, where NBT uses 8, 9, 10 and 7. A map key here is any value
         * written with its own type byte, while NBT compound keys are always strings.
         */
        static void write(final ByteBuf buffer, final Object value) {
            switch (value) {
                case Byte b -> buffer.writeByte(1).writeByte(b);
                case Short s -> buffer.writeByte(2).writeShort(s);
                case Integer i -> buffer.writeByte(3).writeInt(i);
                case Long l -> buffer.writeByte(4).writeLong(l);
                case Float f -> buffer.writeByte(5).writeFloat(f);
                case Double d -> buffer.writeByte(6).writeDouble(d);
                case Number n -> buffer.writeByte(6).writeDouble(n.doubleValue());
                case String s -> {
                    buffer.writeByte(7);
                    // Strings go through Utf8String with a cap of Integer.MAX_VALUE / 3. NBT
                    // writes modified UTF-8 behind an unsigned 16-bit length, so it refuses
                    // strings over 65535 encoded bytes.
                    Utf8String.write(buffer, s, Integer.MAX_VALUE / 3);
                }
                case WList(List<Object> values) -> {
                    buffer.writeByte(8);
                    VarInt.write(buffer, values.size());
                    values.forEach(v -> write(buffer, v));
                }
                case WMap(Map<Object, Object> values) -> {
                    buffer.writeByte(9);
                    VarInt.write(buffer, values.size());
                    values.forEach((k, v) -> {
                        write(buffer, k);
                        write(buffer, v);
                    });
                }
                case byte[] bytes -> {
                    buffer.writeByte(10);
                    VarInt.write(buffer, bytes.length);
                    buffer.writeBytes(bytes);
                }
                case int[] ints -> {
                    buffer.writeByte(11);
                    VarInt.write(buffer, ints.length);
                    Arrays.stream(ints).forEach(buffer::writeInt);
                }
                case long[] longs -> {
                    buffer.writeByte(12);
                    VarInt.write(buffer, longs.length);
                    Arrays.stream(longs).forEach(buffer::writeLong);
                }
                default -> buffer.writeByte(0);
            }
        }

        static Object read(final ByteBuf buffer) {
            final int type = buffer.readByte();
            return switch (type) {
                case 0 -> EMPTY;
                case 1 -> buffer.readByte();
                case 2 -> buffer.readShort();
                case 3 -> buffer.readInt();
                case 4 -> buffer.readLong();
                case 5 -> buffer.readFloat();
                case 6 -> buffer.readDouble();
                case 7 -> Utf8String.read(buffer, Integer.MAX_VALUE / 3);
                case 8 -> {
                    final int size = VarInt.read(buffer);
                    final List<Object> values = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        values.add(read(buffer));
                    }
                    yield new WList(values);
                }
                case 9 -> {
                    final int size = VarInt.read(buffer);
                    final Map<Object, Object> values = new LinkedHashMap<>();
                    for (int i = 0; i < size; i++) {
                        final Object key = read(buffer);
                        values.put(key, read(buffer));
                    }
                    yield new WMap(values);
                }
                case 10 -> {
                    // Array lengths are used as read, with no quota. The game's NBT reader charges
                    // each array's size against its byte quota before allocating.
                    final byte[] bytes = new byte[VarInt.read(buffer)];
                    buffer.readBytes(bytes);
                    yield bytes;
                }
                case 11 -> {
                    final int[] ints = new int[VarInt.read(buffer)];
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = buffer.readInt();
                    }
                    yield ints;
                }
                case 12 -> {
                    final long[] longs = new long[VarInt.read(buffer)];
                    for (int i = 0; i < longs.length; i++) {
                        longs[i] = buffer.readLong();
                    }
                    yield longs;
                }
                default -> throw new IllegalStateException("Unknown wire value type " + type);
            };
        }

    }
}
