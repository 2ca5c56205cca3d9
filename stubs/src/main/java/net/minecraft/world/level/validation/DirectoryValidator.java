// Stand-in for Minecraft's DirectoryValidator; the real class ships with the game.
package net.minecraft.world.level.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;

/** Checks symbolic links against the targets that are allowed. */
public class DirectoryValidator {
    private final PathMatcher symlinkTargetAllowList;

    public DirectoryValidator(PathMatcher symlinkTargetAllowList) {
        this.symlinkTargetAllowList = symlinkTargetAllowList;
    }

    /** The link itself if it is a symbolic link whose target is not allowed; empty otherwise. */
    public List<Path> validateSymlink(Path path) throws IOException {
        List<Path> forbidden = new ArrayList<>();
        if (Files.isSymbolicLink(path) && !symlinkTargetAllowList.matches(Files.readSymbolicLink(path))) {
            forbidden.add(path);
        }
        return forbidden;
    }
}
