package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Speeds time up around it while it runs: it holds an accelerating {@link TimeFields} field of
 * {@code tiplerRadius} blocks, which the work nearby reads.
 */
public class TiplerCylinderBlockEntity extends CatalystDeviceBlockEntity {
    /** FE per running tick. */
    public static final int COST = 8_192;

    public TiplerCylinderBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.TIPLER_CYLINDER.get(), Kind.TIPLER_CYLINDER, 1_000_000, pos, state);
    }

    @Override
    protected int energyPerTick() {
        return COST;
    }

    @Override
    protected void apply(ServerLevel level, boolean running) {
        if (running) {
            TimeFields.set(level, worldPosition, worldPosition, PackBalance.value(ServerConfig.TIPLER_RADIUS), true);
        } else {
            TimeFields.remove(level, worldPosition);
        }
    }

    @Override
    protected void stop(Level level) {
        TimeFields.remove(level, worldPosition);
    }
}
