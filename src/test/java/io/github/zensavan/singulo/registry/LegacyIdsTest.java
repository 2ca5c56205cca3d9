/*
 * Checks that the renames listed in LegacyIds resolve in the live registries. Block renames are
 * checked in both the block and the item registries, and item renames in the item registry. Every
 * failing rename is gathered into one sorted list, which must be empty.
 */
package io.github.zensavan.singulo.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.Singulo;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Every old block and item id that LegacyIds lists reads as its registered current entry, so old saves resolve. */
class LegacyIdsTest {
    @Test
    void everyOldIdReadsAsItsCurrentEntry() {
        Launcher.startForTests();
        List<String> unresolved = Stream.of(unresolved(LegacyIds.BLOCKS, BuiltInRegistries.BLOCK),
                unresolved(LegacyIds.BLOCKS, BuiltInRegistries.ITEM), unresolved(LegacyIds.ITEMS, BuiltInRegistries.ITEM))
                .flatMap(List::stream).toList();
        assertEquals(List.of(), unresolved);
    }

    private static List<String> unresolved(Map<String, String> renames, Registry<?> registry) {
        // A rename fails if its new id is not registered, or if looking up the old id yields a
        // different entry from the new id.
        return renames.entrySet().stream().filter(rename -> !registry.containsKey(Singulo.id(rename.getValue()))
                        || registry.getValue(Singulo.id(rename.getKey())) != registry.getValue(Singulo.id(rename.getValue())))
                .map(rename -> registry.key().identifier().getPath() + " " + rename.getKey() + " -> " + rename.getValue())
                .sorted().toList();
    }
}
