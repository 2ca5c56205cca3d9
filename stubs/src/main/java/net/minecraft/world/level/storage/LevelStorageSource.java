// Stand-in for Minecraft's LevelStorageSource; the real class ships with the game.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.validation.DirectoryValidator;

/** Where worlds are stored. */
public final class LevelStorageSource {
    private LevelStorageSource() {
    }

    /**
     * Reads the allowed symbolic-link targets: one glob pattern a line, lines starting with
     * {@code #} skipped. A missing file allows no links.
     */
    public static DirectoryValidator parseValidator(Path file) {
        List<PathMatcher> matchers = new ArrayList<>();
        if (Files.exists(file)) {
            try {
                for (String line : Files.readAllLines(file)) {
                    String pattern = line.strip();
                    if (!pattern.isEmpty() && !pattern.startsWith("#")) {
                        matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern));
                    }
                }
            } catch (IOException e) {
                matchers.clear();
            }
        }
        return new DirectoryValidator(path -> matchers.stream().anyMatch(m -> m.matches(path)));
    }
}
