// Stand-in for Minecraft's DataComponentPatch (component changes against defaults); the real class ships with the game.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/**
 * Changes to a default component set: a value sets a component, an empty optional removes it. Saved as a
 * map from component id to value, with removals as {@code "!id": {}}; components without a codec are
 * not saved.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(DataComponentPatch input, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : input.map.entrySet()) {
                DataComponentType<?> type = e.getKey();
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null || type.codec() == null) {
                    continue;
                }
                if (e.getValue().isEmpty()) {
                    out.put(ops.createString("!" + id), ops.emptyMap());
                    continue;
                }
                DataResult<T> value = encodeValue(type, e.getValue().get(), ops);
                if (value.result().isEmpty()) {
                    return DataResult.error(() -> "Failed to encode component " + id);
                }
                out.put(ops.createString(id.toString()), value.result().get());
            }
            return ops.mergeToPrimitive(prefix, ops.createMap(out));
        }

        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            Optional<List<Pair<T, T>>> entries = ops.getMapValues(input).result().map(s -> s.toList());
            if (entries.isEmpty()) {
                return DataResult.error(() -> "Not a component map: " + input);
            }
            Builder builder = builder();
            for (Pair<T, T> entry : entries.get()) {
                String key = ops.getStringValue(entry.getFirst()).result().orElse("");
                boolean removed = key.startsWith("!");
                Identifier id = Identifier.tryParse(removed ? key.substring(1) : key);
                DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                if (type == null) {
                    return DataResult.error(() -> "Unknown component type: " + key);
                }
                if (removed) {
                    builder.remove(type);
                } else {
                    DataResult<?> value = decodeInto(builder, type, ops, entry.getSecond());
                    if (value.result().isEmpty()) {
                        return DataResult.error(() -> "Failed to decode component " + key);
                    }
                }
            }
            return DataResult.success(Pair.of(builder.build(), ops.empty()));
        }
    };

    /**
     * Unlike the game, which writes each changed component with that kind's own network codec,
     * this stub sends the whole patch through CODEC with registry access, so a component whose
     * kind has no save codec is dropped from the packet, just as it is when saving.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        return type.codecOrThrow().encodeStart(ops, (V) value);
    }

    private static <T, V> DataResult<V> decodeInto(Builder builder, DataComponentType<V> type, DynamicOps<T> ops, T value) {
        if (type.codec() == null) {
            return DataResult.error(() -> "Component is not persistent: " + type);
        }
        DataResult<V> result = type.codecOrThrow().parse(ops, value);
        result.result().ifPresent(v -> builder.set(type, v));
        return result;
    }

    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The change for {@code type}: null when unchanged, empty when removed. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableSet(map.entrySet());
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch other && map.equals(other.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        map.forEach((type, value) -> parts.add(value.isPresent() ? type + "=>" + value.get() : "!" + type));
        return "{" + String.join(", ", parts) + "}";
    }

    /** Collects changes. */
    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }
}
