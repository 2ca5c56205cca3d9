// Stand-in for Minecraft's ExplosionDamageCalculator; the real class ships with the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Decides, for an explosion, which blocks its rays break. */
public class ExplosionDamageCalculator {
    /** Whether a ray that reached {@code pos} with {@code power} left breaks the block; by default it does. */
    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return true;
    }
}
