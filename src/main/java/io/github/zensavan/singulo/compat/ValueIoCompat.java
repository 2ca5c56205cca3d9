/*
 * Bridges the ValueInput/ValueOutput save API and code that reads and writes CompoundTags. read
 * decodes the whole input map as one CompoundTag and falls back to an empty tag. write passes a
 * legacy writer through a write-only MapCodec, which runs the writer against a fresh tag and
 * copies each top-level entry into the output.
 */
package io.github.zensavan.singulo.compat;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ValueIoCompat {
    private ValueIoCompat() {}

    /**
     * assumeMapUnsafe lets the compound codec read the input's fields as one map; a missing or
     * failed read yields an empty tag rather than null.
     */
    public static CompoundTag read(ValueInput input) { return input.read(MapCodec.assumeMapUnsafe(CompoundTag.CODEC)).orElseGet(CompoundTag::new); }

    // Runs a legacy NBT writer and copies the resulting entries into the output's record builder.
    private static final MapCodec<BiConsumer<CompoundTag, HolderLookup.Provider>> WRITER =
        new MapCodec<>() {
            // The codec advertises no keys and always fails to decode, because it exists only for
            // storing.
            @Override public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.empty(); }
            @Override public <T> DataResult<BiConsumer<CompoundTag, HolderLookup.Provider>> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.error(() -> "Write-only legacy save bridge"); }
            @Override public <T> RecordBuilder<T> encode(BiConsumer<CompoundTag, HolderLookup.Provider> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                // The writer needs a HolderLookup.Provider, which is only reachable when the ops
                // are RegistryOps backed by a HolderLookupAdapter; any other output throws.
                if (!(ops instanceof RegistryOps<T> registryOps) || !(registryOps.lookupProvider instanceof RegistryOps.HolderLookupAdapter lookups)) throw new IllegalStateException("Singulo persistence requires a registry-aware value output");
                CompoundTag tag = new CompoundTag(); input.accept(tag, lookups.lookupProvider);
                // Each NBT value is converted into the output's own format, and the entries are
                // added at top level rather than nested under a key.
                for (var entry : tag.entrySet()) prefix.add(entry.getKey(), NbtOps.INSTANCE.convertTo(ops, entry.getValue()));
                return prefix;
            }
        };

    public static void write(ValueOutput output, BiConsumer<CompoundTag, HolderLookup.Provider> writer) { output.store(WRITER, writer); }
}
