// Stand-in for Mojang's RenderPass; the real class ships with the game.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** One pass of draw calls; the calls do nothing here. */
public class RenderPass implements AutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    public void draw(int firstVertex, int vertexCount) {
    }

    @Override
    public void close() {
    }
}
