// Stand-in for FML's ModConfig; the real class ships with FancyModLoader.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/** A config registered by a mod: its side, spec and file name. */
public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    /** The file's name, e.g. {@code singulo-server.toml}. */
    public String getFileName() {
        return fileName;
    }

    public String getModId() {
        return container.getModId();
    }

    /** Where a config applies. */
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
