package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A ruin facility's relay. The block only carries its {@link RuinRelayBlockEntity}, which keeps
 * whether the guard holding it has been defeated; it has no tick, the guards report to it.
 */
public class RuinRelayBlock extends BaseEntityBlock {
    public RuinRelayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<RuinRelayBlock> codec() {
        return simpleCodec(RuinRelayBlock::new);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RuinRelayBlockEntity(pos, state);
    }
}
