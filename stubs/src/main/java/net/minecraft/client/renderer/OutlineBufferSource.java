// Stand-in for Minecraft's OutlineBufferSource; the real class ships with the game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Buffers for the glowing-entity outline pass, drawn in one colour. */
public class OutlineBufferSource implements MultiBufferSource {
    private int color = -1;

    public void setColor(int color) {
        this.color = color;
    }

    public int color() {
        return color;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return new BufferBuilder();
    }
}
