package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.generated.ClientConfig;

/**
 * Effect-intensity settings from {@link ClientConfig}; 1 when the config isn't loaded.
 */
final class FxSettings {
    private FxSettings() {
    }

    /** Flash intensity factor. */
    static float flash() {
        // When the config isn't loaded, effects run at full strength.
        return ClientConfig.SPEC.isLoaded()
            ? ClientConfig.FLASH_INTENSITY.get().floatValue() : 1f;
    }

    /** Scales a value by {@link #flash()}, rounded. */
    static int flash(int alpha) {
        // For example, 200 at a factor of 0.5 gives 100.
        return (int) Math.round(alpha * flash());
    }

    /** Screen shake factor. */
    static float shake() {
        return ClientConfig.SPEC.isLoaded()
            ? ClientConfig.SCREEN_SHAKE.get().floatValue() : 1f;
    }
}
