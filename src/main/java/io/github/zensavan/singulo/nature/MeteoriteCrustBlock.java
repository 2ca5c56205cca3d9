package io.github.zensavan.singulo.nature;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The fused outer shell of a meteor. A crater lays its crust down NATURAL, which tells it apart
 * from crust a player has placed.
 */
public class MeteoriteCrustBlock extends Block {
    public static final MapCodec<MeteoriteCrustBlock> CODEC = simpleCodec(MeteoriteCrustBlock::new);
    /** Whether the crust came with a meteor rather than from a player. */
    public static final BooleanProperty NATURAL = BooleanProperty.create("natural");

    public MeteoriteCrustBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(NATURAL, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NATURAL);
    }
}
