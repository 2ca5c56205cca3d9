// Stand-in for Minecraft's MappedRegistry (a registry held as plain maps keyed by Identifier); the real class ships with the game.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jspecify.annotations.Nullable;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNumber = new ArrayList<>();
    private final Map<T, Integer> numbers = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    /** Runs before the first lookup, then is dropped: the built-in registries fill themselves this way. */
    private volatile @Nullable Runnable beforeFirstRead;
    /** NeoForge's aliases: an old id reads as the id it was renamed to. */
    private final Map<Identifier, Identifier> aliases = new java.util.concurrent.ConcurrentHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose unknown names resolve to the entry {@code defaultId} (like the item registry's air). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /**
     * Sets what runs before the first lookup of this registry (registering stays open before it),
     * as the game bootstraps its built-in entries before anything reads them.
     */
    public MappedRegistry<T> fillOnFirstRead(Runnable fill) {
        this.beforeFirstRead = fill;
        return this;
    }

    private void ready() {
        Runnable fill = beforeFirstRead;
        if (fill != null) {
            beforeFirstRead = null;
            fill.run();
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Only an id that is already bound counts as a duplicate here; the game's registry also throws
     * when the same value is registered twice and refuses any entry once frozen, while this stub
     * stays open and maps a repeated value to its newest entry.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Identifier id = entryKey.identifier();
        if (byId.containsKey(id) && byId.get(id).isBound()) {
            throw new IllegalStateException("Duplicate registration in " + key.identifier() + ": " + id);
        }
        Holder.Reference<T> ref = byId.computeIfAbsent(id, i -> new Holder.Reference<>(
                ResourceKey.create((ResourceKey<? extends Registry<T>>) key, i), null));
        ref.bindValue(value);
        byValue.put(value, ref);
        numbers.put(value, byNumber.size());
        byNumber.add(ref);
        return ref;
    }

    /**
     * The entry's reference, made unbound when nothing is registered under the key yet; registering
     * binds it. Data that name each other (structures and structure sets) are read this way.
     */
    @SuppressWarnings("unchecked")
    public synchronized Holder.Reference<T> reference(ResourceKey<T> entryKey) {
        return byId.computeIfAbsent(entryKey.identifier(), i -> new Holder.Reference<>(
                ResourceKey.create((ResourceKey<? extends Registry<T>>) key, i), null));
    }

    /** Makes {@code from} read as {@code to} (NeoForge's registry alias, for renamed entries). */
    public void addAlias(Identifier from, Identifier to) {
        aliases.put(from, to);
    }

    /** The id an alias leads to (through a chain of renames), or the id itself. */
    private Identifier resolve(Identifier id) {
        for (int hops = 0; aliases.containsKey(id) && hops < aliases.size(); hops++) id = aliases.get(id);
        return id;
    }

    private @Nullable T defaultValue() {
        if (defaultId == null) {
            return null;
        }
        Holder.Reference<T> ref = byId.get(defaultId);
        return ref != null && ref.isBound() ? ref.value() : null;
    }

    @Override
    public @Nullable T getValue(@Nullable Identifier id) {
        ready();
        Holder.Reference<T> ref = id == null ? null : byId.get(resolve(id));
        return ref != null && ref.isBound() ? ref.value() : defaultValue();
    }

    @Override
    public @Nullable T getValue(@Nullable ResourceKey<T> entryKey) {
        return entryKey == null ? defaultValue() : getValue(entryKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        ready();
        Holder.Reference<T> ref = byId.get(resolve(id));
        return ref != null && ref.isBound() ? Optional.of(ref) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    @Override
    public synchronized Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        ready();
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public Optional<Holder.Reference<T>> get(int id) {
        ready();
        return id >= 0 && id < byNumber.size() ? Optional.of(byNumber.get(id)) : Optional.empty();
    }

    @Override
    public @Nullable Identifier getKey(T value) {
        ready();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultId;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ready();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? Optional.of(ref.key()) : Optional.empty();
    }

    @Override
    public int getId(@Nullable T value) {
        ready();
        Integer n = value == null ? null : numbers.get(value);
        // The game's defaulted registry gives an unknown value the default entry's number; this
        // stub returns -1 even when a default id is set.
        return n != null ? n : -1;
    }

    @Override
    public @Nullable T byId(int id) {
        ready();
        return id >= 0 && id < byNumber.size() ? byNumber.get(id).value() : defaultValue();
    }

    @Override
    public boolean containsKey(Identifier id) {
        ready();
        Holder.Reference<T> ref = byId.get(resolve(id));
        return ref != null && ref.isBound();
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return containsKey(entryKey.identifier());
    }

    @Override
    public Set<Identifier> keySet() {
        ready();
        Set<Identifier> out = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byNumber) {
            out.add(ref.key().identifier());
        }
        return Collections.unmodifiableSet(out);
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        ready();
        Set<ResourceKey<T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byNumber) {
            out.add(ref.key());
        }
        return Collections.unmodifiableSet(out);
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        ready();
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byNumber) {
            out.put(ref.key(), ref.value());
        }
        return Collections.unmodifiableSet(out.entrySet());
    }

    @Override
    public int size() {
        ready();
        return byNumber.size();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        ready();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        ready();
        return new ArrayList<>(byNumber).stream();
    }

    @Override
    public synchronized void bindTag(TagKey<T> tag, List<T> values) {
        ready();
        List<Holder<T>> holders = new ArrayList<>();
        for (T value : values) {
            Holder.Reference<T> ref = byValue.get(value);
            if (ref != null) {
                ref.bindTag(tag);
                holders.add(ref);
            }
        }
        tags.computeIfAbsent(tag, HolderSet.Named::new).bind(holders);
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        ready();
        HolderSet.Named<T> set = tags.get(tag);
        return set != null ? List.copyOf(set.contents()) : List.of();
    }

    @Override
    public Iterator<T> iterator() {
        ready();
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> ref : byNumber) {
            values.add(ref.value());
        }
        return values.iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
