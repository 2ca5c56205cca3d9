package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.android.work.Chemicals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Draws fluids and chemicals, either as tiled GUI rectangles or as world-space boxes, using the
 * sprite and tint resolved from the fluid's model.
 */
public final class FluidDraw {
    private FluidDraw() {}

    /** The sprite currently resolved for {@code fluid}. */
    public static TextureAtlasSprite sprite(Fluid fluid) {
        IClientFluidTypeExtensions.of(fluid);
        // The sprite comes from the fluid's default state, so the 1000 amount of this stack does
        // not change it.
        return FluidVisuals.sprite(new FluidStack(fluid, 1000));
    }

    /** The tint {@code fluid} demands, packed {@code 0xAARRGGBB} (white when untinted). */
    public static int tint(Fluid fluid) {
        return FluidVisuals.tint(new FluidStack(fluid, 1000));
    }

    /** {@code true} when the fluid floats rather than pools. */
    public static boolean gaseous(Fluid fluid) {
        return fluid.getFluidType().isLighterThanAir();
    }

    /** Fills the {@code w}x{@code h} rectangle at ({@code x}, {@code y}) with {@code fluid}. */
    public static void fill(GuiGraphicsExtractor g, Fluid fluid, int x, int y, int w, int h) {
        FluidDraw.fill(g, sprite(fluid), tint(fluid), x, y, w, h);
    }

    /** {@link #fill} for a chemical: its icon sprite and its tint, drawn fully opaque. */
    public static void fillChemical(GuiGraphicsExtractor g, String id, int x, int y, int w, int h) {
        // Forces the alpha byte to 0xff whatever the chemical's tint carries, e.g. 0x3366cc
        // becomes 0xff3366cc.
        FluidDraw.fill(g, chemicalSprite(id), 0xff000000 | Chemicals.tint(id), x, y, w, h);
    }

    /** The block-atlas sprite {@code id}'s icon resolves to, falling back to white concrete. */
    public static TextureAtlasSprite chemicalSprite(String id) {
        Identifier icon = Chemicals.icon(id);
        // A chemical without an icon still draws, as its tint over the white concrete texture.
        return Minecraft.getInstance().getAtlasManager().get(new SpriteId(TextureAtlas.LOCATION_BLOCKS,
                icon == null ? Identifier.withDefaultNamespace("block/white_concrete") : icon));
    }

    /** Fills a {@code w}x{@code h} rectangle with 16x16 tiles of {@code s}, clipped to the rectangle. */
    public static void fill(GuiGraphicsExtractor g, TextureAtlasSprite s, int color, int x, int y, int w, int h) {
        // Empty or negative sizes return before the scissor is enabled, so no unmatched enable is
        // left behind.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The scissor cuts off the parts of the last row and column that overhang the rectangle.
        g.enableScissor(x, y, x + w, y + h);
        // Tiles start every 16 px: w=40 places tiles at 0, 16 and 32, and the last one overhangs
        // by 8 px.
        for (int ty = 0; ty < h; ty += 16) {
            for (int tx = 0; tx < w; tx += 16) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, s, x + tx, y + ty, 16, 16, color);
            }
        }
        // Must pair with the enable above, or later GUI drawing stays clipped.
        g.disableScissor();
    }

    /** Draws a world-space box of {@code fluid} between the two given corners. */
    public static void box(PoseStack pose, VertexConsumer consumer, Fluid fluid, float x0, float y0, float z0,
            float x1, float y1, float z1, int light, int alpha) {
        FluidDraw.box(pose, consumer, sprite(fluid), tint(fluid), x0, y0, z0, x1, y1, z1, light, alpha);
    }

    /** {@link #box} for a chemical's icon sprite and tint. */
    public static void chemicalBox(PoseStack pose, VertexConsumer consumer, String id, float x0, float y0, float z0,
            float x1, float y1, float z1, int light, int alpha) {
        FluidDraw.box(pose, consumer, chemicalSprite(id), Chemicals.tint(id), x0, y0, z0, x1, y1, z1, light, alpha);
    }

    /**
     * Only the RGB bytes of color are used and alpha comes from its own parameter, so a tint with
     * no alpha byte still draws at the given alpha.
     */
    public static void box(PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite, int color, float x0,
            float y0, float z0, float x1, float y1, float z1, int light, int alpha) {
        int r = (color >> 16) & 0xff;
        int gr = (color >> 8) & 0xff;
        int b = color & 0xff;
        // One pose supplies both the vertex positions and the transform applied to the normals.
        PoseStack.Pose m = pose.last();
        // Each face samples as much of the sprite as its extent covers, up to one full tile.
        float sx = Math.abs(x1 - x0);
        float sy = Math.abs(y1 - y0);
        float sz = Math.abs(z1 - z0);
        // A 0.25-block extent samples a quarter of the sprite; any extent over one block stretches
        // a single tile across the face.
        float us = sprite.getU(Math.min(1.0F, sx));
        float vs = sprite.getV(Math.min(1.0F, sz));
        float vk = sprite.getV(Math.min(1.0F, sy));
        float ut = sprite.getU(Math.min(1.0F, sz));
        float u0 = sprite.getU0();
        float v0 = sprite.getV0();
        // Faces go down, up, north, south, west, east. Top and bottom map x to u and z to v, north
        // and south map x and y, and west and east map z and y.
        face(consumer, m, light, r, gr, b, alpha, 0, -1, 0, x0, y0, z0, u0, v0, x1, y0, z0, us, v0, x1, y0, z1, us, vs, x0, y0, z1, u0, vs);
        face(consumer, m, light, r, gr, b, alpha, 0, 1, 0, x0, y1, z1, u0, vs, x1, y1, z1, us, vs, x1, y1, z0, us, v0, x0, y1, z0, u0, v0);
        face(consumer, m, light, r, gr, b, alpha, 0, 0, -1, x0, y1, z0, u0, v0, x1, y1, z0, us, v0, x1, y0, z0, us, vk, x0, y0, z0, u0, vk);
        face(consumer, m, light, r, gr, b, alpha, 0, 0, 1, x0, y0, z1, u0, vk, x1, y0, z1, us, vk, x1, y1, z1, us, v0, x0, y1, z1, u0, v0);
        face(consumer, m, light, r, gr, b, alpha, -1, 0, 0, x0, y0, z0, u0, vk, x0, y0, z1, ut, vk, x0, y1, z1, ut, v0, x0, y1, z0, u0, v0);
        face(consumer, m, light, r, gr, b, alpha, 1, 0, 0, x1, y1, z0, u0, v0, x1, y1, z1, ut, v0, x1, y0, z1, ut, vk, x1, y0, z0, u0, vk);
    }

    /** Emits one quad from four positions with their UVs, all sharing one normal. */
    private static void face(VertexConsumer b, PoseStack.Pose m, int light, int r, int g, int bl, int a,
            float nx, float ny, float nz,
            float x0, float y0, float z0, float u0, float v0,
            float x1, float y1, float z1, float u1, float v1,
            float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3) {
        vertex(b, m, x0, y0, z0, u0, v0, light, r, g, bl, a, nx, ny, nz);
        vertex(b, m, x1, y1, z1, u1, v1, light, r, g, bl, a, nx, ny, nz);
        vertex(b, m, x2, y2, z2, u2, v2, light, r, g, bl, a, nx, ny, nz);
        vertex(b, m, x3, y3, z3, u3, v3, light, r, g, bl, a, nx, ny, nz);
    }

    private static void vertex(VertexConsumer b, PoseStack.Pose m, float x, float y, float z, float u, float v, int light, int r, int g, int bl, int a, float nx, float ny, float nz) {
        // The normal passes through the pose so lighting follows any rotation on the stack.
        b.addVertex(m, x, y, z).setColor(r, g, bl, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m, nx, ny, nz);
    }
}
