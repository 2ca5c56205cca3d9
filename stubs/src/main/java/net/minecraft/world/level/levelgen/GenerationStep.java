// Stand-in for Minecraft's GenerationStep; the real class ships with the game.
package net.minecraft.world.level.levelgen;

import java.util.Locale;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** The phases of world generation. */
public final class GenerationStep {
    private GenerationStep() {
    }

    /** Decoration steps, in the order they run; data names them in lower case ({@code "fluid_springs"}). */
    public enum Decoration implements StringRepresentable {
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
        TOP_LAYER_MODIFICATION;

        public static final Codec<Decoration> CODEC = StringRepresentable.fromEnum(Decoration::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
