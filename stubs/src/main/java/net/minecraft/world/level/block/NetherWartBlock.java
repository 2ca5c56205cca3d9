// Stand-in for Minecraft's NetherWartBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Nether wart, ages 0 to 3. */
public class NetherWartBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    /**
     * The game's nether wart sets a default AGE of 0 and grows on random ticks; this stub does
     * neither.
     */
    public NetherWartBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends NetherWartBlock> codec() {
        return simpleCodec(NetherWartBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AGE);
    }
}
