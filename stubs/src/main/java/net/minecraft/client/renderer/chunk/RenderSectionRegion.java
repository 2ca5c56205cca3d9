// Stand-in for Minecraft's RenderSectionRegion; the real class ships with the game.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.block.BlockAndTintGetter;

/** The copy of the level around a section that a mesh is built from. */
public abstract class RenderSectionRegion implements BlockAndTintGetter {
}
