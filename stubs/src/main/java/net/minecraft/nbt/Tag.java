// Stand-in for Minecraft's Tag (an NBT value); the real class ships with the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/** An NBT value. The as-getters answer empty when the value is of another kind. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    Tag copy();

    /** Writes the payload (without type id or name) in the binary NBT format. */
    void write(DataOutput out) throws IOException;

    default Optional<String> asString() {
        return Optional.empty();
    }

    default Optional<Number> asNumber() {
        return Optional.empty();
    }

    default Optional<Byte> asByte() {
        return asNumber().map(Number::byteValue);
    }

    default Optional<Short> asShort() {
        return asNumber().map(Number::shortValue);
    }

    default Optional<Integer> asInt() {
        return asNumber().map(Number::intValue);
    }

    default Optional<Long> asLong() {
        return asNumber().map(Number::longValue);
    }

    default Optional<Float> asFloat() {
        return asNumber().map(Number::floatValue);
    }

    default Optional<Double> asDouble() {
        return asNumber().map(Number::doubleValue);
    }

    default Optional<Boolean> asBoolean() {
        return asByte().map(b -> b != 0);
    }

    default Optional<CompoundTag> asCompound() {
        return this instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    default Optional<ListTag> asList() {
        return this instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    default Optional<int[]> asIntArray() {
        return this instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty();
    }

    default Optional<long[]> asLongArray() {
        return this instanceof LongArrayTag t ? Optional.of(t.getAsLongArray()) : Optional.empty();
    }
}
