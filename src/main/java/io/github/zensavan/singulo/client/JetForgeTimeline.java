package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.forge.JetForgeBlockEntity;

import net.minecraft.util.Mth;

/**
 * Animation values derived from a Jet Forge's phase and phase clock, read by
 * both the renderer and the sound/screen effects.
 */
record JetForgeTimeline(int phase, float t, float prime, float power, float jet, float focus, float irr, float heat, float crack, float shatter, float finish, float cool,
                        boolean stalled) {
    /**
     * A finish of -1 marks "not finishing", the same as in every phase but 5.
     */
    static final JetForgeTimeline IDLE = new JetForgeTimeline(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, false);

    /**
     * Smoothstep, clamped to [0, 1].
     */
    static float ease(final float x) {
        final float c = Mth.clamp(x, 0, 1);
        // ease(0.25) = 0.15625, ease(0.5) = 0.5.
        return c * c * (3 - 2 * c);
    }

    /** Ring intensity of lens {@code i}: opening in order during phase 3, full in phase 4, fading in phase 5. */
    float ring(final int i) {
        // In phase 5 the rings fade out over 30 ticks.
        return switch (phase) { case 4 -> 1; case 5 -> 1 - Mth.clamp(t / 30f, 0, 1);
            // Lens i opens as focus goes from i/3 to (i+1)/3. At focus 0.5, lens 1 is at ease(0.5)
            // = 0.5.
            case 3 -> ease((focus - i / 3f) * 3); default -> 0; };
    }

    /** True unless the forge is idle. */
    boolean active() {
        return phase != 0;
    }

    /**
     * The timeline of a forge; {@code partial} is added to the phase clock unless the forge is stalled.
     */
    static JetForgeTimeline of(final JetForgeBlockEntity be, final float partial) {
        final int phase = be.phase();
        if (phase == 0) {
            return IDLE;
        }
        // Any nonzero hold stalls the clock: partial is ignored.
        final boolean stalled = be.hold() != 0;
        // The floor of 1 avoids dividing by zero for a zero duration.
        final float total = Math.max(1, be.duration(phase));
        // Elapsed never passes the duration, so u never exceeds 1.
        final float elapsed = Math.min(total, be.phaseTicks() + (stalled ? 0 : partial));
        final float u = elapsed / total;
        final float prime = phase == 1 ? u : 1;
        float power;
        float jet = 0;
        float focus = 0;
        float irr = 0;
        float heat;
        float cool = 0;
        float finish = -1;
        switch (phase) {
            case 1 -> {
                power = 0.1f * u;
                heat = 0.0f;
            }
            case 2 -> {
                power = 0.1f + 0.9f * ease(u);
                // The jet starts 15 ticks into phase 2 and is full at 80 ticks.
                jet = ease((elapsed - 15) / 65f);
                heat = 0.3f * ease(u);
            }
            case 3 -> {
                power = 1;
                jet = 1;
                focus = u;
                heat = 0.3f + 0.15f * u;
            }
            case 4 -> {
                power = 1;
                jet = 1;
                focus = 1;
                irr = u;
                // Heat reaches 1 at 60% of phase 4.
                heat = 0.45f + 0.55f * ease(u / 0.6f);
            }
            // Finish: the jet pinches off in the first 12 ticks while power relaxes.
            case 5 -> {
                power = 1 - 0.6f * u;
                jet = Math.max(0, 1 - elapsed / 12f);
                focus = 1;
                irr = 1;
                heat = 1.3f - 0.3f * u;
                // Only phase 5 sets finish, to its elapsed ticks.
                finish = elapsed;
            }
            // Cooling down.
            default -> {
                power = 0.4f * (1 - u);
                cool = u;
                irr = 1;
                heat = (float) Math.pow(1 - u, 1.4);
            }
        }
        // Cracks grow as irr goes from 0.25 to 0.55. Shatter grows from 0.5 to 0.65 and only in
        // phase 4: at irr 1 it is 1.0, at 0.65 it is 0.86.
        final float crack = phase >= 4 ? ease((irr - 0.25f) / 0.3f) : 0.0f;
        final float shatter = phase == 4 ? ease((irr - 0.5f) / 0.15f) * (0.6f + 0.4f * irr) : 0.0f;
        return new JetForgeTimeline(phase, elapsed, prime, power, jet, focus, irr, heat, crack, shatter, finish, cool, stalled);
    }
}
