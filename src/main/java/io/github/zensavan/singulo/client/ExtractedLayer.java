package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * A mob render layer coupled to its parent's model, rendered directly with the
 * entity each frame.
 */
abstract class ExtractedLayer<T extends LivingEntity, M extends ExtractedEntityModel<T>> {
    private final ExtractedLayerParent<T, M> parent;

    protected ExtractedLayer(ExtractedLayerParent<T, M> parent) {
        this.parent = parent;
    }

    protected M getParentModel() {
        return parent.getModel();
    }

    /**
     * Called inside the renderer's pose after setupAnim, so getParentModel() already carries this
     * frame's pose.
     */
    public abstract void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
            float headPitch);
}
