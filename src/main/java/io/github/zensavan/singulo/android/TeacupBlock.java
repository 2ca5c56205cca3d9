package io.github.zensavan.singulo.android;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.registry.SinguloItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A teacup accessory set down as a block ({@link AndroidAccessoryItem} with the "teacup" style).
 * It has no item of its own: broken, it drops the accessory again, in the colour it was placed in.
 */
public class TeacupBlock extends BaseEntityBlock {
    /** A small cup in the middle of the block. */
    private static final VoxelShape SHAPE = box(5.0, 0.0, 5.0, 11.0, 5.0, 11.0);

    public TeacupBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<TeacupBlock> codec() {
        return simpleCodec(TeacupBlock::new);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TeacupBlockEntity(pos, state);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        ItemStack cup = new ItemStack(SinguloItems.ANDROID_TEACUP.get());
        // The cup keeps its colour; without the block entity it drops in the default colour.
        if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof TeacupBlockEntity teacup) {
            cup.set(DataComponents.DYED_COLOR, new DyedItemColor(teacup.color()));
        }
        return List.of(cup);
    }
}
