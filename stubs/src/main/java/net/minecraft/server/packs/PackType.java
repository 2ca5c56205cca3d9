// Stand-in for Minecraft's PackType; the real enum ships with the game.
package net.minecraft.server.packs;

/** What a pack holds: client resources (assets) or server data. */
public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }
}
