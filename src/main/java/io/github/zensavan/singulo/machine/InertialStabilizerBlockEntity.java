package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Damps explosions around it while it runs: blocks and entities within {@link #RADIUS} of a running
 * stabilizer are taken out of every explosion's reach.
 */
public class InertialStabilizerBlockEntity extends CatalystDeviceBlockEntity {
    /** Blocks from the stabilizer's centre that explosions cannot touch. */
    public static final int RADIUS = 16;
    /** FE per running tick. */
    public static final int COST = 256;
    /** The running stabilizers of each level. */
    private static final Map<Level, Set<BlockPos>> ACTIVE = new HashMap<>();

    public InertialStabilizerBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.INERTIAL_STABILIZER.get(), Kind.INERTIAL_STABILIZER, 50_000, pos, state);
    }

    @Override
    protected int energyPerTick() {
        return COST;
    }

    @Override
    protected void apply(ServerLevel level, boolean running) {
        if (running) {
            ACTIVE.computeIfAbsent(level, l -> new HashSet<>()).add(worldPosition);
        } else {
            stop(level);
        }
    }

    @Override
    protected void stop(Level level) {
        Set<BlockPos> running = ACTIVE.get(level);
        if (running != null && running.remove(worldPosition) && running.isEmpty()) {
            ACTIVE.remove(level);
        }
    }

    /** Whether a running stabilizer in {@code level} covers the point. */
    private static boolean damped(Level level, Vec3 point) {
        Set<BlockPos> running = ACTIVE.get(level);
        if (running == null) {
            return false;
        }
        for (BlockPos pos : running) {
            if (Vec3.atCenterOf(pos).distanceToSqr(point) <= (double) RADIUS * RADIUS) {
                return true;
            }
        }
        return false;
    }

    /** Game bus: the explosion spares what lies inside a running stabilizer's field. */
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (!ACTIVE.containsKey(level)) {
            return;
        }
        event.getAffectedBlocks().removeIf(pos -> damped(level, Vec3.atCenterOf(pos)));
        event.getAffectedEntities().removeIf(entity -> damped(level, entity.position()));
    }

    /** Drops the entries of a level that closes. */
    public static void forgetLevel(Level level) {
        ACTIVE.remove(level);
    }
}
