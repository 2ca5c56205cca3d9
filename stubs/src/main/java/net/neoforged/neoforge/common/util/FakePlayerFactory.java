// Stand-in for NeoForge's FakePlayerFactory; the real class ships with NeoForge.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** Hands out one fake player per level and profile, so a machine keeps acting as the same player. */
public final class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(
            UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, MINECRAFT);
    }

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile), key -> new FakePlayer(level, profile));
    }

    /** Forgets the fake players of an unloading level. */
    public static synchronized void unloadLevel(ServerLevel level) {
        PLAYERS.keySet().removeIf(key -> key.level() == level);
    }

    private record Key(ServerLevel level, GameProfile profile) {
    }
}
