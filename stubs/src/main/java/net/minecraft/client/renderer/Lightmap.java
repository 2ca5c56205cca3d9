// Stand-in for Minecraft's Lightmap; the real class ships with the game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import net.minecraft.client.renderer.state.LightmapRenderState;

/** The 16 x 16 light-level texture; rendering into it is a no-op here. */
public class Lightmap implements AutoCloseable {
    private final GpuTexture texture = RenderSystem.getDevice().createTexture("Lightmap",
            GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT, TextureFormat.RGBA8, 16, 16, 1, 1);
    private final GpuTextureView view = RenderSystem.getDevice().createTextureView(texture);

    public void render(LightmapRenderState state) {
        state.needsUpdate = false;
    }

    public GpuTexture texture() {
        return texture;
    }

    public GpuTextureView getTextureView() {
        return view;
    }

    @Override
    public void close() {
        view.close();
        texture.close();
    }
}
