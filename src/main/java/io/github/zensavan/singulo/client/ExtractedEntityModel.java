package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * A plain entity model: a model-part tree animated directly from the entity
 * through {@code setupAnim}, then drawn with {@code renderToBuffer}.
 */
abstract class ExtractedEntityModel<T extends LivingEntity> {
    /** Attack swing progress set by the renderer before animating. */
    public float attackTime;

    /** The model's root part; the whole tree renders from here. */
    public abstract ModelPart root();

    /**
     * Poses the part tree in place. It must run each frame before renderToBuffer, and after
     * attackTime is set.
     */
    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch);

    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay) {
        root().render(poseStack, consumer, packedLight, packedOverlay);
    }

    /**
     * Overload with a colour tint, used for the translucent pass.
     */
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
            int color) {
        root().render(poseStack, consumer, packedLight, packedOverlay, color);
    }
}
