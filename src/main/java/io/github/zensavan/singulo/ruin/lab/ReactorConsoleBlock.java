/*
 * A wall-mounted control console that faces whoever placed it and hands all of its work to a
 * ReactorConsoleBlockEntity. A use on the server passes the server level and the using player to
 * the block entity's start. A server-only ticker runs the block entity's serverTick each tick.
 * FACING follows rotation and mirroring of the structure the console sits in. POWERED starts
 * false, and nothing in this class sets it to true.
 */
package io.github.zensavan.singulo.ruin.lab;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The lab reactor's control console. Using it throws the switch
 * ({@link ReactorConsoleBlockEntity#start}); POWERED shows that the facility runs again.
 */
public class ReactorConsoleBlock extends BaseEntityBlock {
    /**
     * The codec can rebuild the block from its properties alone, because the constructor takes
     * nothing else.
     */
    public static final MapCodec<ReactorConsoleBlock> CODEC = simpleCodec(ReactorConsoleBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public ReactorConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement overrides FACING but leaves POWERED false, so a freshly placed console starts
        // unpowered.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes the opposite of the placer's horizontal look, so the front faces them: a player
        // looking east places a console facing west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Keeps the front correct when a template is rotated, for example CLOCKWISE_90 turns NORTH
        // into EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only a ServerLevel starts the console. A user that is not a ServerPlayer reaches start
        // as null.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof ReactorConsoleBlockEntity console) {
            console.start(server, player instanceof ServerPlayer serverPlayer ? serverPlayer : null);
        }
        // Both sides report success even when no console entity is found, so the use is consumed
        // either way.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ReactorConsoleBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The client gets no ticker. createTickerHelper also returns null unless the requested
        // type is the registered REACTOR_CONSOLE type.
        return level.isClientSide() ? null
                : createTickerHelper(type, SinguloBlockEntities.REACTOR_CONSOLE.get(), ReactorConsoleBlockEntity::serverTick);
    }
}
