// Stand-in for Minecraft's Stats; the real class ships with the game.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

/** The statistics the project touches. */
public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier TIME_SINCE_REST = Identifier.withDefaultNamespace("time_since_rest");

    private Stats() {
    }
}
