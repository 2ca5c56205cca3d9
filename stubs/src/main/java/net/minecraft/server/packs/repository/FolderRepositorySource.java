// Stand-in for Minecraft's FolderRepositorySource; the real class ships with the game.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.world.level.validation.DirectoryValidator;

/** Finds the packs in a folder. */
public class FolderRepositorySource {
    private FolderRepositorySource() {
    }

    /**
     * Hands every pack folder directly inside {@code folder} to the output, in name order, with a
     * supplier of its files. Symbolic links the validator forbids are skipped. (The stand-in reads
     * folder packs only, not zip archives.)
     */
    public static void discoverPacks(Path folder, DirectoryValidator validator,
            BiConsumer<Path, Pack.ResourcesSupplier> output) throws IOException {
        List<Path> entries;
        try (Stream<Path> list = Files.list(folder)) {
            entries = list.sorted().toList();
        }
        for (Path entry : entries) {
            if (!validator.validateSymlink(entry).isEmpty() || !Files.isDirectory(entry)) {
                continue;
            }
            output.accept(entry, () -> entry);
        }
    }
}
