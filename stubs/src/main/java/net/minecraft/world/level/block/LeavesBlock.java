// Stand-in for Minecraft's LeavesBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Tree leaves. */
public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;

    public LeavesBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends LeavesBlock> codec() {
        return simpleCodec(LeavesBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The game's leaves also define DISTANCE and WATERLOGGED properties; this stub adds only
        // PERSISTENT.
        builder.add(PERSISTENT);
    }
}
