package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.ruin.lab.BulkheadBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry of a pressure room around its console: the room's volume, its shell, and the
 * outer bulkhead found at a fixed distance in one of the four horizontal directions.
 */
public final class PressureRoomSeal {

	private PressureRoomSeal() {
	}

	/**
	 * @param dome {@code boolean}
	 * @return Horizontal distance from the console to the outer bulkhead.
	 */
	static int reach(boolean dome) {
		return dome ? 19 : 23;
	}

	/**
	 * @param base {@code BlockPos}
	 * @param dome {@code boolean}
	 * @return The room's floor Y: three below the console in the dome, level with it otherwise.
	 */
	static int floor(BlockPos base, boolean dome) {
		return base.getY() - (dome ? 3 : 0);
	}

	/**
	 * Whether {@code pos} is in the room: an ellipsoid over the floor, plus the access aisles
	 * running out toward each wall.
	 *
	 * @param base {@code BlockPos}
	 * @param dome {@code boolean}
	 * @param pos {@code Vec3}
	 * @return {@code boolean}
	 */
	static boolean inside(BlockPos base, boolean dome, Vec3 pos) {
		// Offsets are from the console block's center: a player at base x + 0.5 gives x = 0.
		var x = pos.x - base.getX() - 0.5;
		var z = pos.z - base.getZ() - 0.5;
		var dy = pos.y - floor(base, dome);
		var reach = reach(dome);
		// Cheap box test first. The height limit is 19 above the floor in the dome and 27
		// otherwise.
		if (Math.abs(x) > reach || Math.abs(z) > reach || dy < 0 || dy > (dome ? 19 : 27)) {
			return false;
		}
		// The dome ellipsoid is centered one above the floor, with semi-axes 16 across and 17 up.
		// The other room's is centered ten up, with 21 and 16. At the dome's center height, a
		// point 16 out sums to exactly 1 and counts as inside.
		var vertical = dome ? (dy - 1) / 17 : (dy - 10) / 16;
		var span = dome ? 16 : 21.0;
		if ((x * x + z * z) / (span * span) + vertical * vertical <= 1) {
			return true;
		}
		// The access aisles: three wide and five high, out toward each wall.
		for (var direction : Direction.Plane.HORIZONTAL) {
			// Distance along the direction, and across it.
			var forward = x * direction.getStepX() + z * direction.getStepZ();
			var side = x * direction.getStepZ() - z * direction.getStepX();
			// In the dome (reach 19) the aisle ends at forward 18.5, the near face of the bulkhead
			// block, so standing in the gate is not inside.
			if (forward >= 0 && forward < reach - 0.5 && Math.abs(side) < 1.5 && dy < 5) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A slightly larger ellipsoid than {@link #inside}, plus everything inside: where the
	 * room's lamps are.
	 *
	 * @param base {@code BlockPos}
	 * @param dome {@code boolean}
	 * @param pos {@code BlockPos}
	 * @return {@code boolean}
	 */
	static boolean shell(BlockPos base, boolean dome, BlockPos pos) {
		// Block coordinates are not centered here, unlike inside. The semi-axes are 1.5 larger and
		// the centers are the same.
		var x = pos.getX() - base.getX();
		var z = pos.getZ() - base.getZ();
		var dy = pos.getY() - floor(base, dome);
		var vertical = dome ? (dy - 1) / 18.5 : (dy - 10) / 17.5;
		var span = dome ? 17.5 : 22.5;
		return (x * x + z * z) / (span * span) + vertical * vertical <= 1
				|| inside(base, dome, Vec3.atBottomCenterOf(pos));
	}

	/**
	 * @param level {@code Level}
	 * @param base {@code BlockPos}
	 * @param dome {@code boolean}
	 * @return The outer bulkhead, or {@code null} if the room has none.
	 */
	@Nullable
	static BlockPos gate(Level level, BlockPos base, boolean dome) {
		// The search is one block above the floor at exactly reach; the first bulkhead found wins.
		var origin = base.atY(floor(base, dome) + 1);
		for (var direction : Direction.Plane.HORIZONTAL) {
			var pos = origin.relative(direction, reach(dome));
			if (level.getBlockState(pos).is(SinguloBlocks.BULKHEAD.get())) {
				return pos;
			}
		}
		return null;
	}

	/**
	 * @param level {@code Level}
	 * @param gate The door, from {@code gate}.
	 * @return Whether it is a shut bulkhead.
	 */
	static boolean closed(Level level, BlockPos gate) {
		var state = level.getBlockState(gate);
		// The state is checked to be a bulkhead before OPEN is read.
		return state.is(SinguloBlocks.BULKHEAD.get()) && !state.getValue(BulkheadBlock.OPEN);
	}

	/**
	 * Opens or shuts every bulkhead in the 3x4x3 block around {@code gate}.
	 *
	 * @param level {@code Level}
	 * @param gate The door, from {@code gate}.
	 * @param open {@code boolean}
	 * @return How many blocks changed.
	 */
	static int setGate(Level level, BlockPos gate, boolean open) {
		var doors = 0;
		// A 3x3 footprint from the gate's level up three blocks. Only bulkheads not already in the
		// wanted state are set, so 0 means nothing moved.
		for (var pos : BlockPos.betweenClosed(gate.offset(-1, 0, -1), gate.offset(1, 3, 1))) {
			var state = level.getBlockState(pos);
			if (state.is(SinguloBlocks.BULKHEAD.get())
					&& state.getValue(BulkheadBlock.OPEN) != open) {
				level.setBlock(pos, state.setValue(BulkheadBlock.OPEN, open), Block.UPDATE_ALL);
				doors++;
			}
		}
		return doors;
	}

	/**
	 * The room's outer bulkhead, if the room is built, {@code before} is inside it and the
	 * bulkhead is shut.
	 *
	 * @param level {@code Level}
	 * @param base {@code BlockPos}
	 * @param dome {@code boolean}
	 * @param before {@code Vec3}
	 * @return The closed outer bulkhead, or {@code null}.
	 */
	@Nullable
	static BlockPos exit(Level level, BlockPos base, boolean dome, Vec3 before) {
		if (!pressureRoom(level, base, dome) || !inside(base, dome, before)) {
			return null;
		}
		var gate = gate(level, base, dome);
		return gate != null && closed(level, gate) ? gate : null;
	}

	/**
	 * Whether the room is built: a pressure hull block sits below the console.
	 *
	 * @param level {@code Level}
	 * @param base {@code BlockPos}
	 * @param dome {@code boolean}
	 * @return {@code boolean}
	 */
	static boolean pressureRoom(Level level, BlockPos base, boolean dome) {
		// In the dome, four below the console, one below its floor; otherwise seven below.
		return level.getBlockState(base.below(dome ? 4 : 7)).is(SinguloBlocks.PRESSURE_HULL.get());
	}
}
