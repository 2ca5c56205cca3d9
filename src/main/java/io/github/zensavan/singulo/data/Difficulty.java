package io.github.zensavan.singulo.data;

import io.github.zensavan.singulo.generated.ServerConfig;

/**
 * Gameplay multipliers selected by the server's difficulty preset.
 */
public final class Difficulty {
    private Difficulty() {}

    public enum Preset { CASUAL, STANDARD, EXPERT, CUSTOM }

    // ---- Preset ----
    public static Preset preset() {
        // Until the server spec loads, STANDARD is used.
        if (!ServerConfig.SPEC.isLoaded()) return Preset.STANDARD;
        return switch (ServerConfig.PRESET.get()) {
            case "casual" -> Preset.CASUAL;
            case "expert" -> Preset.EXPERT;
            case "custom" -> Preset.CUSTOM;
            // Any unrecognised preset string also falls back to STANDARD.
            default -> Preset.STANDARD;
        };
    }

    // ---- Catalyst lifetime scale ----
    public static double catalystLifetime() {
        return switch (preset()) {
            case CASUAL -> 2.0D;
            case EXPERT -> 0.75D;
            default -> 1.0D;
        };
    }

    // ---- Regeneration period scale ----
    public static double regenDays() {
        return preset() == Preset.CASUAL ? 0.5D : 1.0D;
    }

    // ---- Warden health scale ----
    public static double wardenHealth() {
        return preset() == Preset.CASUAL ? 0.5D : 1.0D;
    }

    // ---- Repair ceiling (Expert caps it at 2) ----
    public static int maxRepairs(int base) {
        // Expert only lowers the ceiling; a base below 2 is kept.
        return preset() == Preset.EXPERT ? Math.min(base, 2) : base;
    }

    // ---- Ignition energy multiplier (Expert doubles the requirement) ----
    public static double ignitionEnergy() {
        return preset() == Preset.EXPERT ? 2.0D : 1.0D;
    }

    // ---- Stars (Casual drops them, Expert doubles them) ----
    public static int stars(int base) {
        return switch (preset()) {
            case CASUAL -> 0;
            // Doubled as a long so large bases saturate: 1_500_000_000 gives Integer.MAX_VALUE
            // instead of wrapping.
            case EXPERT -> (int) Math.min(Integer.MAX_VALUE, base * 2L);
            default -> base;
        };
    }

    /** Scales a compression amount by preset; positive inputs never drop below 1. */
    public static int compression(int stars) {
        double multiplier = switch (preset()) {
            case CASUAL -> 0.5D;
            case EXPERT -> 1.5D;
            default -> 1.0D;
        };
        // Rounded half up: 3 stars gives 2 on Casual and 5 on Expert (4.5). The clamp also caps
        // large Expert results at Integer.MAX_VALUE.
        return stars <= 0 ? 0 : Math.clamp(Math.round(stars * multiplier), 1, Integer.MAX_VALUE);
    }
}
