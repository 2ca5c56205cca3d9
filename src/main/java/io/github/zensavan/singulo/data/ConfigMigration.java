package io.github.zensavan.singulo.data;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.generated.ServerConfig;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Brings older server configs forward ({@code settingsVersion} vs {@link #CURRENT}).
 */
public final class ConfigMigration {
    /** {@code settingsVersion} of this edition of the file. */
    public static final int CURRENT = 4;
    /**
     * Volatile so revision() readers on other threads see the newest count.
     */
    private static volatile long revision;
    private ConfigMigration() {}

    /** Increases on every config event for the server spec. */
    public static long revision() {
        return revision;
    }

    public static void onConfig(ModConfigEvent event) {
        if (event.getConfig().getSpec() != ServerConfig.SPEC) return;
        // Counted before the version check, so every server-spec event bumps it, even when nothing
        // needs migrating.
        revision++;
        int version = ServerConfig.SETTINGS_VERSION.get();
        if (version >= CURRENT) return;
        // <1 was the 0.3.0 preview. Its three values are migrated only while still untouched
        // (exactly the preview's value) and only when this edition's default differs.
        if (version < 1) {
            migrate(ServerConfig.DEGENERATE_FURNACE_OUTPUT, 20_000_000, "degenerateFurnaceOutput");
            migrate(ServerConfig.SHELL_METAL_CORES, 2, "shellMetalCores");
            migrate(ServerConfig.REACTOR_PLATES_PER_SHELL, 12, "reactorPlatesPerShell");
        }
        // Pump rates exactly equal to a prior edition's default are reset; anything else is
        // treated as an intentional custom setting.
        double pumpRate = ServerConfig.PUMP_FE_PER_MB.getAsDouble();
        // Each older version resets only its own former default: versions 0 and 1 match 1.0,
        // version 2 matches 0.75 and version 3 matches 0.1.
        if ((version < 2 && pumpRate == 1.0D) || (version == 2 && pumpRate == 0.75D)
                || (version == 3 && pumpRate == 0.1D)) {
            ServerConfig.PUMP_FE_PER_MB.set(ServerConfig.PUMP_FE_PER_MB.getDefault());
        }
        // Written after every step, so the next event for this spec returns at the version check.
        ServerConfig.SETTINGS_VERSION.set(CURRENT);
        // A failed save is logged at debug only; the migrated values stay set in memory.
        try {
            ServerConfig.SPEC.save();
        } catch (RuntimeException exception) {
            Singulo.LOGGER.debug("Singulo: server config not saved after migration", exception);
        }
    }

    private static void migrate(ModConfigSpec.IntValue setting, int previousDefault, String key) {
        int current = setting.getDefault();
        // A changed value, or an unchanged default, is left alone and nothing is logged.
        if (setting.get() == previousDefault && current != previousDefault) {
            setting.set(current);
            Singulo.LOGGER.info("Singulo: migrated {} from the 0.3.0 default {} to {}",
                key, previousDefault, current);
        }
    }
}
