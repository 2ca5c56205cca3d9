// Stand-in for Minecraft's KnownPack; the real record ships with the game.
package net.minecraft.server.packs.repository;

/** A pack both sides know by name and version. */
public record KnownPack(String namespace, String id, String version) {
}
