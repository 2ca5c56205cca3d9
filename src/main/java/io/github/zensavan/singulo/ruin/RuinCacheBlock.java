package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The block of a facility vault ({@link RuinCacheBlockEntity}). Sealed, it can be neither opened
 * nor mined; open, it works like a chest and refills once its regeneration time is up.
 */
public class RuinCacheBlock extends BaseEntityBlock {
    /** Set while the facility's guardian still holds the vault. */
    public static final BooleanProperty SEALED = BooleanProperty.create("sealed");

    public RuinCacheBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SEALED, false));
    }

    @Override
    protected MapCodec<RuinCacheBlock> codec() {
        return simpleCodec(RuinCacheBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SEALED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RuinCacheBlockEntity(pos, state);
    }

    /** A vault a player places is theirs: it never refills and is never rebuilt. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (placer instanceof Player && level.getBlockEntity(pos) instanceof RuinCacheBlockEntity cache) {
            cache.markPlacedByPlayer();
        }
    }

    /** The seal holds against mining until the guardian falls. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return state.getValue(SEALED) ? 0.0F : super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof RuinCacheBlockEntity cache)) return InteractionResult.PASS;
        // A regrown vault seals itself before it can be looted again.
        cache.refillIfDue(level, level.getGameTime());
        if (cache.isSealed()) {
            player.sendOverlayMessage(Component.translatable("gui.singulo.vault.sealed"));
            return InteractionResult.SUCCESS_SERVER;
        }
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.threeRows(id, inventory, cache),
                Component.translatable("block.singulo.ruin_cache")));
        return InteractionResult.SUCCESS_SERVER;
    }
}
