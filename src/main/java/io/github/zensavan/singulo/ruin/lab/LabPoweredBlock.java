package io.github.zensavan.singulo.ruin.lab;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A lab fixture that runs on the facility's power (lamps, server racks, the reactor's cores and
 * conduits). Generated ruins hold it unpowered until {@link LabPower} restores the facility; one
 * placed by a player is powered at once. Its light, if any, follows POWERED through its
 * properties.
 */
public class LabPoweredBlock extends Block {
    public static final MapCodec<LabPoweredBlock> CODEC = simpleCodec(LabPoweredBlock::new);
    /** Whether the facility's power reaches this block. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public LabPoweredBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    /** A player's own fixture needs no facility, so it is placed switched on. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(POWERED, true);
    }
}
