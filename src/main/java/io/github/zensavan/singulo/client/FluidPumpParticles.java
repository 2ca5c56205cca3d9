/*
 * Replaces a pump's block-break particles with ones confined to its real shape. Each centre of a
 * 4x4x4 lattice of cells is tested against the boxes of the block's current shape, and a terrain
 * particle spawns only where a point falls inside one, so hollow parts of the pump stay empty.
 * Returning true stops the engine from adding its default particles as well.
 */
package io.github.zensavan.singulo.client;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;

/**
 * Spawns a broken pump's destroy particles only inside the boxes of its actual shape.
 */
final class FluidPumpParticles implements IClientBlockExtensions {
    @Override
    public boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine engine) {
        // Even here true is returned, so the default particles are suppressed too.
        if (!(level instanceof ClientLevel clientLevel) || !state.shouldSpawnTerrainParticles()) {
            return true; // no particles at all in this case
        }
        // The shape boxes are in block-local coordinates, so the local lattice points can be
        // tested directly.
        List<AABB> boxes = state.getShape(level, pos).toAabbs();
        // 4x4x4 lattice at the centres of the cells.
        for (double dx = 0.125; dx < 1; dx += 0.25) {
            for (double dy = 0.125; dy < 1; dy += 0.25) {
                for (double dz = 0.125; dz < 1; dz += 0.25) {
                    for (AABB box : boxes) {
                        if (box.contains(dx, dy, dz)) {
                            // Velocity points outward from the block centre; the point at 0.125
                            // moves at -0.375 on that axis.
                            engine.add(new TerrainParticle(clientLevel,
                                            pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz,
                                            dx - 0.5, dy - 0.5, dz - 0.5, state, pos)
                                    .updateSprite(state, pos));
                            // Stops at the first matching box, so a point inside overlapping boxes
                            // spawns only one particle.
                            break;
                        }
                    }
                }
            }
        }
        return true;
    }
}
