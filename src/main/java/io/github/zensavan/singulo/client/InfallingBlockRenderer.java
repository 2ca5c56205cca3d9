/*
 * Draws a block pulled toward a target point, tumbling about its travel axis and stretching along
 * it as the fall fraction grows, then trails a purple glow beam behind it. The block is drawn
 * inside its own pushed pose, and the beam is drawn afterwards in the entity's unrotated frame.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.reactor.InfallingBlock;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public class InfallingBlockRenderer extends SnapshotEntityRenderer<InfallingBlock> {
    public InfallingBlockRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public Identifier getTextureLocation(InfallingBlock entity) {
        return FxDraw.WHITE;
    }

    @Override
    public void render(InfallingBlock entity, float entityYaw, float deltaTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        float time = entity.tickCount + deltaTick;
        Vec3 position = entity.getPosition(deltaTick);
        float fall = entity.fall(position);
        Vec3 direction = entity.target().subtract(position);

        poseStack.pushPose();
        poseStack.mulPose(FxDraw.orient(direction));
        float scale = 0.8f;
        // At fall 0 both axes stay 0.8; at fall 1 the cross-section shrinks to 0.2 while the
        // length along the travel axis grows to 2.56.
        float xy = scale * (1f - 0.75f * fall * fall);
        float z = scale * (1f + 2.2f * fall * fall);
        poseStack.mulPose(Axis.ZP.rotationDegrees(time * 14f));
        poseStack.scale(xy, xy, z);
        // The tumble about X fades to nothing as fall reaches 1, leaving only the spin about the
        // travel axis.
        poseStack.mulPose(Axis.XP.rotationDegrees(time * 9f * (1f - fall)));
        // Shifts the unit block so that its centre sits on the rotation and scale pivot.
        poseStack.translate(-0.5, -0.5, -0.5);
        BlockDraw.get().renderSingleBlock(entity.block(), poseStack, buffers, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Skipped when the block is almost at its target, so that normalize never runs on a
        // near-zero vector.
        if (direction.lengthSqr() > 1.0e-4) {
            // The tail points away from the target and grows from 0.6 to 2.0 blocks long as fall
            // goes from 0 to 1.
            Vec3 tail = direction.normalize().scale(-(0.6 + 1.4 * fall));
            FxDraw.beam(poseStack.last(), FxDraw.glow(buffers), Vec3.ZERO, tail,
                    0.25f * (1f - 0.5f * fall), 0x9C7BFF, (int) (40 + 90 * fall));
        }
    }
}
