// Stand-in for Minecraft's GameRules; the real class ships with the game.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

/** The game rules in force, each at its default until set. */
public class GameRules {
    public static final GameRule<Boolean> MOB_DROPS = new GameRule<>("mob_drops", true);
    /** Whether mobs may change blocks (explosions of mobs break blocks only then). */
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }
}
