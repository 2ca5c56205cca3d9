/*
 * A horizontal-facing block that turns to face whoever places it. Using it with an empty hand
 * makes the server send a MonitorRequestPayload for its position to that player. No block entity
 * or menu is involved; the payload alone carries the request.
 */
package io.github.zensavan.singulo.monitor;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.network.MonitorRequestPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A desk monitor facing its user. Using it opens the factory monitor with a report of the
 * power and machines around it ({@link FactoryMonitor}).
 */
public class DeskMonitorBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<DeskMonitorBlock> CODEC = simpleCodec(DeskMonitorBlock::new);

    public DeskMonitorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is the state before any placement, for example when the block is made without a
        // placer context.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the placer's look: a player looking north gets a monitor whose
        // front faces south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only the server's player object is a ServerPlayer, so the payload is sent once, from the
        // server, and never from the client's copy of the use.
        if (player instanceof ServerPlayer serverPlayer) {
            MonitorRequestPayload.send(serverPlayer, pos, true);
        }
        // Both sides report the use as handled, so the interaction stops here.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }
}
