/*
 * Resolves a block state's model into a fresh render state at once, but defers the draw by queuing
 * a closure with ModelSubmissions. The current pose matrix is copied because the caller's
 * PoseStack may change before the closure runs; light and overlay are captured as plain values.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * One-shot block-model draw. The model is submitted later through {@link ModelSubmissions}, so a
 * copy of the current pose matrix is kept per call.
 */
final class BlockDraw {
	private static final BlockDraw INSTANCE = new BlockDraw();
	private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();

	static BlockDraw get() {
		return INSTANCE;
	}

	void renderSingleBlock(
			BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		BlockModelRenderState blockState = new BlockModelRenderState();
		Minecraft.getInstance().getBlockModelResolver().update(blockState, state, CONTEXT);
		Matrix4f matrix = new Matrix4f(pose.last().pose());
		// The closure pushes and pops around mulPose so that the stack it is given ends as it
		// started.
		ModelSubmissions.add((poseStack, collector) -> {
			poseStack.pushPose();
			poseStack.mulPose(matrix);
			blockState.submitMultiLayer(poseStack, collector, light, overlay, 0);
			poseStack.popPose();
		});
	}
}
