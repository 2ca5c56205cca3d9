// Stand-in for Minecraft's Scoreboard; the real class ships with the game.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Teams and who is in them (scores themselves are not kept by the stand-in). */
public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public @Nullable PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }
}
