// Stand-in for Minecraft's StatsCounter; the real class ships with the game.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** Counts per statistic. */
public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public void setValue(Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public void setValue(net.minecraft.world.entity.player.Player player, Stat<?> stat, int value) {
        setValue(stat, value);
    }

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }
}
