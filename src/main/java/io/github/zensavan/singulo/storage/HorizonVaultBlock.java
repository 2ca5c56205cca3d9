/*
 * A storage block that keeps no state of its own and routes every player action and comparator
 * query to its HorizonVaultBlockEntity, on the server only. A use with an item inserts that stack.
 * An empty-hand use first tries insertRemainingOnDoubleUse and falls back to an empty-stack insert
 * only when that returns false. Hitting the block takes items out, with sneaking choosing a single
 * item. A server-side ticker drives the entity's serverTick.
 */
package io.github.zensavan.singulo.storage;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Horizon Vault: one kind of item in almost any number. Using it puts the held stack in, using
 * it again at once sweeps every matching item from the inventory in, hitting it takes a stack out
 * (one item while sneaking), and comparators read how full it is.
 */
public class HorizonVaultBlock extends BaseEntityBlock {
    /**
     * The codec needs only the block properties, since the constructor takes nothing else.
     */
    public static final MapCodec<HorizonVaultBlock> CODEC = simpleCodec(HorizonVaultBlock::new);

    public HorizonVaultBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HorizonVaultBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The client does nothing but report success. The server performs the insert with the
        // stack from the hand that was used.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof HorizonVaultBlockEntity vault) {
            vault.insertFromPlayer(player, stack);
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // An empty hand right after a use sweeps the inventory; a first use only starts the pair.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof HorizonVaultBlockEntity vault
                && !vault.insertRemainingOnDoubleUse(player)) {
            // Reached only when the double-use sweep returned false. The empty stack then goes
            // through the same insert path as a held item.
            vault.insertFromPlayer(player, ItemStack.EMPTY);
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof HorizonVaultBlockEntity vault) {
            // attack fires on the first hit of a left-click, so every hit asks the vault for
            // items. isShiftKeyDown picks one item instead of a stack.
            vault.takeForPlayer(player, player.isShiftKeyDown());
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Returning true makes comparators ask getAnalogOutputSignal.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // The direction is ignored, so every side reads the same value. The reading is 0 when no
        // vault entity is found at pos.
        return level.getBlockEntity(pos) instanceof HorizonVaultBlockEntity vault ? vault.comparator() : 0;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // As with the console, only the server ticks, and only for the registered HORIZON_VAULT
        // type.
        return level.isClientSide() ? null
                : createTickerHelper(type, SinguloBlockEntities.HORIZON_VAULT.get(), HorizonVaultBlockEntity::serverTick);
    }
}
