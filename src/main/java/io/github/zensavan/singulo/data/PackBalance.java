package io.github.zensavan.singulo.data;

import io.github.zensavan.singulo.generated.ServerConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server balance values, falling back to their defaults while the server spec is not loaded.
 */
public final class PackBalance {
    private PackBalance() {}

    public static <T> T value(ModConfigSpec.ConfigValue<T> setting) {
        // Defaults let these values be read before the server config has loaded.
        return ServerConfig.SPEC.isLoaded() ? setting.get() : setting.getDefault();
    }

    public static int scaled(int base, double multiplier) {
        // Never below 1, whatever the base or multiplier: 1000 × 0.25 gives 250, 1 × 0.1 gives 1.
        return Math.clamp(Math.round(base * multiplier), 1, Integer.MAX_VALUE);
    }

    public static int dedicatedTank(int base) {
        return scaled(base, value(ServerConfig.DEDICATED_TANK_MULTIPLIER));
    }
}
