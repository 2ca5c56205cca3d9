/*
 * Checks that the preset string in the server config picks Difficulty's preset, and that stars and
 * compression scale with it. Expert scales them up and casual scales them down.
 */
package io.github.zensavan.singulo.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.generated.ServerConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The server's difficulty preset scales the gameplay numbers. */
class DifficultyTest {
    @AfterEach
    void restoreDefaults() {
        ServerConfig.SPEC.resetToDefaults();
    }

    @Test
    void presetFromTheServerConfigScalesStarsAndCompression() {
        // The spec is loaded before values are set on it, and the reset after the test undoes the
        // changed preset.
        ServerConfig.SPEC.load();
        ServerConfig.PRESET.set("expert");
        assertEquals(Difficulty.Preset.EXPERT, Difficulty.preset());
        // Under expert, 1,500,000,000 stars scale past the int range and saturate at
        // Integer.MAX_VALUE instead of wrapping to a negative number.
        assertEquals(Integer.MAX_VALUE, Difficulty.stars(1_500_000_000));
        assertEquals(5, Difficulty.compression(3));
        // The preset is read anew on each call, so changing the string alone switches the scaling
        // without reloading.
        ServerConfig.PRESET.set("casual");
        // Under casual, 4 stars scale down to 0 and compression 3 drops to 2, where expert gave 5.
        assertEquals(0, Difficulty.stars(4));
        assertEquals(2, Difficulty.compression(3));
    }
}
