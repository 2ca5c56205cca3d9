package io.github.zensavan.singulo.test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Saves and reloads entities through the tag-backed value I/O, as a chunk does, so a game test can
 * check what an entity keeps across a save.
 */
final class TestSaves {
    private TestSaves() {
    }

    /** The entity's saved data without its type id. */
    static CompoundTag save(Entity entity) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
        entity.saveWithoutId(output);
        return output.buildResult();
    }

    /** Loads saved data into the entity. */
    static void load(Entity entity, CompoundTag tag) {
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, entity.registryAccess(), tag));
    }
}
