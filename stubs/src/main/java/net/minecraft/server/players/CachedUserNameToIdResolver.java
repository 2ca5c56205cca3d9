// Stand-in for Minecraft's CachedUserNameToIdResolver; the real class ships with the game.
package net.minecraft.server.players;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** An in-memory name cache filled as players join. */
public class CachedUserNameToIdResolver implements UserNameToIdResolver {
    private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();
    private final Map<String, NameAndId> byName = new ConcurrentHashMap<>();

    @Override
    public void add(NameAndId entry) {
        byId.put(entry.id(), entry);
        byName.put(entry.name().toLowerCase(Locale.ROOT), entry);
    }

    @Override
    public Optional<NameAndId> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Optional<NameAndId> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }
}
