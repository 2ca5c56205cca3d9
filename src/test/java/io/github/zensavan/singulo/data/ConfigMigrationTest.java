/*
 * Checks how ConfigMigration treats a version-2 server config. Each test writes a version and a
 * pump rate into the static ServerConfig values, then fires a loading event for the server spec
 * through load(). It then reads the pump rate and version back. After each test the spec is reset
 * so the values do not carry over.
 */
package io.github.zensavan.singulo.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.generated.ServerConfig;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Loading an older server config brings its settings forward to the current edition. */
class ConfigMigrationTest {
    @AfterEach
    void restoreDefaults() {
        // ServerConfig values are static, so without this reset one test's version and pump rate
        // would still be set for the next.
        ServerConfig.SPEC.resetToDefaults();
    }

    private static void load() {
        // The ModConfig is built with a null third argument and the file name
        // "singulo-server.toml" solely to wrap the server spec in a Loading event.
        ConfigMigration.onConfig(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.SERVER, ServerConfig.SPEC, null, "singulo-server.toml")));
    }

    @Test
    void versionTwoPumpDefaultIsResetAndTheVersionRaised() {
        ServerConfig.SETTINGS_VERSION.set(2);
        // With version 2, a pump rate of 0.75 is treated as the old default and is replaced by the
        // current default.
        ServerConfig.PUMP_FE_PER_MB.set(0.75);
        load();
        assertEquals(ServerConfig.PUMP_FE_PER_MB.getDefault(), ServerConfig.PUMP_FE_PER_MB.get());
        assertEquals(ConfigMigration.CURRENT, ServerConfig.SETTINGS_VERSION.get());
    }

    @Test
    void customPumpRateSurvivesTheMigration() {
        ServerConfig.SETTINGS_VERSION.set(2);
        // A rate of 0.5, unlike 0.75, must be left as the user set it.
        ServerConfig.PUMP_FE_PER_MB.set(0.5);
        load();
        assertEquals(0.5, ServerConfig.PUMP_FE_PER_MB.get());
        // The version is still raised, to 4, even though the custom rate is kept.
        assertEquals(4, ServerConfig.SETTINGS_VERSION.get());
    }
}
