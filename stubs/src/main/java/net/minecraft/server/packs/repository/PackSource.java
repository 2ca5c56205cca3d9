// Stand-in for Minecraft's PackSource; the real interface ships with the game.
package net.minecraft.server.packs.repository;

/** Where a pack came from (built in, the world, the server...). */
public interface PackSource {
    /** A pack the server supplies. */
    PackSource SERVER = new PackSource() {
        @Override
        public String toString() {
            return "server";
        }
    };
}
