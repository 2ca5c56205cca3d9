// Stand-in for Minecraft's GuiElementRenderState; the real interface ships with the game.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.jspecify.annotations.Nullable;

/** One GUI element captured for drawing: its pipeline, textures, clip, bounds and vertices. */
public interface GuiElementRenderState {
    RenderPipeline pipeline();

    TextureSetup textureSetup();

    @Nullable ScreenRectangle scissorArea();

    @Nullable ScreenRectangle bounds();

    void buildVertices(VertexConsumer consumer);
}
