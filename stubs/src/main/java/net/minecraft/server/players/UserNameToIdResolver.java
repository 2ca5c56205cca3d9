// Stand-in for Minecraft's UserNameToIdResolver; the real interface ships with the game.
package net.minecraft.server.players;

import java.util.Optional;
import java.util.UUID;

/** Looks up known players by id or name. */
public interface UserNameToIdResolver {
    void add(NameAndId entry);

    Optional<NameAndId> get(String name);

    Optional<NameAndId> get(UUID id);
}
