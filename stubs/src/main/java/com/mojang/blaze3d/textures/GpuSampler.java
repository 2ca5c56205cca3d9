// Stand-in for Mojang's GpuSampler; the real class ships with the game.
package com.mojang.blaze3d.textures;

/** How a texture is sampled. */
public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
