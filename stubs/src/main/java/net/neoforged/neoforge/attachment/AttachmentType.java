// Stand-in for NeoForge's AttachmentType; the real class ships with NeoForge.
package net.neoforged.neoforge.attachment;

import java.util.Objects;
import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;

import org.jspecify.annotations.Nullable;

/**
 * A kind of data that can be attached to an entity, block entity or level: its default value,
 * how it is saved (if at all), and whether a player keeps it on death. Registered in
 * {@code NeoForgeRegistries.ATTACHMENT_TYPES}; the registry id is the save key.
 */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final @Nullable MapCodec<T> codec;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** A fresh default value for a holder that has none yet. */
    public T createDefault() {
        return defaultValue.get();
    }

    /** How the value is saved, or null when it is not saved. */
    public @Nullable MapCodec<T> codec() {
        return codec;
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    /** Collects the parts of a type, then {@link #build()}s it. */
    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private @Nullable MapCodec<T> codec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = Objects.requireNonNull(defaultValue);
        }

        /** Saves the value with the holder, through this codec. */
        public Builder<T> serialize(MapCodec<T> codec) {
            this.codec = Objects.requireNonNull(codec);
            return this;
        }

        /** A player keeps the value when respawning after death (needs {@link #serialize}). */
        public Builder<T> copyOnDeath() {
            if (codec == null) {
                throw new IllegalStateException("copyOnDeath needs a serializer");
            }
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
