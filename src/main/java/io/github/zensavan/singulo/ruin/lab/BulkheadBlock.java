/*
 * A full block with one OPEN flag that decides whether it collides and whether mobs may path
 * through it. It starts closed, and nothing here changes the flag; whatever sets OPEN on the state
 * switches both behaviours together.
 */
package io.github.zensavan.singulo.ruin.lab;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The lab's pressure bulkhead: shut while the facility is dark, opened by restored power or by an
 * intrusion alarm. An open bulkhead has nothing to bump into.
 */
public class BulkheadBlock extends Block {
    /**
     * Rebuilds the block from its properties alone; codec() returns it.
     */
    public static final MapCodec<BulkheadBlock> CODEC = simpleCodec(BulkheadBlock::new);
    /** Whether the bulkhead stands open. */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public BulkheadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every bulkhead is placed shut unless a caller sets OPEN.
        registerDefaultState(stateDefinition.any().setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only collision changes: open gives an empty shape, so entities pass through, while
        // closed gives a full cube.
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Only an open bulkhead is offered to pathfinding, and this holds for every computation
        // type.
        return state.getValue(OPEN);
    }
}
