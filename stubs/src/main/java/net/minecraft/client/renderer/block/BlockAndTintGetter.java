// Stand-in for Minecraft's BlockAndTintGetter; the real interface ships with the game.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CardinalLighting;

/** A block and light view that renderers read, with the per-face shading of its dimension. */
public interface BlockAndTintGetter extends BlockGetter, BlockAndLightGetter {
    CardinalLighting cardinalLighting();
}
