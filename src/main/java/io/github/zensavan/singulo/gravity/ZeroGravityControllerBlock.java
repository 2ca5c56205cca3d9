package io.github.zensavan.singulo.gravity;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The zero-gravity controller's block: it holds a {@link ZeroGravityControllerBlockEntity}, lets a
 * player set its height, and drops itself once, carrying the height it had.
 */
public class ZeroGravityControllerBlock extends BaseEntityBlock {
    public static final MapCodec<ZeroGravityControllerBlock> CODEC = simpleCodec(ZeroGravityControllerBlock::new);

    public ZeroGravityControllerBlock(BlockBehaviour.Properties properties) {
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
        return new ZeroGravityControllerBlockEntity(pos, state);
    }

    /**
     * Using the controller raises the group's height by one block, sneaking lowers it; a column
     * below one block would cover nothing, so it goes no lower. The player is shown the new height.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ZeroGravityControllerBlockEntity controller) {
            controller.setHeight(Math.max(1, controller.height() + (player.isSecondaryUseActive() ? -1 : 1)));
            player.sendOverlayMessage(Component.translatable("gui.singulo.zero_gravity.height", controller.height()));
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    /** The drop keeps the controller's saved height, so placing it again restores the setting. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        ItemStack drop = new ItemStack(this);
        if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY)
                instanceof ZeroGravityControllerBlockEntity controller) {
            drop.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(controller.getType(),
                    controller.saveCustomOnly(builder.getLevel().registryAccess())));
        }
        return List.of(drop);
    }
}
