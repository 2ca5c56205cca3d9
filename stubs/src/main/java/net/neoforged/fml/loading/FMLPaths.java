// Stand-in for FML's FMLPaths; the real enum ships with FancyModLoader.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's directories; the game directory is the working directory or -Dsingulo.gameDir. */
public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path root = Path.of(System.getProperty("singulo.gameDir", ".")).toAbsolutePath().normalize();
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
