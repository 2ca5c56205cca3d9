// Stand-in for Minecraft's Team; the real class ships with the game.
package net.minecraft.world.scores;

import java.util.Collection;

/** A scoreboard team. */
public abstract class Team {
    public abstract String getName();

    public abstract Collection<String> getPlayers();
}
