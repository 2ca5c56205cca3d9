// Stand-in for Minecraft's ValueOutput; the real interface ships with the game.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CompoundTag;

import org.jspecify.annotations.Nullable;

/** Where an object writes its saved fields. */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, @Nullable T value);

    <T> void store(MapCodec<T> codec, T value);

    /** Writes every entry of the tag at this level (the form the project's entities use). */
    void store(CompoundTag tag);

    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);

    void putShort(String key, short value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    ValueOutput child(String key);

    ValueOutputList childrenList(String key);

    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    void discard(String key);

    boolean isEmpty();

    /** A list of child objects. */
    interface ValueOutputList {
        ValueOutput addChild();

        void discardLast();

        boolean isEmpty();
    }

    /** A list of values written through one codec. */
    interface TypedOutputList<T> {
        void add(T value);

        boolean isEmpty();
    }
}
