// Stand-in for NeoForge's FakePlayerFactory; the real class ships with NeoForge.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** Hands out one fake player per level and profile, so a machine keeps acting as the same player. */
public final class FakePlayerFactory {
    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {
    }

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile), key -> new FakePlayer(level, profile));
    }

    private record Key(ServerLevel level, GameProfile profile) {
    }
}
