/*
 * Poses the android model's sheath mouths, arms and grips each frame from the android's state, its
 * timers and the partial tick. update resets both mouths, then takes the first branch that
 * applies: state 80, the window where KatanaMotion.clothInHand holds, iai victory, victory, and
 * finally a switch over the remaining states. Each branch works out a target point and hand
 * orientation and hands them to guide or the maintenance helpers. These move the mouths and call
 * fitArm, a two-bone solver that writes Euler rotations to an arm, forearm and grip. Each result
 * is blended with the part's current pose by an influence weight.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.android.KatanaAndroid;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drives the katana grip, its mouths and the maintenance cloth from the
 * android's current state by solving the arms towards the blade.
 */
final class KatanaRig {
    /**
     * Scales the block-unit offsets from KatanaMotion (stroke, curveOffset) and the blade lengths
     * in guide into model pixel units.
     */
    private static final float PIXELS_PER_BLOCK = 18.823528F;

    private final AndroidModel model;
    /**
     * Both mouths are reset and offset again on every update, so they carry nothing from one frame
     * to the next.
     */
    private final ModelPart hipMouth;
    private final ModelPart backMouth;

    KatanaRig(AndroidModel model, ModelPart hipMouth, ModelPart backMouth) {
        this.model = model;
        this.hipMouth = hipMouth;
        this.backMouth = backMouth;
    }

    /**
     * Picks the mouth that guide moves: true gives the back mouth and false the hip mouth.
     */
    ModelPart mouth(boolean backpack) {
        return backpack ? backMouth : hipMouth;
    }

    void update(KatanaAndroid android, float partialTick) {
        // Resetting has to come first because the backpack offset and guide add onto the mouths'
        // positions and rotations; skipping it would let those offsets pile up from frame to
        // frame.
        hipMouth.resetPose();
        backMouth.resetPose();
        if (android.hasBackpack()) {
            backMouth.z += 1.35F;
        }

        int state = android.state();
        float stateTime = android.stateTime(partialTick);
        // State 80 outranks every other branch and returns early, passing exit progress 0 so the
        // cloth is never gathered back here.
        if (state == 80) {
            maintenanceBlade(stateTime);
            maintenanceCloth(android.hasBackpack(), stateTime, 0.0F);
            return;
        }

        // While the cloth is still in hand after maintenance, a non-negative interrupted time
        // replays the blade pose. Otherwise state 70 ramps the hip guide in, and the cloth gathers
        // by the exit progress.
        float finale = android.maintenanceExitTime(partialTick);
        if (KatanaMotion.clothInHand(80, finale)) {
            float draw = KatanaMotion.interruptedBladeTime(android, partialTick);
            if (draw >= 0.0F) {
                maintenanceBlade(draw);
            } else if (state == 70) {
                guide(false, state, stateTime, engage(stateTime / 2.0F));
            }
            maintenanceCloth(android.hasBackpack(), finale, android.maintenanceExitProgress(partialTick));
            return;
        }

        // Iai victory is checked before plain victory. Its influence stays 1 until time 39 and
        // fades to 0 by 46; at 42.5, engage(0.5) gives 0.5, so the influence is 0.5.
        float celebration = android.iaiVictoryTime(partialTick);
        if (celebration >= 0.0F) {
            model.iaiVictoryBlade(celebration);
            guide(true, 79, celebration, 1.0F - engage((celebration - 39.0F) / 7.0F));
            return;
        }
        celebration = android.victoryTime(partialTick);
        if (celebration >= 0.0F) {
            // Ramps in over the first 6 time units and out between 32 and 40. At 3, engage(0.5)
            // times 1 gives an influence of 0.5.
            guide(true, 78, celebration, engage(celebration / 6.0F)
                    * (1.0F - engage((celebration - 32.0F) / 8.0F)));
            return;
        }

        // 70 ramps the hip guide in over 2 units and 71 fades it between 8 and 12. 75 ramps the
        // backpack guide in over 6 units, 76 holds it fully and 77 fades it between 33 and 36. Any
        // other state leaves the mouths at rest and the arms untouched.
        switch (state) {
            case 70 -> guide(false, state, stateTime, engage(stateTime / 2.0F));
            case 71 -> guide(false, state, stateTime, 1.0F - engage((stateTime - 8.0F) / 4.0F));
            case 75 -> guide(true, state, stateTime, engage(stateTime / 6.0F));
            case 76 -> guide(true, state, stateTime, 1.0F);
            case 77 -> guide(true, state, stateTime, 1.0F - engage((stateTime - 33.0F) / 3.0F));
            default -> {}
        }
    }

    private void maintenanceBlade(float time) {
        if (time >= 26.0F && time <= 68.0F) {
            // fitArm expects its target relative to the arm's pivot, so the shoulder position is
            // subtracted first.
            Vector3f grip = polishingGrip(time)
                    .sub(model.armR.x, model.armR.y, model.armR.z);
            fitArm(model.armR, model.forearmR, model.katanaGrip, grip,
                    new Vector3f(-1.0F, 0.6F, 0.0F), polishingFrame(), 1.0F);
        }
        // guide runs after the right-arm fit and slerps from the pose just written, so inside the
        // 26–68 window the two blend instead of one replacing the other.
        guide(false, 80, time, KatanaMotion.ease(time, 8.0F, 18.0F)
                * (1.0F - KatanaMotion.ease(time, 76.0F, 86.0F)));
    }

    /**
     * Slides the grip along x and y with the wipe: a wipe of 0 gives (-4.6, -3.3, -4.95) and a
     * wipe of 1 gives (-9.5, -2.65, -4.95).
     */
    private static Vector3f polishingGrip(float time) {
        float wipe = KatanaMotion.wipePosition(time);
        return new Vector3f(-4.6F - 4.9F * wipe, -3.3F + 0.65F * wipe, -4.95F);
    }

    /**
     * A fixed hand orientation built as Z, then X, then Y rotations. The blade grip and the cloth
     * hold both use it, so the cloth sits in the same frame as the blade.
     */
    private static Quaternionf polishingFrame() {
        return new Quaternionf().rotationZ(-1.73F).rotateX(-0.05F).rotateY(1.26F);
    }

    /**
     * Solves the left arm towards the cloth. The target starts at the cloth's rest point and
     * unfolds towards a fixed point, with an x bulge that peaks at +1.5 halfway through. It then
     * moves towards the held point in the polishing frame by handState, and finally back to rest
     * as the exit progresses.
     */
    private void maintenanceCloth(boolean backpack, float time, float exit) {
        Vector3f restFront = new Vector3f(KatanaCareKit.clothX(backpack), KatanaCareKit.CLOTH_Y,
                KatanaCareKit.clothZ(backpack));
        float cloth = KatanaMotion.clothUnfold(time);
        Vector3f direction = new Vector3f(restFront)
                .lerp(new Vector3f(7.1F, -3.0F, -2.3F), cloth);
        direction.x += 1.5F * Mth.sin(Mth.PI * cloth);

        float handState = KatanaMotion.handBlend(80, time, false, false);
        float wipe = KatanaMotion.wipePosition(time);
        // 0 wherever the ease is 0 or 1 and 1 where it is one half, so the cloth's reach along the
        // frame's x swells from 0.3 to 1.5 and shrinks back.
        float full = Mth.sin(Mth.PI * KatanaMotion.ease(time, 47.0F, 53.0F));
        float local = 0.3F + 1.2F * full;
        float vertical = (0.14F + KatanaMotion.stroke(false) * wipe) * PIXELS_PER_BLOCK;
        float depth = -KatanaMotion.curveOffset(wipe) * PIXELS_PER_BLOCK;
        Vector3f held = new Vector3f(local, vertical, depth)
                .rotate(polishingFrame()).add(polishingGrip(time));
        direction.lerp(held, handState);

        // Gathering uses only the first 0.8 of exit progress; the 3.6 sideways bulge peaks when
        // gather is 0.5.
        float gather = KatanaMotion.ease(exit, 0.0F, 0.8F);
        direction.lerp(restFront, gather);
        direction.x += 3.6F * Mth.sin(Mth.PI * gather);
        Quaternionf rotation = new Quaternionf().rotationZ(-0.2F * handState * (1.0F - gather));
        // Eases the arm in over 0–12, out over 86–96, and out again over the last 0.2 of exit
        // progress, so the arm returns to its own pose.
        float weight = KatanaMotion.ease(time, 0.0F, 12.0F)
                * (1.0F - KatanaMotion.ease(time, 86.0F, 96.0F))
                * (1.0F - KatanaMotion.ease(exit, 0.8F, 1.0F));
        direction.sub(model.armL.x, model.armL.y, model.armL.z);
        fitArm(model.armL, model.forearmL, model.katanaGripL, direction,
                new Vector3f(1.0F, 0.35F, 0.0F), rotation, weight);
    }

    /**
     * Moves the chosen mouth to expose the blade and bends the holding arm towards the blade
     * centre. On the hip this also moves the left hand onto the mouth. Influence is scaled down as
     * handState rises, and returning early leaves the mouths reset and the arms untouched.
     */
    private void guide(boolean backpack, int state, float time, float influence) {
        float handState = KatanaMotion.handBlend(state, time, backpack, false);
        influence *= 1.0F - handState;
        if (influence <= 0.0F) {
            return;
        }
        float exposure = KatanaMotion.exposure(state, time, backpack, false);
        float shown = exposure * (1.0F - handState);
        ModelPart mouth = mouth(backpack);
        if (backpack) {
            mouth.xRot += 24.0F * Mth.DEG_TO_RAD * shown;
            if (state == 78) {
                mouth.zRot += 34.0F * Mth.DEG_TO_RAD * shown;
            }
        } else {
            mouth.setPos(mouth.x - 0.4F * influence, mouth.y - 1.2F * influence,
                    mouth.z - 1.1F * influence);
            mouth.xRot += (2.0F * influence + 20.0F * shown) * Mth.DEG_TO_RAD;
            mouth.yRot += (4.0F * influence + 9.0F * shown) * Mth.DEG_TO_RAD;
        }
        Quaternionf mouthRotation = rotation(mouth);
        // In pixels, state 78 gives about 10.73, the back mouth about 13.93 and the hip mouth
        // about 9.41.
        float bladeLength = (state == 78 ? 0.57F : backpack ? 0.74F : 0.5F) * PIXELS_PER_BLOCK;
        Vector3f exposedCenter = new Vector3f(0.0F, bladeLength * shown, 0.0F)
                .rotate(mouthRotation);
        // Moves the mouth origin along its own rotated y by the exposed blade length.
        mouth.setPos(mouth.x + exposedCenter.x, mouth.y + exposedCenter.y, mouth.z + exposedCenter.z);

        float strokeDepth = KatanaMotion.stroke(backpack) * PIXELS_PER_BLOCK;
        Vector3f bladeCenter = new Vector3f(0.0F,
                -2.635294F - strokeDepth * exposure + bladeLength * exposure * handState,
                KatanaMotion.curveOffset(exposure) * PIXELS_PER_BLOCK)
                .rotate(mouthRotation).add(mouth.x, mouth.y, mouth.z);

        // For the hip, the blade centre, the left-hand support point and the hand orientation are
        // converted into torso space by the inverse torso rotation before solving.
        if (!backpack) {
            ModelPart torso = model.torso;
            Quaternionf torsoInverse = rotation(torso).conjugate();
            bladeCenter.sub(torso.x, torso.y, torso.z).rotate(torsoInverse);
            // Skipped in state 80 because maintenanceCloth drives the left arm there.
            if (state != 80) {
                // The left hand steadies the hip mouth, solved in torso space.
                Vector3f support = new Vector3f(0.0F, 0.4705882F, 0.0F)
                        .rotate(mouthRotation)
                        .add(mouth.x - torso.x, mouth.y - torso.y, mouth.z - torso.z)
                        .rotate(torsoInverse)
                        .sub(model.armL.x, model.armL.y, model.armL.z);
                fitArm(model.armL, model.forearmL, model.katanaGripL, support,
                        new Vector3f(1.0F, 0.2F, 0.0F), new Quaternionf(torsoInverse).mul(mouthRotation),
                        influence);
            }
            mouthRotation.premul(torsoInverse);
        }
        // The backpack draw uses the left arm and the hip draw the right arm, each with its own
        // elbow bias.
        ModelPart arm = backpack ? model.armL : model.armR;
        ModelPart forearm = backpack ? model.forearmL : model.forearmR;
        ModelPart grip = backpack ? model.katanaGripL : model.katanaGrip;
        bladeCenter.sub(arm.x, arm.y, arm.z);
        fitArm(arm, forearm, grip, bladeCenter,
                backpack ? new Vector3f(1.0F, 0.0F, -0.25F) : new Vector3f(-0.45F, 0.65F, -0.55F),
                mouthRotation, influence);
    }

    /**
     * Two-bone solve: the upper bone's length comes from the forearm's y offset and the lower
     * bone's from the grip's y offset. The distance is clamped just inside the reachable range so
     * the square root stays real and the elbow never locks straight. Both elbowBias and the
     * working vectors are changed in place, so callers pass fresh vectors.
     */
    private static void fitArm(ModelPart arm, ModelPart forearm, ModelPart grip, Vector3f target,
                               Vector3f elbowBias, Quaternionf handRotation, float influence) {
        float upperUnits = forearm.y;
        float foreUnits = grip.y;
        Vector3f direction = new Vector3f(target).normalize();
        float distance = Mth.clamp(target.length(), Math.abs(upperUnits - foreUnits) + 1.0E-3F,
                upperUnits + foreUnits - 1.0E-3F);
        // Law of cosines for how far along the target direction the elbow lies; lift is its
        // distance off that line. With bones of 4 and 4 and a distance of 4, along is 2 and lift
        // is √12 ≈ 3.46.
        float along = (upperUnits * upperUnits - foreUnits * foreUnits + distance * distance) / (2.0F * distance);
        float lift = Mth.sqrt(Math.max(0.0F, upperUnits * upperUnits - along * along));
        // Removes the part of the bias that runs along the target direction, leaving the plane the
        // elbow bends in.
        Vector3f bias = elbowBias.fma(-elbowBias.dot(direction), direction).normalize();
        Vector3f elbow = bias.mul(lift).fma(along, direction);
        Vector3f forearmDirection = direction.mul(distance).sub(elbow).normalize();

        Quaternionf upper = fromDown(elbow.normalize());
        // The forearm direction is brought into the upper bone's frame. The grip rotation is
        // handRotation expressed relative to the combined arm and forearm rotation, so the hand
        // ends up oriented as handRotation.
        Quaternionf fore = fromDown(forearmDirection.rotate(new Quaternionf(upper).conjugate()));
        Quaternionf gripRotation = new Quaternionf(upper).mul(fore).conjugate().mul(handRotation);

        apply(arm, upper, influence);
        apply(forearm, fore, influence);
        apply(grip, gripRotation, influence);
    }

    /**
     * Rotation taking +Y, which points down in model space, onto the given direction.
     */
    private static Quaternionf fromDown(Vector3f direction) {
        return new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F, direction.x, direction.y, direction.z);
    }

    /**
     * Builds the quaternion in the same Z, Y, X order that ModelPart applies its rotations.
     */
    private static Quaternionf rotation(ModelPart part) {
        return new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot);
    }

    private static void apply(ModelPart part, Quaternionf target, float influence) {
        // An influence of 1 takes the target as is; otherwise the result is slerped from the
        // part's current pose.
        Quaternionf output = influence == 1.0F ? target : rotation(part).slerp(target, influence);
        Matrix3f matrix = new Matrix3f().rotation(output);
        part.setRotation((float) Math.atan2(matrix.m12, matrix.m22),
                (float) Math.atan2(-matrix.m02, Math.hypot(matrix.m00, matrix.m01)),
                (float) Math.atan2(matrix.m01, matrix.m00));
    }

    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1. For example, 0.25 gives 0.15625 and
     * 0.5 gives 0.5.
     */
    private static float engage(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
