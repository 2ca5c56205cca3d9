/*
 * Gives Distant Horizons' LightMapWrapper the lightmap produced under PreviewLighting instead of
 * the game's current one. Each setter replaces its argument only when it is the game's level
 * lightmap texture (or its GL id) at 16 by 512; any other texture or id passes through. The target
 * is pseudo, so its absence does not fail the mixin.
 */
package io.github.zensavan.singulo.mixin;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;

import io.github.zensavan.singulo.client.PreviewLighting;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.misc.LightMapWrapper", remap = false)
public abstract class DistantHorizonsLightmapMixin {
    @ModifyVariable(method = "setLightmapGpuTexture", at = @At("HEAD"), argsOnly = true)
    private GpuTexture singulo$naturalGpuLightmap(GpuTexture texture) {
        GpuTexture current = Minecraft.getInstance().gameRenderer.levelLightmap().texture();
        return texture != current || current.getWidth(0) != 16 || current.getHeight(0) != 512
                ? texture
                : singulo$naturalTexture();
    }

    @ModifyVariable(method = "setLightmapId", at = @At("HEAD"), argsOnly = true)
    private int singulo$naturalGlLightmap(int id) {
        GpuTexture current = Minecraft.getInstance().gameRenderer.levelLightmap().texture();
        if (!(current instanceof GlTexture glTexture)
                || id != glTexture.glId()
                || current.getWidth(0) != 16
                || current.getHeight(0) != 512) {
            return id;
        }
        // A replacement that is not a GL texture has no GL id, so the original id is kept.
        return singulo$naturalTexture() instanceof GlTexture replacement ? replacement.glId() : id;
    }

    @Unique
    private static GpuTexture singulo$naturalTexture() {
        // A lambda cannot assign a local variable, so a one-element array carries out the texture
        // read inside PreviewLighting.render.
        GpuTexture[] holder = new GpuTexture[1];
        PreviewLighting.render(
                () -> holder[0] = Minecraft.getInstance().gameRenderer.levelLightmap().texture()
        );
        return holder[0];
    }
}
