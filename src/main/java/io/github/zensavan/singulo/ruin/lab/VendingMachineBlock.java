/*
 * Sells drinks from a two-block machine with three columns, each clicked with emeralds on the
 * front face. useItemOn sends emerald clicks to buy on the server, and any other held item falls
 * through to useWithoutItem, which shows a hint or an unpowered message with a fail sound. buy
 * maps the hit point to a column, checks power, column and stack size, takes that column's price
 * and drops the drink out of the lower block's front face. DRINKS and PRICES are parallel arrays
 * indexed by the column number.
 */
package io.github.zensavan.singulo.ruin.lab;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.Interactions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Drink vending machine with three product columns: click a column on the
 * front with emeralds to buy from it.
 */
public class VendingMachineBlock extends AndroidCapsuleBlock {
	public static final MapCodec<VendingMachineBlock> CODEC = simpleCodec(VendingMachineBlock::new);
	/**
	 * POWERED defaults to true. When it is false, both buy and useWithoutItem reply with the
	 * unpowered message.
	 */
	public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

	/** drink item ids by column */
	public static final String[] DRINKS = {"canned_soda", "sports_drink", "energy_drink"};
	/** emeralds per column */
	public static final int[] PRICES = {1, 1, 2};

	public VendingMachineBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.registerDefaultState(this.defaultBlockState().setValue(POWERED, true));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(POWERED);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
		// Both halves are full cubes whatever the facing.
		return Shapes.block();
	}

	/**
	 * The clicked column 0..2, taken from the hit's coordinate along the front's
	 * width axis. Only the front registers; other faces give -1.
	 */
	public static int column(BlockState state, BlockPos pos, Vec3 hit, Direction side) {
		Direction facing = state.getValue(FACING);
		if (side != facing) {
			return -1;
		}
		// right is the viewer's right hand while looking at the front. For example, for FACING
		// north the viewer looks south, right is west (negative X), so toward = 1 - local. A hit
		// at x = 0.1 gives toward 0.9, which is column 2. Columns therefore run 0 to 2 from the
		// viewer's left to right.
		Direction right = facing.getOpposite().getClockWise();
		double local = right.getAxis() == Direction.Axis.X ? hit.x - pos.getX() : hit.z - pos.getZ();
		double toward = right.getAxisDirection() == Direction.AxisDirection.POSITIVE ? local : 1 - local;
		// The clamp keeps edge hits in range: toward = 1.0 would give 3, and 2 is used instead.
		return Math.min(2, Math.max(0, (int) (toward * 3)));
	}

	@Override
	protected InteractionResult useItemOn(ItemStack item, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		if (!item.is(Items.EMERALD)) {
			// Returning this makes the game retry the click as useWithoutItem, which shows the
			// hint.
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		}
		if (!level.isClientSide()) {
			// The bought stack returned by buy is not used here.
			buy(state, level, pos, player, item, hit);
		}
		return Interactions.sidedSuccess(level.isClientSide());
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (!level.isClientSide()) {
			player.sendOverlayMessage(Component.translatable(state.getValue(POWERED)
				? "lab.singulo.vending.how" : "lab.singulo.vending"));
			level.playSound(null, pos, SoundEvents.DISPENSER_FAIL, SoundSource.BLOCKS, 0.6F, 1.2F);
		}
		return Interactions.sidedSuccess(level.isClientSide());
	}

	/** Buy the clicked column, paying from the held stack. */
	public static @Nullable ItemStack buy(BlockState state, Level level, BlockPos pos, Player player, ItemStack payment, BlockHitResult hit) {
		int column = column(state, pos, hit.getLocation(), hit.getDirection());
		// The order of these checks matters: column is confirmed non-negative before
		// PRICES[column] is read.
		@Nullable String error = !state.getValue(POWERED) ? "lab.singulo.vending"
			: column < 0 ? "lab.singulo.vending.how"
			: payment.getCount() < PRICES[column] ? "lab.singulo.vending.short"
			: null;
		if (error != null) {
			// Only the "short" message takes the price as an argument; the column guard keeps the
			// array index valid.
			player.sendOverlayMessage(column >= 0 && error.endsWith("short")
				? Component.translatable(error, PRICES[column]) : Component.translatable(error));
			level.playSound(null, pos, SoundEvents.DISPENSER_FAIL, SoundSource.BLOCKS, 0.6F, 1.2F);
			return null;
		}
		// consume leaves the stack untouched for a player with infinite materials, such as one in
		// creative mode.
		payment.consume(PRICES[column], player);
		ItemStack drink = new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(DRINKS[column])));
		// whichever half was clicked, the drop falls from the bottom of the machine
		BlockPos bottom = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
		// A copy goes into the world so that the returned stack is a separate object from the
		// dropped one.
		Block.popResourceFromFace(level, bottom, state.getValue(FACING), drink.copy());
		level.playSound(null, bottom, SoundEvents.DISPENSER_DISPENSE, SoundSource.BLOCKS, 0.8F, 0.9F);
		level.playSound(null, bottom, SoundEvents.CHAIN_FALL, SoundSource.BLOCKS, 0.5F, 1.4F);
		// Callers get the dispensed drink, or null when any check failed.
		return drink;
	}
}
