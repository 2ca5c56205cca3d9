// Stand-in for Minecraft's AmethystClusterBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** An amethyst bud or cluster. */
public class AmethystClusterBlock extends Block implements SimpleWaterloggedBlock {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * Unlike Minecraft's, this takes no height or offset and sets no default state, so the default
     * need not face up unwaterlogged.
     */
    public AmethystClusterBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends AmethystClusterBlock> codec() {
        return simpleCodec(AmethystClusterBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, WATERLOGGED);
    }
}
