// Stand-in for Minecraft's NameAndId; the real record ships with the game.
package net.minecraft.server.players;

import java.util.UUID;

/** A player's id and name. */
public record NameAndId(UUID id, String name) {
    public NameAndId(com.mojang.authlib.GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
