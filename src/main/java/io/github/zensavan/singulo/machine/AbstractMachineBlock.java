package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.RemovalAwareBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Base of every machine and device block: it faces away from the player who placed it, shows
 * whether it is working through LIT, opens its block entity's menu on use and lets the entity
 * drop its contents when the block goes.
 */
public abstract class AbstractMachineBlock extends BaseEntityBlock implements RemovalAwareBlock {
    /** The machine's front; side configuration is kept relative to it. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Whether the machine is working, for its model and light. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    protected AbstractMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player who places the block.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * A catalyst device acts for the player who places it. A packed device (one that carries its
     * saved data) keeps the owner it was packed with.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide() && placer instanceof Player player && !stack.has(DataComponents.BLOCK_ENTITY_DATA)
                && level.getBlockEntity(pos) instanceof CatalystDeviceBlockEntity device && device.owner() == null) {
            device.setOwner(player.getUUID());
        }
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

    /** An item in hand is first offered to the block entity; a refused item falls back to the menu. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof MenuOpener opener
                && opener.useItem(serverPlayer, stack, hand)) {
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof MenuOpener opener) {
            opener.openMenu(serverPlayer);
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    /**
     * The entity hears of its block's removal on the server, unless only the state changed (a
     * LIT toggle keeps the entity and its contents).
     */
    @Override
    public void beforeEntityRemoval(BlockState oldState, Level level, BlockPos pos, BlockState newState,
            boolean moved) {
        if (level.isClientSide() || oldState.is(newState.getBlock())) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof BreakListener listener) {
            listener.onBroken(level);
        }
    }

    /** A block entity with a menu or use action. */
    public interface MenuOpener {
        void openMenu(ServerPlayer player);

        /** Uses the held item on the machine; false lets the click open the menu instead. */
        default boolean useItem(ServerPlayer player, ItemStack stack, InteractionHand hand) {
            return false;
        }
    }

    /** A block entity that drops or releases what it holds when its block is broken. */
    public interface BreakListener {
        void onBroken(Level level);
    }
}
