// Stand-in for Minecraft's Difficulty; the real enum ships with the game.
package net.minecraft.world;

/** The game's difficulty setting. */
public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD;

    public int getId() {
        return ordinal();
    }
}
