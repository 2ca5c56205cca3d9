// Stand-in for Minecraft's FileToIdConverter (maps resource ids to pack file paths); the real class ships with the game.
package net.minecraft.resources;

/** Maps {@code ns:name} to {@code ns:<prefix>/name<extension>} and back. */
public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public static FileToIdConverter json(String prefix) {
        return new FileToIdConverter(prefix, ".json");
    }

    public String prefix() {
        return prefix;
    }

    public String extension() {
        return extension;
    }

    public Identifier idToFile(Identifier id) {
        return id.withPath(prefix + "/" + id.getPath() + extension);
    }

    public Identifier fileToId(Identifier file) {
        String path = file.getPath();
        return file.withPath(path.substring(prefix.length() + 1, path.length() - extension.length()));
    }
}
