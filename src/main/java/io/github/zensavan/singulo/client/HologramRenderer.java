package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.ruin.LastArchivist;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

/**
 * Holographic markers of the Last Archivist's judgment: each synced lockpoint shows as a ring on
 * the floor and a thin column of light, so players see where the verdict will fall.
 */
final class HologramRenderer {
    private static final int COLOR = 0xF0C060;
    private static final double RANGE = 64;

    private HologramRenderer() {}

    /** Captures the lockpoints of every archivist within {@link #RANGE} blocks, in camera-relative space. */
    static void extract(ExtractLevelRenderStateEvent event, PoseStack pose, MultiBufferSource buffers) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        Vec3 camera = event.getCamera().position();
        float time = minecraft.level.getGameTime() % 24000L;
        VertexConsumer glow = FxDraw.glow(buffers);
        for (LastArchivist archivist : minecraft.level.getEntitiesOfClass(LastArchivist.class,
                minecraft.player.getBoundingBox().inflate(RANGE))) {
            for (Vec3 point : archivist.judgePoints()) {
                pose.pushPose();
                pose.translate(point.x - camera.x, point.y - camera.y + 0.02, point.z - camera.z);
                float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.3f);
                FxDraw.ring(pose.last(), glow, 0.7f, 0.9f, COLOR, (int) (120 + 100 * pulse), 40);
                FxDraw.beam(pose.last(), glow, Vec3.ZERO, new Vec3(0, 3, 0), 0.08f, COLOR, 140);
                pose.popPose();
            }
        }
    }
}
