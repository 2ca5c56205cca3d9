package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;

/**
 * Tracks whether the terrain draws in {@code LevelRenderer.addMainPass} are
 * being wrapped. {@link #onTerrainDraw} marks a wrapped draw during the
 * current frame; {@link #afterTranslucentBlocks} moves that mark into the
 * previous-frame state and, once and only while no shader pack is in use,
 * logs whether the wrapping applied.
 */
public final class WeaponTerrainHook {

    private static boolean wrappedThisFrame;
    private static boolean wrappedLastFrame;

    /** Whether the wrapping status has already been logged. */
    private static boolean reported;

    private WeaponTerrainHook() {}

    public static void onTerrainDraw() {
        wrappedThisFrame = true;
    }

    /** Whether terrain draws were wrapped during the previous frame. */
    static boolean active() {
        return wrappedLastFrame;
    }

    static void afterTranslucentBlocks() {
        // Nothing is reported while a shader pack is in use. The single log line comes from the
        // first frame without one.
        if (!reported && !GravitationalLensing.shaderPackInUse()) {
            reported = true;
            if (wrappedThisFrame) {
                Singulo.LOGGER.info(
                    "AndroidWeaponTerrainMixin applied: terrain draws in "
                    + "LevelRenderer.addMainPass are wrapped");
            } else {
                Singulo.LOGGER.warn(
                    "AndroidWeaponTerrainMixin is not active; another mod "
                    + "probably changed LevelRenderer.addMainPass. Android "
                    + "weapon transparency in Fast/Fancy graphics is disabled "
                    + "and weapons are drawn normally.");
            }
        }
        // active() reads this rolled-over value, so callers see a whole frame's result rather than
        // the current, partial one.
        wrappedLastFrame = wrappedThisFrame;
        // Resetting means a frame with no wrapped draw reads as inactive next frame.
        wrappedThisFrame = false;
    }
}
