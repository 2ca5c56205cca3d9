package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

/**
 * A conveyor of the Foundry Overseer's hall. The overseer switches it on, warns before a flip and
 * then reverses it; while running it carries whatever stands on it the way it faces.
 */
public class FactoryConveyorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Set while the factory runs the belt. */
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");
    /** Set in the moments before the overseer flips the belt. */
    public static final BooleanProperty WARN = BooleanProperty.create("warn");
    /** Blocks per tick the belt carries things at. */
    static final double SPEED = 0.12;

    public FactoryConveyorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(RUNNING, false).setValue(WARN, false));
    }

    @Override
    protected MapCodec<FactoryConveyorBlock> codec() {
        return simpleCodec(FactoryConveyorBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RUNNING, WARN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The belt runs away from the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    /** A running belt sets the along-belt speed of what stands on it; sideways motion is kept. */
    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        super.stepOn(level, pos, state, entity);
        if (!state.getValue(RUNNING) || entity.isShiftKeyDown()) return;
        Direction facing = state.getValue(FACING);
        Vec3 m = entity.getDeltaMovement();
        entity.setDeltaMovement(facing.getAxis() == Direction.Axis.X
                ? new Vec3(facing.getStepX() * SPEED, m.y, m.z)
                : new Vec3(m.x, m.y, facing.getStepZ() * SPEED));
    }
}
