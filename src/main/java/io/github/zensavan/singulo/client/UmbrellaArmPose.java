package io.github.zensavan.singulo.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/**
 * The "umbrella" arm pose: the posed arm is raised forward and turned
 * slightly inward.
 */
public final class UmbrellaArmPose {

    private UmbrellaArmPose() {}

    /**
     * These angles are in radians: -0.95 is about -54 degrees and 0.12 is about 7 degrees.
     */
    static final float RAISE = -0.95F;
    static final float INWARD = 0.12F;

    // xRot lifts the arm forward, yRot turns it inward per side, and zRot
    // is zeroed so the arm has no roll.
    public static final EnumProxy<HumanoidModel.ArmPose> UMBRELLA =
        new EnumProxy<>(
            HumanoidModel.ArmPose.class,
            false, false,
            (IArmPoseTransformer) (model, state, arm) -> {
                ModelPart part = arm == HumanoidArm.RIGHT
                    ? model.rightArm : model.leftArm;
                part.xRot = RAISE;
                // The sign flips per side so that both arms turn toward the body.
                part.yRot = arm == HumanoidArm.RIGHT ? -INWARD : INWARD;
                part.zRot = 0.0F;
            });
}
