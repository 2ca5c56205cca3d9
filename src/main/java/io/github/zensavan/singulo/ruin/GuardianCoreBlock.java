/*
 * Links the guardian core block to its block entity: the block creates a GuardianCoreBlockEntity,
 * ticks it only on the server, and hands both kinds of right-click to it. On the server each use
 * first scans the hall's factory lines if none are remembered. A use with an item then tries to
 * wake the awakened guardian with the held stack, and a bare-hand use wakes the plain guardian.
 * The client does nothing but report the outcome.
 */
package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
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
 * The guardian core block ({@link GuardianCoreBlockEntity}). Using it wakes the facility's
 * guardian; using it with the facility's awakening core wakes the awakened guardian.
 */
public class GuardianCoreBlock extends BaseEntityBlock {
    public GuardianCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<GuardianCoreBlock> codec() {
        // The block has no state of its own beyond its properties, so the codec only rebuilds it
        // from them.
        return simpleCodec(GuardianCoreBlock::new);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GuardianCoreBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker at all. On the server, createTickerHelper gives a ticker only when
        // the requested type is the guardian core's, so the alarm runs only on server-side cores.
        return level.isClientSide() ? null : createTickerHelper(type, SinguloBlockEntities.GUARDIAN_CORE.get(),
                GuardianCoreBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof GuardianCoreBlockEntity core)) {
            // TRY_WITH_EMPTY_HAND makes the game fall back to useWithoutItem. So on the client, or
            // with no core entity, an item click is handled as a bare-hand use.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The awakened boss takes the factory lines too, so they are scanned as for the plain use.
        if (core.lines().isEmpty()) core.scan(level);
        // Any other item falls through to the plain use.
        return core.awakenAwakened(level, player, stack) != null
                ? InteractionResult.SUCCESS_SERVER : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof GuardianCoreBlockEntity core) {
            if (core.lines().isEmpty()) core.scan(level);
            core.awaken(level);
        }
        // Success is reported even when awaken returns null, for example while a guardian lives or
        // the vault is open. The click counts as handled either way.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }
}
