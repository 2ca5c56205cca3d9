/*
 * A flying cargo carrier that prints itself in at its station, follows one flight record from the
 * shared DroneNetwork, and prints itself out when dismantled. On the server, serverStep runs the
 * dismantle countdown, the print-in and the arm retract. It then finds the flight by flightId or
 * by station and unit, keeps its phase setting in step with the flight, and makes sure only one
 * entity serves each flight. After that it hovers at the station, crosses a wormhole, returns
 * home, or delivers and docks. All motion goes through travel and then flyTo, which plans a
 * DroneRoute and steps along it. The client only eases glow, bank and particles from the synced
 * fields.
 */
package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class CargoDrone extends Mob {
	/**
	 * The synced PRINT counter runs from 0 to PRINT_TICKS + RETRACT_TICKS (70): 0..49 is print-in,
	 * 50..69 is the arm retract, and dismantling counts it back down from 70 to 0.
	 */
	public static final int PRINT_TICKS = 50;
	/** 印字完了(50)から腕が引っ込むまでのtick数。 */
	public static final int RETRACT_TICKS = 20;
	/**
	 * Largest change in velocity per tick in cruise mode; at 0.05, going from rest to the 0.6
	 * cruise cap takes 12 ticks.
	 */
	static final double ACCEL = 0.05;

	/**
	 * These fields are synced so the client can draw print progress, crate, docking, dismantling,
	 * phasing and kind without any flight data.
	 */
	private static final EntityDataAccessor<Integer> PRINT = SynchedEntityData.defineId(CargoDrone.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> CRATE = SynchedEntityData.defineId(CargoDrone.class, EntityDataSerializers.INT);
	/**
	 * Holds a copy of the crate only when it is a fluid crate, and is empty otherwise; showCrate
	 * is the only writer.
	 */
	private static final EntityDataAccessor<ItemStack> CARGO = SynchedEntityData.defineId(CargoDrone.class, EntityDataSerializers.ITEM_STACK);
	private static final EntityDataAccessor<Boolean> DOCKED = SynchedEntityData.defineId(CargoDrone.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> DISMANTLE = SynchedEntityData.defineId(CargoDrone.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> PHASING = SynchedEntityData.defineId(CargoDrone.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Stored as an ordinal and always read back through DroneKind.byId.
	 */
	private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(CargoDrone.class, EntityDataSerializers.INT);

	/* 狭所での最高速度(基準機種)。kind.speed倍率で機種ごとに変わる。 */
	static final double TIGHT_SPEED = 0.22;
	/* 位相機構: 障害物判定の先読み距離 */
	static final double PHASE_LOOKAHEAD = 1.4;
	/**
	 * After a failed plan or an unexpected blockage, flyTo holds still this many ticks before it
	 * plans again.
	 */
	static final int REPLAN_TICKS = 40;
	/**
	 * Ticks that PHASING stays set after the last wall contact, so the synced flag does not
	 * flicker at wall edges.
	 */
	static final int PHASE_HOLD = 8;

	/**
	 * Null means the drone has no owning station; with flightId also 0, serverStep discards the
	 * drone.
	 */
	private @Nullable BlockPos station;
	/**
	 * Slot index at the station, clamped to 0..2 on load; it picks the hover point and the flight
	 * lookup by station.
	 */
	private int unit;
	/**
	 * Zero means no flight; flight() resets it to 0 whenever the lookup fails.
	 */
	private long flightId;
	/**
	 * Non-null marks the drone as away, and away() tests nothing else; away drones skip station
	 * lookups and station phase checks.
	 */
	private @Nullable ResourceKey<Level> home;

	// 現在の移動目標と、そこまでの経路
	private @Nullable Vec3 legGoal;
	/**
	 * A set legGoal with a null route means planning failed; serverStep reports this as
	 * flight.blocked.
	 */
	private @Nullable DroneRoute route;
	/**
	 * Tick count before which flyTo will not try to plan again.
	 */
	private int replanAt;
	// 近道の穴: 使う穴と、それを判定したときの目標
	private @Nullable BlockPos via;
	/**
	 * The goal that via was computed for; travel searches for a shortcut again only when the goal
	 * moves more than 0.1 block.
	 */
	private @Nullable Vec3 viaFor;
	/**
	 * When set, flyTo uses straight routes and skips the clearance checks.
	 */
	private boolean phase;
	private int phaseHold;

	// 壁貫通の演出強度(0..1)。クライアントのみ更新。
	private float phaseGlow;
	/**
	 * The previous-tick values let phaseGlow and bank interpolate by partialTick.
	 */
	private float phaseGlowO;
	private float bank;
	private float bankO;

	// 腕の先端のワールド座標(同期しない)
	public @Nullable Vec3 armOrigin;

	/**
	 * Gravity and physics are off because position only changes through setPos in the movement
	 * code; persistence keeps the drone from despawning.
	 */
	public CargoDrone(EntityType<? extends CargoDrone> type, Level level) {
		super(type, level);
		this.setNoGravity(true);
		this.noPhysics = true;
		this.setPersistenceRequired();
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 20.0D)
				.add(Attributes.FLYING_SPEED, 0.6D);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// The default is fully printed and retracted, so a drone created without fresh starts
		// complete; spawn sets it to 0 for fresh drones.
		builder.define(PRINT, PRINT_TICKS + RETRACT_TICKS);
		builder.define(CRATE, 0);
		builder.define(CARGO, ItemStack.EMPTY);
		builder.define(DOCKED, false);
		builder.define(DISMANTLE, false);
		builder.define(PHASING, false);
		builder.define(KIND, 0);
	}

	/** 駅の機体を出す。fresh なら印字から始める。 */
	public static @Nullable CargoDrone spawn(ServerLevel level, BlockPos station, int unit, DroneKind kind, Vec3 pos, boolean fresh) {
		CargoDrone drone = SinguloEntities.CARGO_DRONE.get().create(level, EntitySpawnReason.TRIGGERED);
		if (drone == null) return null;
		drone.station = station;
		drone.unit = unit;
		drone.entityData.set(KIND, kind.ordinal());
		// The drone starts with a random yaw and level pitch.
		drone.snapTo(pos.x, pos.y, pos.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
		if (fresh) drone.entityData.set(PRINT, 0);
		level.addFreshEntity(drone);
		return drone;
	}

	/** 仮想機の実体化: 目標から最後の位置の方向へ、エンティティが動く最も近い地点に出す。 */
	public static boolean materialize(ServerLevel level, DroneNetwork network, DroneNetwork.Flight flight) {
		if (flight.station == null && flight.stage == 2) return false; // 帰る駅のない帰還機は実体化しない
		BlockPos anchor = flight.target();
		if (anchor == null) return false;
		// Horizontal vector from the target block centre toward the flight's last known position;
		// for example, target (10,64,10) and last (20.5,y,10.5) give (10,0,0), so dir is +X.
		Vec3 inward = new Vec3(flight.last.x - anchor.getX() - 0.5, 0.0, flight.last.z - anchor.getZ() - 0.5);
		// When the last position is almost at the centre there is no direction to use, so +X is
		// taken.
		Vec3 dir = inward.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : inward.normalize();
		// 目標から外側へ順に、ticking区画に当たる地点を探す
		for (int dist : new int[]{0, 6, 12, 20}) {
			double px = anchor.getX() + 0.5 + dir.x * dist;
			double pz = anchor.getZ() + 0.5 + dir.z * dist;
			if (!level.isPositionEntityTicking(BlockPos.containing(px, anchor.getY(), pz))) continue;
			int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(px), Mth.floor(pz));
			// The spawn point is at least 3 blocks above both the target and the motion-blocking
			// surface at that column.
			Vec3 spawn = new Vec3(px, Math.max(anchor.getY() + 3, surface + 3), pz);
			Vec3 clear = new Vec3(px, anchor.getY() + 1 + 0.5, pz);
			if (dist == 0 && DroneRoute.clearAt(level, clear)) spawn = clear; // 目標の真上が空いていればそこに出す
			CargoDrone drone = SinguloEntities.CARGO_DRONE.get().create(level, EntitySpawnReason.TRIGGERED);
			if (drone == null) return false;
			drone.station = flight.station;
			drone.unit = flight.unit;
			drone.home = flight.homeDim;
			// atan2(-dir.x, dir.z) is the yaw facing along dir; adding 180 turns the drone to face
			// back toward the target.
			float yaw = (float) (Mth.atan2(-dir.x, dir.z) * Mth.RAD_TO_DEG) + 180.0F;
			drone.snapTo(spawn.x, spawn.y, spawn.z, yaw, 0.0F);
			drone.showCrate(flight.crate);
			drone.flightId = flight.id;
			drone.phase = flight.phase;
			drone.entityData.set(KIND, flight.kind.ordinal());
			level.addFreshEntity(drone);
			// Clearing virtual and storing this UUID makes serverStep accept this entity as the
			// flight's owner.
			flight.virtual = false;
			flight.drone = drone.getUUID();
			network.changed();
			return true;
		}
		return false;
	}

	/** 仮想機を指定位置に実体化し、目標へ向ける。 */
	static boolean emerge(ServerLevel level, DroneNetwork network, DroneNetwork.Flight flight, Vec3 at, @Nullable ResourceKey<Level> home) {
		CargoDrone drone = SinguloEntities.CARGO_DRONE.get().create(level, EntitySpawnReason.TRIGGERED);
		if (drone == null) return false;
		drone.station = flight.station;
		drone.unit = flight.unit;
		drone.home = home;
		BlockPos target = flight.target();
		float yaw = target == null ? 0.0F
				: (float) (Mth.atan2(target.getZ() + 0.5 - at.z, target.getX() + 0.5 - at.x) * Mth.RAD_TO_DEG) - 90.0F;
		drone.snapTo(at.x, at.y, at.z, yaw, 0.0F);
		// Body and head rotations are set as well so the drone faces the target from its first
		// frame.
		drone.yBodyRot = yaw;
		drone.yHeadRot = yaw;
		drone.showCrate(flight.crate);
		drone.flightId = flight.id;
		drone.phase = flight.phase;
		drone.entityData.set(KIND, flight.kind.ordinal());
		level.addFreshEntity(drone);
		flight.virtual = false;
		flight.drone = drone.getUUID();
		network.changed();
		return true;
	}

	public boolean away() {
		return this.home != null;
	}

	public @Nullable BlockPos station() {
		return this.station;
	}

	public boolean printed() {
		// This stays true through the retract phase, so flight logic and dismantling are allowed
		// while the arm retracts.
		return this.entityData.get(PRINT) >= PRINT_TICKS;
	}

	/** 印字(print-in)の進捗tick */
	public int printTicks() {
		return this.entityData.get(PRINT);
	}

	/** 印字(print-in)の進捗: 0→1 */
	public float printProgress(float partialTick) {
		int tick = this.entityData.get(PRINT);
		if (tick >= PRINT_TICKS) return 1.0F;
		// The value is interpolated within the tick; for example, tick 25 with partialTick 0.5
		// gives 25.5/50 = 0.51.
		return Math.min(1.0F, (tick + partialTick) / PRINT_TICKS);
	}

	public int crateTier() {
		return this.entityData.get(CRATE);
	}

	/** 同期された積荷(流体クレートのみ、それ以外は空)。 */
	public ItemStack cargo() {
		return this.entityData.get(CARGO);
	}

	private void showCrate(ItemStack crate) {
		// Each synced value is written only when it differs, and the fluid crate is copied so the
		// synced stack is its own object.
		int tier = DroneCrateItem.displayTier(crate);
		if (this.entityData.get(CRATE) != tier) this.entityData.set(CRATE, tier);
		ItemStack cargo = DroneCrateItem.isFluid(crate) ? crate : ItemStack.EMPTY;
		if (!ItemStack.matches(this.entityData.get(CARGO), cargo)) this.entityData.set(CARGO, cargo.copy());
	}

	public DroneKind kind() {
		return DroneKind.byId(this.entityData.get(KIND));
	}

	public boolean docked() {
		return this.entityData.get(DOCKED);
	}

	/** 位相機構で壁を抜けている間true */
	public boolean phasing() {
		return this.entityData.get(PHASING);
	}

	/** 壁貫通の点灯強度(0..1)。クライアント描画用。 */
	public float phaseGlow(float partialTick) {
		return Mth.lerp(partialTick, this.phaseGlowO, this.phaseGlow);
	}

	public float bank(float partialTick) {
		return Mth.lerp(partialTick, this.bankO, this.bank);
	}

	/** 運用中(印字済・非解体・帰属駅あり・飛行なし) */
	public boolean idle() {
		// The ServerLevel check makes this always false on the client.
		return this.printed() && !this.dismantling() && this.station != null && !this.away()
				&& this.level() instanceof ServerLevel server && flight(DroneNetwork.get(server)) == null;
	}

	public boolean dismantling() {
		return this.entityData.get(DISMANTLE);
	}

	/** 解体状態だけを立てる(音なし) */
	void resumeDismantle() {
		this.entityData.set(DISMANTLE, true);
	}

	/** 解体を開始する(印字済みで未解体のときのみ)。 */
	public void startDismantle() {
		if (!this.printed() || this.dismantling()) return;
		this.resumeDismantle();
		// Resetting to 70 makes serverStep replay the retract and the print-in in reverse, one
		// tick per tick once the drone is over the station.
		this.entityData.set(PRINT, PRINT_TICKS + RETRACT_TICKS); // 解体は print-out(tick減算)
		this.playSound(SinguloSounds.get("drone.dismantle"), 0.8F, 1.0F);
	}

	@Override
	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		// Only damage types tagged as bypassing invulnerability can hurt the drone.
		return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	/**
	 * Together with isPushable returning false, this means the drone neither pushes nor is pushed.
	 */
	@Override
	protected void doPush(Entity entity) {
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	public boolean canBeLeashed() {
		return false;
	}

	/**
	 * Vanilla movement is switched off; the drone moves only through setPos in flyTo, travel and
	 * the docking code.
	 */
	@Override
	public void travel(Vec3 movement) {
	}

	@Override
	protected SoundEvent getAmbientSound() {
		return null;
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.IRON_GOLEM_HURT;
	}

	@Override
	public void tick() {
		super.tick();
		if (this.level() instanceof ServerLevel server) {
			this.serverStep(server);
		} else {
			// Client side: ease the glow toward 1 while phasing and toward 0 otherwise, at 0.15
			// per tick, so a full change takes 7 ticks.
			this.phaseGlowO = this.phaseGlow;
			float target = this.phasing() ? 1.0F : 0.0F;
			this.phaseGlow = Mth.approach(this.phaseGlow, target, 0.15F);
			// 壁貫通の演出: 点灯中は紫の粒子を出す
			if (this.phaseGlow > 0.25F && this.random.nextFloat() < 0.7F * this.phaseGlow) {
				this.level().addParticle(ParticleTypes.REVERSE_PORTAL,
						this.getX() + (this.random.nextDouble() - 0.5) * 0.9,
						this.getY() + 0.3 + this.random.nextDouble() * 0.7,
						this.getZ() + (this.random.nextDouble() - 0.5) * 0.9, 0.0, 0.0, 0.0);
			}
			// 旋回に連動して機体を左右にロールバンク
			this.bankO = this.bank;
			// Bank follows the body yaw change per tick times 5, clamped to ±38; an 8° turn (the
			// most flyTo allows per tick) gives 40, clamped to 38, and bank closes 20% of the gap
			// each tick.
			float turn = Mth.clamp(Mth.wrapDegrees(this.yBodyRot - this.yBodyRotO) * 5.0F, -38.0F, 38.0F);
			this.bank += (turn - this.bank) * 0.2F;
			// GRAVITY機: 印字済みで解体中でなければ、下へ抜ける光の粒子を時々出す
			if (this.kind() == DroneKind.GRAVITY && this.printed() && !this.dismantling()
					&& this.random.nextFloat() < 0.08F) {
				this.level().addParticle(ParticleTypes.END_ROD,
						this.getX() + (this.random.nextDouble() - 0.5) * 0.5,
						this.getY() + (this.crateTier() > 0 ? 0.0 : 0.6),
						this.getZ() + (this.random.nextDouble() - 0.5) * 0.5, 0.0, -0.03, 0.0);
			}
		}
	}

	private void serverStep(ServerLevel level) {
		// A drone with neither station nor flight has nothing to serve and is removed.
		if (this.station == null && this.flightId == 0) {
			this.discard();
			return;
		}

		int print = this.entityData.get(PRINT);
		if (this.dismantling()) {
			// Dismantling first flies to the block above the station and counts down only on ticks
			// it is there; at zero it tells the station and discards itself.
			if (this.flyTo(level, Vec3.atBottomCenterOf(this.station.above()))) {
				this.entityData.set(PRINT, print - 1);
				if (print < PRINT_TICKS && print % 4 == 0) {
					// Pitch rises with progress: 0.9 + print/50 × 0.3, so print 25 gives 1.05.
					this.playSound(SinguloSounds.get("drone.print"), 0.5F, 0.9F + print / (float) PRINT_TICKS * 0.3F);
				}
				if (print - 1 <= 0) {
					if (level.getBlockEntity(this.station) instanceof DroneStationBlockEntity station) {
						station.onDismantled(this.getUUID(), this.unit);
					}
					this.discard();
				}
			}
			return;
		}
		// During print-in the drone holds still and returns before any flight logic runs.
		if (print < PRINT_TICKS) {
			this.entityData.set(PRINT, print + 1);
			this.setDeltaMovement(Vec3.ZERO);
			if (print % 4 == 0) {
				this.playSound(SinguloSounds.get("drone.print"), 0.5F, 0.9F + print / (float) PRINT_TICKS * 0.3F);
			}
			if (print + 1 == PRINT_TICKS) {
				this.playSound(SinguloSounds.get("drone.printed"), 0.8F, 1.0F);
			}
			return;
		}
		// 印字後の腕の引き込み(RETRACT_TICKS分)。この間も飛行処理は進む。
		if (print < PRINT_TICKS + RETRACT_TICKS) {
			this.entityData.set(PRINT, print + 1);
			if (print == PRINT_TICKS) {
				this.playSound(SinguloSounds.get("drone.arm_retract"), 0.6F, 1.0F);
			}
		}

		// Unlike print-in, the retract phase falls through, so flight handling runs in the same
		// tick.
		DroneNetwork network = DroneNetwork.get(level);
		DroneNetwork.Flight flight = this.flight(network);

		// 駅にいる機体は駅の位相アップグレードを1秒ごとに確認し、それ以外は飛行の記録に従う
		BlockPos stationPos = this.station;
		// A drone at its home station reads the station's phase upgrade once every 20 ticks when
		// the station is loaded; otherwise it takes the flight's value, and any difference is
		// written back to the flight.
		if (stationPos != null && !this.away() && this.tickCount % 20 == 0 && level.isLoaded(stationPos)
				&& level.getBlockEntity(stationPos) instanceof DroneStationBlockEntity station) {
			this.phase = station.hasPhaseUpgrade();
		} else if (flight != null) {
			this.phase = flight.phase;
		}
		if (flight != null && flight.phase != this.phase) {
			flight.phase = this.phase;
			network.changed();
		}
		if (flight != null) {
			flight.blocked = this.legGoal != null && this.route == null; // 目標があるのに経路が引けていない
		}
		this.updatePhasing(level);

		// One entity per flight: a virtual flight with no drone is claimed by this entity, and any
		// other mismatch discards this one.
		if (flight != null && !this.getUUID().equals(flight.drone)) {
			if (flight.drone == null && flight.virtual) {
				flight.virtual = false;
				flight.drone = this.getUUID();
				network.changed();
			} else {
				// 別の機体が担当している: 重複を消して常に一機
				this.discard();
				return;
			}
		}

		// With no flight, a home drone shows no crate, hovers at its unit's point, and every 20
		// ticks checks that its loaded station still manages it.
		if (flight == null) {
			if (this.station != null && !this.away()) {
				this.showCrate(ItemStack.EMPTY);
				this.entityData.set(DOCKED, false);
				// 駅がこの機を管理していなければ消える
				if (this.tickCount % 20 == 0 && level.isLoaded(this.station)
						&& (!(level.getBlockEntity(this.station) instanceof DroneStationBlockEntity station)
						|| !station.manages(this.getUUID(), this.unit))) {
					this.discard();
					return;
				}
				this.flyTo(level, DroneStationBlockEntity.hover(this.station, this.unit));
			} else {
				this.discard();
			}
			return;
		}

		this.showCrate(flight.crate);
		BlockPos target = flight.target();
		// A flight with no target cannot go on, so it is removed along with the drone.
		if (target == null) {
			network.remove(flight);
			this.discard();
			return;
		}

		// ワームホール通過: ゲートに着いたら渡る、穴が無ければ帰還させるか引き返す
		if (DroneWormhole.crossing(flight)) {
			this.entityData.set(DOCKED, false);
			flight.docked = false;
			// The mouth is acted on only after reaching the gate and while the target chunk is
			// loaded.
			if (this.travel(level, DroneWormhole.gate(target)) && level.isLoaded(target)) {
				if (DroneWormhole.isMouth(level, target)) {
					DroneWormhole.cross(level, network, flight, this);
				} else if (flight.away()) {
					// 出てくる穴を失った: 駅へ帰す
					DroneWormhole.sendHome(level, network, flight, target);
					this.discard();
				} else {
					DroneWormhole.turnBack(network, flight, level.getGameTime()); // 引き返す
				}
			}
			return;
		}

		// Stage 2 is the return; the flight ends when the drone reaches its unit's hover point.
		if (flight.stage == 2) {
			// 帰還中: 駅のホバー位置へ飛び、着いたら飛行を終える
			this.entityData.set(DOCKED, false);
			if (this.travel(level, DroneStationBlockEntity.hover(target, this.unit))) {
				network.remove(flight);
			}
			return;
		}

		// 配送中: 目標ポートの上へ飛び、着いたらドックする
		Vec3 gate = new Vec3(target.getX() + 0.5, target.getY() + 1.0, target.getZ() + 0.5);
		boolean loaded = level.isLoaded(target);
		DronePortBlockEntity port = loaded && level.getBlockEntity(target) instanceof DronePortBlockEntity p ? p : null;
		// While the port is handling this flight, the drone is pinned at the gate raised by
		// dockLift and does not fly.
		if (port != null && port.handling(flight)) {
			// 積み降ろし中は停止・据え付け
			this.setPos(gate.x, gate.y + port.dockLift(), gate.z);
			this.setDeltaMovement(Vec3.ZERO);
			this.entityData.set(DOCKED, true);
			flight.docked = flight.stage == 1;
			return;
		}
		boolean landed = this.travel(level, gate.add(0.0, 0.5, 0.0));
		if (flight.stage == 1) {
			// 配達の進捗: XZ直線距離の比で近似
			double total = Math.sqrt(Math.pow(flight.to.getX() - flight.from.getX(), 2)
					+ Math.pow(flight.to.getZ() - flight.from.getZ(), 2));
			double left = Math.sqrt(Math.pow(gate.x - this.getX(), 2) + Math.pow(gate.z - this.getZ(), 2));
			// For example, from (0,0) to (30,40) the total is 50, and a drone 10 blocks from the
			// gate gets 0.8; a route under 1 block reports 0.5 until landed, then 1.
			flight.progress = total < 1.0 ? (landed ? 1.0F : 0.5F) : (float) Mth.clamp(1.0 - left / total, 0.0, 1.0);
		}
		if (!landed) {
			this.entityData.set(DOCKED, false);
			flight.docked = false;
			return;
		}
		// After landing, a present port is asked to dock; a loaded target without a port goes to
		// unavailablePort; an unloaded target does nothing and is tried again next tick.
		if (port != null) {
			boolean docked = port.dock(flight);
			this.entityData.set(DOCKED, docked);
			flight.docked = docked && flight.stage == 1;
		} else if (loaded) {
			DronePortBlockEntity.unavailablePort(level, network, flight, target);
		}
	}

	/** flightIdから飛行を引き直し、無ければ駅とユニットから探す。 */
	private DroneNetwork.@Nullable Flight flight(DroneNetwork network) {
		// The stored id is checked first; a home drone can also pick up its station and unit's
		// flight, and the id is rewritten to match what was found.
		DroneNetwork.Flight flight = this.flightId == 0 ? null : network.flight(this.flightId);
		if (flight == null && this.station != null && !this.away()) flight = network.flightOf(this.station, this.unit);
		this.flightId = flight == null ? 0 : flight.id;
		return flight;
	}

	/** 目標へ移動する。近道の穴があれば経由する。到着したらtrue。 */
	private boolean travel(ServerLevel level, Vec3 goal) {
		// 目標が変わったときだけ近道の穴を探し直す
		if (this.viaFor == null || this.viaFor.distanceToSqr(goal) > 0.01) {
			this.viaFor = goal;
			this.via = DroneWormhole.shortcut(level, this.position(), goal);
		}
		// Without a shortcut hole this is plain flight.
		if (this.via == null) return this.flyTo(level, goal);
		Vec3 exit = DroneWormhole.shortcutExit(level, this.via);
		if (exit == null) {
			this.via = null;
			return this.flyTo(level, goal);
		}
		// On reaching the hole's gate the drone is moved to the exit, and the route is cleared so
		// flyTo plans again from there; it returns false even on that tick.
		if (this.flyTo(level, DroneWormhole.gate(this.via))) {
			// 穴に着いたら演出を出して出口へ移し、経路を引き直させる
			DroneWormhole.shortcutEffects(level, this.via, exit);
			this.setPos(exit.x, exit.y, exit.z);
			this.setDeltaMovement(Vec3.ZERO);
			this.via = null;
			this.legGoal = null;
			this.route = null;
		}
		return false;
	}

	/**
	 * 経路を辿って目標へ飛ぶ。位相中は直線経路、それ以外は経路計画と一歩ごとの線分チェック。
	 * 到着したらtrue。
	 */
	private boolean flyTo(ServerLevel level, Vec3 goal) {
		Vec3 from = this.position();
		// Arrival is within 0.04 blocks; when not phasing, the spot must also be clear, otherwise
		// the drone keeps flying and replanning.
		if (from.distanceToSqr(goal) < 0.0016) {
			// 到着: 位相中でなければ位置が空いていることも確認する
			if (this.phase || DroneRoute.clearAt(level, from)) {
				this.setDeltaMovement(Vec3.ZERO);
				return true;
			}
		}
		// A goal that moves more than 0.1 block drops the route and the replan delay.
		if (this.legGoal == null || this.legGoal.distanceToSqr(goal) > 0.01) {
			this.legGoal = goal;
			this.route = null;
			this.replanAt = 0;
		}
		if (this.route == null) {
			if (this.tickCount < this.replanAt) {
				this.hold();
				return false;
			}
			// Phasing uses a straight route through walls; otherwise a planned route is used, and
			// a null plan starts the REPLAN_TICKS wait.
			this.route = this.phase ? DroneRoute.straight(level, from, goal) : DroneRoute.plan(level, from, goal);
			if (this.route == null) {
				this.replanAt = this.tickCount + REPLAN_TICKS; // 閉塞時は再計画を低頻度に
				this.hold();
				return false;
			}
		}

		Vec3 next = this.route.current();
		boolean tight = this.route.currentTight();
		boolean last = this.route.last();
		Vec3 step = next.subtract(from);
		double dist = step.length();
		// The last waypoint snaps exactly onto the goal once within 0.04 blocks.
		if (last && dist < 0.04) {
			// 最終は目標座標にちょうど載せる
			this.setPos(goal.x, goal.y, goal.z);
			this.setDeltaMovement(Vec3.ZERO);
			return true;
		}
		// A non-last waypoint is passed within 0.12 blocks in tight spots or 0.8 in the open; at
		// most one waypoint is passed per tick.
		if (!last && dist < (tight ? 0.12 : 0.8)) {
			this.route.advance();
			next = this.route.current();
			step = next.subtract(from);
			dist = step.length();
		}
		if (tight) {
			// 狭所: 速度を直接指令する
			double speed = Math.min(TIGHT_SPEED * this.kind().speed, Math.max(0.03, dist * 0.3));
			// Scaling to min(speed, dist) means the step never overshoots the waypoint.
			step = dist < 1.0E-4 ? Vec3.ZERO : step.scale(Math.min(speed, dist) / dist);
		} else {
			// 巡航: 加速度を制限しつつ目標速度へ寄せる
			double cruise = Math.min(0.6 * this.kind().speed, Math.max(0.05, this.route.looseAhead(from) * 0.15));
			Vec3 desired = dist < 1.0E-4 ? Vec3.ZERO : step.scale(Math.min(cruise, dist) / dist);
			Vec3 velocity = this.getDeltaMovement();
			Vec3 accel = desired.subtract(velocity);
			if (accel.length() > ACCEL) accel = accel.normalize().scale(ACCEL);
			step = velocity.add(accel);
		}
		Vec3 nextPos = from.add(step);
		// When not phasing, each step is checked for line clearance, so blocks placed after
		// planning force a replan after the wait.
		if (!this.phase && !DroneRoute.clearLine(level, from, nextPos)) {
			// 想定外の閉塞(世界の変化): 経路を捨てて再計画
			this.route = null;
			this.replanAt = this.tickCount + REPLAN_TICKS;
			this.hold();
			return false;
		}
		this.setPos(nextPos.x, nextPos.y, nextPos.z);
		this.setDeltaMovement(step);
		// 進行方向へ徐々に向き直る
		if (step.horizontalDistance() > 0.02) {
			// The yaw turns toward the horizontal heading at most 8° per tick, and only when the
			// horizontal step is over 0.02.
			float yaw = (float) (Mth.atan2(step.z, step.x) * Mth.RAD_TO_DEG) - 90.0F;
			this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, 8.0F));
			this.yBodyRot = this.getYRot();
			this.yHeadRot = this.getYRot();
		}
		return false;
	}

	private void hold() {
		this.setDeltaMovement(Vec3.ZERO);
	}

	/** 位相中に壁に触れているかを判定し、PHASINGをPHASE_HOLD tick保持する */
	private void updatePhasing(ServerLevel level) {
		// Wall contact is sampled only while phasing: the slightly shrunk box, the box one
		// lookahead ahead, and the box half that far ahead.
		boolean inWall = false;
		if (this.phase) {
			AABB box = this.getBoundingBox().deflate(0.05);
			Vec3 delta = this.getDeltaMovement();
			// The lookahead is capped at 1.4 blocks and stops 0.05 short of legGoal, so the probe
			// never reaches past the goal; with no goal or no motion it is zero.
			double lookahead = this.legGoal == null ? 0.0 : Math.min(PHASE_LOOKAHEAD, this.position().distanceTo(this.legGoal) - 0.05);
			Vec3 ahead = (delta.lengthSqr() < 1.0E-6 || lookahead <= 0.0) ? Vec3.ZERO : delta.normalize().scale(lookahead);
			// 本体・前方・半歩先の3サンプルがすべて空きなら壁に触れていない
			inWall = !level.noCollision(box) || !level.noCollision(box.move(ahead))
					|| !level.noCollision(box.move(ahead.scale(0.5)));
		}
		// Contact resets the hold to 8; after leaving a wall the flag stays set 8 more ticks, and
		// the sound plays only when it turns on.
		this.phaseHold = inWall ? PHASE_HOLD : Math.max(0, this.phaseHold - 1);
		boolean phasing = this.phaseHold > 0;
		if (phasing != this.entityData.get(PHASING)) {
			this.entityData.set(PHASING, phasing);
			if (phasing) this.playSound(SinguloSounds.get("drone.phase"), 0.8F, 1.0F);
		}
	}

	@Override
	public void onRemovedFromLevel() {
		super.onRemovedFromLevel();
		// 担当中の飛行は仮想機として残す
		if (this.level() instanceof ServerLevel level) {
			DroneNetwork network = DroneNetwork.get(level);
			DroneNetwork.Flight flight = this.flight(network);
			if (flight != null && this.getUUID().equals(flight.drone)) {
				network.virtualize(flight, this.position(), level.getGameTime());
			}
		}
	}

	@Override
	public void addAdditionalSaveData(ValueOutput output) {
		// All drone fields go into one compound tag; route, legGoal, via and phaseHold are not
		// saved and are rebuilt after loading.
		CompoundTag tag = new CompoundTag();
		super.addAdditionalSaveData(output);
		if (this.station != null) tag.put("station", NbtCompat.writeBlockPos(this.station));
		tag.putInt("unit", this.unit);
		tag.putInt("print", this.entityData.get(PRINT));
		tag.putBoolean("dismantling", this.dismantling());
		tag.putLong("flight", this.flightId);
		tag.putBoolean("phase", this.phase);
		tag.putInt("kind", this.entityData.get(KIND));
		if (this.home != null) tag.putString("home", this.home.identifier().toString());
		output.store(tag);
	}

	@Override
	public void readAdditionalSaveData(ValueInput input) {
		var tag = ValueIoCompat.read(input);
		super.readAdditionalSaveData(input);
		this.station = NbtCompat.readBlockPos(tag, "station").orElse(null);
		this.unit = Mth.clamp(tag.getIntOr("unit", 0), 0, 2);
		// With no saved print the drone loads fully printed (70); saved values are clamped to
		// 0..70.
		this.entityData.set(PRINT, tag.contains("print") ? Mth.clamp(tag.getIntOr("print", 0), 0, PRINT_TICKS + RETRACT_TICKS) : PRINT_TICKS + RETRACT_TICKS);
		this.entityData.set(DISMANTLE, tag.getBooleanOr("dismantling", false));
		this.flightId = tag.getLongOr("flight", 0L);
		this.phase = tag.getBooleanOr("phase", false);
		// The kind is passed through byId and back to an ordinal, so stored ids map to a valid
		// kind.
		this.entityData.set(KIND, DroneKind.byId(tag.getIntOr("kind", 0)).ordinal());
		// A home id that fails to parse leaves home null, so the drone loads as not away.
		Identifier homeId = tag.contains("home") ? Identifier.tryParse(tag.getStringOr("home", "")) : null;
		this.home = homeId == null ? null : ResourceKey.create(Registries.DIMENSION, homeId);
	}
}
