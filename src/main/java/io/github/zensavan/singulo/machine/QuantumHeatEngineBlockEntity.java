package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A generator that runs on its catalyst alone, making {@code quantumEngineOutput} FE a tick. */
public class QuantumHeatEngineBlockEntity extends CatalystDeviceBlockEntity {
    public QuantumHeatEngineBlockEntity(BlockPos pos, BlockState state) {
        // The buffer holds twenty ticks of the default output.
        super(SinguloBlockEntities.QUANTUM_HEAT_ENGINE.get(), Kind.QUANTUM_HEAT_ENGINE, 4_000_000, pos, state);
    }

    @Override
    protected double output() {
        return PackBalance.value(ServerConfig.QUANTUM_ENGINE_OUTPUT);
    }
}
