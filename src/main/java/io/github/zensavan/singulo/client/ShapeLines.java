/*
 * Draws the outline of an axis-aligned box by packing the float RGBA into an ARGB int and passing
 * the box, as a voxel shape at zero offset, to the vanilla shape renderer.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.ShapeRenderer;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

final class ShapeLines {
    static void renderLineBox(PoseStack poseStack, VertexConsumer buffer, AABB aabb, float red, float green, float blue, float alpha) {
        int color = ARGB.colorFromFloat(alpha, red, green, blue);
        ShapeRenderer.renderShape(poseStack, buffer, Shapes.create(aabb), 0.0, 0.0, 0.0, color, 1.0f);
    }
}
