package io.github.zensavan.singulo.nature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The core at the heart of a meteor. Once it is gone it is recorded as mined
 * ({@link MeteorCores}), so the meteor compass stops seeking it even where its chunk is not
 * loaded.
 */
public class MeteoriteCoreBlock extends Block {
    public static final MapCodec<MeteoriteCoreBlock> CODEC = simpleCodec(MeteoriteCoreBlock::new);

    public MeteoriteCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        MeteorCores.get(level).markMined(pos.immutable());
    }
}
