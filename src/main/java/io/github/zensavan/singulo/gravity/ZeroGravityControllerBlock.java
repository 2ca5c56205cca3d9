package io.github.zensavan.singulo.gravity;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * The zero-gravity controller's block: it holds a {@link ZeroGravityControllerBlockEntity} and
 * drops itself once, carrying the height it had.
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
