// Stand-in for Minecraft's TerrainParticle; the real class ships with the game.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A fragment of a block, as thrown when the block breaks. */
public class TerrainParticle extends Particle {
    private final BlockState state;
    private final BlockPos pos;

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            BlockState state, BlockPos pos) {
        super(level, x, y, z, xd, yd, zd);
        this.state = state;
        this.pos = pos;
    }

    /** Picks the sprite from the block's model; there are no sprites to pick here. */
    public Particle updateSprite(BlockState state, BlockPos pos) {
        return this;
    }
}
