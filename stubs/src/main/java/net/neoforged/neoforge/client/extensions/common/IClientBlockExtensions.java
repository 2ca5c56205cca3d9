// Stand-in for NeoForge's IClientBlockExtensions; the real interface ships with NeoForge.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Client-side hooks of a block. */
public interface IClientBlockExtensions {
    /** Adds the block's destroy particles; true keeps the game from adding its own. */
    default boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine engine) {
        return false;
    }
}
