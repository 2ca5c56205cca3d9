package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Renders a fluid as a world-space box: atlas sprite, colour and transparency, with full
 * brightness for glowing fluids.
 */
final class FluidLook {
    private FluidLook() {}

    /**
     * argb is packed 0xAARRGGBB; glows is set when the fluid's light level is above zero.
     */
    record Look(TextureAtlasSprite sprite, int argb, boolean glows) {
        /** Light a glowing fluid to full brightness; everything else keeps the block's light. */
        int light(int blockLight) {
            // 15728880 is 0xF000F0, the packed lightmap value with block and sky light both at 15.
            return glows ? 15728880 : blockLight;
        }

        int rgb() {
            return argb & 0xffffff;
        }

        int alpha() {
            // The unsigned shift keeps alpha in 0-255 even when the top bit is set.
            return argb >>> 24;
        }
    }

    static Look look(FluidStack stack) {
        IClientFluidTypeExtensions.of(stack.getFluid());
        TextureAtlasSprite sprite = FluidVisuals.sprite(stack);
        int tint = FluidVisuals.tint(stack);
        // A tint whose alpha byte is zero carries no transparency of its own; treat it as opaque.
        int alpha = tint >>> 24;
        if (alpha == 0) {
            alpha = 255;
        }
        // Gaseous fluids are drawn as a faint film; liquids stay mostly opaque.
        alpha = stack.getFluidType().isLighterThanAir() ? Math.min(alpha, 120) : Math.max(alpha, 200);
        // Only the alpha byte is replaced; the tint's RGB passes through unchanged.
        return new Look(sprite, alpha << 24 | (tint & 0xffffff),
                stack.getFluidType().getLightLevel(stack) > 0);
    }

    /** A translucent block-atlas consumer with back-face culling. */
    static VertexConsumer buffer(MultiBufferSource buffers) {
        return buffers.getBuffer(RenderTypes.entityTranslucentCullItemTarget(TextureAtlas.LOCATION_BLOCKS));
    }

    /** A translucent block-atlas consumer without culling, for faces seen from inside. */
    static VertexConsumer insideBuffer(MultiBufferSource buffers) {
        return buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
    }

    /**
     * Draws the faces selected by {@code faceMask} (one bit per direction's 3D data value:
     * down, up, north, south, west, east) of the box between the two given corners.
     */
    static void box(PoseStack pose, VertexConsumer buffer, Look look, int rgb, int alpha, int blockLight,
            int faceMask, float x0, float y0, float z0, float x1, float y1, float z1) {
        // Each bit draws its face independently, so adjacent boxes can leave out the faces they
        // share.
        PoseStack.Pose m = pose.last();
        TextureAtlasSprite sprite = look.sprite();
        int light = look.light(blockLight);
        if ((faceMask & 0x01) != 0) { // bottom
            quad(buffer, m, sprite, rgb, alpha, light, 0, -1, 0,
                    x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,
                    x1 - x0, z1 - z0);
        }
        if ((faceMask & 0x02) != 0) { // top
            quad(buffer, m, sprite, rgb, alpha, light, 0, 1, 0,
                    x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0,
                    x1 - x0, z1 - z0);
        }
        if ((faceMask & 0x04) != 0) { // north
            quad(buffer, m, sprite, rgb, alpha, light, 0, 0, -1,
                    x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0,
                    x1 - x0, y1 - y0);
        }
        if ((faceMask & 0x08) != 0) { // south
            quad(buffer, m, sprite, rgb, alpha, light, 0, 0, 1,
                    x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1,
                    x1 - x0, y1 - y0);
        }
        if ((faceMask & 0x10) != 0) { // west
            quad(buffer, m, sprite, rgb, alpha, light, -1, 0, 0,
                    x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0,
                    z1 - z0, y1 - y0);
        }
        if ((faceMask & 0x20) != 0) { // east
            quad(buffer, m, sprite, rgb, alpha, light, 1, 0, 0,
                    x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1,
                    z1 - z0, y1 - y0);
        }
    }

    /**
     * Corners a, b, c, d go in winding order. a and b take the sprite's lower edge (baseV + spanV)
     * and c and d its upper edge, so the texture stands upright on side faces.
     */
    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, TextureAtlasSprite sprite, int rgb, int alpha, int light, float nx, float ny, float nz, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, float width, float height) {
        float baseU = sprite.getU0();
        float baseV = sprite.getV0();
        // These are the sprite's full U and V ranges in the atlas; a 0.3-wide face later samples
        // 0.3 of the U range.
        float unitSpanU = sprite.getU1() - baseU;
        float unitSpanV = sprite.getV1() - baseV;
        // Sample only the part of the sprite the face covers, up to one full tile.
        float spanU = unitSpanU * Math.min(1.0F, width);
        float spanV = unitSpanV * Math.min(1.0F, height);
        vertex(buffer, pose, ax, ay, az, baseU, baseV + spanV, rgb, alpha, light, nx, ny, nz);
        vertex(buffer, pose, bx, by, bz, baseU + spanU, baseV + spanV, rgb, alpha, light, nx, ny, nz);
        vertex(buffer, pose, cx, cy, cz, baseU + spanU, baseV, rgb, alpha, light, nx, ny, nz);
        vertex(buffer, pose, dx, dy, dz, baseU, baseV, rgb, alpha, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int rgb, int alpha, int light, float nx, float ny, float nz) {
        buffer.addVertex(pose, x, y, z).setColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, alpha)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** Multiplies two packed RGB colours channel-wise. */
    static int multiply(int colorA, int colorB) {
        // Dividing by 255 keeps each channel in 0-255: 255 x 255 gives 255, and 128 x 128 gives
        // 64.
        int r = ((colorA >> 16) & 0xff) * ((colorB >> 16) & 0xff) / 255;
        int g = ((colorA >> 8) & 0xff) * ((colorB >> 8) & 0xff) / 255;
        int b = (colorA & 0xff) * (colorB & 0xff) / 255;
        return r << 16 | g << 8 | b; // alpha stays zero: callers OR their own
    }
}
