// Stand-in for Minecraft's Services; the real record ships with the game.
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

/** The server's outside services; the stand-in has only the name cache. */
public record Services(UserNameToIdResolver nameToIdCache) {
}
