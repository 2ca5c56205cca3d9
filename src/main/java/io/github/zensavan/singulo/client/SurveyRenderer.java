/*
 * Draws a glowing outline around the area recorded on an area card the player holds. extract picks
 * the card, chooses the full box or the lone first corner, shifts the pose into camera-relative
 * space and calls edges, which lays twelve thin bars through FxDraw.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.android.work.AreaCardItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

/**
 * Shows the area an area card in hand has surveyed: the recorded box outlined in glowing edges,
 * or, while only the first corner is set, that corner's block.
 */
final class SurveyRenderer {
    private static final int COLOR = 0x60D0FF;
    /**
     * Half a bar's thickness: each bar reaches EDGE past its edge line on both sides, so it is
     * 0.08 blocks thick.
     */
    private static final float EDGE = 0.04f;

    private SurveyRenderer() {}

    /** Captures the held card's outline for this frame, in camera-relative space. */
    static void extract(ExtractLevelRenderStateEvent event, PoseStack pose, MultiBufferSource buffers) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        // The main hand wins; the off hand is checked only when the main hand holds no card.
        ItemStack card = minecraft.player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!AreaCardItem.isCard(card)) {
            card = minecraft.player.getItemInHand(InteractionHand.OFF_HAND);
        }
        // A card whose area lies in another dimension draws nothing here.
        if (!AreaCardItem.isCard(card) || !AreaCardItem.sameDimension(card, minecraft.level)) {
            return;
        }
        BoundingBox box = AreaCardItem.box(card);
        BlockPos first = AreaCardItem.first(card);
        if (box == null && first == null) {
            return;
        }
        Vec3 camera = event.getCamera().position();
        pose.pushPose();
        // Translating by the negative camera position lets block coordinates be used directly;
        // popPose removes the shift afterwards.
        pose.translate(-camera.x, -camera.y, -camera.z);
        VertexConsumer glow = FxDraw.glow(buffers);
        if (box != null) {
            // Box maxima are inclusive block coordinates, so one is added to reach the far faces:
            // a box from 0 to 2 covers blocks 0, 1 and 2 and is outlined from 0 to 3.
            edges(pose, glow, box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
        } else {
            edges(pose, glow, first.getX(), first.getY(), first.getZ(), first.getX() + 1, first.getY() + 1,
                    first.getZ() + 1);
        }
        pose.popPose();
    }

    /** The twelve edges of a box as thin glowing bars. */
    private static void edges(PoseStack pose, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1,
                              float z1) {
        float e = EDGE;
        // Per y level, two bars run along x and two along z; the last loop adds four vertical
        // bars, 2 × 4 + 4 = 12 edges.
        for (float y : new float[] {y0, y1}) {
            for (float z : new float[] {z0, z1}) {
                FxDraw.box(pose, vc, x0 - e, y - e, z - e, x1 + e, y + e, z + e, 0xF000F0, COLOR, 200);
            }
            for (float x : new float[] {x0, x1}) {
                FxDraw.box(pose, vc, x - e, y - e, z0 - e, x + e, y + e, z1 + e, 0xF000F0, COLOR, 200);
            }
        }
        for (float x : new float[] {x0, x1}) {
            for (float z : new float[] {z0, z1}) {
                FxDraw.box(pose, vc, x - e, y0 - e, z - e, x + e, y1 + e, z + e, 0xF000F0, COLOR, 200);
            }
        }
    }
}
