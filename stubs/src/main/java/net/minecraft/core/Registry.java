// Stand-in for Minecraft's Registry (named, numbered entries of one kind); the real class ships with the game.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jspecify.annotations.Nullable;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    @Nullable T getValue(@Nullable Identifier id);

    @Nullable T getValue(@Nullable ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(Identifier id);

    @Nullable Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(@Nullable T value);

    @Nullable T byId(int id);

    boolean containsKey(Identifier id);

    boolean containsKey(ResourceKey<T> key);

    Set<Identifier> keySet();

    Set<ResourceKey<T>> registryKeySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    int size();

    Holder<T> wrapAsHolder(T value);

    Optional<Holder.Reference<T>> get(int id);

    /** Adds an entry; the stand-in's registering path (the real game writes through WritableRegistry). */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    /** Binds a tag to the given entries (the stand-in has no data packs). */
    void bindTag(TagKey<T> tag, List<T> values);

    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    default Optional<T> getOptional(@Nullable Identifier id) {
        return Optional.ofNullable(id == null ? null : get(id).map(Holder.Reference::value).orElse(null));
    }

    default Optional<T> getOptional(@Nullable ResourceKey<T> key) {
        return key == null ? Optional.empty() : get(key).map(Holder.Reference::value);
    }

    default Stream<T> stream() {
        return entrySet().stream().map(Map.Entry::getValue);
    }

    default Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> get(id).map(Holder.Reference::value)
                        .map(com.mojang.serialization.DataResult::success)
                        .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                value -> {
                    // With a default id, an unregistered value encodes as that default's id,
                    // because getKey falls back to it; without one this throws, where the game's
                    // codec returns an error result for an unregistered value.
                    Identifier id = getKey(value);
                    if (id == null) {
                        throw new IllegalStateException("Unregistered entry in " + key() + ": " + value);
                    }
                    return id;
                });
    }

    default Codec<Holder<T>> holderByNameCodec() {
        return byNameCodec().xmap(this::wrapAsHolder, Holder::value);
    }

    static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        return register(registry, Identifier.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.register(key, value);
    }
}
