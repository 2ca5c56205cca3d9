// Stand-in for Minecraft's PlayerAdvancements; the real class ships with the game.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** One player's advancement progress: the criteria granted, by advancement id. */
public class PlayerAdvancements {
    private final Map<String, Set<String>> granted = new LinkedHashMap<>();

    /** Grants the criterion; false when it was granted already. */
    public boolean award(String advancement, String criterion) {
        return granted.computeIfAbsent(advancement, a -> new LinkedHashSet<>()).add(criterion);
    }
}
