// Stand-in for Minecraft's NbtUtils (NBT helpers for block states and UUIDs); the real class ships with the game.
package net.minecraft.nbt;

import java.util.Map;
import java.util.UUID;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** A block state as {Name: "ns:id", Properties: {name: value, ...}}. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                props.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            }
            tag.put("Properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** Reads a state written by {@link #writeBlockState}; an unknown block gives air. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
        if (id == null) {
            return Blocks.AIR.defaultBlockState();
        }
        var holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        CompoundTag props = tag.getCompoundOrEmpty("Properties");
        for (String name : props.keySet()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property != null) {
                state = setValue(state, property, props.getStringOr(name, ""));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String valueName) {
        // An unparseable value leaves the state unchanged without a word, where the game also logs
        // a warning about the property it could not read.
        return property.getValue(valueName).map(v -> state.setValue(property, v)).orElse(state);
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.size() != 4) {
            throw new IllegalArgumentException("Expected UUID as an int array of length 4, got " + tag);
        }
        return UUIDUtil.uuidFromIntArray(array.getAsIntArray());
    }
}
