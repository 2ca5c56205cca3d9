// Stand-in for Minecraft's DaylightDetectorBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.DaylightDetectorBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Gives a redstone signal from the sky light above it, or its inverse. */
public class DaylightDetectorBlock extends BaseEntityBlock {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    public static final BooleanProperty INVERTED = BlockStateProperties.INVERTED;
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 6, 16);

    /**
     * Unlike the game's daylight detector, this stub has no use handler, so a player's click never
     * flips INVERTED.
     */
    public DaylightDetectorBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(POWER, 0).setValue(INVERTED, false));
    }

    @Override
    protected MapCodec<? extends DaylightDetectorBlock> codec() {
        return simpleCodec(DaylightDetectorBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWER, INVERTED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(POWER);
    }

    /**
     * Sets POWER from the sky light at the detector, scaled by how high the sun stands (inverted
     * detectors give the unscaled complement).
     */
    private static void updateSignalStrength(BlockState state, Level level, BlockPos pos) {
        int power = level.getBrightness(LightLayer.SKY, pos) - level.getSkyDarken();
        if (state.getValue(INVERTED)) {
            power = 15 - power;
        } else if (power > 0) {
            float angle = level.getSunAngle(1.0F);
            angle += ((angle < (float) Math.PI ? 0.0F : (float) (Math.PI * 2)) - angle) * 0.2F;
            power = Math.round(power * Mth.cos(angle));
        }
        power = Math.clamp(power, 0, 15);
        if (state.getValue(POWER) != power) {
            level.setBlock(pos, state.setValue(POWER, power), UPDATE_ALL);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DaylightDetectorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        if (level.isClientSide() || !level.dimensionType().hasSkyLight()) {
            return null;
        }
        return createTickerHelper(type, BlockEntityType.DAYLIGHT_DETECTOR, (l, pos, s, be) -> {
            if (l.getGameTime() % 20L == 0L) {
                updateSignalStrength(s, l, pos);
            }
        });
    }
}
