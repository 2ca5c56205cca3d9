// Stand-in for NeoForge's RegisterEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Mod-bus event fired once per registry. Entries registered here are handed to the host's sink,
 * which puts them into that registry.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    /** Where registered entries go (the host's registry). */
    @FunctionalInterface
    public interface Sink {
        void accept(Identifier id, Object value);
    }

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Sink sink;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Sink sink) {
        this.registryKey = registryKey;
        this.sink = sink;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Registers a value if this event is for the given registry; returns the value or null. */
    public <T> T register(ResourceKey<? extends Registry<T>> key, Identifier name, Supplier<T> valueSupplier) {
        if (!registryKey.equals(key)) {
            return null;
        }
        T value = valueSupplier.get();
        sink.accept(name, value);
        return value;
    }

    /** Runs the consumer if this event is for the given registry. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(key)) {
            consumer.accept((name, value) -> sink.accept(name, value));
        }
    }

    /** Registers entries of one registry. */
    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(Identifier name, T value);
    }
}
