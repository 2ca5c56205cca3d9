package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.android.KatanaAndroid;

import net.minecraft.util.Mth;

/// Client-side timing curves for the katana: blade exposure, hand blending,
/// cloth handling and the maintenance wipe.
final class KatanaMotion {

    private KatanaMotion() {
    }

    // Full blade length for the stance or the held blade.
    static float stroke(boolean stance) {
        return stance ? 1.022F : 0.882F;
    }

    private static final float CURVE = 0.06F;

    // Sideways bend of the blade centerline, quadratic in the position along the blade.
    static float curveOffset(float z) {
        // For example, z 0.5 gives 0.015 and z 1 gives 0.06.
        return CURVE * z * z;
    }

    /// How far the blade (0 = absent, 1 = fully out) is exposed at this
    /// instant.
    static float exposure(int state, float time, boolean stance, boolean carried) {
        if (stance) {
            return switch (state) {
                case 78 -> 0.52F * ease(time, 6, 13) * (1.0F - ease(time, 23, 32));
                case 79 -> 1.0F - ease(time, 30, 39);
                case 77 -> 1.0F - ease(time, 27, 33);
                // This starts at 0.12, where state 75 ends.
                case 76 -> Mth.lerp(ease(time, 0, 1), 0.12F, 1.0F);
                case 75 -> 0.12F * ease(time, 26, 34);
                default -> carried ? 1.0F : 0.0F;
            };
        }
        return switch (state) {
            case 70 -> ease(time, 2, 5);
            case 71 -> 1.0F - ease(time, 3, 8);
            case 80 -> ease(time, 18, 26) * (1.0F - ease(time, 68, 76));
            default -> carried ? 1.0F : 0.0F;
        };
    }

    /// How far the hand is blended onto the blade at this instant.
    static float handBlend(int state, float time, boolean stance, boolean carried) {
        if (stance) {
            return switch (state) {
                case 76 -> ease(time, 1, 3);
                case 77 -> 1.0F - ease(time, 24, 27);
                case 79 -> 1.0F - ease(time, 24, 30);
                default -> carried ? 1.0F : 0.0F;
            };
        }
        return switch (state) {
            case 70 -> ease(time, 5, 8);
            case 71 -> 1.0F - ease(time, 0, 3);
            // The hand lands after the blade is fully out at 26 and leaves before it starts
            // retracting at 68.
            case 80 -> ease(time, 26, 34) * (1.0F - ease(time, 62, 68));
            default -> carried ? 1.0F : 0.0F;
        };
    }

    /// Whether the cloth is held during maintenance at the given time.
    static boolean clothInHand(int state, float time) {
        // This half-open window matches clothUnfold: the cloth is taken at 12 and folded away by
        // 86.
        return state == 80 && time >= 12 && time < 86;
    }

    static boolean clothInHand(KatanaAndroid katana, float time) {
        if (clothInHand(katana.state(), katana.stateTime(time))) {
            return true;
        }
        // After an exit, the cloth stays in hand until exit progress 0.8, which is when the care
        // kit lid starts closing.
        return clothInHand(80, katana.maintenanceExitTime(time))
            && katana.maintenanceExitProgress(time) < 0.8F;
    }

    /// When maintenance is interrupted while the blade is out, returns the
    /// maintenance time at which the blade should still be shown, or -1 when
    /// the regular exposure already covers it.
    static float interruptedBladeTime(KatanaAndroid katana, float time) {
        float exitTime = katana.maintenanceExitTime(time);
        if (katana.drawn() || exitTime <= 18.0F || exitTime >= 76.0F) {
            return -1.0F;
        }
        // An exit during the draw (18–26) maps to the retract time with equal exposure. For
        // example, exit at 22 (exposure 0.5) maps to 72 (1 - 0.5).
        float exit = exitTime < 26.0F ? Mth.lerp((exitTime - 18.0F) / 8.0F, 76.0F, 68.0F) : exitTime;
        // Maintenance time then runs from that point to 76, where the blade is fully retracted, as
        // exit progress goes from 0 to 1.
        float maintenance = Mth.lerp(katana.maintenanceExitProgress(time), exit, 76.0F);
        float scheduled = exposure(katana.state(), katana.stateTime(time), false, katana.bladeInHand(time));
        float retired = exposure(80, maintenance, false, false);
        // This is returned only while the retracting blade shows more than the current state's own
        // exposure.
        return retired > scheduled ? maintenance : -1.0F;
    }

    /// How far the cloth is unfolded during maintenance.
    static float clothUnfold(float attackTime) {
        return ease(attackTime, 12.0F, 26.0F) * (1.0F - ease(attackTime, 76.0F, 86.0F));
    }

    /// Position of the cloth along the blade during the wipe.
    static float wipePosition(float attackTime) {
        // The wipe travels from 0.10 to 0.59, back to 0.23, then on to 0.72.
        return 0.10F
            + 0.49F * ease(attackTime, 34.0F, 47.0F)
            - 0.36F * ease(attackTime, 47.0F, 53.0F)
            + 0.49F * ease(attackTime, 53.0F, 62.0F);
    }

    /**
     * This is smoothstep: 0 at from, 1 at to, 0.5 midway and about 0.156 a quarter of the way.
     * From must differ from to.
     */
    static float ease(float value, float from, float to) {
        float linear = Mth.clamp((value - from) / (to - from), 0.0F, 1.0F);
        return linear * linear * (3.0F - 2.0F * linear);
    }
}
