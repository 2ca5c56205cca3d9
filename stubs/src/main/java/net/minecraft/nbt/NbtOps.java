// Stand-in for Minecraft's NbtOps (DynamicOps over NBT tags); the real class ships with the game.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Reads and writes NBT tags for codecs. Lists of only ints, longs or bytes become array tags, as in the game. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input) {
            case EndTag e -> outOps.empty();
            case ByteTag b -> outOps.createByte(b.value());
            case ShortTag s -> outOps.createShort(s.value());
            case IntTag i -> outOps.createInt(i.value());
            case LongTag l -> outOps.createLong(l.value());
            case FloatTag f -> outOps.createFloat(f.value());
            case DoubleTag d -> outOps.createDouble(d.value());
            case StringTag s -> outOps.createString(s.value());
            case ByteArrayTag a -> outOps.createByteList(ByteBuffer.wrap(a.getAsByteArray().clone()));
            case IntArrayTag a -> outOps.createIntList(Arrays.stream(a.getAsIntArray()));
            case LongArrayTag a -> outOps.createLongList(Arrays.stream(a.getAsLongArray()));
            case ListTag l -> convertList(outOps, l);
            case CompoundTag c -> convertMap(outOps, c);
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
    }

    @Override
    public Tag createNumeric(Number n) {
        // Keeps the boxed type of a Byte, Short, Integer, Long, Float or Double, and turns whole
        // numbers of other types into an int or long tag. The game's NbtOps makes a DoubleTag from
        // every number, so this differs for every input.
        return switch (n) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            case Double d -> DoubleTag.valueOf(d);
            default -> {
                // Other numbers (for instance from JSON) become an int when whole and in range, else a double.
                double d = n.doubleValue();
                if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                    yield IntTag.valueOf(n.intValue());
                }
                if ((n instanceof BigInteger || (n instanceof BigDecimal bd && bd.scale() <= 0)) && d == Math.rint(d)) {
                    yield LongTag.valueOf(n.longValue());
                }
                yield DoubleTag.valueOf(d);
            }
        };
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    private static List<Tag> elements(Tag list) {
        List<Tag> out = new ArrayList<>();
        switch (list) {
            case ListTag l -> out.addAll(l);
            case IntArrayTag a -> Arrays.stream(a.getAsIntArray()).forEach(v -> out.add(IntTag.valueOf(v)));
            case LongArrayTag a -> Arrays.stream(a.getAsLongArray()).forEach(v -> out.add(LongTag.valueOf(v)));
            case ByteArrayTag a -> {
                for (byte b : a.getAsByteArray()) {
                    out.add(ByteTag.valueOf(b));
                }
            }
            default -> {
            }
        }
        return out;
    }

    private static boolean isList(Tag tag) {
        return tag instanceof ListTag || tag instanceof IntArrayTag || tag instanceof LongArrayTag || tag instanceof ByteArrayTag;
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        return mergeToList(list, List.of(value));
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        if (!(list instanceof EndTag) && !isList(list)) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }
        List<Tag> all = elements(list);
        all.addAll(values);
        return DataResult.success(createList(all.stream()));
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof StringTag k)) {
            return DataResult.error(() -> "key is not a string: " + key, map);
        }
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(k.value(), value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        return DataResult.success(c.entrySet().stream().map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())));
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach(p -> {
            String key = p.getFirst().asString().orElseThrow(() -> new IllegalArgumentException("Map key is not a string: " + p.getFirst()));
            out.put(key, p.getSecond());
        });
        return out;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (!isList(input)) {
            return DataResult.error(() -> "Not a list: " + input);
        }
        return DataResult.success(elements(input).stream());
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> list = input.toList();
        if (!list.isEmpty()) {
            if (list.stream().allMatch(t -> t instanceof IntTag)) {
                return new IntArrayTag(list.stream().mapToInt(t -> ((IntTag) t).value()).toArray());
            }
            if (list.stream().allMatch(t -> t instanceof LongTag)) {
                return new LongArrayTag(list.stream().mapToLong(t -> ((LongTag) t).value()).toArray());
            }
            if (list.stream().allMatch(t -> t instanceof ByteTag)) {
                byte[] bytes = new byte[list.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = ((ByteTag) list.get(i)).value();
                }
                return new ByteArrayTag(bytes);
            }
        }
        return new ListTag(new ArrayList<>(list));
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag a ? DataResult.success(Arrays.stream(a.getAsIntArray())) : DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag a ? DataResult.success(Arrays.stream(a.getAsLongArray())) : DynamicOps.super.getLongStream(input);
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        return input instanceof ByteArrayTag a ? DataResult.success(ByteBuffer.wrap(a.getAsByteArray().clone())) : DynamicOps.super.getByteBuffer(input);
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        ByteBuffer copy = input.duplicate().clear();
        byte[] bytes = new byte[input.capacity()];
        copy.get(0, bytes, 0, bytes.length);
        return new ByteArrayTag(bytes);
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            CompoundTag out = c.copy();
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
