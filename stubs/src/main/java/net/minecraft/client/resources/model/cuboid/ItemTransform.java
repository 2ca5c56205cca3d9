// Stand-in for Minecraft's ItemTransform; the real record ships with the game.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** How an item model is turned (degrees), moved and scaled in one display context. */
public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM =
            new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

    /** Applies the transform to the pose; the left hand mirrors it in x. */
    public void apply(boolean leftHand, PoseStack.Pose pose) {
        if (this == NO_TRANSFORM) {
            return;
        }
        float mirror = leftHand ? -1.0F : 1.0F;
        Quaternionf turn = new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(mirror * rotation.y()), (float) Math.toRadians(mirror * rotation.z()));
        pose.pose().translate(mirror * translation.x(), translation.y(), translation.z()).rotate(turn)
                .scale(scale.x(), scale.y(), scale.z());
        pose.normal().rotate(turn).scale(1.0F / scale.x(), 1.0F / scale.y(), 1.0F / scale.z());
    }
}
