package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An echo projector, a fixture of a guardian's arena. It can be mined like any block, except
 * while a ruin boss nearby is still emerging: the arena holds together until the fight begins.
 */
public class EchoProjectorBlock extends Block {
    public EchoProjectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(EchoProjectorBlock::new);
    }

    /** Projectors cannot be broken while the boss is emerging. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return FactoryLineBlock.bossEmergingNear(level, pos) ? 0.0F : super.getDestroyProgress(state, player, level, pos);
    }
}
