/*
 * A standalone block whose only state is the waterlogged flag. Placement sets the flag from the
 * fluid at the clicked spot, the flag decides the fluid the block reports, and each neighbour
 * shape update while waterlogged schedules a water tick so the water keeps spreading.
 */
package io.github.zensavan.singulo.cable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cover frame standing on its own: what is left where a framed conduit is taken away
 * ({@link ConduitCover#leaveFrame}), and what the frame item places. It keeps the conduit's water.
 */
public class CoverFrameBlock extends Block implements SimpleWaterloggedBlock {
    public CoverFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is dry, so a frame set from its default state holds no water until placement
        // or another state change sets the flag.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A water source counts here, since FluidState.is(Fluid) compares the exact fluid type;
        // flowing water has its own type and leaves the frame dry.
        return defaultBlockState().setValue(BlockStateProperties.WATERLOGGED,
                context.getLevel().getFluidState(context.getClickedPos()).is(Fluids.WATER));
    }

    /** The same hollow shell a framed conduit has. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One shape for every state and context, so holding water never changes the outline.
        return ConduitCover.HOLLOW;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A dry frame falls back to the block default, which reports no fluid.
        return state.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbor, BlockState neighborState, RandomSource random) {
        if (state.getValue(BlockStateProperties.WATERLOGGED)) {
            // The tick lets the held water flow into the changed neighbour; the state itself is
            // returned unchanged, since nothing in it depends on neighbours.
            ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return state;
    }
}
