// Stand-in for Minecraft's SimpleJsonResourceReloadListener; the real class ships with the game.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Reads every JSON file under one directory of the packs, decodes each through the codec and
 * hands the whole set, keyed by id, to {@link #apply}. A file that cannot be read or decoded is
 * skipped with a message; the others still load.
 */
public abstract class SimpleJsonResourceReloadListener<T> implements PreparableReloadListener {
    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    @Override
    public void reload(ResourceManager resources) {
        Map<Identifier, T> values = new HashMap<>();
        resources.listResources(lister.prefix(), file -> file.getPath().endsWith(lister.extension()))
                .forEach((file, resource) -> {
                    Identifier id = lister.fileToId(file);
                    try (Reader reader = resource.openAsReader()) {
                        T value = codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow();
                        if (values.putIfAbsent(id, value) != null) {
                            throw new IllegalStateException("Duplicate data file ignored with ID " + id);
                        }
                    } catch (IOException | RuntimeException e) {
                        System.err.println("Couldn't parse data file '" + id + "' from '" + file + "': " + e);
                    }
                });
        apply(values, resources, ProfilerFiller.EMPTY);
    }

    protected abstract void apply(Map<Identifier, T> values, ResourceManager resources, ProfilerFiller profiler);
}
