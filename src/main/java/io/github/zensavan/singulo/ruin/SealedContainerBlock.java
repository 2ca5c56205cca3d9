package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * A sealed ruin container of tier 1 to 3 ({@link SealedContainerBlockEntity}). A right-click
 * breaks the seal and opens it, whatever the player holds.
 */
public class SealedContainerBlock extends BaseEntityBlock {
    private final int tier;

    public SealedContainerBlock(BlockBehaviour.Properties properties, int tier) {
        super(properties);
        this.tier = tier;
    }

    /** The tier, which picks the loot table the container rolls. */
    public int tier() {
        return tier;
    }

    @Override
    protected MapCodec<SealedContainerBlock> codec() {
        return simpleCodec(properties -> new SealedContainerBlock(properties, tier));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SealedContainerBlockEntity(pos, state);
    }

    /**
     * Right-clicks on a sealed container open it before the held item can act, so a block item or
     * tool in hand never gets in the way.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        if (!(level.getBlockState(event.getPos()).getBlock() instanceof SealedContainerBlock)) return;
        event.setCanceled(true);
        event.setCancellationResult(open(level, event.getPos(), event.getEntity()));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        return open(level, pos, player);
    }

    private static InteractionResult open(Level level, BlockPos pos, Player player) {
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof SealedContainerBlockEntity container)) return InteractionResult.PASS;
        container.unseal(server);
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.threeRows(id, inventory, container),
                level.getBlockState(pos).getBlock().getName()));
        return InteractionResult.SUCCESS_SERVER;
    }
}
