package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.android.AndroidCrescent;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

public class AndroidCrescentRenderer extends SnapshotEntityRenderer<AndroidCrescent> {
    public AndroidCrescentRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    // Crescent slash in the entity's colour with a white core, growing to full size over three ticks.
    @Override
    public void render(AndroidCrescent crescent, float yaw, float partialTick, PoseStack ps, MultiBufferSource buffers, int packedLight) {
        float age = crescent.tickCount + partialTick;
        // Scale goes from 0 to 1 over three ticks. At age 1.5 the size is 0.55.
        float s = Mth.clamp(age / 3f, 0f, 1f);
        int color = crescent.color();
        VertexConsumer add = buffers.getBuffer(RenderTypes.lightning());

        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(-crescent.getYRot()));
        ps.mulPose(Axis.XP.rotationDegrees(crescent.getXRot()));
        ps.mulPose(Axis.ZP.rotationDegrees(-25f)); // gentle cant
        float size = 1.1f * s;
        // offset the arc along local -Z in proportion to its size
        ps.translate(0, 0, -size * 0.8);

        // The coloured arc is drawn first, and the white core after it over a slightly narrower
        // span.
        FxDraw.crescent(ps.last(), add, 105f, 255f, size, 0.55f, color, 200);
        FxDraw.crescent(ps.last(), add, 110f, 250f, size, 0.16f, 0xFFFFFF, 240);

        ps.popPose();
    }
}
