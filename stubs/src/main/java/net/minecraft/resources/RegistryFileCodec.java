// Stand-in for Minecraft's RegistryFileCodec (a registry entry by name, or inline); the real class ships with the game.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

/**
 * Writes a registered holder as its id, and a direct one inline with the element codec. Reading an id
 * needs registry-aware ops ({@link RegistryOps}).
 */
public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;
    private final boolean allowInline;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec, boolean allowInline) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
        this.allowInline = allowInline;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return create(registryKey, elementCodec, true);
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec,
            boolean allowInline) {
        return new RegistryFileCodec<>(registryKey, elementCodec, allowInline);
    }

    /**
     * A registered holder is written as its id with any ops here, while the game writes the id
     * only under RegistryOps and inlines the value otherwise.
     */
    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        Optional<ResourceKey<E>> key = input.unwrapKey();
        if (key.isPresent()) {
            return Identifier.CODEC.encode(key.get().identifier(), ops, prefix);
        }
        if (!allowInline) {
            return DataResult.error(() -> "Can't inline a value of " + registryKey.identifier());
        }
        return elementCodec.encode(input.value(), ops, prefix);
    }

    /**
     * Without RegistryOps the game always decodes inline, but here a string input is an error, and
     * so is a malformed id, which the game would try inline.
     */
    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        Optional<String> name = ops.getStringValue(input).result();
        if (name.isEmpty()) {
            if (!allowInline) {
                return DataResult.error(() -> "Inline definitions not allowed here");
            }
            return elementCodec.decode(ops, input).map(p -> Pair.of(Holder.direct(p.getFirst()), p.getSecond()));
        }
        Identifier id = Identifier.tryParse(name.get());
        if (id == null) {
            return DataResult.error(() -> "Not a valid id: " + name.get());
        }
        if (!(ops instanceof RegistryOps<T> registryOps)) {
            return DataResult.error(() -> "Can't look up " + id + " without registry access");
        }
        Optional<HolderGetter<E>> getter = registryOps.getter(registryKey);
        if (getter.isEmpty()) {
            return DataResult.error(() -> "Registry does not exist: " + registryKey.identifier());
        }
        Optional<Holder.Reference<E>> holder = getter.get().get(ResourceKey.create(registryKey, id));
        return holder.<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, ops.empty())))
                .orElseGet(() -> DataResult.error(() -> "Failed to get element " + id));
    }

    @Override
    public String toString() {
        return "RegistryFileCodec[" + registryKey.identifier() + "]";
    }
}
