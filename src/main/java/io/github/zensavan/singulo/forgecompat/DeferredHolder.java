/*
 * Supplier of a registry value that either delegates to a Forge RegistryObject or, when made
 * through local, builds its value once from a factory. Key and holder access need the
 * RegistryObject, so they throw for local instances, while isBound always reports true for them.
 */
package io.github.zensavan.singulo.forgecompat;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryObject;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    @Nullable protected final RegistryObject<T> object;
    private final ResourceLocation id;
    @Nullable private final Supplier<? extends T> factory;
    @Nullable private T made;

    public DeferredHolder(RegistryObject<T> object) {
        this.object = object;
        id = object.getId();
        factory = null;
    }

    private DeferredHolder(ResourceLocation id, Supplier<? extends T> factory) {
        object = null;
        this.id = id;
        this.factory = factory;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <R, T extends R> DeferredHolder<R, T> local(ResourceLocation id, Supplier<? extends T> factory) {
        return (DeferredHolder) new DeferredHolder(id, factory);
    }

    @Override
    public T get() {
        // Registry-backed holders read through to RegistryObject.get on every call and cache
        // nothing here.
        if (object != null) return object.get();
        synchronized (this) {
            // Built at most once, under the holder's lock. A factory that returns null is called
            // again on the next get.
            if (made == null) made = factory.get();
            return made;
        }
    }

    public T value() { return get(); }

    public ResourceLocation getId() { return id; }

    public ResourceKey<R> getKey() {
        if (object == null) throw new IllegalStateException("No registry key: " + id);
        return object.getKey();
    }

    public boolean isBound() { return object == null || object.isPresent(); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Holder<R> asHolder() {
        if (object == null) throw new IllegalStateException("No registry holder: " + id);
        // Throws until the registry object has been registered.
        return (Holder) object.getHolder()
                .orElseThrow(() -> new IllegalStateException("Not registered yet: " + id));
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + id + "}";
    }
}
