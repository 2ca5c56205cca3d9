// Stand-in for Minecraft's ClientInformation; the real record ships with the game.
package net.minecraft.server.level;

/** The settings a client reports on joining (language and view distance here). */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
