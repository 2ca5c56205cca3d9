// Stand-in for Minecraft's DimensionDataStorage; the real class ships with the game.
package net.minecraft.world.level.saveddata;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** One level's saved data, one instance per type id. */
public class DimensionDataStorage {
    private final Level level;
    private final Map<Identifier, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Level level) {
        this.level = level;
    }

    /** The data of this type, made fresh the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData data = cache.get(type.id());
        if (data == null) {
            data = type.constructor().apply((ServerLevel) level);
            cache.put(type.id(), data);
        }
        return (T) data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        return (T) cache.get(type.id());
    }

    public void set(SavedDataType<?> type, SavedData data) {
        cache.put(type.id(), data);
    }
}
