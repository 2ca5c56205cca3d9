// Stand-in for Minecraft's StructureTemplateManager; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

/** Loads structure templates from {@code data/<namespace>/structure/<path>.nbt} on the class path, once each. */
public class StructureTemplateManager {
    private final Map<Identifier, Optional<StructureTemplate>> templates = new HashMap<>();

    public Optional<StructureTemplate> get(Identifier id) {
        return templates.computeIfAbsent(id, StructureTemplateManager::load);
    }

    /** The template, or a new empty one kept under the id when there is no file. */
    public StructureTemplate getOrCreate(Identifier id) {
        Optional<StructureTemplate> found = get(id);
        if (found.isPresent()) {
            return found.get();
        }
        StructureTemplate created = new StructureTemplate();
        templates.put(id, Optional.of(created));
        return created;
    }

    private static Optional<StructureTemplate> load(Identifier id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        ClassLoader loader = StructureTemplateManager.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            StructureTemplate template = new StructureTemplate();
            template.load(BuiltInRegistries.BLOCK, NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
            return Optional.of(template);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
