// Stand-in for Minecraft's GenerationStep; the real class ships with the game.
package net.minecraft.world.level.levelgen;

/** The phases of world generation. */
public final class GenerationStep {
    private GenerationStep() {
    }

    /** Decoration steps, in the order they run. */
    public enum Decoration {
        RAW_GENERATION,
        LAKES,
        LOCAL_MODIFICATIONS,
        UNDERGROUND_STRUCTURES,
        SURFACE_STRUCTURES,
        STRONGHOLDS,
        UNDERGROUND_ORES,
        UNDERGROUND_DECORATION,
        FLUID_SPRINGS,
        VEGETAL_DECORATION,
        TOP_LAYER_MODIFICATION
    }
}
