// Stand-in for Mojang's CommandEncoder; the real class ships with the game.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.OptionalInt;
import java.util.function.Supplier;

/** Records GPU commands; here every command is dropped. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
        return new RenderPass();
    }

    public void clearColorTexture(GpuTexture texture, int color) {
    }
}
