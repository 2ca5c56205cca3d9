/*
 * Runs a two-block-tall sliding door whose open and powered flags are stored on both halves but
 * always resolved through the lower half. Using the door on the server toggles it. Redstone
 * reaching either block sets POWERED on both halves and opens the door. Opening schedules a tick
 * on the lower half, which closes the door after CLOSE_DELAY ticks unless it is powered or a
 * living entity stands in the two-block doorway; if something is there, the check repeats every
 * RECHECK ticks. A block entity is created for each half and is ticked only on the client.
 */
package io.github.zensavan.singulo.ruin.lab;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A two-block sliding lab door: opens on use or redstone power and closes
 * itself again once the doorway is clear.
 */
public class SlidingDoorBlock extends AndroidCapsuleBlock implements EntityBlock {
	/**
	 * Rebuilds the block from its properties alone; codec() returns it.
	 */
	public static final MapCodec<SlidingDoorBlock> CODEC = simpleCodec(SlidingDoorBlock::new);
	public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
	public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

	/** Ticks the door stays open before it tries to close. */
	public static final int CLOSE_DELAY = 50;
	/** Rechecks, in ticks, while something is keeping the doorway occupied. */
	public static final int RECHECK = 20;

	// Closed: a thin centred panel. Open: two slim side columns.
	private static final VoxelShape CLOSED_NS = Block.box(0, 0, 6.5, 16, 16, 9.5);
	private static final VoxelShape CLOSED_EW = Block.box(6.5, 0, 0, 9.5, 16, 16);
	/**
	 * Each open column is 1.5 pixels wide at either edge, leaving 16 - 2 × 1.5 = 13 pixels of
	 * clear width. The columns are 5 pixels deep (5.5 to 10.5), which is thicker than the 3-pixel
	 * closed panel.
	 */
	private static final VoxelShape OPEN_NS = Shapes.or(Block.box(0, 0, 5.5, 1.5, 16, 10.5),
		Block.box(14.5, 0, 5.5, 16, 16, 10.5));
	private static final VoxelShape OPEN_EW = Shapes.or(Block.box(5.5, 0, 0, 10.5, 16, 1.5),
		Block.box(5.5, 0, 14.5, 10.5, 16, 16));

	public SlidingDoorBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.registerDefaultState(this.defaultBlockState().setValue(OPEN, false).setValue(POWERED, false));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(OPEN, POWERED);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
		// A door facing north or south lies across the X axis, so it uses the shapes that span X.
		boolean ns = state.getValue(FACING).getAxis() == Direction.Axis.Z;
		return state.getValue(OPEN) ? (ns ? OPEN_NS : OPEN_EW) : (ns ? CLOSED_NS : CLOSED_EW);
	}

	/**
	 * Pathfinding through the air is always refused; land and water paths follow OPEN.
	 */
	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type) {
		// Open doors can be walked through; closed ones block.
		return type != PathComputationType.AIR && state.getValue(OPEN);
	}

	// A door placed next to a redstone signal starts powered and open.
	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState state = super.getStateForPlacement(context);
		// A null from the parent means the placement is rejected, so no POWERED or OPEN values are
		// set.
		if (state == null) {
			return null;
		}
		// Both the clicked block and the one above are checked, so a signal reaching either future
		// half counts.
		boolean powered = context.getLevel().hasNeighborSignal(context.getClickedPos())
			|| context.getLevel().hasNeighborSignal(context.getClickedPos().above());
		return state.setValue(POWERED, powered).setValue(OPEN, powered);
	}

	private static BlockPos lower(BlockState state, BlockPos pos) {
		// This works from either half and assumes the upper half sits directly above the lower
		// one.
		return state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
	}

	/** Open or shut both halves of the door. */
	void setOpen(Level level, BlockPos pos, boolean open) {
		// Resolving to the lower half first lets callers pass the position of either half.
		BlockPos bottom = lower(level.getBlockState(pos), pos);
		BlockState bottomState = level.getBlockState(bottom);
		// Returning early when the state is unchanged avoids a repeated sound and an extra close
		// tick. It also stops a broken or replaced lower block from being touched.
		if (!bottomState.is(this) || bottomState.getValue(OPEN) == open) {
			return;
		}
		// These flags send the change to clients without notifying neighbours, so opening does not
		// feed back into neighborChanged.
		level.setBlock(bottom, bottomState.setValue(OPEN, open), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		BlockState top = level.getBlockState(bottom.above());
		if (top.is(this)) {
			level.setBlock(bottom.above(), top.setValue(OPEN, open), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		}
		// The sound plays at the upper block, the middle of the door; the piston contract sound
		// means opening.
		level.playSound(null, bottom.above(), open ? SoundEvents.PISTON_CONTRACT : SoundEvents.PISTON_EXTEND,
			SoundSource.BLOCKS, 0.35F, open ? 1.7F : 1.5F);
		// Only opening schedules the close check, and it goes on the lower position because tick
		// ignores the upper half.
		if (open) {
			level.scheduleTick(bottom, this, CLOSE_DELAY);
		}
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (!level.isClientSide()) {
			// Toggling happens only on the server, so both sides still report success; a powered
			// door can be shut here too.
			setOpen(level, pos, !state.getValue(OPEN));
		}
		return Interactions.sidedSuccess(level.isClientSide());
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// only an open, unpowered lower half closes itself
		if (!state.getValue(OPEN) || state.getValue(POWERED) || state.getValue(HALF) != DoubleBlockHalf.LOWER) {
			return;
		}
		// stay open while anything still stands in the doorway
		if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).expandTowards(0, 1, 0), LivingEntity::isAlive).isEmpty()) {
			// Rescheduling keeps the door open and polling every RECHECK ticks until the doorway
			// empties.
			level.scheduleTick(pos, this, RECHECK);
			return;
		}
		setOpen(level, pos, false);
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, @Nullable Orientation orientation, boolean movedByPiston) {
		BlockPos bottom = lower(state, pos);
		// Power is read at both blocks, whichever half received the update.
		boolean powered = level.hasNeighborSignal(bottom) || level.hasNeighborSignal(bottom.above());
		BlockState bottomState = level.getBlockState(bottom);
		// The call stops unless POWERED actually flips, because neighbour updates arrive often and
		// usually change nothing.
		if (!bottomState.is(this) || bottomState.getValue(POWERED) == powered) {
			return;
		}
		// UPDATE_CLIENTS alone avoids notifying neighbours, so this write does not cascade into
		// further neighborChanged calls.
		level.setBlock(bottom, bottomState.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
		BlockState top = level.getBlockState(bottom.above());
		if (top.is(this)) {
			level.setBlock(bottom.above(), top.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
		}
		if (powered) {
			// setOpen also schedules the close tick, but tick returns at once while POWERED stays
			// true.
			setOpen(level, bottom, true);
		} else {
			// unpowered shut promptly if clear, otherwise once the doorway empties
			level.scheduleTick(bottom, this, 10);
		}
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Every state gets an entity, upper and lower halves alike.
		return new SlidingDoorBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// The server gets no ticker. The type check guards the cast to SlidingDoorBlockEntity.
		return level.isClientSide() && type == SinguloBlockEntities.SLIDING_DOOR.get()
			? (l, p, s, blockEntity) -> ((SlidingDoorBlockEntity) blockEntity).clientTick(s) : null;
	}
}
