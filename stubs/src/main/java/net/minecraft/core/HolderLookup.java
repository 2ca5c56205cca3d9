// Stand-in for Minecraft's HolderLookup (read access to registries); the real class ships with the game.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    /** One registry's entries, found by key. */
    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    /** Access to all registries by their keys. */
    interface Provider {
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys();

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.identifier()));
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }

        /** A provider over the given lookups. */
        static Provider create(Stream<? extends RegistryLookup<?>> lookups) {
            Map<ResourceKey<?>, RegistryLookup<?>> byKey = new HashMap<>();
            // A later lookup with the same key silently replaces an earlier one here, whereas the
            // game's Provider.create collects into an unmodifiable map and throws on a duplicate
            // key.
            lookups.forEach(l -> byKey.put(l.key(), l));
            return new Provider() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    return Optional.ofNullable((RegistryLookup<T>) byKey.get(key));
                }

                @Override
                @SuppressWarnings("unchecked")
                public Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
                    return byKey.keySet().stream().map(k -> (ResourceKey<? extends Registry<?>>) k);
                }
            };
        }
    }
}
