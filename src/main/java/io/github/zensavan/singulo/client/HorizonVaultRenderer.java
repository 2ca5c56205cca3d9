/*
 * Draws a vault's stored contents as an animated core above the block, with gauge bars on its
 * corners and a count label on each side. The wrapped game time drives every spin, bob and pulse.
 * The stored count sets a 0..1 fill that scales both the core and the gauge. An empty vault draws
 * only a small spinning ring and returns early, skipping the gauge and labels. Each pushPose is
 * matched by a popPose, so each part starts from the block's corner transform.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.storage.HorizonVaultBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class HorizonVaultRenderer extends SnapshotBlockRenderer<HorizonVaultBlockEntity> {
    /**
     * Height of the core's centre in block units, 19/32 of a block.
     */
    private static final float CY = 0.59375f;

    /**
     * Cached once per renderer from the client instance.
     */
    private final Font font = Minecraft.getInstance().font;

    public HorizonVaultRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(HorizonVaultBlockEntity vault, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Game time and item rendering both need the level.
        if (vault.getLevel() == null) return;
        // Time in seconds, wrapped once per day.
        float time = ((vault.getLevel().getGameTime() % 24000L) + partialTick) / 20f;
        // Grows logarithmically with the count, reaching full size at a trillion.
        long count = vault.count();
        // For example, a count of 1,000,000 gives about 6 / 12 = 0.5 and a radius of 0.0825; the
        // smallest radius is 0.045.
        float awake = count <= 0 ? 0f : (float) Math.min(1.0, Math.log10(1 + count) / Math.log10(1_000_000_000_001.0));
        float radius = 0.045f + 0.075f * awake;

        pose.pushPose();
        pose.translate(0.5, CY, 0.5);

        if (count <= 0) {
            // An empty vault shows only a slowly spinning seed.
            pose.mulPose(Axis.YP.rotationDegrees(30 * time));
            FxDraw.ring(pose.last(), FxDraw.glow(buffers), 0f, 0.04f, 0xFFB060, 120, 0);
            // Popping before returning keeps the pose stack balanced on the early exit.
            pose.popPose();
            return;
        }

        // The core: a sphere with tilted spinning rings and a camera-facing halo.
        FxDraw.sphere(pose.last(), buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE)), radius, 0, 0xF000F0);
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(18));
        pose.mulPose(Axis.YP.rotationDegrees(90 * time));
        VertexConsumer fabric = FxDraw.glow(buffers);
        // Both rings are drawn inside the 18-degree tilt and the spin about Y, from 1.25 to 2.0
        // core radii.
        FxDraw.ring(pose.last(), fabric, radius * 1.25f, radius * 1.6f, 0xFFF0D0, 230, 160);
        FxDraw.ring(pose.last(), fabric, radius * 1.6f, radius * 2.0f, 0xFF9A40, 170, 0);
        pose.popPose();
        pose.pushPose();
        pose.mulPose(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
        pose.mulPose(Axis.XP.rotationDegrees(90));
        FxDraw.ring(pose.last(), fabric, radius * 1.02f, radius * 1.14f, 0xFFFFFF, 220, 90);
        FxDraw.ring(pose.last(), fabric, radius * 1.14f, radius * 2.0f, 0x9060FF, 70, 0);
        pose.popPose();

        ItemStack type = vault.type();
        if (!type.isEmpty()) {
            float orbit = 70 * time;
            // Starts each 6-second cycle at 1 and falls linearly toward 0.55, then jumps back: at
            // time 3 it is 0.775.
            float itemPulse = 1 - 0.45f * Mth.positiveModulo(time / 6f, 1f);
            // The stored item orbits the core in the ring plane.
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(18));
            pose.mulPose(Axis.YP.rotationDegrees(orbit));
            // Orbit radius shrinks with the pulse from 0.20 to 0.11 while the item bobs 0.02 up
            // and down.
            pose.translate(0.20f * itemPulse, 0.02f * Mth.sin(time * 3f), 0);
            pose.mulPose(Axis.YP.rotationDegrees(120 * time));
            // Scale follows the pulse, from 0.14 at its largest to about 0.115 at its smallest.
            float scale = 0.14f * (0.6f + 0.4f * itemPulse);
            pose.scale(scale, scale, scale);
            ItemDraw.get().renderStatic(type, ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.NO_OVERLAY,
                pose, buffers, vault.getLevel(), (int) vault.getBlockPos().asLong());
            pose.popPose();
        }

        // The outer pop returns to the block corner, which the gauge and label coordinates assume.
        pose.popPose();

        gauge(awake, pose, buffers);
        label(vault, count, pose, buffers);
    }

    // Fill gauge: glowing bars rising up the four corners as the vault fills.
    private static void gauge(float fill, PoseStack pose, MultiBufferSource buffers) {
        // Fill is the same 0..1 value that sizes the core, so the bar tops run from 0.375 to
        // 0.875.
        if (fill <= 0) return;
        VertexConsumer glow = FxDraw.glow(buffers);
        float base = 0.375f;
        float top = base + 0.5f * fill;
        float inset = 0.004f;
        float thickness = 0.0375f;
        float run = 0.025f;
        float a = 2 / 16f, b = 14 / 16f;
        // Two bars per corner, one along each adjacent side.
        for (float[] corner : new float[][] {{a, a}, {b, a}, {a, b}, {b, b}}) {
            // Signs pointing outward along X and Z for this corner.
            float dx = corner[0] == a ? -1 : 1;
            float dz = corner[1] == a ? -1 : 1;
            // px and pz sit 1/16 inward from the corner, while fx and fz sit a hair outward. Each
            // bar runs 0.025 outward from the corner and is 0.0375 thick across.
            float px = corner[0] - dx / 16f, pz = corner[1] - dz / 16f;
            float fx = corner[0] + dx * inset, fz = corner[1] + dz * inset;
            FxDraw.box(pose, glow, Math.min(fx, fx + dx * run), base, pz - thickness / 2, Math.max(fx, fx + dx * run), top, pz + thickness / 2, 0xF000F0, 0xA070FF, 200);
            FxDraw.box(pose, glow, px - thickness / 2, base, Math.min(fz, fz + dz * run), px + thickness / 2, top, Math.max(fz, fz + dz * run), 0xF000F0, 0xA070FF, 200);
        }
    }

    private void label(HorizonVaultBlockEntity vault, long count, PoseStack pose, MultiBufferSource buffers) {
        for (Direction side : Direction.Plane.HORIZONTAL) labelOn(vault, count, side, pose, buffers);
    }

    private void labelOn(HorizonVaultBlockEntity vault, long count, Direction side, PoseStack pose, MultiBufferSource buffers) {
        String text = compact(count);
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // Turns the frame toward the given side, so one path serves all four faces.
        pose.mulPose(Axis.YP.rotationDegrees(180 - side.toYRot()));
        // On each side face, below the centre.
        pose.translate(0, -0.375f, -0.503f);
        pose.mulPose(Axis.YP.rotationDegrees(180));

        ItemStack type = vault.type();
        if (!type.isEmpty()) {
            pose.pushPose();
            pose.translate(0.2375f, 0, 0);
            // The tiny Z scale flattens the item onto the face.
            pose.scale(0.0875f, 0.0875f, 0.002f);
            ItemDraw.get().renderStatic(type, ItemDisplayContext.GUI, 0xF000F0, OverlayTexture.NO_OVERLAY,
                pose, buffers, vault.getLevel(), 0);
            pose.popPose();
        }

        // Negative Y flips the font's downward Y axis so text reads upright.
        pose.scale(1 / 110f, -1 / 110f, 1 / 110f);
        // Shifts the text 0.05625 blocks away from the icon, which sits at +0.2375, divided by the
        // font scale to get font units.
        float tx = type.isEmpty() ? 0 : -0.05625f / (1 / 110f);
        font.drawInBatch(text, -font.width(text) / 2f + tx, -4, 0xFFE8C070, false, pose.last().pose(), buffers,
            Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        pose.popPose();
    }

    /**
     * Values below 10,000 print in full. Larger values divide by 1000 per suffix step, up to "E".
     * For example, 12,345 becomes "12.3K", 123,456 becomes "123K" and 1,500,000 becomes "1.5M".
     * The decimal point follows the default locale.
     */
    static String compact(long value) {
        if (value < 10_000) return String.valueOf(value);
        String[] suffixes = {"K", "M", "G", "T", "P", "E"};
        double scaled = value;
        int index = -1;
        while (scaled >= 1000 && index < suffixes.length - 1) {
            scaled /= 1000;
            index++;
        }
        return (scaled >= 100 ? String.format("%.0f", scaled) : String.format("%.1f", scaled)) + suffixes[index];
    }

    public boolean shouldRenderOffScreen() {
        return false;
    }
}
