// Stand-in for Minecraft's DifficultyInstance; the real class ships with the game.
package net.minecraft.world;

/** The local difficulty at a place and time. */
public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, float effectiveDifficulty) {
        this.base = base;
        this.effectiveDifficulty = effectiveDifficulty;
    }

    public Difficulty getDifficulty() {
        return base;
    }
}
