// Stand-in for Minecraft's TagValueInput; the real class ships with the game.
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

/** A value input reading a CompoundTag. */
public class TagValueInput implements ValueInput {
    private final ProblemReporter problems;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problems, HolderLookup.Provider lookup, DynamicOps<Tag> ops,
            CompoundTag input) {
        this.problems = problems;
        this.lookup = lookup;
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problems, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(problems, lookup, RegistryOps.create(NbtOps.INSTANCE, lookup), tag);
    }

    /**
     * Children share this reporter as it is; Minecraft gives each child a reporter scoped to its
     * field path.
     */
    private ValueInput wrap(CompoundTag tag) {
        return new TagValueInput(problems, lookup, ops, tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        // Decode failures go unreported in this stub; Minecraft's TagValueInput reports them to
        // the problem reporter before giving empty.
        return input.read(key, codec, ops);
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        return input.read(codec, ops);
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(this::wrap);
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return wrap(input.getCompoundOrEmpty(key));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return input.getList(key).map(this::children);
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return children(input.getListOrEmpty(key));
    }

    private ValueInputList children(ListTag list) {
        List<ValueInput> out = new ArrayList<>();
        for (Tag tag : list) {
            if (tag instanceof CompoundTag compound) {
                out.add(wrap(compound));
            }
        }
        return new ValueInputList() {
            @Override
            public Iterator<ValueInput> iterator() {
                return out.iterator();
            }

            @Override
            public boolean isEmpty() {
                return out.isEmpty();
            }

            @Override
            public Stream<ValueInput> stream() {
                return out.stream();
            }
        };
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(list -> typed(list, codec));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return typed(input.getListOrEmpty(key), codec);
    }

    private <T> TypedInputList<T> typed(ListTag list, Codec<T> codec) {
        List<T> out = new ArrayList<>();
        for (Tag tag : list) {
            // Elements the codec fails on are dropped silently here; Minecraft also reports each
            // such failure to the problem reporter.
            codec.parse(ops, tag).result().ifPresent(out::add);
        }
        return new TypedInputList<>() {
            @Override
            public Iterator<T> iterator() {
                return out.iterator();
            }

            @Override
            public boolean isEmpty() {
                return out.isEmpty();
            }

            @Override
            public Stream<T> stream() {
                return out.stream();
            }
        };
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return input.getBooleanOr(key, fallback);
    }

    @Override
    public byte getByteOr(String key, byte fallback) {
        return input.getByteOr(key, fallback);
    }

    @Override
    public int getShortOr(String key, short fallback) {
        return input.getShortOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return input.getInt(key);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return input.getLong(key);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return input.getLongOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return input.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return input.getDoubleOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return input.getString(key);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return input.getStringOr(key, fallback);
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return input.getIntArray(key);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }
}
