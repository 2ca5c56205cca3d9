// Stand-in for Minecraft's ButtonBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jspecify.annotations.Nullable;

/** A button: pressed for a while, then released by a scheduled tick. */
public class ButtonBlock extends HorizontalDirectionalBlock {
    /**
     * Only FACING and POWERED are kept, whereas the game's button also has a FACE property for
     * floor, wall or ceiling mounting.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    private final int ticksToStayPressed;

    public ButtonBlock(Properties properties) {
        this(properties, 20);
    }

    public ButtonBlock(Properties properties, int ticksToStayPressed) {
        super(properties);
        this.ticksToStayPressed = ticksToStayPressed;
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends ButtonBlock> codec() {
        return simpleCodec(p -> new ButtonBlock(p, ticksToStayPressed));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    public void press(BlockState state, Level level, BlockPos pos, @Nullable Player player) {
        level.setBlock(pos, state.setValue(POWERED, true), UPDATE_ALL);
        // Only the button's own neighbours are updated, whereas the game also updates around the
        // block the button is attached to.
        level.updateNeighborsAt(pos, this);
        level.scheduleTick(pos, this, ticksToStayPressed);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, false), UPDATE_ALL);
            level.updateNeighborsAt(pos, this);
        }
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos,
            net.minecraft.core.Direction direction) {
        return state.getValue(POWERED) ? 15 : 0;
    }
}
