/*
 * Records one flat-coloured four-cornered shape for the GUI renderer at the moment it is queued.
 * The constructor takes a snapshot of the extractor's current pose and scissor, copies the
 * corners, and works out clipped screen bounds. The renderer then reads the pipeline, texture,
 * scissor and bounds, and calls buildVertices, which replays the stored corners through the stored
 * pose.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

final class GuiQuadState implements GuiElementRenderState {
    private final Matrix3x2f pose;
    private final float[] xs;
    private final float[] ys;
    private final int color;
    private final @Nullable ScreenRectangle scissor;
    private final @Nullable ScreenRectangle bounds;

    GuiQuadState(
        GuiGraphicsExtractor extractor, float[] xs, float[] ys, int color
    ) {
        // Copies are taken so that later changes to the caller's pose or arrays do not alter the
        // queued shape. Only the first four entries of each array are ever read.
        this.pose = new Matrix3x2f(extractor.pose());
        this.xs = xs.clone();
        this.ys = ys.clone();
        this.color = color;
        this.scissor = extractor.peekScissorStack();
        float left = xs[0];
        float right = xs[0];
        float top = ys[0];
        float bottom = ys[0];
        // Builds the axis-aligned box of the four corners, rounded outward to whole pixels. For
        // example, xs {1.5, 4.2, 4.2, 1.5} gives left 1.5 and right 4.2, so x = 1 and width =
        // ceil(4.2) - 1 = 4.
        for (int index = 1; index < 4; index++) {
            left = Math.min(left, xs[index]);
            right = Math.max(right, xs[index]);
            top = Math.min(top, ys[index]);
            bottom = Math.max(bottom, ys[index]);
        }
        int x = (int)Math.floor(left);
        int y = (int)Math.floor(top);
        // The box is mapped through the pose before it is clipped, so the bounds are in the same
        // screen space as the scissor.
        ScreenRectangle unclipped =
            new ScreenRectangle(x, y, (int)Math.ceil(right) - x, (int)Math.ceil(bottom) - y)
                .transformMaxBounds(this.pose);
        this.bounds = this.scissor == null ? unclipped : this.scissor.intersection(unclipped);
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public TextureSetup textureSetup() {
        return TextureSetup.noTexture();
    }

    @Override
    public @Nullable ScreenRectangle scissorArea() {
        return this.scissor;
    }

    @Override
    public @Nullable ScreenRectangle bounds() {
        return this.bounds;
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        // Emits the quad in both windings so it is visible either way round.
        int[] order = {0, 3, 2, 1, 0, 1, 2, 3};
        // The eight indices form two four-vertex quads, and the second quad repeats the first with
        // its corner order reversed.
        for (int index : order) {
            consumer.addVertexWith2DPose(this.pose, this.xs[index], this.ys[index])
                .setColor(this.color);
        }
    }
}
