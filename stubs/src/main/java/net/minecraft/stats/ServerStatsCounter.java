// Stand-in for Minecraft's ServerStatsCounter; the real class ships with the game.
package net.minecraft.stats;

/** A server player's statistics. */
public class ServerStatsCounter extends StatsCounter {
}
