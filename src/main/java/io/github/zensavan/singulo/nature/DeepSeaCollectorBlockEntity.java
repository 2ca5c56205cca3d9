package io.github.zensavan.singulo.nature;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The deep-sea collector's block entity: its output slots, which automation empties on every side and
 * which drop when the block is broken.
 */
public class DeepSeaCollectorBlockEntity extends CollectorBlockEntity {
    public DeepSeaCollectorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.DEEP_SEA_COLLECTOR.get(), pos, state);
    }
}
