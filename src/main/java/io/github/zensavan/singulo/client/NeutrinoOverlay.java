package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.machine.NeutrinoObservatoryBlockEntity;
import io.github.zensavan.singulo.registry.SinguloItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

/**
 * With a neutrino scanner in hand, the observatories around the player show whether they are
 * watching: a lit (powered) observatory sends up a column and a slowly widening ring, an idle one
 * a dim ring only.
 */
final class NeutrinoOverlay {
    private static final int COLOR = 0x9FE8FF;
    /** Chunks searched around the player in each direction. */
    private static final int CHUNKS = 2;

    private NeutrinoOverlay() {}

    /** Captures the markers of the observatories in the loaded chunks near the player. */
    static void extract(ExtractLevelRenderStateEvent event, PoseStack pose, MultiBufferSource buffers) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null
                || !(minecraft.player.getMainHandItem().is(SinguloItems.NEUTRINO_SCANNER.get())
                || minecraft.player.getOffhandItem().is(SinguloItems.NEUTRINO_SCANNER.get()))) {
            return;
        }
        Vec3 camera = event.getCamera().position();
        float wave = (minecraft.level.getGameTime() % 40L) / 40f;
        VertexConsumer glow = FxDraw.glow(buffers);
        BlockPos at = minecraft.player.blockPosition();
        for (int cx = -CHUNKS; cx <= CHUNKS; cx++) {
            for (int cz = -CHUNKS; cz <= CHUNKS; cz++) {
                for (BlockEntity entity : minecraft.level.getChunk((at.getX() >> 4) + cx, (at.getZ() >> 4) + cz)
                        .getBlockEntities().values()) {
                    if (!(entity instanceof NeutrinoObservatoryBlockEntity)) {
                        continue;
                    }
                    BlockPos pos = entity.getBlockPos();
                    boolean lit = entity.getBlockState().getOptionalValue(BlockStateProperties.LIT).orElse(false);
                    pose.pushPose();
                    pose.translate(pos.getX() + 0.5 - camera.x, pos.getY() + 1.02 - camera.y, pos.getZ() + 0.5 - camera.z);
                    if (lit) {
                        float r = 0.6f + 2.4f * wave;
                        FxDraw.ring(pose.last(), glow, r - 0.1f, r, COLOR, (int) (200 * (1f - wave)), 0);
                        FxDraw.beam(pose.last(), glow, Vec3.ZERO, new Vec3(0, 6, 0), 0.12f, COLOR, 120);
                    } else {
                        FxDraw.ring(pose.last(), glow, 0.5f, 0.6f, COLOR, 60, 20);
                    }
                    pose.popPose();
                }
            }
        }
    }
}
