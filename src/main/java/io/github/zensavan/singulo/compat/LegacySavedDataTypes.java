/*
 * The type's codec maps tags through the given loader and saver, while its factory migrates the
 * legacy file, builds empty data when no file exists, or throws rather than lose data.
 */
package io.github.zensavan.singulo.compat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

/** Creates namespaced saved-data types that migrate data from legacy un-namespaced files. */
public final class LegacySavedDataTypes {
    private LegacySavedDataTypes() {
    }

    public static <T extends SavedData> SavedDataType<T> create(
            String legacyName,
            Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> loader,
            Writer<T> saver) {
        // A legacyName of foo becomes the identifier singulo:foo, so old and new files share a
        // base name.
        Identifier newId = Identifier.fromNamespaceAndPath("singulo", legacyName);
        // Encoding hands the saver a fresh empty tag and stores whatever tag it returns.
        return new SavedDataType<>(
                newId,
                level -> migrateOrCreate(level, newId, legacyName, constructor, loader),
                level -> CompoundTag.CODEC.xmap(
                        tag -> loader.apply(tag, level.registryAccess()),
                        data -> saver.save(data, new CompoundTag(), level.registryAccess())
                )
        );
    }

    private static <T extends SavedData> T migrateOrCreate(
            ServerLevel level,
            Identifier newId,
            String legacyName,
            Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> loader) {
        Path dataFolder = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT)).resolve("data");
        // If the namespaced file already exists, the factory throws instead of returning fresh
        // data, so that file is not overwritten with an empty instance.
        if (Files.exists(newId.withSuffix(".dat").resolveAgainst(dataFolder))) {
            throw new IllegalStateException("Cannot decode existing Singulo saved data: " + newId + "; restore a verified backup instead of resetting it");
        }
        Path legacyFile = dataFolder.resolve(legacyName + ".dat");
        if (!Files.exists(legacyFile)) {
            return constructor.get();
        }
        try {
            // The legacy file is read as compressed NBT with no size limit, and its payload must
            // sit under a data compound.
            CompoundTag root = NbtIo.readCompressed(legacyFile, NbtAccounter.unlimitedHeap());
            T data = loader.apply(root.getCompound("data").orElseThrow(() ->
                    new IllegalStateException("Missing legacy saved-data root: " + legacyName)), level.registryAccess());
            // Marking the data dirty gets it saved under the new identifier; the legacy file is
            // left in place.
            data.setDirty();
            return data;
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException(
                    "Cannot safely migrate Singulo saved data " + legacyName,
                    exception
            );
        }
    }

    @FunctionalInterface
    public interface Writer<T> {
        CompoundTag save(T data, CompoundTag tag, HolderLookup.Provider registries);
    }
}
