// Stand-in for NeoForge's DeferredHolder; the real class ships with NeoForge.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/** A registry entry that exists once its register event has fired. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final Identifier id;
    private @Nullable T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return new DeferredHolder<>(registryKey, id);
    }

    /** Called when the entry is created. */
    void bind(T created) {
        this.value = created;
    }

    /** The entry; fails before its register event has fired. */
    @Override
    public T get() {
        // Only bind sets the value. The real holder looks its key up in the registry, so a holder
        // from create for an entry registered elsewhere resolves there but still throws here.
        if (value == null) {
            throw new NullPointerException("Registry entry not present yet: " + id);
        }
        return value;
    }

    public T value() {
        return get();
    }

    public boolean isBound() {
        return value != null;
    }

    public Identifier getId() {
        return id;
    }

    public ResourceKey<R> getKey() {
        return ResourceKey.create(registryKey, id);
    }

    public ResourceKey<? extends Registry<R>> getRegistryKey() {
        return registryKey;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DeferredHolder<?, ?> that && that.registryKey.equals(registryKey) && that.id.equals(id);
    }

    @Override
    public int hashCode() {
        return 31 * registryKey.hashCode() + id.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + id + "}";
    }
}
