// Stand-in for Minecraft's FluidModel; the real record ships with the game.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.sprite.Material;
import net.neoforged.neoforge.client.fluid.FluidTintSource;

import org.jspecify.annotations.Nullable;

/** How a fluid state is drawn: its layer, still texture and tint. */
public record FluidModel(ChunkSectionLayer layer, Material.Baked stillMaterial, @Nullable FluidTintSource fluidTintSource) {
}
