/*
 * Block that hands its work to a SealConsoleBlockEntity: it creates one per block, ticks it only
 * on the server (the alarm tick), and routes the two uses. Holding the terminus record asks the
 * console for the Last Archivist. Any other use first tries the warden, and if that yields nothing
 * while the nearby vault is open, tries the awakened rematch.
 */
package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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
 * The seal console block ({@link SealConsoleBlockEntity}). Using it wakes the Horizon Warden, or
 * its awakened variant once the lab is cleared; the terminus record calls the Last Archivist.
 */
public class SealConsoleBlock extends BaseEntityBlock {
    public SealConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<SealConsoleBlock> codec() {
        return simpleCodec(SealConsoleBlock::new);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SealConsoleBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; the helper also yields none when the type is not the seal
        // console's.
        return level.isClientSide() ? null : createTickerHelper(type, SinguloBlockEntities.SEAL_CONSOLE.get(),
                SealConsoleBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client, with any other item, or without a console, TRY_WITH_EMPTY_HAND lets the
        // click fall through to useWithoutItem, so another held item still reaches the warden
        // logic.
        if (!(level instanceof ServerLevel server) || !stack.is(SealConsoleBlockEntity.terminusRecord().asItem())
                || !(level.getBlockEntity(pos) instanceof SealConsoleBlockEntity console)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // summonArchivist does its own checks and shrinks the record only when he spawns; a
        // refusal still reports success.
        console.summonArchivist(server, stack);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // activate returns null when a boss is awake, no vault is near, or the vault is already
        // open.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof SealConsoleBlockEntity console
                && console.activate(server) == null) {
            // A sealed vault calls the warden; a cleared lab calls the awakened rematch.
            RuinCacheBlockEntity vault = RuinCacheBlockEntity.near(server, pos);
            // Only a found, unsealed vault leads to the rematch; with no vault nothing spawns.
            if (vault != null && !vault.isSealed()) console.activateAwakened(server, player);
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }
}
