/*
 * Draws a mob from its live entity state each frame. render interpolates body and head yaw, pitch
 * and walk animation by partial tick, then applies entity scale and the rotations from
 * setupRotations. It then animates the model, draws one body pass chosen by visibility, and runs
 * every added layer under the same pose. Subclasses supply the model, the texture and optional
 * extra scaling, and layers reach the model through getModel.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Mob rendering done directly from the entity: rotations, death tilt, model
 * animation and the visible, translucent or outline pass, then the layers.
 */
abstract class ExtractedMobRenderer<T extends Mob, M extends ExtractedEntityModel<T>>
        extends SnapshotEntityRenderer<T> implements ExtractedLayerParent<T, M> {
    /**
     * Shared with layers through getModel; setupAnim poses it each frame before the layers render,
     * so they see that frame's pose.
     */
    protected M model;
    private final List<ExtractedLayer<T, M>> layers = new ArrayList<>();

    protected ExtractedMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M getModel() {
        return model;
    }

    /**
     * Layers render in the order they were added, after the body.
     */
    protected void addLayer(ExtractedLayer<T, M> layer) {
        layers.add(layer);
    }

    public abstract Identifier getTextureLocation(T entity);

    /**
     * A hook for subclasses; it runs after the model-space flip and before the ground offset.
     */
    protected void scale(T mob, PoseStack stack, float partialTickTime) {
    }

    protected void setupRotations(T mob, PoseStack stack, float bob, float bodyRot, float partialTickTime,
            float nametagAdjust) {
        // Fully frozen mobs shake, with body yaw wobbling by up to about 1.26 degrees.
        if (mob.isFullyFrozen()) {
            bodyRot += (float) (Math.cos((double) mob.tickCount * 3.25) * Math.PI * 0.4);
        }
        stack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
        if (mob.deathTime > 0) {
            // The death tilt uses the square root of progress capped at 1, giving a 90 degree
            // sideways fall; at deathTime 5 and partial 0 this is sqrt(0.32), about 0.57, or
            // roughly 51 degrees.
            float sink = ((float) mob.deathTime + partialTickTime - 1.0F) / 20.0F * 1.6F;
            sink = Mth.sqrt(sink);
            if (sink > 1.0F) {
                sink = 1.0F;
            }
            stack.mulPose(Axis.ZP.rotationDegrees(sink * 90.0F));
        } else if (mob.isAutoSpinAttack()) {
            stack.mulPose(Axis.XP.rotationDegrees(-90.0F - mob.getXRot()));
            stack.mulPose(Axis.YP.rotationDegrees(((float) mob.tickCount + partialTickTime) * -75.0F));
        } else if (mob.hasCustomName()) {
            String username = ChatFormatting.stripFormatting(mob.getName().getString());
            if ("Dinnerbone".equals(username) || "Grumm".equals(username)) {
                // For the two checked names the model is lifted by its height and flipped upside
                // down; dividing by the entity scale cancels the scale already applied.
                stack.translate(0.0F, (mob.getBbHeight() + 0.1F) / nametagAdjust, 0.0F);
                stack.mulPose(Axis.ZP.rotationDegrees(180.0F));
            }
        }
    }

    @Override
    public void render(T mob, float entityYaw, float partialTick, PoseStack stack, MultiBufferSource source,
            int packedLight) {
        float bodyRot = Mth.rotLerp(partialTick, mob.yBodyRotO, mob.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, mob.yHeadRotO, mob.yHeadRot);
        float netHeadYaw = Mth.wrapDegrees(headRot - bodyRot);
        float headPitch = Mth.lerp(partialTick, mob.xRotO, mob.getXRot());
        float ageInTicks = (float) mob.tickCount + partialTick;
        float limbSwing = mob.walkAnimation.position(partialTick);
        float limbSwingAmount = Math.min(1.0F, mob.walkAnimation.speed(partialTick));
        // Riding or dead mobs get no limb swing.
        if (mob.isPassenger() || !mob.isAlive()) {
            limbSwing = 0.0F;
            limbSwingAmount = 0.0F;
        }
        stack.pushPose();
        float entityScale = mob.getScale();
        stack.scale(entityScale, entityScale, entityScale);
        setupRotations(mob, stack, ageInTicks, bodyRot, partialTick, entityScale);
        // Negating X and Y moves into model space, where Y points down, and the -1.501 translate
        // then puts the model's feet on the ground.
        stack.scale(-1.0F, -1.0F, 1.0F);
        scale(mob, stack, partialTick);
        stack.translate(0.0F, -1.501F, 0.0F);
        // attackTime is set before setupAnim so the animation can read this frame's swing.
        model.attackTime = mob.getAttackAnim(partialTick);
        model.setupAnim(mob, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        boolean clientFlash = mob.hurtTime > 0 || mob.deathTime > 0;
        // The overlay's v coordinate gives the red flash while hurt or dying.
        int overlay = OverlayTexture.pack(OverlayTexture.u(0.0F), OverlayTexture.v(clientFlash));
        if (!mob.isInvisible()) {
            model.renderToBuffer(stack, source.getBuffer(RenderTypes.entityCutout(getTextureLocation(mob))),
                    packedLight, overlay);
        } else if (!mob.isInvisibleTo(Minecraft.getInstance().player)) {
            model.renderToBuffer(stack, source.getBuffer(RenderTypes.entityTranslucent(getTextureLocation(mob))),
                    packedLight, overlay, 654311423);
        } else if (Minecraft.getInstance().shouldEntityAppearGlowing(mob)) {
            // Invisible but glowing: draw only the outline.
            model.renderToBuffer(stack, source.getBuffer(RenderTypes.outline(getTextureLocation(mob))),
                    packedLight, overlay);
        }
        // Layers run inside the pushed pose, so they inherit the scale, rotations and flip.
        for (ExtractedLayer<T, M> layer : layers) {
            layer.render(stack, source, packedLight, mob, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                    netHeadYaw, headPitch);
        }
        stack.popPose();
    }
}
