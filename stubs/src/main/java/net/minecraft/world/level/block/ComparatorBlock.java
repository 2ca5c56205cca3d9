// Stand-in for Minecraft's ComparatorBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.redstone.Orientation;

import org.jspecify.annotations.Nullable;

/**
 * A comparator: reads the analog output of the block behind it (FACING points at that block) when
 * that block tells it of a change, and gives it out as its POWER, which it sends forward.
 */
public class ComparatorBlock extends HorizontalDirectionalBlock {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    public ComparatorBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(POWER, 0));
    }

    @Override
    protected MapCodec<? extends ComparatorBlock> codec() {
        return simpleCodec(ComparatorBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWER);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        refresh(state, level, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            @Nullable Orientation orientation, boolean movedByPiston) {
        refresh(state, level, pos);
    }

    /** Takes the analog output of the block behind, and passes a change on to the block in front. */
    private void refresh(BlockState state, Level level, BlockPos pos) {
        Direction back = state.getValue(FACING);
        BlockState input = level.getBlockState(pos.relative(back));
        int power = input.hasAnalogOutputSignal() ? input.getAnalogOutputSignal(level, pos.relative(back), back.getOpposite()) : 0;
        if (power != state.getValue(POWER)) {
            level.setBlock(pos, state.setValue(POWER, power), UPDATE_CLIENTS);
            level.neighborChanged(pos.relative(back.getOpposite()), this, pos);
        }
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return direction == state.getValue(FACING) ? state.getValue(POWER) : 0;
    }
}
