// Stand-in for Minecraft's TypedEntityData component; the real class ships with the game.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

/** Saved data of a block entity (or entity) together with its type, carried on an item. */
public final class TypedEntityData<T> {
    private final T type;
    private final CompoundTag tag;

    private TypedEntityData(T type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    public static <T> TypedEntityData<T> of(T type, CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        return new TypedEntityData<>(type, copy);
    }

    /** The data as one tag whose {@code id} field holds the type. */
    public static <T> Codec<TypedEntityData<T>> codec(Codec<T> typeCodec) {
        return CompoundTag.CODEC.flatXmap(
                tag -> typeCodec.parse(NbtOps.INSTANCE, tag.get("id")).map(type -> of(type, tag)),
                data -> typeCodec.encodeStart(NbtOps.INSTANCE, data.type).map(id -> {
                    CompoundTag out = data.tag.copy();
                    out.put("id", id);
                    return out;
                }));
    }

    public T type() {
        return type;
    }

    /** A copy of the stored entity or block-entity data. */
    public CompoundTag copyTag() {
        return tag.copy();
    }

    public CompoundTag copyTagWithoutId() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TypedEntityData<?> data && type.equals(data.type) && tag.equals(data.tag);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + tag.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + tag;
    }
}
