/*
 * Keeps typed per-entity values in an in-memory cache. For types built with a codec, it also
 * stores them as NBT inside one compound of the entity's persistent data. get reads the cache
 * first, then the saved tag, then the type's default. set updates the cache and rewrites the saved
 * tag. Save keys come from name, which also records them, so that onClone can drop the saved
 * entries of types not marked copyOnDeath when a player dies, before copying the rest to the new
 * player.
 */
package io.github.zensavan.singulo.forgecompat;

import com.mojang.serialization.Codec;

import io.github.zensavan.singulo.Singulo;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.NbtOps;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Typed entity data, cached per entity and saved under the entity's persistent data.
 */
@Mod.EventBusSubscriber(modid = "singulo", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AttachmentType<T> {
    /**
     * Key of the compound in the entity's persistent data that holds every saved attachment, with
     * one entry per type name.
     */
    private static final String ROOT = "singulo_attachments";
    /**
     * Weak keys let an entity's cached values go once the entity is collected. Every access in
     * this class synchronizes on this map.
     */
    private static final Map<Entity, Map<AttachmentType<?>, Object>> CACHE = new WeakHashMap<>();
    /**
     * Filled only when name runs, which get does on a cache miss and set does while saving, so
     * onClone only knows those types.
     */
    private static final Map<AttachmentType<?>, String> NAMES = new HashMap<>();

    private final Supplier<T> defaultValue;
    @Nullable private final Codec<T> codec;
    private final boolean copyOnDeath;

    private AttachmentType(Supplier<T> defaultValue, @Nullable Codec<T> codec, boolean copyOnDeath) {
        this.defaultValue = defaultValue;
        this.codec = codec;
        this.copyOnDeath = copyOnDeath;
    }

    public static DeferredRegister<AttachmentType<?>> registry(String modid) {
        return DeferredRegister.local(modid);
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        @Nullable private Codec<T> codec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue, codec, copyOnDeath);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Supplier<? extends AttachmentType<?>> holder) {
        String name = holder instanceof DeferredHolder h ? h.getId().toString() : String.valueOf(holder);
        synchronized (NAMES) {
            NAMES.putIfAbsent(holder.get(), name);
        }
        return name;
    }

    public static <T> T get(Entity entity, Supplier<? extends AttachmentType<T>> holder) {
        var type = holder.get();

        synchronized (CACHE) {
            var map = CACHE.computeIfAbsent(entity, (value) -> new HashMap<>());
            var cached = map.get(type);
            // A cached null counts as a miss, so the value is rebuilt from the saved tag or the
            // default.
            if (cached != null) return (T) cached;

            T value = type.defaultValue.get();
            // getCompound yields an empty tag when the root is absent, so a missing entry gives
            // null and the default stays.
            var saved = entity.getPersistentData().getCompound(ROOT).get(name((Supplier<? extends AttachmentType<?>>) holder));
            // Saved data is used only when the type has a codec. A parse error is logged, and any
            // partial result is kept, or else the default.
            if (saved != null && type.codec != null)
                value = type.codec.parse(entity.registryAccess().createSerializationContext(NbtOps.INSTANCE), saved)
                        .resultOrPartial(err -> Singulo.LOGGER.warn("Bad saved data {}: {}", name((Supplier<? extends AttachmentType<?>>) holder), err))
                        .orElse(value);
            map.put(type, value);
            return value;
        }
    }

    public static <T> void set(Entity entity, Supplier<? extends AttachmentType<T>> holder, T value) {
        var type = holder.get();

        synchronized (CACHE) {
            CACHE.computeIfAbsent(entity, (any) -> new HashMap<>()).put(type, value);
        }

        // Types without a codec are kept only in the cache, never in the entity's NBT.
        if (type.codec != null) {
            var root = entity.getPersistentData().getCompound(ROOT);
            type.codec.encodeStart(entity.registryAccess().createSerializationContext(NbtOps.INSTANCE), value)
                    .resultOrPartial(err -> Singulo.LOGGER.warn("Can't save data {}: {}", name((Supplier<? extends AttachmentType<?>>) holder), err))
                    .ifPresent(tag -> root.put(name((Supplier<? extends AttachmentType<?>>) holder), tag));
            // Put back because getCompound hands out a detached empty tag when the root was
            // absent, and that tag would otherwise never be stored.
            entity.getPersistentData().put(ROOT, root);
        }
    }

    @SubscribeEvent
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void onClone(PlayerEvent.Clone event) {
        var old = event.getOriginal().getPersistentData().getCompound(ROOT);
        // The new player takes over the original's entity id, so its cache entry is dropped on death.
        if (event.isWasDeath())
            synchronized (CACHE) {
                CACHE.remove(event.getOriginal());
            }
        if (!old.isEmpty()) {
            var copy = old.copy();

            if (event.isWasDeath())
                synchronized (NAMES) {
                    NAMES.forEach((type, name) -> {
                        if (!((AttachmentType) type).copyOnDeath) copy.remove(name);
                    });
                }

            event.getEntity().getPersistentData().put(ROOT, copy);
        }
    }
}
