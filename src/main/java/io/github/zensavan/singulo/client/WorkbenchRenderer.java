/*
 * Draws the workbench's shown item as a half-size model floating above the block, spinning and
 * bobbing with world time. Nothing is drawn when the item is empty or the block entity has no
 * level.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.android.work.AndroidWorkbenchBlockEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class WorkbenchRenderer extends SnapshotBlockRenderer<AndroidWorkbenchBlockEntity> {
    private final BlockEntityRendererProvider.Context context;

    public WorkbenchRenderer(BlockEntityRendererProvider.Context context) {
        this.context = context;
    }

    @Override
    public void render(AndroidWorkbenchBlockEntity blockEntity, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        ItemStack shown = blockEntity.shown();
        if (shown.isEmpty() || blockEntity.getLevel() == null) {
            return;
        }

        // Adding partialTick to game time keeps the motion smooth between ticks. The bob moves
        // 0.05 blocks either side of 1.3 with a period of about 63 ticks (2π/0.1). The spin is 2
        // degrees per tick, one full turn every 180 ticks.
        float time = blockEntity.getLevel().getGameTime() + partialTick;
        poseStack.pushPose();
        // 小ブロックの上に少し浮かせて回転・上下に運動
        poseStack.translate(0.5D, 1.3D + Mth.sin(time * 0.1F) * 0.05D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(time * 2.0F));
        poseStack.scale(0.5F, 0.5F, 0.5F);
        // Light is sampled at the block above, where the item is actually drawn. The position cast
        // to int then serves as a fixed per-block seed for the item render.
        int light = LevelRenderer.getLightCoords(blockEntity.getLevel(), blockEntity.getBlockPos().above());
        ItemDraw.get().renderStatic(
            shown, ItemDisplayContext.FIXED, light, packedOverlay,
            poseStack, buffer, blockEntity.getLevel(), (int) blockEntity.getBlockPos().asLong()
        );
        poseStack.popPose();
    }

}
