package io.github.zensavan.singulo.forgecompat;

import com.mojang.datafixers.util.Either;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderOwner;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.RegistryObject;

/**
 * A {@link Holder} over a {@link RegistryObject}, resolved lazily.
 *
 * <p>Holds nothing cached: {@link #isBound} reports the object's presence, and
 * the registry holder is looked up from the {@link RegistryObject} at call time.
 */
final class LazyHolder<T> implements Holder<T> {

    private final RegistryObject<T> object;

    LazyHolder(RegistryObject<T> object) {
        this.object = object;
    }

    /** The registry holder, resolved at call time; throws if not registered yet. */
    private Holder<T> ref() {
        // Fails with the object's id, so lookups before registration report which object was
        // missing.
        return object.getHolder()
                .orElseThrow(() -> new IllegalStateException("Not registered yet: " + object.getId()));
    }

    @Override
    public T value() {
        // Goes through the RegistryObject, not ref().
        return object.get();
    }

    /** Unwrapped value, same as {@link #value()}. */
    public T get() {
        return object.get();
    }

    public boolean isBound() {
        // Reflects the current registration state. While this is false, every method that uses
        // ref() throws.
        return object.isPresent();
    }

    public boolean is(ResourceLocation id) {
        // Compares the id only, so it also works before registration.
        return object.getId().equals(id);
    }

    public boolean is(ResourceKey<T> key) {
        // A null key counts as no match.
        return object.getKey() != null && object.getKey().equals(key);
    }

    @Override
    public boolean is(Predicate<ResourceKey<T>> predicate) {
        return ref().is(predicate);
    }

    @Override
    public boolean is(TagKey<T> tag) {
        return ref().is(tag);
    }

    @Override
    @Deprecated
    public boolean is(Holder<T> other) {
        return ref().is(other);
    }

    @Override
    public Stream<TagKey<T>> tags() {
        return ref().tags();
    }

    @Override
    public Either<ResourceKey<T>, T> unwrap() {
        return ref().unwrap();
    }

    @Override
    public Optional<ResourceKey<T>> unwrapKey() {
        return ref().unwrapKey();
    }

    public Holder.Kind kind() {
        // Always REFERENCE, even before the object is bound.
        return Holder.Kind.REFERENCE;
    }

    @Override
    public boolean canSerializeIn(HolderOwner<T> owner) {
        return ref().canSerializeIn(owner);
    }

    @Override
    public String toString() {
        // Uses only the id, so it works before registration.
        return "LazyHolder{" + object.getId() + "}";
    }
}
