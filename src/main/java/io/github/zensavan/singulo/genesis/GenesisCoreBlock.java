/*
 * Block for the Genesis core that hands interaction, drops and ticking to its block entity. A held
 * item goes to the core only when the entity's wouldUseItem accepts it, and useItem then runs on
 * the server. Otherwise the click falls back to the empty-hand path, which calls useEmpty on the
 * server. The drop is one stack of this block, passed through memoryItem when the loot context
 * carries the core's entity. The client and server tick through separate static methods of the
 * entity.
 */
package io.github.zensavan.singulo.genesis;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Genesis Engine's core. Uses go to the core by phase (the primordial seed, trait items, a
 * synthesis template); an empty hand opens its panel. A completed core drops with its universe
 * remembered.
 */
public class GenesisCoreBlock extends BaseEntityBlock {
    /**
     * Built from the properties-only constructor and returned by codec().
     */
    public static final MapCodec<GenesisCoreBlock> CODEC = simpleCodec(GenesisCoreBlock::new);

    public GenesisCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL means the block's ordinary baked model is drawn.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed core gets its own entity, which holds the state that the use and drop
        // methods below read.
        return new GenesisCoreBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // A missing or different block entity, or an item the core refuses, returns
        // TRY_WITH_EMPTY_HAND so the game moves on to the empty-hand path.
        if (!(level.getBlockEntity(pos) instanceof GenesisCoreBlockEntity core) || !core.wouldUseItem(stack)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // wouldUseItem is checked on both sides so they return the same result. Only the server,
        // with a ServerPlayer, actually changes state.
        if (player instanceof ServerPlayer serverPlayer) {
            core.useItem(serverPlayer, stack);
        }
        // Both results mark the click as consumed, so the held item's own use does not also run.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The panel needs a ServerPlayer, so on the client nothing runs here. Success is still
        // returned so both sides agree.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof GenesisCoreBlockEntity core) {
            core.useEmpty(serverPlayer);
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        // With no matching entity in the loot context, this plain core is what drops.
        ItemStack drop = new ItemStack(this);
        if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof GenesisCoreBlockEntity core) {
            // memoryItem gets the plain stack and returns the stack to drop, so any remembered
            // universe comes from the entity at break time.
            drop = core.memoryItem(drop);
        }
        // Always one stack, and no loot table is consulted.
        return List.of(drop);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // createTickerHelper gives null unless the type is GENESIS_CORE, so only this block's own
        // entity ticks. The side decides whether clientTick or serverTick runs.
        return level.isClientSide()
                ? createTickerHelper(type, SinguloBlockEntities.GENESIS_CORE.get(), GenesisCoreBlockEntity::clientTick)
                : createTickerHelper(type, SinguloBlockEntities.GENESIS_CORE.get(), GenesisCoreBlockEntity::serverTick);
    }
}
