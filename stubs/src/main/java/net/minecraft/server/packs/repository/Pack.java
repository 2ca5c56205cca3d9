// Stand-in for Minecraft's Pack; the real class ships with the game.
package net.minecraft.server.packs.repository;

/** A data or resource pack found by a repository source. */
public class Pack {
    private final net.minecraft.server.packs.PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final net.minecraft.server.packs.PackType type;
    private final net.minecraft.server.packs.PackSelectionConfig selection;

    private Pack(net.minecraft.server.packs.PackLocationInfo location, ResourcesSupplier resources,
            net.minecraft.server.packs.PackType type, net.minecraft.server.packs.PackSelectionConfig selection) {
        this.location = location;
        this.resources = resources;
        this.type = type;
        this.selection = selection;
    }

    /** The pack at the supplied root, or null when it has no {@code pack.mcmeta} to describe it. */
    public static @org.jspecify.annotations.Nullable Pack readMetaAndCreate(
            net.minecraft.server.packs.PackLocationInfo location, ResourcesSupplier resources,
            net.minecraft.server.packs.PackType type, net.minecraft.server.packs.PackSelectionConfig selection) {
        if (!java.nio.file.Files.isRegularFile(resources.root().resolve("pack.mcmeta"))) {
            return null;
        }
        return new Pack(location, resources, type, selection);
    }

    /** The pack's id, e.g. {@code singulo/modpack}. */
    public String getId() {
        return location.id();
    }

    /** The folder that holds the pack's files ({@code pack.mcmeta}, {@code data/}). */
    public java.nio.file.Path root() {
        return resources.root();
    }

    /** Where a pack's files are (the stand-in's packs are folders). */
    @FunctionalInterface
    public interface ResourcesSupplier {
        java.nio.file.Path root();
    }

    /** Where a pack goes in the load order when it is added. */
    public enum Position {
        TOP,
        BOTTOM
    }
}
