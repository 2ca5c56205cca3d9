/*
 * Defines a directional pump block whose only state property is the intake side, set at placement
 * to the face opposite the one clicked. Outline shapes for all six intake sides are built once in
 * a static block from boxes drawn as if facing north and turned by orientedBox, so getShape is
 * just a map read. The block owns a FluidPumpBlockEntity. Only the server gets a ticker, which
 * forwards to FluidPumpBlockEntity.tick, and a bare-hand right-click passes a server-side player
 * to the block entity's open method.
 */
package io.github.zensavan.singulo.pipe;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Fluid Pump block. Its intake faces the block it was placed against.
 */
public final class FluidPumpBlock extends BaseEntityBlock {
    /** The side the pump draws from. */
    public static final EnumProperty<Direction> INTAKE = BlockStateProperties.FACING;

    /** One shape per intake direction. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Every Direction gets an entry, so the lookup in getShape never returns null for a valid
        // state.
        for (Direction flange : Direction.values()) {
            // The three centre bars are the same for every intake side; only the seven orientedBox
            // parts turn with it.
            SHAPES.put(flange, Shapes.or(
                    // cross through the middle of the block
                    Block.box(0, 5, 5, 16, 11, 11),
                    Block.box(5, 0, 5, 11, 16, 11),
                    Block.box(5, 5, 0, 11, 11, 16),
                    // parts turned to face the intake
                    orientedBox(flange, 3, 3, 0, 13, 13, 3),
                    orientedBox(flange, 2, 2, 3, 14, 14, 7),
                    orientedBox(flange, 3, 3, 9, 13, 13, 15),
                    orientedBox(flange, 9, 11, 3, 16, 16, 7),
                    orientedBox(flange, 3, 11, 10, 8, 15, 13),
                    orientedBox(flange, 2, 0, 3, 5, 2, 14),
                    orientedBox(flange, 11, 0, 3, 14, 2, 14)));
        }
    }

    /**
     * A box given in north-facing coordinates, turned so that its north side
     * faces {@code flange}.
     */
    private static VoxelShape orientedBox(Direction flange, int along, int side,
            int lo, int hi, int sideHi, int hiAlong) {
        // Each case turns the north-facing box onto another face, swapping min and max wherever an
        // axis is flipped by 16 - x so min stays below max. Example: the plate (3, 3, 0, 13, 13,
        // 3) facing EAST becomes box(13, 3, 3, 16, 13, 13), a plate flush with the east face.
        return switch (flange) {
            case NORTH -> Block.box(along, side, lo, hi, sideHi, hiAlong);
            case SOUTH -> Block.box(16 - hi, side, 16 - hiAlong, 16 - along, sideHi, 16 - lo);
            case EAST -> Block.box(16 - hiAlong, side, along, 16 - lo, sideHi, hi);
            case WEST -> Block.box(lo, side, 16 - hi, hiAlong, sideHi, 16 - along);
            case UP -> Block.box(along, 16 - hiAlong, side, hi, 16 - lo, sideHi);
            case DOWN -> Block.box(along, lo, 16 - sideHi, hi, hiAlong, 16 - side);
        };
    }

    public FluidPumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default until getStateForPlacement sets the real intake.
        registerDefaultState(stateDefinition.any().setValue(INTAKE, Direction.NORTH));
    }

    @Override
    protected MapCodec<FluidPumpBlock> codec() {
        // The codec needs only the Properties, since the intake lives in the blockstate.
        return simpleCodec(FluidPumpBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(INTAKE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top of a block gives clicked face UP, so the intake becomes DOWN, pointing
        // at the block underneath.
        return defaultBlockState().setValue(INTAKE, context.getClickedFace().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(INTAKE, rotation.rotate(state.getValue(INTAKE)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation it applies to the current intake, then reused
        // through rotate.
        return rotate(state, mirror.getRotation(state.getValue(INTAKE)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(INTAKE));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidPumpBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client; on the server createTickerHelper returns one only when
        // the requested type is the registered pump type, which is what makes the cast of the
        // block entity hold.
        return level.isClientSide() ? null : createTickerHelper(type, SinguloBlockEntities.FLUID_PUMP.get(),
                (lvl, pos, st, be) -> FluidPumpBlockEntity.tick(lvl, pos, st, (FluidPumpBlockEntity) be));
    }

    /**
     * Right-click opens the pump's menu on the server.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The menu opens only when both checks pass, but the interaction is reported as handled
        // either way.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof FluidPumpBlockEntity be) {
            be.open(serverPlayer);
        }
        // SUCCESS on the client and SUCCESS_SERVER on the server, so the click is consumed on both
        // sides even when no menu opened.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }
}
