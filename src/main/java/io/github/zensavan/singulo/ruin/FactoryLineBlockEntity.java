package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block entity of a {@link FactoryLineBlock}. It holds no data: it exists so the client can
 * draw the line's beam to the nearest Foundry Overseer.
 */
public class FactoryLineBlockEntity extends BlockEntity {
    public FactoryLineBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.FACTORY_LINE.get(), pos, state);
    }
}
