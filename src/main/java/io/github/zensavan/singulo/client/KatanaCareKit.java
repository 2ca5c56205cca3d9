/*
 * Draws the kit relative to the torso. A body push draws the box scaled by `WIDTH_SCALE` and
 * `HEIGHT_SCALE`. A separate lid push rotates about the hinge using a lid angle taken from either
 * the maintenance state or its recovery. The resting cloth is drawn only while it is not in hand.
 * `clothX`, `clothZ` and `CLOTH_Y` give the cloth's resting position for use outside this class.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.android.KatanaAndroid;

/// The maintenance kit on the android's torso: a lacquered box with a hinged
/// lid that opens during maintenance, and the cloth that rests on it while it
/// is not in hand.
final class KatanaCareKit {
    private static final float WIDTH_SCALE = 1.25F;
    private static final float HEIGHT_SCALE = 1.20F;
    /**
     * `Y` is the vertical mount offset. `HINGE_Y` is the top of the walls, and scaled by 1.20 it
     * gives the -1.032 lid pivot.
     */
    private static final float Y = -0.98F;
    private static final float HINGE_Y = -0.86F;

    /**
     * Equals `Y` plus the cloth translate: -0.98 + -1.224 = -2.204.
     */
    static final float CLOTH_Y = -2.204F;

    private static final float CLOTH_OFFSET_X = 1.66F;
    private static final float CLOTH_DEPTH = 1.36F;

    private static final int LACQUER = 0x352832;
    private static final int LID = 0x4C3741;
    private static final int LIP = 0x844052;
    private static final int LINING = 0x291A23;
    private static final int BRASS = 0xB3935E;
    private static final int DARK_BRASS = 0x705639;

    private KatanaCareKit() {
    }

    private static float mountX(boolean pack) {
        return pack ? 3.40F : 1.10F;
    }

    private static float mountZ(boolean pack) {
        return pack ? 5.50F : 1.52F;
    }

    /**
     * Repeats the translation that `render` applies to the resting cloth, so `clothX` and `clothZ`
     * match what is drawn.
     */
    static float clothX(boolean pack) {
        return mountX(pack) + CLOTH_OFFSET_X;
    }

    static float clothZ(boolean pack) {
        return mountZ(pack) + CLOTH_DEPTH;
    }

    static void render(AndroidModel model, PoseStack stack, VertexConsumer surface, int light,
            KatanaAndroid owner, float time) {
        boolean pack = owner.hasBackpack();
        int state = owner.state();
        float attackTime = owner.stateTime(time);
        float recovery = owner.maintenanceExitTime(time);
        // True while the recovery time is within [12, 86).
        boolean cloth = KatanaMotion.clothInHand(80, recovery);

        stack.pushPose();
        model.toTorso(stack);
        // Scales to 1/16 so the following units are model pixels. The mount point shifts when a
        // backpack is present.
        stack.scale(0.0625F, 0.0625F, 0.0625F);
        stack.translate(mountX(pack), Y, mountZ(pack));

        stack.pushPose();
        // The scale is applied inside its own push so the mount translation stays unscaled.
        stack.scale(WIDTH_SCALE, HEIGHT_SCALE, 1.0F);
        FxDraw.box(stack, surface, -2.04F, 0.69F, -0.10F, 2.04F, 0.99F, 1.38F, light, LACQUER);
        FxDraw.box(stack, surface, -2.04F, HINGE_Y, -0.10F, 2.04F, 0.69F, 0.12F, light, LINING);
        FxDraw.box(stack, surface, -2.04F, HINGE_Y, 0.12F, -1.82F, 0.69F, 1.38F, light, LACQUER);
        FxDraw.box(stack, surface, 1.82F, HINGE_Y, 0.12F, 2.04F, 0.69F, 1.38F, light, LACQUER);
        FxDraw.box(stack, surface, -1.82F, HINGE_Y, 1.15F, 1.82F, 0.69F, 1.38F, light, LACQUER);

        // side takes the values -1 and 1, giving two blocks at x = ±1.83.
        for (int side = -1; side <= 1; side += 2) {
            float bottleX = side * 1.83F;
            FxDraw.box(stack, surface, bottleX - 0.23F, 0.65F, 0.90F, bottleX + 0.23F, 1.04F, 1.43F,
                    light, DARK_BRASS);
        }

        FxDraw.box(stack, surface, -0.32F, -0.63F, 1.38F, 0.32F, 0.18F, 1.48F, light, DARK_BRASS);
        stack.popPose();

        stack.pushPose();
        stack.translate(0.0F, -1.0320001F, 0.0F);
        float lidAngle = state == 80 ? lidOpening(attackTime) : 0.0F;
        // Recovery overrides the state-based angle and fades it out as the exit progress goes from
        // 0 to 1.
        if (recovery >= 0.0F) {
            float recoveryProgress = owner.maintenanceExitProgress(time);
            lidAngle = lidOpening(recovery) * (1.0F - recoveryProgress);
            if (cloth) {
                // While the cloth is in hand, the angle is pulled toward fully open over progress
                // 0–0.65 and released over 0.80–1.
                lidAngle += (1.0F - lidAngle)
                        * KatanaMotion.ease(recoveryProgress, 0.00F, 0.65F)
                        * (1.0F - KatanaMotion.ease(recoveryProgress, 0.80F, 1.00F));
            }
        }
        stack.mulPose(Axis.XP.rotationDegrees(52.0F * lidAngle));
        stack.scale(WIDTH_SCALE, HEIGHT_SCALE, 1.0F);
        FxDraw.box(stack, surface, -2.12F, -0.40F, -0.14F, 2.12F, -0.08F, 1.40F, light, LID);
        FxDraw.box(stack, surface, -2.12F, -0.08F, -0.14F, 2.12F, 0.00F, 1.40F, light, LIP);
        FxDraw.box(stack, surface, -0.20F, -0.18F, 1.39F, 0.20F, 0.62F, 1.54F, light, BRASS);
        stack.popPose();

        // The full overload also ends the in-hand state once the exit progress reaches 0.8.
        if (!KatanaMotion.clothInHand(owner, time)) {
            stack.translate(CLOTH_OFFSET_X, -1.224F, CLOTH_DEPTH);
            cloth(stack, surface, light);
        }
        stack.popPose();
    }

    static void cloth(PoseStack stack, VertexConsumer surface, int light) {
        FxDraw.box(stack, surface, -0.62F, -0.11F, -0.35F, 0.62F, 0.10F, 0.22F, light, 0xF6E9D5);
        FxDraw.box(stack, surface, -0.57F, 0.10F, 0.06F, 0.62F, 0.62F, 0.22F, light, 0xEADBC7);
        FxDraw.box(stack, surface, -0.57F, 0.62F, 0.06F, 0.62F, 0.74F, 0.22F, light, 0x98535F);
        FxDraw.box(stack, surface, -0.57F, 0.74F, 0.06F, 0.62F, 0.84F, 0.22F, light, 0xEADBC7);
    }

    /**
     * Two non-overlapping pulses, each within [0, 1]: opening over 4–11 and closing over 14–20,
     * then opening over 78–85 and closing over 87–94. At 12 the lid is fully open, at 52°.
     */
    private static float lidOpening(float progress) {
        return KatanaMotion.ease(progress, 4.0F, 11.0F)
                * (1.0F - KatanaMotion.ease(progress, 14.0F, 20.0F))
                + KatanaMotion.ease(progress, 78.0F, 85.0F)
                * (1.0F - KatanaMotion.ease(progress, 87.0F, 94.0F));
    }

}
