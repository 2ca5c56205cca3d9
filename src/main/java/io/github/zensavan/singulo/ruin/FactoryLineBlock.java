package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;

/**
 * A factory line of the Foundry Overseer's hall. While it stands it shields the overseer and
 * prints androids onto the block in front of it; its block entity only carries the beam the
 * client draws to the overseer.
 */
public class FactoryLineBlock extends BaseEntityBlock {
    /** The side the line prints towards. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** A boss emerging within this many blocks holds the arena's fixtures. */
    static final double HOLD_RADIUS = 24.0;

    public FactoryLineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** The block a line prints onto: the one it faces. */
    public static BlockPos front(BlockState state, BlockPos pos) {
        return state.hasProperty(FACING) ? pos.relative(state.getValue(FACING)) : pos.above();
    }

    /** Whether a ruin boss near the position is still emerging, which holds the arena together. */
    static boolean bossEmergingNear(BlockGetter getter, BlockPos pos) {
        return getter instanceof Level level && !level.getEntitiesOfClass(RuinBoss.class,
                new AABB(pos).inflate(HOLD_RADIUS), boss -> boss.emergeTicks() > 0).isEmpty();
    }

    @Override
    protected MapCodec<FactoryLineBlock> codec() {
        return simpleCodec(FactoryLineBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The line faces the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Lines cannot be broken while the boss is emerging. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return bossEmergingNear(level, pos) ? 0.0F : super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FactoryLineBlockEntity(pos, state);
    }
}
