// Stand-in for Minecraft's ChunkSectionLayerGroup; the real enum ships with the game.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

/** Groups of terrain layers drawn together, each into its target. */
public enum ChunkSectionLayerGroup {
    OPAQUE, TRANSLUCENT, TRIPWIRE;

    public RenderTarget outputTarget() {
        return Minecraft.getInstance().getMainRenderTarget();
    }
}
