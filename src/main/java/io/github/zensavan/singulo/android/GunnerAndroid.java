/*
 * Runs a ranged android as a server-side state machine and sends its shot and beam geometry to
 * clients through synced entity data. The combat goal handles each combat state. From idle,
 * approach chooses a hop, a railgun shot or a pistol burst from distance, cooldowns and line of
 * sight. Shots and beams store their endpoints through setFx, where renderers and the culling box
 * read them. The entity tick runs after the superclass tick: it drops stale cross partners and
 * boosters, counts down the muzzle flash, advances the reload and starts twirl or reload gestures
 * when idle. Other androids join through prepareCross and acceptBoost, which accept a gun only
 * while its railgun is assembling or charging (from idle, prepareCross starts the assembly
 * itself).
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Ranged android with two weapons:
 *
 * <ul>
 *     <li><b>Pistol</b> — short bursts from a three-round magazine, reloaded
 *     by a gesture once it is idle, with a twirl after a kill.</li>
 *     <li><b>Railgun</b> — assembles, charges (faster when boosted by a
 *     {@link SparkAndroid}), fires a piercing beam and is stowed again.</li>
 * </ul>
 *
 * <p>A {@link KatanaAndroid} can pair with the railgun for a cross attack
 * on a shared target; see {@link #prepareCross}.</p>
 */
public class GunnerAndroid extends RuinAndroid {

	static final float PISTOL_SOUND_VOLUME = 4.0f;
	static final float RAIL_SOUND_VOLUME = 6.0f;

	public static final int ACCENT = 0x6EF0D2;

	@Override public double guardRange() {
		return 28;
	}

	/** Works faster than the base pace by {@link #WORK_PACE}. */
	@Override public int workTicks(int base) {
		// Dividing by the 1.5 pace shortens a duration, so a base of 30 ticks becomes 20. The
		// floor of 1 stops a very small base from rounding to zero.
		return Math.max(1, Math.round(base / WORK_PACE));
	}

	public static final int STATE_SHOT = 60;
	public static final int STATE_RAIL_ASSEMBLE = 61;
	public static final int STATE_RAIL_CHARGE = 62;
	public static final int STATE_RAIL_FIRE = 63;
	public static final int STATE_RAIL_STOW = 64;
	public static final int STATE_HOP = 65;

	public static final int GESTURE_RELOAD = 20;
	public static final int GESTURE_TWIRL = 21;
	public static final int GESTURE_INSPECT = 22;

	/** The katana android this gun is covering with a cross shot, if any. */
	private KatanaAndroid crossPartner;
	/**
	 * Entity id of the shared cross target. It is compared when firing and in fireRail, and it
	 * means something only while crossPartner is set.
	 */
	private int crossTargetId;

	/** The booster that committed power to this gun (charging states only). */
	private SparkAndroid booster;
	private static final EntityDataAccessor<Boolean> BOOSTED =
		SynchedEntityData.defineId(GunnerAndroid.class, EntityDataSerializers.BOOLEAN);

	public boolean boosted() {
		return entityData.get(BOOSTED);
	}

	/** Railgun charge duration, shortened while boosted. */
	public int railCharge() {
		// A boosted charge lasts 18 ticks instead of 26. Tracking stops RAIL_LOCK ticks before
		// this value, so a boost cuts the tracking window from 17 ticks to 9.
		return boosted() ? 18 : RAIL_CHARGE;
	}

	/** True while charging on {@code spark}'s power. */
	boolean boostedBy(SparkAndroid spark) {
		return booster == spark && boosted();
	}

	/**
	 * Accepts a booster while the railgun is assembling or early in its
	 * charge, provided no booster or cross partner is attached yet.
	 */
	boolean acceptBoost(SparkAndroid spark) {
		// A gun already paired with a katana never takes a boost, and it holds at most one booster
		// at a time.
		if (booster != null || crossPartner != null || !isAlive()) return false;
		if (!active()) return false;
		int state = state();
		if (getTarget() == null) return false;
		if (state == STATE_RAIL_ASSEMBLE
			|| (state == STATE_RAIL_CHARGE && stateTicks < 9)) {
			booster = spark;
			entityData.set(BOOSTED, true);
			return true;
		}
		return false;
	}

	/**
	 * Countdown until the railgun may be assembled again. approach lowers it each call (twice
	 * under rapidCooldown), and stowRail resets it to 160..239, so the first rail shot waits 80
	 * countdown steps.
	 */
	private int nextRail = 80;

	/** Reload gesture keyframes. */
	public static final int RELOAD_EJECT = 2;
	public static final int RELOAD_INSERT = 13;
	public static final int RELOAD_DONE = 20;

	/** Ticks after a kill during which an idle gunner twirls its pistol. */
	static final int TWIRL_WINDOW = 60;

	public static final int SHOT = 21;

	/** Whether the gunner is idle and still enough for the inspect gesture. */
	boolean idleForInspection() {
		// A squared horizontal speed below 0.0025 means moving less than 0.05 blocks per tick.
		return isAlive() && active() && !isNoAi() && state() == 0
			&& getTarget() == null && !isWorking() && !napping()
			&& !life.busy() && onGround() && !isPassenger()
			&& getNavigation().isDone()
			&& getDeltaMovement().horizontalDistanceSqr() < 0.0025;
	}

	/**
	 * Joins a cross attack with {@code wing} on {@code target}: the beam and
	 * the katana's approach must come from sufficiently different directions,
	 * and the railgun must be able to fire within the katana's timing window.
	 * Starts assembling the railgun when idle.
	 */
	boolean prepareCross(ServerLevel world, KatanaAndroid wing, LivingEntity target) {
		if (crossPartner != null || !isAlive() || !active() || isNoAi()) return false;
		if (getTarget() != target || !hasLineOfSight(target)) return false;
		if (blocked(world, muzzle(true), target.getBoundingBox().getCenter())) return false;
		// These are horizontal unit headings to the target from this gun and from the katana. The
		// y of their cross product is the sine of the angle between them, so a magnitude of at
		// least 0.55 admits roughly 33° to 147° and rejects approaches that are nearly parallel or
		// opposite.
		Vec3 head = target.position().subtract(position()).multiply(1, 0, 1).normalize();
		Vec3 head2 = target.position().subtract(wing.position()).multiply(1, 0, 1).normalize();
		if (Math.abs(head.cross(head2).y) < 0.55) return false;
		int state = state();
		// From idle the gun starts its own rail shot, but only if the katana has just begun
		// (stateTicks at most 2), no rail cooldown or reload is pending, the distance lies in
		// 5..25.6 and spend succeeds. spend is evaluated last, after every other check has passed.
		if (state == 0) {
			double d = distanceTo(target);
			if (wing.stateTicks > 2 || nextRail > 0 || reloadTicks >= 0
				|| d < 5.0 || d >= 25.6 || isWorking() || !spend(COST_RAIL)) {
				return false;
			}
			aimRail(target);
			setState(STATE_RAIL_ASSEMBLE);
			playSound(SinguloSounds.get("android.railgun_assemble"), 0.8f, 1.0f);
		} else if (state == STATE_RAIL_ASSEMBLE) {
			// While assembling, the ticks left before tracking locks must fit the katana's window.
			// lock is 16 + 26 - 9 = 33, so at assemble tick 4 there are 29 ticks left, which is
			// accepted while the katana's stateTicks is at most 5 (34 - 5 = 29).
			int lock = RAIL_ASSEMBLE + RAIL_CHARGE - RAIL_LOCK;
			if (lock - stateTicks > 34 - wing.stateTicks) return false;
		} else if (state != STATE_RAIL_CHARGE || RAIL_CHARGE - RAIL_LOCK - stateTicks > 34 - wing.stateTicks) {
			return false;
		}
		crossPartner = wing;
		crossTargetId = target.getId();
		return true;
	}

	/** True while this gun is assembling or charging a cross shot for {@code katana}. */
	boolean covering(KatanaAndroid katana) {
		// The 32-block leash to the katana is compared squared.
		return crossPartner == katana && isAlive() && active()
			&& katana.isAlive() && level() == katana.level()
			&& distanceToSqr(katana) <= 32 * 32
			&& (state() == STATE_RAIL_ASSEMBLE || state() == STATE_RAIL_CHARGE);
	}

	/**
	 * The combat goal reads the first two entries. The first round may fire at state tick 6, and
	 * each later round waits 11 - 6 = 5 ticks after the previous one.
	 */
	public static final int[] SHOT_TICKS = { 6, 11, 16 };

	/**
	 * TURN is the degrees per tick the body may turn in hold, and the head gets 1.5 times this.
	 * AIMED is the remaining error under which the pistol counts as aimed.
	 */
	static final float TURN = 24;
	static final float AIMED = 12;

	public static final int RAIL_ASSEMBLE = 16;
	public static final int RAIL_CHARGE = 26;

	/** Ticks before firing during which the railgun stops tracking. */
	public static final int RAIL_LOCK = 9;

	public static final int[] RAIL_STAGES = { 6, 12, 19 };

	public static final int RAIL_FIRE = 12;
	public static final int RAIL_STOW = 12;
	public static final int HOP = 10;

	public static final double SHOT_RANGE = 18;
	public static final double RAIL_RANGE = 32;

	/** Hit corridor on each side of the beam. */
	public static final double RAIL_RADIUS = 0.55;

	static final float SHOT_DAMAGE = 4;
	static final float RAIL_DAMAGE = 20;

	/**
	 * Ticks the muzzle flash stays visible; the entity tick lowers SHOT_FLASH by one each server
	 * tick.
	 */
	public static final int FLASH = 4;

	/**
	 * Amounts passed to spend before a burst, a rail shot and a hop.
	 */
	static final int COST_BURST = 45;
	static final int COST_RAIL = 320;
	static final int COST_HOP = 60;

	/**
	 * Block origin that the float offsets below are measured from; see rebase.
	 */
	private static final EntityDataAccessor<BlockPos> FX_ORIGIN =
		SynchedEntityData.defineId(GunnerAndroid.class, EntityDataSerializers.BLOCK_POS);

	private static final EntityDataAccessor<Vector3fc> SHOT_FROM =
		SynchedEntityData.defineId(GunnerAndroid.class, EntityDataSerializers.VECTOR3);
	private static final EntityDataAccessor<Vector3fc> SHOT_AT =
		SynchedEntityData.defineId(GunnerAndroid.class, EntityDataSerializers.VECTOR3);
	private static final EntityDataAccessor<Integer> SHOT_FLASH =
		SynchedEntityData.defineId(GunnerAndroid.class, EntityDataSerializers.INT);

	private static final EntityDataAccessor<Vector3fc> RAIL_FROM =
		SynchedEntityData.defineId(GunnerAndroid.class, EntityDataSerializers.VECTOR3);
	private static final EntityDataAccessor<Vector3fc> RAIL_TO =
		SynchedEntityData.defineId(GunnerAndroid.class, EntityDataSerializers.VECTOR3);

	/** Point the gun is aimed at, synced for the client pose. */
	private static final EntityDataAccessor<Vector3fc> AIM =
		SynchedEntityData.defineId(GunnerAndroid.class, EntityDataSerializers.VECTOR3);

	public static final float WORK_PACE = 1.5f;

	public GunnerAndroid(EntityType<? extends GunnerAndroid> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return RuinAndroid.createAttributes()
			.add(Attributes.MAX_HEALTH, 28)
			.add(Attributes.ARMOR, 4)
			.add(Attributes.MOVEMENT_SPEED, 0.3)
			.add(Attributes.FOLLOW_RANGE, 48);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(FX_ORIGIN, BlockPos.ZERO);
		builder.define(SHOT_FROM, new Vector3f());
		builder.define(SHOT_AT, new Vector3f());
		builder.define(SHOT_FLASH, 0);
		builder.define(RAIL_FROM, new Vector3f());
		builder.define(RAIL_TO, new Vector3f());
		builder.define(AIM, new Vector3f());
		builder.define(BOOSTED, false);
	}

	@Override
	public AndroidKind kind() {
		return AndroidKind.GUNNER;
	}

	@Override
	public boolean builtInPack() { return true; }
	@Override
	public int builtInBatteries() { return 1; }

	@Override
	public int accent() { return ACCENT; }

	@Override
	protected void registerCombat() {
		goalSelector.addGoal(2, new CombatGoal());
	}

	public static boolean combat(int state) {
		return state >= STATE_SHOT && state <= STATE_HOP;
	}

	/** States in which the railgun is out. */
	public static boolean railOut(int state) {
		return state >= STATE_RAIL_ASSEMBLE && state <= STATE_RAIL_STOW;
	}

	/**
	 * Eased 0..1 holster blend for {@code state}, starting from {@code from}.
	 * During the rail stow it eases back toward 0 once the stow passes tick 7.
	 */
	private static float holsterAt(int state, float t, float from) {
		// The blend's target is 1 in the listed states and 0 otherwise. Smoothstep over 5 ticks
		// eases from the captured from value, and at t = 2.5 the eased factor is 0.5, half way.
		boolean out = railOut(state) || state == 8 || state == 9
			|| lifeState(state) || state == 1 || charging(state) || state == 7;
		// During the 12-tick stow the blend stays at its out target until tick 7, then restarts
		// from 1 toward 0 over the last 5 ticks and finishes as the stow ends.
		if (state == STATE_RAIL_STOW && t >= RAIL_STOW - 5) {
			t -= RAIL_STOW - 5;
			from = 1;
			out = false;
		}
		float x = Mth.clamp(t / 5f, 0, 1);
		return Mth.lerp(x * x * (3 - 2 * x), from, out ? 1f : 0f);
	}

	public float pistolHolster(float partialTick) {
		return holsterAt(state(), stateTime(partialTick), clientHolsterFrom);
	}

	/** Eased 0..1 pistol aim: raised over 4 ticks while shooting, lowered over 5 otherwise. */
	private static float pistolAimAt(int state, float t, float from) {
		boolean up = state == STATE_SHOT;
		// When lowering at t = 2, x is 0.4 and the eased factor is 0.16 * 2.2 = 0.352.
		float x = Mth.clamp(t / (up ? 4 : 5), 0, 1);
		return Mth.lerp(x * x * (3 - 2 * x), from, up ? 1f : 0f);
	}

	public float pistolAim(float partialTick) {
		return pistolAimAt(state(), stateTime(partialTick), clientPistolAimFrom);
	}

	/**
	 * Client-only record of the last state seen and of the blend values it had reached, so a state
	 * change restarts the easing from the current pose instead of snapping.
	 */
	private int clientPistolState = 0;
	private float clientHolsterFrom, clientPistolAimFrom;

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		// The old state's blends are sampled at its elapsed time before the superclass handles the
		// update; only then does the new state become the reference.
		if (level().isClientSide() && state() != clientPistolState) {
			float t = super.stateTime(0);
			clientHolsterFrom = holsterAt(clientPistolState, t, clientHolsterFrom);
			clientPistolAimFrom = pistolAimAt(clientPistolState, t, clientPistolAimFrom);
			clientPistolState = state();
		}
		super.onSyncedDataUpdated(key);
	}

	private Vec3 fxOrigin() {
		// Absolute positions are the block origin plus the stored float offsets. The offsets stay
		// small, so float precision holds even far from the world origin.
		return Vec3.atLowerCornerOf(entityData.get(FX_ORIGIN));
	}

	public Vec3 shotFrom() {
		return fxOrigin().add(new Vec3(new Vector3f(entityData.get(SHOT_FROM))));
	}

	public Vec3 shotAt() {
		return fxOrigin().add(new Vec3(new Vector3f(entityData.get(SHOT_AT))));
	}

	public int shotFlash() {
		return entityData.get(SHOT_FLASH);
	}

	public Vec3 railFrom() {
		return fxOrigin().add(new Vec3(new Vector3f(entityData.get(RAIL_FROM))));
	}

	public Vec3 railTo() {
		return fxOrigin().add(new Vec3(new Vector3f(entityData.get(RAIL_TO))));
	}

	public Vec3 aim() {
		return fxOrigin().add(new Vec3(new Vector3f(entityData.get(AIM))));
	}

	public void aimAt(Vec3 target) {
		// The rebase comes first so the offset is taken against the origin that will be synced
		// with it.
		rebase();
		entityData.set(AIM, target.subtract(fxOrigin()).toVector3f());
	}

	/** Muzzle position of the raised railgun, or of the pistol otherwise. */
	public Vec3 muzzle(boolean raised) {
		// The forward vector uses body yaw only, and side is forward turned 90° in the horizontal
		// plane. The raised railgun sits further forward and nearer the centre line than the
		// pistol.
		Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
		Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
		Vec3 base = position().add(0, raised ? 1.02 : 1.08, 0);
		return base
			.add(fwd.scale(raised ? 0.95 : 0.6))
			.add(side.scale(raised ? 0.12 : 0.22));
	}

	/**
	 * Effect points are stored as float offsets from a block origin near the
	 * entity. Rebases only when the entity's block changes, preserving the
	 * absolute positions.
	 */
	private void rebase() {
		BlockPos block = blockPosition();
		// In the same block nothing changes. Otherwise every point is read back as absolute before
		// the origin changes, then stored again relative to the new origin.
		if (block.equals(entityData.get(FX_ORIGIN))) return;
		Vec3 shotFrom = shotFrom(), shotAt = shotAt();
		Vec3 railFrom = railFrom(), railTo = railTo();
		Vec3 aim = aim();
		entityData.set(FX_ORIGIN, block);
		Vec3 origin = Vec3.atLowerCornerOf(block);
		entityData.set(SHOT_FROM, shotFrom.subtract(origin).toVector3f());
		entityData.set(SHOT_AT, shotAt.subtract(origin).toVector3f());
		entityData.set(RAIL_FROM, railFrom.subtract(origin).toVector3f());
		entityData.set(RAIL_TO, railTo.subtract(origin).toVector3f());
		entityData.set(AIM, aim.subtract(origin).toVector3f());
	}

	private void setFx(Vec3 from, Vec3 to, EntityDataAccessor<Vector3fc> an, EntityDataAccessor<Vector3fc> bn) {
		rebase();
		// Both endpoints are stored against the same, freshly rebased origin.
		Vec3 origin = fxOrigin();
		entityData.set(an, from.subtract(origin).toVector3f());
		entityData.set(bn, to.subtract(origin).toVector3f());
	}

	private boolean blocked(ServerLevel world, Vec3 from, Vec3 to) {
		// Only block colliders stop the line; fluids are ignored and entities are not part of this
		// clip.
		return world.clip(new ClipContext(from, to,
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS;
	}

	/** Returns whether a round actually went downrange. */
	public boolean shoot(ServerLevel world, LivingEntity target) {
		// A round fires only when active, when the target passes canHit, lies within 18 blocks of
		// the pistol muzzle and has no block in between. Callers spend ammo only on a true result.
		if (!active() || !canHit(target)) return false;
		Vec3 from = muzzle(false);
		Vec3 at = target.getBoundingBox().getCenter();
		if (from.distanceTo(at) > SHOT_RANGE || blocked(world, from, at)) return false;
		// Clearing invulnerability frames keeps rounds fired 5 ticks apart from being absorbed by
		// the previous hit.
		target.invulnerableTime = 0;
		target.hurtOrSimulate(damageSources().mobAttack(this), SHOT_DAMAGE);
		setFx(from, at, SHOT_FROM, SHOT_AT);
		// Starts the flash countdown that clients and the culling box read.
		entityData.set(SHOT_FLASH, FLASH);
		playSound(SinguloSounds.get("android.gunner_shot"), PISTOL_SOUND_VOLUME, 0.95f + random.nextFloat() * 0.1f);
		world.sendParticles(ParticleTypes.ELECTRIC_SPARK,
			at.x, at.y, at.z, 4, 0.1, 0.1, 0.1, 0.1);
		return true;
	}

	/** Points the rail line at the target, cut short by the first solid block. */
	public void aimRail(LivingEntity target) {
		Vec3 from = muzzle(true);
		Vec3 dir = target.getBoundingBox().getCenter().subtract(from);
		// A target centred on the muzzle gives no direction, so the previous rail line is kept.
		if (dir.lengthSqr() < 1.0e-4) return;
		dir = dir.normalize();
		// The line runs the full 32-block range past the target unless a block cuts it short.
		Vec3 to = from.add(dir.scale(RAIL_RANGE));
		HitResult solid = level().clip(new ClipContext(from, to,
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		if (solid.getType() != HitResult.Type.MISS) to = solid.getLocation();
		setFx(from, to, RAIL_FROM, RAIL_TO);
	}

	/** Fires along the synced rail direction and returns the number of entities hit. */
	public int fireRail(ServerLevel world) {
		// The direction comes from the synced rail line, which stops updating during the lock
		// window. The beam therefore follows the aim at lock even if the target moved, and only
		// its start is refreshed to the current muzzle.
		Vec3 from = muzzle(true);
		Vec3 span = railTo().subtract(railFrom());
		if (span.lengthSqr() < 1.0e-4) {
			// When no rail line has been set, the direction falls back to the body's yaw and
			// pitch.
			span = Vec3.directionFromRotation(getXRot(), yBodyRot);
		}
		Vec3 dir = span.normalize();
		Vec3 to = from.add(dir.scale(RAIL_RANGE));
		HitResult solid = world.clip(new ClipContext(from, to,
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		if (solid.getType() != HitResult.Type.MISS) to = solid.getLocation();
		setFx(from, to, RAIL_FROM, RAIL_TO);

		/* Everything whose inflated box the beam passes through is hit once. */
		Set<LivingEntity> hit = new HashSet<>();
		// The broad phase takes entities in the beam's bounds inflated by the corridor radius. The
		// narrow phase requires the segment to start inside, or cross, each candidate's own
		// inflated box.
		for (LivingEntity candidate : world.getEntitiesOfClass(LivingEntity.class,
			new AABB(from, to).inflate(RAIL_RADIUS), this::canHit)) {
			AABB box = candidate.getBoundingBox().inflate(RAIL_RADIUS);
			boolean struck = box.contains(from) || box.clip(from, to).isPresent();
			// The set skips any entity already struck and also supplies the returned count.
			if (!struck || !hit.add(candidate)) continue;
			/* The cross target loses its invulnerability frames so the shot lands. */
			if (crossPartner != null && candidate.getId() == crossTargetId) {
				candidate.invulnerableTime = 0;
			}
			// Boosted beams deal 25 instead of 20. Knockback along the beam, plus a small lift,
			// applies only when the hurt call reports success, and hurtMarked sends the velocity
			// change to clients.
			if (candidate.hurtOrSimulate(damageSources().mobAttack(this),
				boosted() ? RAIL_DAMAGE + 5 : RAIL_DAMAGE)) {
				candidate.setDeltaMovement(candidate.getDeltaMovement()
					.add(dir.x * 0.8, 0.25, dir.z * 0.8));
				candidate.hurtMarked = true;
			}
		}

		double length = from.distanceTo(to);
		// Spark markers are spaced 1.5 blocks apart, starting one block out, so a 10-block beam
		// gets them at 1, 2.5, 4, 5.5, 7 and 8.5.
		for (double d = 1; d < length; d += 1.5) {
			Vec3 p = from.add(dir.scale(d));
			world.sendParticles(ParticleTypes.ELECTRIC_SPARK,
				p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0.05);
		}
		world.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
			to.x, to.y, to.z, 1, 0, 0, 0, 0);
		sparks(world, to, 12, 0.4);

		playSound(SinguloSounds.get("android.railgun_fire"), RAIL_SOUND_VOLUME, 1.0f);
		// Recoil pushes the gunner opposite to the beam with a slight lift.
		setDeltaMovement(getDeltaMovement().add(-dir.x * 0.35, 0.05, -dir.z * 0.35));
		needsSync = true;
		return hit.size();
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		AABB box = super.getBoundingBoxForCulling();
		// Widening the culling box to cover the tracer and the beam keeps them rendered while the
		// gunner itself is off screen.
		if (shotFlash() > 0) box = box.minmax(new AABB(shotFrom(), shotAt()));
		int state = state();
		if (state == STATE_RAIL_CHARGE || state == STATE_RAIL_FIRE) {
			box = box.minmax(new AABB(railFrom(), railTo()));
		}
		return box;
	}

	/**
	 * -1 when no reload is running; otherwise the number of ticks the reload gesture has run.
	 */
	private int reloadTicks = -1;

	static final int MAGAZINE = 3;
	/**
	 * Rounds left. Bursts share them, so a burst that starts with one round fires just that one.
	 */
	private int ammo = MAGAZINE;

	private void startReload() {
		gesture(GESTURE_RELOAD, null);
		reloadTicks = 0;
		playSound(SoundEvents.CROSSBOW_LOADING_START.value(), 0.5f, 1.8f);
	}

	public int ammo() { return ammo; }

	@Override
	public boolean killedEntity(ServerLevel world, LivingEntity target, DamageSource cause) {
		// Killing itself does not open the twirl window.
		if (target != this) twirlWait = TWIRL_WINDOW;
		return super.killedEntity(world, target, cause);
	}

	private int twirlWait;

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel)) return;

		// A cross partner only matters during assemble and charge, so leaving those states any way
		// drops it. The booster is dropped once the railgun is stowing or away or the booster has
		// died, and clearing the synced flag brings railCharge back to 26.
		if (state() != STATE_RAIL_ASSEMBLE && state() != STATE_RAIL_CHARGE) crossPartner = null;
		if (booster != null && (!railOut(state()) || state() == STATE_RAIL_STOW || !booster.isAlive())) {
			booster = null;
			entityData.set(BOOSTED, false);
		}

		int gesture = gesture();
		// The inspect gesture needs full idleness on every tick, not just when it starts.
		if (gesture == GESTURE_INSPECT && !idleForInspection()) {
			gesture(0, null);
		}
		/* Combat cancels any gesture; reload and twirl also stop once busy. */
		if (gesture != 0 && (combat(state())
			|| ((gesture == GESTURE_RELOAD || gesture == GESTURE_TWIRL)
				&& (state() != 0 || isWorking() || napping())))) {
			gesture(0, null);
		}
		if (shotFlash() > 0) entityData.set(SHOT_FLASH, shotFlash() - 1);

		/* The reload runs only while its gesture plays in the idle state. */
		if (reloadTicks >= 0) {
			// An interruption discards progress, and a later idle tick starts again from zero
			// through startReload. The insert sound plays at tick 13 and the magazine refills at
			// tick 20.
			if (gesture() == GESTURE_RELOAD && state() == 0) {
				reloadTicks++;
				if (reloadTicks == RELOAD_INSERT) {
					playSound(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.5f, 1.9f);
				} else if (reloadTicks == RELOAD_DONE) {
					playSound(SoundEvents.CROSSBOW_LOADING_END.value(), 0.5f, 2.0f);
					reloadTicks = -1;
					ammo = MAGAZINE;
				}
			} else {
				reloadTicks = -1;
			}
		}

		LivingEntity focus = getTarget();
		// Idle also requires that no gesture is playing, so twirl and reload never overlap an
		// inspect or each other.
		boolean idle = state() == 0 && active() && !isWorking() && !napping()
			&& !life.busy() && (focus == null || !focus.isAlive()) && gesture() == 0;
		// The window counts down every tick. The first idle tick inside it plays the twirl and
		// closes the window, and while the window is open the reload below waits.
		if (twirlWait > 0) {
			twirlWait--;
			if (idle) {
				twirlWait = 0;
				gesture(GESTURE_TWIRL, null);
				playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6f, 1.8f);
			}
		} else if (idle && ammo < MAGAZINE && reloadTicks < 0) {
			startReload();
		}

		/* Moves faster while working. */
		AttributeInstance move = getAttribute(Attributes.MOVEMENT_SPEED);
		// The transient modifier adds 50% of base speed. It is added or removed only when the
		// working flag differs from the modifier's presence, so it is never stacked.
		if (move != null) {
			boolean slow = isWorking();
			if (slow != move.hasModifier(WORK_SPEED_ID)) {
				if (slow) move.addTransientModifier(new AttributeModifier(WORK_SPEED_ID, 0.5,
					AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
				else move.removeModifier(WORK_SPEED_ID);
			}
		}
	}

	private static final Identifier WORK_SPEED_ID = Singulo.id("gunner_work_speed");

	/** Pistol bursts, railgun shots and evasive hops. */
	private final class CombatGoal extends Goal {
		/**
		 * Countdown to the next pistol burst. It is set to 26..41 after each burst and to 30 after
		 * a stow, and it is capped at 6 after a hop.
		 */
		private int nextBurst = 20;
		/**
		 * Set to 50 after each hop, and counted down in approach.
		 */
		private int hopCooldown;
		private int shots;

		/** State tick at which the next round of the burst may fire. */
		private int nextShot;

		CombatGoal() {
			// The goal claims movement, look and jump, so no goal with a conflicting flag can
			// steer the body while it runs.
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
		}

		@Override
		public boolean canUse() {
			LivingEntity target = GunnerAndroid.this.getTarget();
			// The goal keeps running after the target dies while a combat state is active, so that
			// state can finish or stow.
			return GunnerAndroid.this.active() && (combat(GunnerAndroid.this.state())
				|| (target != null && target.isAlive()));
		}

		@Override
		public boolean canContinueToUse() {
			return canUse();
		}

		@Override
		public void stop() {
			/* A railgun that is out gets stowed; any other combat state ends at once. */
			if (active() && combat(state())) {
				setState(railOut(state()) && state() != STATE_RAIL_STOW
					? STATE_RAIL_STOW : 0);
			}
			getNavigation().stop();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void tick() {
			if (!(GunnerAndroid.this.level() instanceof ServerLevel world) || !active()) return;
			LivingEntity target = getTarget();
			int state = GunnerAndroid.this.state();

			// The stow runs to completion regardless of the target and then returns to idle.
			if (state == STATE_RAIL_STOW) {
				getNavigation().stop();
				if (GunnerAndroid.this.stateTicks >= RAIL_STOW) setState(0);
				return;
			}
			boolean live = target != null && target.isAlive();
			// Without a live target, a charge stows at once and a shot waits for its flash to
			// fade. Assemble, fire and hop fall through to finish on their own timing, and idle
			// simply returns.
			if (!live && state != STATE_RAIL_ASSEMBLE && state != STATE_RAIL_FIRE
				&& state != STATE_HOP) {
				if (state == STATE_RAIL_CHARGE) {
					stowRail();
				} else if (state == STATE_SHOT && GunnerAndroid.this.shotFlash() == 0) {
					setState(0);
				}
				return;
			}

			switch (state) {
				case STATE_SHOT -> {
					// hold runs every tick so the body keeps turning. With TURN 24 and AIMED 12, a
					// target 90° off becomes aimed on the fourth tick (90, 66, 42, 18, 0).
					boolean aimed = hold(target);
					if (ammo > 0 && GunnerAndroid.this.stateTicks >= nextShot && aimed
						&& shoot(world, target)) {
						ammo--;
						shots++;
						nextShot = GunnerAndroid.this.stateTicks + SHOT_TICKS[1] - SHOT_TICKS[0];
					}
					// The burst ends once the magazine is empty and the next-shot tick has passed,
					// or at tick 41 with whatever remains. An empty magazine starts reloading at
					// once.
					if ((ammo == 0 && GunnerAndroid.this.stateTicks >= nextShot) || GunnerAndroid.this.stateTicks >= 41) {
						setState(0);
						nextBurst = 26 + GunnerAndroid.this.random.nextInt(16);
						if (ammo == 0) startReload();
					}
				}
				case STATE_RAIL_ASSEMBLE -> {
					getNavigation().stop();
					if (live) {
						hold(target);
						aimRail(target);
					}
					// Assembly sparks appear every fourth state tick.
					if (GunnerAndroid.this.stateTicks % 4 == 0) {
						sparks(world, muzzle(true), 2, 0.25);
					}
					// At tick 16 the charge begins, or the rail is stowed if the target died
					// during assembly.
					if (GunnerAndroid.this.stateTicks >= RAIL_ASSEMBLE) {
						if (!live) {
							stowRail();
							return;
						}
						setState(STATE_RAIL_CHARGE);
						playSound(SinguloSounds.get("android.railgun_charge"), 0.9f, 1.0f);
					}
				}
				case STATE_RAIL_CHARGE -> {
					// Tracking stops RAIL_LOCK ticks before the end, and from then on the synced
					// line is frozen for fireRail.
					if ((GunnerAndroid.this.stateTicks) < railCharge() - RAIL_LOCK) {
						hold(target);
						aimRail(target);
					} else {
						getNavigation().stop();
					}
					if (GunnerAndroid.this.stateTicks >= railCharge()) {
						// With a partner, the shot is held for the katana. Lost coverage, a target
						// mismatch, an inactive katana, a katana state outside 75..77 or a wait
						// past charge tick 116 stows the rail instead.
						if (crossPartner != null) {
							KatanaAndroid wing = crossPartner;
							int wingState = wing.state();
							if (!covering(wing) || target.getId() != crossTargetId
								|| wing.getTarget() != target || !wing.active()
								|| GunnerAndroid.this.stateTicks > 116
								|| wingState < 75
								|| wingState > 77) {
								stowRail();
								return;
							}
							/* Hold the shot until the katana is far enough into its final state. */
							if (wingState != 77 || wing.stateTicks < 33) return;
							Vec3 from = muzzle(true);
							AABB area = wing.getBoundingBox().inflate(RAIL_RADIUS);
							// A beam whose line would pass through the katana's inflated box is
							// called off.
							if (area.contains(from) || area.clip(from, railTo()).isPresent()) {
								stowRail();
								return;
							}
						}
						// A final check is made from the current muzzle; a target that is unseen
						// or behind blocks stows the rail instead of firing.
						if (!hasLineOfSight(target) || blocked(world, muzzle(true), target.getBoundingBox().getCenter())) {
							stowRail();
							return;
						}
						setState(STATE_RAIL_FIRE);
						GunnerAndroid.this.fireRail(world);
						if (crossPartner != null) {
							Vec3 shot1 = crossPartner.pathFrom(), shot2 = crossPartner.pathTo();
							// The katana's path gets two spark points per block, clamped to 1..32
							// segments. A 6-block path gives 12 segments and 13 points, raised 0.9
							// above the path.
							int n = Mth.clamp((int) (shot1.distanceTo(shot2) * 2), 1, 32);
							for (int i = 0; i <= n; i++) {
								crossPartner.sparks(world, shot1.lerp(shot2, i / (double) n).add(0, 0.9, 0), 1, 0.025);
							}
						}
					}
				}
				case STATE_RAIL_FIRE -> {
					getNavigation().stop();
					if (GunnerAndroid.this.stateTicks >= RAIL_FIRE) stowRail();
				}
				case STATE_HOP -> {
					// A hop ends once 10 ticks have passed and the gunner has landed or floats, or
					// after 40 ticks regardless. The next burst then comes within 6 ticks.
					if ((GunnerAndroid.this.stateTicks >= HOP && (GunnerAndroid.this.onGround() || GunnerAndroid.this.floating())) || GunnerAndroid.this.stateTicks >= 40) {
						setState(0);
						hopCooldown = 50;
						nextBurst = Math.min(nextBurst, 6);
					}
				}
				default -> approach(world, target, GunnerAndroid.this.distanceTo(target));
			}
		}

		/** Turns the body toward the target at a capped rate and reports
		 *  whether it is within {@link #AIMED} degrees of it. */
		private boolean hold(LivingEntity target) {
			getNavigation().stop();
			getLookControl().setLookAt(target, 60, 60);
			aimAt(target.getBoundingBox().getCenter());
			double dx = target.getX() - GunnerAndroid.this.getX();
			double dz = target.getZ() - GunnerAndroid.this.getZ();
			// atan2 gives the angle from +X; subtracting 90 turns it into Minecraft yaw, where 0
			// faces +Z.
			float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
			float yaw = Mth.approachDegrees(GunnerAndroid.this.yBodyRot, want, TURN);
			GunnerAndroid.this.setYRot(yaw);
			GunnerAndroid.this.yBodyRot = yaw;
			// The head turns up to 36° per tick, faster than the body.
			GunnerAndroid.this.yHeadRot = Mth.approachDegrees(GunnerAndroid.this.yHeadRot, want, TURN * 1.5f);
			return Math.abs(Mth.wrapDegrees(want - yaw)) < AIMED;
		}

		private void approach(ServerLevel world, LivingEntity target, double distance) {
			getLookControl().setLookAt(target, 30, 30);
			// Each call lowers every cooldown once, or twice under rapidCooldown.
			nextBurst--;
			nextRail--;
			hopCooldown--;
			if (GunnerAndroid.this.rapidCooldown()) {
				nextBurst--;
				nextRail--;
				hopCooldown--;
			}

			// A target counts as seen only with line of sight and a clear line from the pistol
			// muzzle.
			boolean seen = GunnerAndroid.this.hasLineOfSight(target) && !blocked(world, GunnerAndroid.this.muzzle(false), target.getBoundingBox().getCenter());

			// A target within 3.2 blocks triggers a backward hop when the gunner is grounded and
			// off cooldown. If the two overlap, the hop goes opposite to the body's facing.
			if (distance < 3.2 && hopCooldown <= 0 && GunnerAndroid.this.onGround() && !GunnerAndroid.this.floating() && spend(COST_HOP)) {
				Vec3 away = GunnerAndroid.this.position().subtract(target.position()).multiply(1, 0, 1);
				Vec3 dir = away.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, GunnerAndroid.this.yBodyRot + 180) : away.normalize();
				GunnerAndroid.this.setDeltaMovement(dir.x * 0.75, 0.42, dir.z * 0.75);
				GunnerAndroid.this.needsSync = true;
				setState(STATE_HOP);
				playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 0.6f, 1.9f);
				return;
			}

			// Movement depends on distance. Beyond 12 blocks, or without a clear line, the gunner
			// paths toward the target, repathing every 8 ticks or when the path ends. Inside 6.5
			// it backs off 4 blocks at speed 1.1, and between 6.5 and 12 it stands still.
			if (distance > 12.0 || !seen) {
				if (GunnerAndroid.this.stateTicks % 8 == 0 || GunnerAndroid.this.getNavigation().isDone()) {
					GunnerAndroid.this.getNavigation().moveTo(target, 1.0);
				}
			} else if (distance < 6.5) {
				if (GunnerAndroid.this.stateTicks % 10 == 0 || GunnerAndroid.this.getNavigation().isDone()) {
					Vec3 back = GunnerAndroid.this.position()
						.subtract(target.position()).multiply(1, 0, 1).normalize().scale(4);
					GunnerAndroid.this.getNavigation().moveTo(GunnerAndroid.this.getX() + back.x,
						GunnerAndroid.this.getY(), GunnerAndroid.this.getZ() + back.z, 1.1);
				}
			} else {
				GunnerAndroid.this.getNavigation().stop();
			}

			if (!seen) return;

			// The railgun comes first when off cooldown and 5 to 25.6 blocks away. Otherwise the
			// gunner reloads if empty, or fires a burst inside 18 blocks, and a running reload
			// blocks bursts.
			if (GunnerAndroid.this.nextRail <= 0 && distance >= 5.0 && distance < 25.6 && spend(COST_RAIL)) {
				aimRail(target);
				start(STATE_RAIL_ASSEMBLE, SinguloSounds.get("android.railgun_assemble"), 1);
			} else if (ammo == 0) {
				if (reloadTicks < 0) startReload();
			} else if (nextBurst <= 0 && distance < SHOT_RANGE && reloadTicks < 0 && spend(COST_BURST)) {
				aimAt(target.getBoundingBox().getCenter());
				start(STATE_SHOT, SoundEvents.CROSSBOW_LOADING_END.value(), 1.6f);
			}
		}

		private void stowRail() {
			GunnerAndroid.this.crossPartner = null;
			setState(STATE_RAIL_STOW);
			GunnerAndroid.this.playSound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.8f, 1.5f);
			// The next rail shot waits 160 to 239 countdown steps, and bursts wait 30.
			GunnerAndroid.this.nextRail = 160 + GunnerAndroid.this.random.nextInt(80);
			nextBurst = 30;
		}

		private void start(int state, SoundEvent rack, float pitch) {
			if (GunnerAndroid.this.active()) {
				shots = 0;
				// Each start resets the burst counters, so the first round of a burst can fire at
				// state tick 6.
				nextShot = SHOT_TICKS[0];
				setState(state);
				GunnerAndroid.this.playSound(rack, 0.8f, pitch);
			}
		}
	}
}
