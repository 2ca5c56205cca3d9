package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/**
 * The pressure-room alarm. When a player is inside a room whose gate is closed while the
 * facility is still locked, the alarm starts: the lamps turn crimson, the bulkheads around
 * the gate open, and the host spawns a guard.
 *
 * <p>While anyone is still in the room or its doorway and the relays are incomplete, it keeps
 * warning. Once the relays are complete, or the room and doorway are empty, it stands down;
 * in the latter case the hull is restored first and the gate shut again.
 */
public final class IntrusionAlarm {

	public static final float HEALTH_MULTIPLIER = 20.0F;

	/**
	 * Scans happen only on game ticks divisible by this. A start from tick sets startedAt on such
	 * a tick, so REPEAT_INTERVAL must stay a multiple of it or the beep test never matches. With
	 * 40, a beep comes every fourth scan.
	 */
	static final int CHECK_INTERVAL = 10;
	/** Ticks between warning beeps while the alarm holds. */
	static final int REPEAT_INTERVAL = 40;
	static final int MESSAGE_RADIUS = 48;

	/**
	 * Picks the room geometry passed to PressureRoomSeal and the antechamber template that is
	 * restored on stand-down.
	 */
	private final boolean dome;
	private boolean active;
	private long startedAt;

	IntrusionAlarm(boolean dome) {
		this.dome = dome;
	}

	public boolean active() {
		return active;
	}

	/**
	 * Runs {@link #check} every {@link #CHECK_INTERVAL} ticks.
	 *
	 * @param level {@code ServerLevel}
	 * @param origin The relay's position.
	 * @param host What the alarm needs from the relay.
	 */
	void tick(ServerLevel level, BlockPos origin, Host host) {
		if (level.getGameTime() % CHECK_INTERVAL == 0) {
			check(level, origin, host);
		}
	}

	/**
	 * One scan: enter the alarm, ride it out, or stand it down.
	 *
	 * @param level {@code ServerLevel}
	 * @param origin The relay's position.
	 * @param host What the alarm needs from the relay.
	 */
	public void check(ServerLevel level, BlockPos origin, Host host) {
		// An active alarm is neither advanced nor stood down while the room's hull block is
		// missing.
		if (!PressureRoomSeal.pressureRoom(level, origin, dome)) {
			return;
		}
		var gate = PressureRoomSeal.gate(level, origin, dome);
		if (gate == null) {
			return;
		}
		var intruders = intruders(level, origin);
		if (!active) {
			// A shut gate is only needed to start. Start opens it, so later scans do not require
			// it.
			if (!intruders.isEmpty() && PressureRoomSeal.closed(level, gate)
					&& RuinRelayBlockEntity.facilityLock(level, origin) != null) {
				start(level, origin, gate, host, intruders);
			}
			return;
		}
		// Complete relays stand the alarm down and leave the hull and gate as they are. Only an
		// emptied room restores the hull and shuts the gate.
		var complete = RuinRelayBlockEntity.relaysComplete(level, origin);
		// The doorway test counts any living entity, not only players.
		if (complete || (intruders.isEmpty() && !inDoorway(level, gate))) {
			finish(level, origin, gate, host, !complete);
			return;
		}
		// Timing runs from startedAt, so the first beep comes one interval after the start and
		// never on the start scan itself.
		if ((level.getGameTime() - startedAt) % REPEAT_INTERVAL == 0) {
			level.playSound(null, gate, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 3F, 0.6F);
			level.playSound(null, origin.above(4), SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 3F, 0.5F);
			// The overlay rather than chat, since this repeats.
			for (var intruder : intruders) {
				intruder.sendOverlayMessage(Component.translatable("gui.singulo.intrusion.warning"));
			}
		}
	}

	private void start(ServerLevel level, BlockPos origin, BlockPos gate, Host host,
			List<ServerPlayer> intruders) {
		active = true;
		startedAt = level.getGameTime();
		host.alarmChanged();
		setLights(level, origin, true);
		// Opens every bulkhead around the gate.
		if (PressureRoomSeal.setGate(level, gate, true) > 0) {
			// The sound plays only when at least one bulkhead actually changed.
			level.playSound(null, gate, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 2F, 0.5F);
		}
		// The returned guard is not kept here; dismissal goes through the host.
		host.spawnIntruderGuard(level);
		level.playSound(null, origin.above(4), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE,
				2F, 0.6F);
		for (var intruder : intruders) {
			intruder.sendSystemMessage(Component.translatable("gui.singulo.intrusion.alarm"));
			intruder.sendOverlayMessage(Component.translatable("gui.singulo.intrusion.warning"));
		}
	}

	private void finish(ServerLevel level, BlockPos origin, BlockPos gate, Host host, boolean restore) {
		// If the hull cannot be restored yet (unloaded chunks), the alarm stays up and retries later.
		if (restore && restoreHull(level, origin, gate, dome) < 0) {
			return;
		}
		active = false;
		host.alarmChanged();
		setLights(level, origin, false);
		host.dismissIntruderGuard(level);
		// The gate is shut only after a full restore, and the cleared message goes out only when a
		// bulkhead actually moved.
		if (restore && PressureRoomSeal.setGate(level, gate, false) > 0) {
			level.playSound(null, gate, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 2F, 0.5F);
			// Everyone within MESSAGE_RADIUS blocks of the gate is told, whether inside the room
			// or not.
			for (var player : level.getEntitiesOfClass(ServerPlayer.class,
					new AABB(gate).inflate(MESSAGE_RADIUS))) {
				player.sendSystemMessage(Component.translatable("gui.singulo.intrusion.cleared"));
			}
		}
	}

	/**
	 * Hull and glass blocks of each antechamber template, relative to its console or core,
	 * cached per template name.
	 */
	private static final Map<String, List<Map.Entry<BlockPos, BlockState>>> HULLS =
			new ConcurrentHashMap<>();

	/**
	 * Puts the antechamber template's hull and glass blocks back around the origin.
	 *
	 * @param level {@code ServerLevel}
	 * @param origin The relay's position.
	 * @param gate The outer bulkhead, used to find the room's rotation.
	 * @param dome {@code boolean}
	 * @return Positions changed, or {@code -1} if any part of the column is unloaded.
	 */
	static int restoreHull(ServerLevel level, BlockPos origin, BlockPos gate, boolean dome) {
		var name = dome ? "final_lab" : "sunken_reactor";
		// The cache is keyed by template name only and is shared across levels. An empty result
		// from a missing template or controller is cached too, so restoreHull then returns 0 and
		// finish goes ahead.
		var blocks = HULLS.computeIfAbsent(name, key -> hullOf(level, key, dome));
		// Rotation is read off the gate's direction from the origin.
		var facing = Direction.getApproximateNearest(gate.getX() - origin.getX(), 0,
				gate.getZ() - origin.getZ());
		var rotation = Rotation.NONE;
		// The template is taken to face SOUTH unrotated. The rotation that turns SOUTH into the
		// gate's direction is kept; a gate on +X gives COUNTERCLOCKWISE_90.
		for (var candidate : Rotation.values()) {
			if (candidate.rotate(Direction.SOUTH) == facing) {
				rotation = candidate;
			}
		}
		// The whole column first: a partial restore is a wall with a hole in it.
		for (var part : blocks) {
			// Offsets are rotated about the template's controller, which lands on origin.
			if (!level.isLoaded(origin.offset(StructureTemplate.transform(part.getKey(),
					Mirror.NONE, rotation, BlockPos.ZERO)))) {
				return -1;
			}
		}
		var changed = 0;
		for (var part : blocks) {
			var pos = origin.offset(StructureTemplate.transform(part.getKey(), Mirror.NONE, rotation,
					BlockPos.ZERO));
			// The state has to be rotated too, so directional blocks face the right way.
			var state = part.getValue().rotate(level, pos, rotation);
			// Blocks that already match are skipped, so the count covers only real changes and a
			// second run returns 0.
			if (!level.getBlockState(pos).equals(state)) {
				level.setBlock(pos, state, Block.UPDATE_ALL);
				changed++;
			}
		}
		return changed;
	}

	/**
	 * Positions are relative to the first controller block found in the template, and unrotated.
	 */
	private static List<Map.Entry<BlockPos, BlockState>> hullOf(ServerLevel level, String name, boolean dome) {
		var template = level.getStructureManager().get(Singulo.id(
				"ruins/" + name + "_antechamber"));
		if (template.isEmpty()) {
			return List.of();
		}
		var settings = new StructurePlaceSettings();
		var controller = dome ? SinguloBlocks.SEAL_CONSOLE : SinguloBlocks.GUARDIAN_CORE;
		var anchorAt = template.get().filterBlocks(BlockPos.ZERO, settings, controller.get());
		if (anchorAt.isEmpty()) {
			return List.of();
		}
		var anchor = anchorAt.getFirst().pos();
		var blocks = new ArrayList<Map.Entry<BlockPos, BlockState>>();
		for (var hullBlock : new Block[] {SinguloBlocks.PRESSURE_HULL.get(),
				SinguloBlocks.PRESSURE_GLASS.get()}) {
			for (var info : template.get().filterBlocks(BlockPos.ZERO, settings, hullBlock)) {
				blocks.add(Map.entry(info.pos().subtract(anchor), info.state()));
			}
		}
		// Immutable, since the list is shared through the static cache.
		return List.copyOf(blocks);
	}

	/**
	 * Living players inside the pressure room who are not exempt.
	 *
	 * @param level {@code ServerLevel}
	 * @param origin The relay's position.
	 * @return Every such player.
	 */
	List<ServerPlayer> intruders(ServerLevel level, BlockPos origin) {
		// The box only prefilters; inside decides. Two blocks past reach horizontally and 30
		// vertically enclose the room's full height of up to 27 above the floor.
		var half = PressureRoomSeal.reach(dome) + 2;
		return level.getEntitiesOfClass(ServerPlayer.class,
				new AABB(origin).inflate(half, 30, half), player -> player.isAlive()
						&& !ArenaShield.exempt(player)
						&& PressureRoomSeal.inside(origin, dome, player.position()));
	}

	private static boolean inDoorway(ServerLevel level, BlockPos gate) {
		// Cell centers from -1 to +1 across and 0 to +3 up, grown by half a block, cover exactly
		// the 3x4x3 blocks that setGate toggles.
		return !level.getEntitiesOfClass(LivingEntity.class,
				new AABB(gate.offset(-1, 0, -1).getCenter(),
						gate.offset(1, 3, 1).getCenter()).inflate(0.5)).isEmpty();
	}

	/**
	 * Swaps the room's ruin lamps to crimson when lit, and back when not.
	 *
	 * @param level {@code ServerLevel}
	 * @param origin The relay's position.
	 * @param lit {@code boolean}
	 */
	static void setLights(ServerLevel level, BlockPos origin, boolean lit) {
		// Geometry here is chosen from the block at origin, not from the dome field.
		var dome = level.getBlockState(origin).is(SinguloBlocks.SEAL_CONSOLE.get());
		var from = lit ? SinguloBlocks.RUIN_LAMP.get() : SinguloBlocks.RUIN_LAMP_CRIMSON.get();
		var to = (lit ? SinguloBlocks.RUIN_LAMP_CRIMSON.get() : SinguloBlocks.RUIN_LAMP.get()).defaultBlockState();
		// The spans just cover shell: the dome's 17.5 ellipsoid fits in 18, and the other room's
		// aisles reach 23.
		var half = dome ? 18 : 23;
		var floor = PressureRoomSeal.floor(origin, dome);
		for (var pos : BlockPos.betweenClosed(origin.getX() - half, floor - 1, origin.getZ() - half,
				origin.getX() + half, floor + (dome ? 20 : 28), origin.getZ() + half)) {
			// Only lamps in the opposite state swap, so repeated calls change nothing further.
			if (level.getBlockState(pos).is(from) && PressureRoomSeal.shell(origin, dome, pos)) {
				level.setBlock(pos, to, Block.UPDATE_ALL);
			}
		}
	}

	/**
	 * @param tag The compound being saved into.
	 */
	void save(CompoundTag tag) {
		tag.putBoolean("intrusion_alarm", active);
		tag.putLong("intrusion_started", startedAt);
	}

	/**
	 * @param tag The compound being read from.
	 */
	void load(CompoundTag tag) {
		// A missing tag loads as an inactive alarm.
		active = tag.getBooleanOr("intrusion_alarm", false);
		startedAt = tag.getLongOr("intrusion_started", 0);
	}

	/**
	 * What the alarm needs from the relay that owns it.
	 */
	public interface Host {

		/**
		 * Spawns the intruder guardian in the room.
		 *
		 * @param level {@code ServerLevel}
		 * @return The guardian, or {@code null}.
		 */
		@Nullable
		LivingEntity spawnIntruderGuard(ServerLevel level);

		/**
		 * Removes the intruder guardian.
		 *
		 * @param level {@code ServerLevel}
		 */
		void dismissIntruderGuard(ServerLevel level);

		/**
		 * Called when the alarm turns on or off.
		 */
		void alarmChanged();
	}
}
