/*
 * Runs a katana fighter as a state machine over state() and stateTicks. The combat goal drives
 * drawing, the cut and return-cut combo, the dash step and the Iai sequence of stance, flash and
 * zanshin. The entity tick handles post-kill salutes, sheathing after a calm spell, idle blade
 * maintenance and a movement boost while working. Synced data (drawn flag, Iai-return flag,
 * maintenance start time, dash path) lets the client rebuild animation clocks, and client-only
 * fields record interrupted salutes and maintenance so poses can blend out. Same-owner
 * GunnerAndroid guards can join maintenance or the stance, and a SparkAndroid charge adds Iai
 * damage and sparks.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A katana-wielding android: quick cuts, a dash step, and an Iai dash that
 * marks everything along its path and cuts it again on release. When idle
 * and sheathed it maintains its blade, optionally inspected by a nearby
 * GunnerAndroid.
 */
public class KatanaAndroid extends RuinAndroid {

    public static final int ACCENT = 0xFF3A54;

    /**
     * combat() tests the numeric range STATE_DRAW..STATE_IAI_ZANSHIN, so these ids must stay
     * contiguous, and the salute and maintenance ids (78 and up) must stay outside that range.
     */
    public static final int STATE_DRAW = 70;
    public static final int STATE_SHEATHE = 71;
    public static final int STATE_CUT = 72;
    public static final int STATE_RETURN_CUT = 73;
    public static final int STATE_STEP = 74;
    public static final int STATE_IAI_STANCE = 75;
    public static final int STATE_IAI_FLASH = 76;
    public static final int STATE_IAI_ZANSHIN = 77;
    /** Salute after a kill with a normal cut or step. */
    public static final int STATE_VICTORY = 78;
    /**
     * Tick marks inside the victory salute. onSyncedDataUpdated maps an interrupted salute onto a
     * return point with them. VICTORY is the tick at which tick() ends the salute, and the sheathe
     * sound plays at VICTORY_SEAT - 8.
     */
    public static final int VICTORY_GRIP = 6;
    public static final int VICTORY_RAISE = 13;
    public static final int VICTORY_RETURN = 23;
    public static final int VICTORY_SEAT = 32;
    public static final int VICTORY = 40;
    /** Salute after an Iai kill. */
    public static final int STATE_IAI_VICTORY = 79;
    /**
     * IAI_VICTORY_SEAT hides the great blade and times the sheathe sound (tick 31). IAI_VICTORY
     * ends the Iai salute and is the target that saluteTime blends toward.
     */
    public static final int IAI_VICTORY_RETURN = 24;
    public static final int IAI_VICTORY_GUIDE = 30;
    public static final int IAI_VICTORY_SEAT = 39;
    public static final int IAI_VICTORY = 46;

    /** Idle blade maintenance while sheathed and undisturbed. */
    public static final int STATE_MAINTENANCE = 80;
    /**
     * Maintenance tick marks: the draw sound plays at MAINTENANCE_DRAW, the blade is in hand from
     * CLEAR up to SEAT, and the sheathe sound plays at GUIDE. An interruption before STOW is
     * blended out on the client, and MAINTENANCE both ends the routine and caps the synced clock.
     */
    public static final int MAINTENANCE_CLOTH = 12;
    public static final int MAINTENANCE_DRAW = 18;
    public static final int MAINTENANCE_CLEAR = 26;
    public static final int MAINTENANCE_WIPE = 34;
    public static final int MAINTENANCE_RETURN = 62;
    public static final int MAINTENANCE_GUIDE = 68;
    public static final int MAINTENANCE_SEAT = 76;
    public static final int MAINTENANCE_STOW = 86;
    public static final int MAINTENANCE = 96;
    /** Work goes this much faster than the base pace. */
    public static final float WORK_PACE = 1.5F;

    /**
     * The drawn flag turns on at tick DRAW_CLEAR (5) of a 10-tick draw and off at tick
     * SHEATHE_SEAT (8) of a 12-tick sheathe, so the blade stays visible until it seats.
     */
    public static final int DRAW = 10;
    public static final int DRAW_CLEAR = 5;
    public static final int SHEATHE = 12;
    public static final int SHEATHE_SEAT = 8;
    public static final int CUT = 8;
    public static final int RETURN_CUT = 8;
    public static final int STEP = 11;
    /**
     * The stance lasts 34 ticks. From tick 26 (IAI_STANCE - IAI_LOCK) the android stops turning,
     * stops recruiting gunners, and acceptSparkCharge still accepts only on tick 26 itself.
     */
    public static final int IAI_STANCE = 34;
    public static final int IAI_LOCK = 8;
    public static final int IAI_FLASH = 6;
    /**
     * The flash travels for IAI_DASH ticks, cuts on tick 4 and switches to zanshin on tick 6.
     * Zanshin releases the marked cuts at tick 24, hides the great blade at 33 and ends at 36.
     */
    public static final int IAI_DASH = 3;
    public static final int IAI_ZANSHIN = 36;
    public static final int IAI_RELEASE = 24;
    public static final int IAI_SHEATHE_GUIDE = 27;
    public static final int IAI_SHEATHE_SEAT = 33;
    /**
     * IAI_RANGE caps the dash span and is the distance at which the blade is drawn. A stance only
     * starts within IAI_START_RANGE, and the planned dash overshoots the target by IAI_OVERRUN.
     */
    public static final double IAI_RANGE = 16.0;
    private static final double IAI_START_RANGE = 14.0;
    public static final double IAI_RADIUS = 0.9;
    static final double IAI_OVERRUN = 2.2;
    public static final double CUT_REACH = 3.3;
    public static final double STEP_REACH = 3.2;
    /**
     * A step starts when the target is 3.5 to 10 blocks away and stops 2 blocks short of it,
     * covering the distance over STEP_TRAVEL_TICKS ticks.
     */
    private static final double STEP_START_RANGE = 10.0;
    private static final double STEP_STOP_DISTANCE = 2.0;
    private static final int STEP_TRAVEL_TICKS = 3;
    static final float CUT_DAMAGE = 6.0F;
    static final float RETURN_DAMAGE = 5.0F;
    static final float STEP_DAMAGE = 7.0F;
    static final float IAI_PASS_DAMAGE = 4.0F;
    static final float IAI_DAMAGE = 16.0F;
    /**
     * Costs passed to spend() before a cut, step or Iai stance may start; if spend refuses, the
     * move is skipped that tick.
     */
    static final int COST_CUT = 60;
    static final int COST_STEP = 150;
    static final int COST_IAI = 360;
    /**
     * Ticks of calm with a drawn blade and no target before the sheathe state starts.
     */
    static final int SHEATHE_DELAY = 50;

    private static final EntityDataAccessor<Boolean> DRAWN =
            SynchedEntityData.defineId(KatanaAndroid.class, EntityDataSerializers.BOOLEAN);
    /** Set once the Iai release has happened and the blade returns. */
    private static final EntityDataAccessor<Boolean> IAI_RETURNING =
            SynchedEntityData.defineId(KatanaAndroid.class, EntityDataSerializers.BOOLEAN);
    /** Game time the maintenance started, so every observer derives the same clock. */
    private static final EntityDataAccessor<Long> MAINTENANCE_START =
            SynchedEntityData.defineId(KatanaAndroid.class, EntityDataSerializers.LONG);
    /**
     * The dash endpoints are stored as float offsets from this block corner. This keeps the floats
     * small far from the world origin, where full coordinates would lose precision.
     */
    private static final EntityDataAccessor<BlockPos> FX_ORIGIN =
            SynchedEntityData.defineId(KatanaAndroid.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> PATH_FROM =
            SynchedEntityData.defineId(KatanaAndroid.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> PATH_TO =
            SynchedEntityData.defineId(KatanaAndroid.class, EntityDataSerializers.VECTOR3);

    /**
     * Entity ids hit by the current Iai pass. cutAlong fills it, skipping duplicates, and
     * releaseCuts hits each one again and then clears it.
     */
    private final List<Integer> marked = new ArrayList<>();
    private int calm;
    /**
     * First maintenance attempt comes 240 to 480 ticks after spawn (20 × 12..24).
     */
    private int nextMaintenance = 20 * (12 + random.nextInt(13));
    /**
     * inspectionCiel is held while a gunner inspects during maintenance. crossCiel lasts only
     * through the stance, and sparkCharger only through stance, flash and zanshin; tick() clears
     * each outside those states.
     */
    private GunnerAndroid inspectionCiel;
    private GunnerAndroid crossCiel;
    private SparkAndroid sparkCharger;
    /**
     * victoryPending is set by kills during a cut or step and turned into a salute by tick().
     * iaiKilledOpponent is set by kills during flash or zanshin and read at the Iai release.
     */
    private boolean victoryPending;
    private boolean iaiKilledOpponent;
    /**
     * Client-only bookkeeping, written in onSyncedDataUpdated when the synced state changes. The
     * server never updates these.
     */
    private int clientIaiReturnStart;
    private int clientLastState;
    private int clientReturnState;
    private int clientReturnStart;
    private float clientReturnFrom;
    private int clientMaintenanceExitStart;
    /**
     * A negative value means no maintenance exit blend is pending.
     */
    private float clientMaintenanceExitTime = -1F;

    public KatanaAndroid(EntityType<? extends KatanaAndroid> type, Level level) {
        super(type, level);
    }

    /**
     * Identity check, so only the SparkAndroid instance that charged this stance matches.
     */
    boolean sparkChargedBy(SparkAndroid android) {
        return sparkCharger == android;
    }

    /** Accepts one spark charge during the Iai stance, before the lock. */
    boolean acceptSparkCharge(SparkAndroid sparkCharger) {
        // Only the first charger is taken. The android must also be alive, active and in the
        // stance no later than tick 26, before the lock.
        if (this.sparkCharger == null && isAlive() && active() && state() == STATE_IAI_STANCE
                && stateTicks <= IAI_STANCE - IAI_LOCK) {
            this.sparkCharger = sparkCharger;
            return true;
        }
        return false;
    }

    /** Guard gunners of the same owner within range and in sight, nearest first. */
    private List<GunnerAndroid> nearbyGunners(ServerLevel level, int range) {
        // A non-guard or ownerless android gets an empty list. The cubic box search is narrowed to
        // a true radius by the squared-distance check.
        if (!isGuard() || owner() == null) return List.of();
        List<GunnerAndroid> gunners = level.getEntitiesOfClass(GunnerAndroid.class, getBoundingBox().inflate(range),
                ciel -> ciel.isGuard() && owner().equals(ciel.owner()) && distanceToSqr(ciel) <= range * range
                        && hasLineOfSight(ciel));
        gunners.sort(Comparator.comparingDouble(ciel -> distanceToSqr(ciel)));
        return gunners;
    }

    /**
     * Extends the base android attributes with this kind's health, armour, speed and knockback
     * resistance.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return RuinAndroid.createAttributes()
                .add(Attributes.MAX_HEALTH, 34.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4);
    }

    private static final Identifier WORK_SPEED_ID =
            Singulo.id("katana_work_speed");

    /**
     * Divides a work cost by 1.5 and rounds, never below 1: a cost of 60 gives 40 ticks, and a
     * cost of 0 or 1 gives 1.
     */
    @Override
    public int workTicks(int cost) {
        return Math.max(1, Math.round(cost / WORK_PACE));
    }

    /**
     * MAINTENANCE_START defaults to -1, which makes clientMaintenanceClock fall back to the
     * ordinary state clock. The path vectors start at zero offsets from BlockPos.ZERO.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DRAWN, false);
        builder.define(IAI_RETURNING, false);
        builder.define(MAINTENANCE_START, -1L);
        builder.define(FX_ORIGIN, BlockPos.ZERO);
        builder.define(PATH_FROM, new Vector3f());
        builder.define(PATH_TO, new Vector3f());
    }

    @Override
    public AndroidKind kind() {
        return AndroidKind.KATANA;
    }

    @Override
    public boolean builtInPack() {
        return true;
    }

    @Override
    public int builtInBatteries() {
        return 1;
    }

    @Override
    public int accent() {
        return ACCENT;
    }

    @Override
    protected void registerCombat() {
        goalSelector.addGoal(2, new CombatGoal());
    }

    /**
     * During flash and zanshin the reach is widened to 18, beyond the 16-block dash range. Other
     * combat states use cut reach plus 0.9 (4.2), and non-combat states use 0.
     */
    @Override
    protected double moveReach() {
        int s = state();
        if (s == STATE_IAI_VICTORY) return 1.25;
        if (s == STATE_IAI_FLASH || s == STATE_IAI_ZANSHIN) return 18.0;
        return combat(s) ? CUT_REACH + 0.9 : 0.0;
    }

    /**
     * True for draw, sheathe, cut, return cut, step and the three Iai states. Idle (0), both
     * salutes and maintenance are excluded.
     */
    static boolean combat(int state) {
        return state >= STATE_DRAW && state <= STATE_IAI_ZANSHIN;
    }

    @Override
    boolean canHit(LivingEntity target) {
        // Other states add no sight requirement, so Iai pass and release damage reach targets
        // behind cover.
        if (!super.canHit(target)) return false;
        return switch (state()) {
            // Melee cuts need a clear line to the target.
            case STATE_CUT, STATE_RETURN_CUT, STATE_STEP -> hasLineOfSight(target);
            default -> true;
        };
    }

    /** True while the katana is out of the scabbard. */
    public boolean bladeInHand(float partialTick) {
        float t = stateTime(partialTick);
        return switch (state()) {
            case STATE_DRAW -> t >= DRAW_CLEAR;
            case STATE_SHEATHE -> t < SHEATHE_SEAT;
            case STATE_IAI_STANCE, STATE_IAI_FLASH, STATE_IAI_ZANSHIN -> true;
            case STATE_MAINTENANCE -> t >= MAINTENANCE_CLEAR && t < MAINTENANCE_SEAT;
            default -> entityData.get(DRAWN) && !weaponStowed();
        };
    }

    /** True while the long Iai blade is shown. */
    public boolean greatBladeInHand(float partialTick) {
        float t = level().isClientSide() ? stateTime(partialTick) : stateTicks + partialTick;
        return switch (state()) {
            case STATE_IAI_FLASH -> true;
            case STATE_IAI_ZANSHIN -> t < IAI_SHEATHE_SEAT;
            case STATE_IAI_VICTORY -> t < IAI_VICTORY_SEAT;
            default -> false;
        };
    }

    public boolean drawn() {
        return entityData.get(DRAWN);
    }

    /** Victory salute clock, or -1 when not saluting. */
    public float victoryTime(float partialTick) {
        // The final argument is the blend length in ticks after a cut-short salute: 4 here and 8
        // for the Iai salute.
        return saluteTime(STATE_VICTORY, VICTORY, 4, partialTick);
    }

    /** Iai victory salute clock, or -1 when not saluting. */
    public float iaiVictoryTime(float partialTick) {
        return saluteTime(STATE_IAI_VICTORY, IAI_VICTORY, 8, partialTick);
    }

    /** Maintenance clock, or -1 outside maintenance. */
    public float maintenanceTime(float partialTick) {
        return state() == STATE_MAINTENANCE && isAlive() ? stateTime(partialTick) : -1F;
    }

    /**
     * Returns the maintenance clock frozen when maintenance was interrupted, for as long as the
     * exit blend is running.
     */
    public float maintenanceExitTime(float partialTick) {
        return maintenanceExitProgress(partialTick) >= 0F ? clientMaintenanceExitTime : -1F;
    }

    /** Progress of the blend out of an interrupted maintenance, or -1. */
    public float maintenanceExitProgress(float partialTick) {
        int state = state();
        float t = tickCount - clientMaintenanceExitStart + partialTick;
        return clientMaintenanceExitTime < 0F || t >= 5F
                || !active() || !isAlive() || isWorking() || (state != 0
                        && state != STATE_DRAW && state != STATE_CUT
                        && state != STATE_RETURN_CUT && state != STATE_STEP) ? -1F
                : t / 5F;
    }

    /** Runs the salute clock, or blends to its end after the salute was cut short. */
    private float saluteTime(int state, int restFrom, int rest, float partialTick) {
        int current = state();
        if (current == state) return isAlive() ? stateTime(partialTick) : -1F;
        float t = tickCount - clientReturnStart + partialTick;
        if (clientReturnState != state || clientReturnFrom >= restFrom
                || t >= rest || !isAlive() || !drawn() || isWorking()
                || (current != 0 && current != STATE_CUT
                && current != STATE_RETURN_CUT && current != STATE_STEP)) {
            return -1F;
        }
        return Mth.lerp(t / rest, clientReturnFrom, restFrom);
    }

    /**
     * Maintenance uses its own clock on both sides: raw stateTicks on the server, and on the
     * client the synced start time, so late observers still agree.
     */
    @Override
    public float stateTime(float partialTick) {
        float t = super.stateTime(partialTick);
        if (state() == STATE_MAINTENANCE) {
            if (!level().isClientSide()) return stateTicks + partialTick;
            return clientMaintenanceClock(partialTick);
        }
        if (level().isClientSide() && state() == STATE_IAI_ZANSHIN) {
            // Hold before the release until the server marks the return.
            return Math.min(t, entityData.get(IAI_RETURNING)
                    ? IAI_RELEASE + (tickCount - clientIaiReturnStart) + partialTick
                    : Math.nextDown((float) IAI_RELEASE));
        }
        return t;
    }

    /**
     * Measures game time since the synced start and clamps it to 0..96. It uses the base clock
     * when no start was recorded (-1).
     */
    private float clientMaintenanceClock(float partialTick) {
        long started = entityData.get(MAINTENANCE_START);
        return started < 0 ? super.stateTime(partialTick)
                : Mth.clamp(level().getGameTime() - started + partialTick, 0F, MAINTENANCE);
    }

    protected void setIaiReturning(boolean returning) {
        entityData.set(IAI_RETURNING, returning);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Stamps the client tick at which the server's release signal arrived; stateTime counts
        // the post-release zanshin from here.
        if (level().isClientSide() && IAI_RETURNING.equals(key) && entityData.get(IAI_RETURNING)) {
            clientIaiReturnStart = tickCount;
        }
        int state = state();
        if (level().isClientSide() && state != clientLastState) {
            if (clientLastState == STATE_MAINTENANCE) {
                float t = clientMaintenanceClock(0F);
                // Only an exit before tick 86 (STOW) is blended; later in the routine the blade is
                // already put away.
                clientMaintenanceExitTime = t < MAINTENANCE_STOW ? t : -1F;
                clientMaintenanceExitStart = tickCount;
            }
            // Work out where the interrupted salute's return should start.
            if (saluting(clientLastState)) {
                // Maps the interrupted victory salute onto a point of its return half. In the grip
                // phase t = 3 gives lerp(0.5, 40, 32) = 36, and in the raise phase t = 9.5 gives
                // lerp(3.5/7, 32, 23) = 27.5. The Iai salute uses its clock directly.
                float t = stateTime(0F);
                if (clientLastState == STATE_IAI_VICTORY) clientReturnFrom = t;
                else if (t < VICTORY_GRIP) clientReturnFrom = Mth.lerp(t / VICTORY_GRIP, VICTORY, VICTORY_SEAT);
                else if (t < VICTORY_RAISE) clientReturnFrom = Mth.lerp((t - VICTORY_GRIP) / (VICTORY_RAISE - VICTORY_GRIP), VICTORY_SEAT, VICTORY_RETURN);
                else clientReturnFrom = Mth.clamp(t, VICTORY_RETURN, VICTORY);
                clientReturnState = clientLastState;
                clientReturnStart = tickCount;
            }
            clientLastState = state;
        }
        super.onSyncedDataUpdated(key);
    }

    private void setDrawn(boolean drawn) {
        entityData.set(DRAWN, drawn);
    }

    /** 0..1 whole-body surge used by the client during the Iai. */
    public float surge(float partialTick) {
        float t = stateTime(partialTick);
        return switch (state()) {
            case STATE_IAI_STANCE -> Mth.clamp((t - 3) / 31F, 0F, 1F);
            case STATE_IAI_FLASH -> 1F;
            case STATE_IAI_ZANSHIN -> 1F - Mth.clamp((t - IAI_RELEASE) / 12F, 0F, 1F);
            case STATE_IAI_VICTORY -> 1F - Mth.clamp(t / 12F, 0F, 1F);
            default -> 0F;
        };
    }

    private Vec3 fxOrigin() {
        return Vec3.atLowerCornerOf(entityData.get(FX_ORIGIN));
    }

    /** Start of the last Iai dash. */
    public Vec3 pathFrom() { return fxOrigin().add(new Vec3(entityData.get(PATH_FROM))); }

    /** End of the last Iai dash. */
    public Vec3 pathTo() { return fxOrigin().add(new Vec3(entityData.get(PATH_TO))); }

    /**
     * Splits the path into a block corner and float offsets. A start at (100.7, 64, -3.2) gives
     * origin (100, 64, -4) and offset (0.7, 0, 0.8).
     */
    private void setPath(Vec3 from, Vec3 to) {
        BlockPos origin = BlockPos.containing(from);
        entityData.set(FX_ORIGIN, origin);
        Vec3 base = Vec3.atLowerCornerOf(origin);
        entityData.set(PATH_FROM, from.subtract(base).toVector3f());
        entityData.set(PATH_TO, to.subtract(base).toVector3f());
    }

    /**
     * The Iai advance: straight ahead past the opponent, stopped early by a
     * wall checked at two heights.
     */
    public Vec3 planDash(ServerLevel level, LivingEntity target) {
        Vec3 from = position();
        Vec3 forward = Vec3.directionFromRotation(0, yBodyRot);
        double span = Math.min(IAI_RANGE,
                Math.max(3.0, from.multiply(1, 0, 1).distanceTo(target.position().multiply(1, 0, 1)) + IAI_OVERRUN));
        double allowed = span;
        for (double lift : new double[] {0.3, 1.2}) {
            Vec3 eye = from.add(0, lift, 0);
            HitResult hit = level.clip(new ClipContext(eye, eye.add(forward.scale(span + 0.4)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() != HitResult.Type.MISS)
                allowed = Math.min(allowed, Math.max(0.0, hit.getLocation().distanceTo(eye) - 0.5));
        }
        Vec3 to = from.add(forward.scale(allowed));
        setPath(from, to);
        return to;
    }

    /** Cuts and marks every target along the dash path; returns how many were hit. */
    public int cutAlong(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 a = from.add(0, 0.9, 0), b = to.add(0, 0.9, 0);
        int hits = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(a, b).inflate(IAI_RADIUS + 0.6), this::canHit)) {
            AABB box = e.getBoundingBox().inflate(IAI_RADIUS);
            if (box.contains(a) || box.clip(a, b).isPresent()) {
                // Each target is marked once; the mark is cut again on release.
                if (marked.contains(e.getId())) continue;
                marked.add(e.getId());
                e.invulnerableTime = 0;
                e.hurtOrSimulate(damageSources().mobAttack(this), IAI_PASS_DAMAGE);
                hits++;
            }
        }
        if (sparkCharger != null) {
            // Spark trail along the path when charged.
            int spans = Mth.clamp((int) (a.distanceTo(b) * 2), 1, 32);
            for (int i = 0; i <= spans; i++) {
                Vec3 point = a.lerp(b, i / (double) spans);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        point.x, point.y, point.z, 2, 0.12, 0.2, 0.12, 0.15);
            }
        }
        return hits;
    }

    /** The release: every marked target still alive and in range takes the Iai hit. */
    public int releaseCuts(ServerLevel level) {
        int hits = 0;
        for (int id : marked) {
            if (level.getEntity(id) instanceof LivingEntity e && e.isAlive() && e.distanceToSqr(this) < 24 * 24) {
                e.invulnerableTime = 0;
                if (e.hurtOrSimulate(damageSources().mobAttack(this), sparkCharger != null ? IAI_DAMAGE + SparkAndroid.BLADE_BONUS : IAI_DAMAGE)) hits++;
                Vec3 at = e.getBoundingBox().getCenter();
                if (sparkCharger != null) level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        at.x, at.y, at.z, 24, 0.35, 0.6, 0.35, 0.6);
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 2, 0.3, 0.3, 0.3, 0);
                level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 14, 0.35, 0.5, 0.35, 0.4);
                sparks(level, at, 16, 0.45);
            }
        }
        marked.clear();
        return hits;
    }

    public int markedCount() {
        return marked.size();
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity target, DamageSource source) {
        int state = state();
        // Kills by itself or with the blade sheathed leave both flags alone. A kill in the stance,
        // draw or other states sets neither flag.
        if (target == this || !drawn()) return super.killedEntity(level, target, source);
        if (state == STATE_IAI_FLASH || state == STATE_IAI_ZANSHIN) {
            iaiKilledOpponent = true;
        } else if (state == STATE_CUT || state == STATE_RETURN_CUT || state == STATE_STEP) {
            victoryPending = true;
        }
        return super.killedEntity(level, target, source);
    }

    private static boolean saluting(int state) {
        return state == STATE_VICTORY || state == STATE_IAI_VICTORY;
    }

    /**
     * Guards look for anything guardTargets accepts, and others look only for players. The search
     * covers follow range horizontally and 4 blocks vertically.
     */
    private boolean anotherOpponent(ServerLevel level) {
        double reach = getAttributeValue(Attributes.FOLLOW_RANGE);
        TargetingConditions conditions = TargetingConditions.forCombat().range(reach)
                .selector((entity, serverLevel) -> isGuard()
                        ? guardTargets(entity) : entity instanceof Player);
        return level.getNearestEntity(LivingEntity.class, conditions, this,
                getX(), getY(), getZ(), getBoundingBox().inflate(reach, 4, reach)) != null;
    }

    private void tickMaintenance(ServerLevel level, boolean targeted) {
        int state = state();
        // The inspection ends once maintenance is over, the gunner is no longer idle, its gesture
        // changes, or it is more than 4 blocks away (16 squared).
        if (inspectionCiel != null && (state != STATE_MAINTENANCE
                || !inspectionCiel.idleForInspection()
                || inspectionCiel.gesture() != GunnerAndroid.GESTURE_INSPECT
                || distanceToSqr(inspectionCiel) > 16)) {
            endInspection(false);
        }
        // Maintenance needs a fully idle, sheathed, standing android that has not moved since the
        // last tick (under 0.01 squared). A gesture is tolerated only while an inspection holds
        // it.
        boolean quiet = (state == 0 || state == STATE_MAINTENANCE) && !targeted && !drawn()
                && isAlive() && !isNoAi() && active()
                && !isWorking() && !napping() && (gesture() == 0 || inspectionCiel != null) && !life.busy()
                && onGround() && !isPassenger() && !isInWater() && !isInLava() && hurtTime == 0
                && getNavigation().isDone()
                && position().distanceToSqr(xo, yo, zo) < 1e-4;
        if (!quiet) {
            // Any disturbance pushes the next attempt at least 40 ticks out. An ongoing
            // maintenance is ended, and a live target counts as a restoring interruption.
            nextMaintenance = Math.max(nextMaintenance, tickCount + 40);
            if (state == STATE_MAINTENANCE) endMaintenance(targeted);
        } else if (state == STATE_MAINTENANCE) {
            if (stateTicks == MAINTENANCE_DRAW) sound("katana_draw", 0.25F, 0.9F);
            if (stateTicks == MAINTENANCE_GUIDE) sound("katana_sheathe", 0.25F, 1.0F);
            if (stateTicks >= MAINTENANCE) endMaintenance(false);
        } else if (tickCount >= nextMaintenance) {
            // The next attempt is scheduled after the 96-tick routine plus 700 to 1200 ticks.
            nextMaintenance = tickCount + MAINTENANCE + 20 * (35 + random.nextInt(26));
            entityData.set(MAINTENANCE_START, level.getGameTime());
            setState(STATE_MAINTENANCE);
            // An inspection is only offered within 12 blocks of the home position. Without a home,
            // maintenance runs alone.
            if (home() == null || !home().closerToCenterThan(position(), 12.0)) return;
            // Invite the nearest idle gunner to inspect.
            for (GunnerAndroid ciel : nearbyGunners(level, 4)) {
                if (ciel.gesture() == 0 && ciel.idleForInspection()) {
                    inspectionCiel = ciel;
                    gesture(22, null, 99);
                    ciel.gesture(GunnerAndroid.GESTURE_INSPECT, this, 99);
                    break;
                }
            }
        }
    }

    /**
     * A restoring interruption between ticks 26 and 68 leaves the blade drawn, since it is already
     * out of the scabbard. Only a run that reached tick 96 without interruption counts as a
     * completed inspection.
     */
    private void endMaintenance(boolean restored) {
        endInspection(!restored && stateTicks >= MAINTENANCE);
        if (restored && active() && !isWorking()
                && stateTicks >= MAINTENANCE_CLEAR && stateTicks < MAINTENANCE_GUIDE) {
            setDrawn(true);
        }
        setState(0);
    }

    /**
     * The field is cleared before the gestures change. A completed inspection gives both sides
     * gesture 2 aimed at each other, and any other ending gives 0. A gesture that has already
     * changed is left untouched.
     */
    private void endInspection(boolean completed) {
        if (inspectionCiel == null) return;
        GunnerAndroid ciel = inspectionCiel;
        inspectionCiel = null;
        // Only clear gestures still held for this inspection.
        if (ciel.gesture() == GunnerAndroid.GESTURE_INSPECT) {
            ciel.gesture(completed ? 2 : 0, completed ? this : null);
        }
        if (gesture() == 22) {
            gesture(completed ? 2 : 0, completed ? ciel : null);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        int state = state();
        // Iai helpers only last as long as the Iai states.
        if (state != STATE_IAI_STANCE) crossCiel = null;
        if (sparkCharger != null && state != STATE_IAI_STANCE
                && state != STATE_IAI_FLASH && state != STATE_IAI_ZANSHIN) sparkCharger = null;
        LivingEntity target = getTarget();
        boolean targeted = target != null && target.isAlive();
        // A pending victory is dropped by a live target, sheathing, inactivity, work or a
        // non-combat state. It becomes a salute only once the state is back to idle and no other
        // opponent is near.
        if (victoryPending) {
            if (targeted || !isAlive() || !drawn() || !active() || isWorking()
                    || (state != 0 && !combat(state))) {
                victoryPending = false;
            } else if (state == 0) {
                victoryPending = false;
                if (!anotherOpponent(level)) {
                    getNavigation().stop();
                    setState(STATE_VICTORY);
                    state = STATE_VICTORY;
                }
            }
        }
        if (saluting(state)) {
            calm = 0;
            int rest = state == STATE_IAI_VICTORY ? IAI_VICTORY : VICTORY;
            int sheathe = state == STATE_IAI_VICTORY ? IAI_VICTORY_SEAT : VICTORY_SEAT;
            // A salute ends at its full length or when a target, death, inactivity or work
            // interrupts it.
            if (targeted || !isAlive() || !active() || isWorking() || stateTicks >= rest) {
                setState(0);
            } else if (stateTicks == sheathe - 8) {
                sound("katana_sheathe", 0.4F, 1.0F);
            }
        } else if (drawn() && !targeted && !combat(state)) {
            // When not idle or not active, the drawn flag is cleared at once with no sheathe
            // animation.
            if (state == 0 && active()) {
                // Sheathe after a calm spell with nothing to fight.
                if (++calm >= SHEATHE_DELAY && gesture() == 0) { // ≈2.5s
                    setState(STATE_SHEATHE);
                    sound("katana_sheathe", 0.6F, 1.0F);
                    calm = 0;
                }
            } else {
                // Busy or inactive: put the blade away at once.
                setDrawn(false);
                calm = 0;
            }
        } else {
            calm = 0;
        }
        if (state == STATE_SHEATHE) {
            if (stateTicks == SHEATHE_SEAT) setDrawn(false); // blade seats in the scabbard
            if (stateTicks >= SHEATHE) setState(0);
        }
        tickMaintenance(level, targeted);
        // Move faster while working.
        AttributeInstance movement = getAttribute(Attributes.MOVEMENT_SPEED);
        boolean fast = isWorking();
        // The modifier is only added or removed when the working state changes, adding 50% of base
        // speed as a transient modifier.
        if (movement != null && fast != movement.hasModifier(WORK_SPEED_ID)) {
            if (fast) movement.addTransientModifier(new AttributeModifier(WORK_SPEED_ID, 0.5,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            else movement.removeModifier(WORK_SPEED_ID);
        }
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        AABB box = super.getBoundingBoxForCulling();
        int state = state();
        // During flash, zanshin and the first 10 ticks of the Iai salute, the culling box is grown
        // to cover the whole dash path so its trail isn't culled.
        if (state == STATE_IAI_FLASH || state == STATE_IAI_ZANSHIN
                || (state == STATE_IAI_VICTORY && stateTime(0F) < 10F))
            box = box.minmax(new AABB(pathFrom(), pathTo()).inflate(1.5));
        return box;
    }

    /**
     * Holds move, look and jump control for the whole fight. nextMove, nextIai and cutCooldown are
     * counted down only in approach().
     */
    private final class CombatGoal extends Goal {
        private int nextMove = 20;
        private int nextIai = 90;
        private int cutCooldown;
        private boolean combo;
        private Vec3 dashTo = Vec3.ZERO;

        CombatGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            // Salutes keep the goal running without a target, so its tick can stop navigation and
            // watch for a new target.
            return active() && (saluting(state()) || target != null && target.isAlive());
        }

        @Override
        public boolean canContinueToUse() {
            // Lets a combat state that has started, other than the sheathe, continue after the
            // target is lost.
            return canUse() || combat(state()) && state() != STATE_SHEATHE && active();
        }

        @Override
        public void stop() {
            int state = state();
            if (active() && (saluting(state)
                    || combat(state) && state != STATE_SHEATHE)) {
                // An Iai cut short during flash or zanshin still delivers its release, which also
                // empties marked.
                if ((state == STATE_IAI_ZANSHIN || state == STATE_IAI_FLASH)
                        && level() instanceof ServerLevel level) releaseCuts(level);
                setState(0);
            }
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // Order matters: maintenance and salutes give way to a live target first. Draw,
            // sheathe, flash and zanshin then run on their own timers before the target check.
            if (!(KatanaAndroid.this.level() instanceof ServerLevel level) || !active()) return;
            LivingEntity target = getTarget();
            int state = state();
            if (state == STATE_MAINTENANCE && target != null && target.isAlive()) {
                endMaintenance(true);
                state = 0;
            }
            if (saluting(state)) {
                getNavigation().stop();
                if (target == null || !target.isAlive()) return;
                // A live target interrupts the salute.
                setState(0);
                state = 0;
            }
            if (state == STATE_DRAW) {
                if (target != null && target.isAlive()) getLookControl().setLookAt(target, 30.0f, 30.0f);
                // nextMove is capped at 6, so a step can follow soon after the draw.
                if (stateTicks == DRAW_CLEAR) setDrawn(true);
                if (stateTicks >= DRAW) {
                    setState(0);
                    nextMove = Math.min(nextMove, 6);
                }
                return;
            }
            if (state == STATE_SHEATHE) return;
            // Flash and zanshin run to the end regardless of the target.
            if (state == STATE_IAI_FLASH || state == STATE_IAI_ZANSHIN) {
                iai(level, state);
                return;
            }
            if (target == null || !target.isAlive()) {
                // Without a target, a combat state is abandoned after 12 ticks.
                if (combat(state) && KatanaAndroid.this.stateTicks > 12) setState(0);
                return;
            }
            double gap = distanceTo(target);
            switch (state) {
                case STATE_CUT -> {
                    hold(target);
                    if (KatanaAndroid.this.stateTicks == 3) {
                        sweep(CUT_REACH, 140, CUT_DAMAGE, 0.35);
                        sound("katana_swing", 0.9F, 1.0F);
                    }
                    if (KatanaAndroid.this.stateTicks >= CUT) {
                        // At tick 8 the planned combo chains into the return cut if the target is
                        // still within 3.6 blocks and the cost is paid. Otherwise the cut ends
                        // with a 14-tick cooldown.
                        if (combo && distanceTo(target) < CUT_REACH + 0.3 && spend(COST_CUT)) {
                            combo = false;
                            setState(STATE_RETURN_CUT);
                        } else {
                            setState(0);
                            cutCooldown = 14;
                        }
                    }
                }
                case STATE_RETURN_CUT -> {
                    hold(target);
                    if (KatanaAndroid.this.stateTicks == 3) {
                        sweep(CUT_REACH, 150, RETURN_DAMAGE, 0.5);
                        sound("katana_swing", 0.9F, 1.15F);
                    }
                    if (KatanaAndroid.this.stateTicks >= RETURN_CUT) {
                        setState(0);
                        cutCooldown = 20;
                    }
                }
                case STATE_STEP -> {
                    getNavigation().stop();
                    // ticksLeft is 4 - stateTicks, so each travel tick covers an even share of the
                    // remaining distance, and the last travel tick closes it.
                    if (KatanaAndroid.this.stateTicks <= STEP_TRAVEL_TICKS) {
                        advanceDash(STEP_TRAVEL_TICKS - KatanaAndroid.this.stateTicks + 1);
                    }
                    if (KatanaAndroid.this.stateTicks == STEP_TRAVEL_TICKS + 1) {
                        // stop the slide and swing
                        setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
                        sweep(STEP_REACH, 110, STEP_DAMAGE, 0.6);
                        Vec3 face = Vec3.directionFromRotation(0, yBodyRot);
                        sparks(level, position().add(face.scale(1.5)).add(0, 1.0, 0), 8, 0.3);
                    }
                    // After the swing the step holds 7 more ticks, then waits 30 to 49 ticks
                    // before the next move.
                    if (KatanaAndroid.this.stateTicks >= STEP_TRAVEL_TICKS + 8) {
                        finish(30 + random.nextInt(20));
                    }
                }
                case STATE_IAI_STANCE -> {
                    if (KatanaAndroid.this.stateTicks == 1 || KatanaAndroid.this.stateTicks % 5 == 0) {
                        // Until the lock, on tick 1 and every 5th tick, a new gunner is sought
                        // whenever the current one isn't covering this android.
                        if (KatanaAndroid.this.stateTicks < IAI_STANCE - IAI_LOCK
                                && (crossCiel == null || !crossCiel.covering(KatanaAndroid.this))) {
                            crossCiel = null;
                            for (GunnerAndroid ciel : nearbyGunners(level, 24)) {
                                if (ciel.prepareCross(level, KatanaAndroid.this, target)) {
                                    crossCiel = ciel;
                                    break;
                                }
                            }
                        }
                    }
                    // Track the target until the lock, then stand still.
                    if (KatanaAndroid.this.stateTicks < IAI_STANCE - IAI_LOCK) hold(target);
                    else getNavigation().stop();
                    if (KatanaAndroid.this.stateTicks > 4 && KatanaAndroid.this.stateTicks % 3 == 0) {
                        sparks(level, position().add(0, 0.2 + random.nextDouble() * 1.3, 0), 2, 0.35);
                    }
                    // At tick 34 the dash is planned and the return flag is reset, so the client
                    // holds zanshin again until this Iai's release.
                    if (KatanaAndroid.this.stateTicks >= IAI_STANCE) {
                        dashTo = planDash(level, target);
                        iaiKilledOpponent = false;
                        setIaiReturning(false);
                        setState(STATE_IAI_FLASH);
                        sound("katana_iai_flash", 1.2F, 1.0F);
                    }
                }
                default -> approach(level, target, gap);
            }
        }

        private void iai(ServerLevel level, int state) {
            getNavigation().stop();
            if (state == STATE_IAI_FLASH) {
                // Read each tick, this is still the start set by planDash.
                Vec3 from = pathFrom();
                if (KatanaAndroid.this.stateTicks <= IAI_DASH) {
                    Vec3 step = advanceDash(IAI_DASH - KatanaAndroid.this.stateTicks + 1);
                    double dashed = step.length();
                    Vec3 heading = step.normalize();
                    for (double t = 0; t < dashed; t += 1.2) {
                        Vec3 point = position().add(heading.scale(t)).add(0, 0.9, 0);
                        sparks(level, point, 2, 0.15);
                    }
                } else {
                    setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
                }
                // At tick 4 the path is reset to the position actually reached, so a dash that
                // fell short cuts and renders only what it covered.
                if (KatanaAndroid.this.stateTicks == IAI_DASH + 1) {
                    setPath(from, position());
                    cutAlong(level, from, position());
                }
                if (KatanaAndroid.this.stateTicks >= IAI_DASH + 3) setState(STATE_IAI_ZANSHIN);
                return;
            }
            if (KatanaAndroid.this.stateTicks == IAI_RELEASE - 20) sound("katana_swing", 0.5F, 1.35F);
            if (KatanaAndroid.this.stateTicks == IAI_RELEASE) {
                sound("katana_iai_release", 1.3F, 1.0F);
                releaseCuts(level);
                LivingEntity target = getTarget();
                // An Iai kill with no live target and no other opponent goes straight into the Iai
                // salute. Only otherwise is the return flag sent to the client.
                if (iaiKilledOpponent && drawn() && !isWorking()
                        && (target == null || !target.isAlive()) && !anotherOpponent(level)) {
                    finishIai(STATE_IAI_VICTORY);
                    return;
                }
                setIaiReturning(true);
            }
            if (KatanaAndroid.this.stateTicks == IAI_RELEASE + 1) sound("katana_sheathe", 0.4F, 1.0F);
            if (KatanaAndroid.this.stateTicks >= IAI_ZANSHIN) {
                finishIai(0);
            }
        }

        /**
         * After any Iai finish the next one waits 220 to 299 ticks, and other moves wait 16.
         */
        private void finishIai(int state) {
            crossCiel = null;
            nextIai = 220 + random.nextInt(80);
            nextMove = 16;
            setState(state);
        }

        private void finish(int nextMove) {
            setState(0);
            this.nextMove = nextMove;
        }

        /**
         * Splits the remaining horizontal distance over the ticks left: 6 blocks with 3 ticks left
         * gives 2 blocks per tick. needsSync pushes the velocity to clients at once.
         */
        private Vec3 advanceDash(int ticksLeft) {
            Vec3 step = dashTo.subtract(position()).multiply(1, 0, 1).scale(1.0 / ticksLeft);
            // level travel: keep any fall, drop any upward motion
            setDeltaMovement(step.x, Math.min(0, getDeltaMovement().y), step.z);
            needsSync = true;
            return step;
        }

        private void hold(LivingEntity target) {
            getNavigation().stop();
            getLookControl().setLookAt(target, 60f, 60f);
            double sx = target.getX() - getX(), sz = target.getZ() - getZ();
            // atan2 gives the math angle from +X, and subtracting 90 turns it into the entity yaw,
            // where 0 faces +Z: a target due +Z gives 90 - 90 = 0.
            float bearing = (float) (Mth.atan2(sz, sx) * Mth.RAD_TO_DEG) - 90f;
            setYRot(bearing);
            yBodyRot = bearing;
            yHeadRot = bearing;
        }

        /**
         * Timers drop by 1 per tick, or 2 under rapidCooldown. Moves are tried in priority order:
         * draw, back off, Iai, step, cut. Navigation is refreshed every 8 ticks or when idle,
         * until within 2.4 blocks and in sight.
         */
        private void approach(ServerLevel level, LivingEntity target, double gap) {
            getLookControl().setLookAt(target, 30f, 30f);
            nextMove--;
            nextIai--;
            cutCooldown--;
            if (rapidCooldown()) {
                nextMove--;
                nextIai--;
                cutCooldown--;
            }
            // Close in until near and in sight.
            boolean caught = hasLineOfSight(target);
            if (gap > 2.4 || !caught) {
                if (KatanaAndroid.this.stateTicks % 8 == 0 || getNavigation().isDone()) getNavigation().moveTo(target, 1.0);
            } else {
                getNavigation().stop();
            }
            if (!caught) return;
            if (!drawn()) {
                // Draw once the target is within Iai range.
                if (gap <= IAI_RANGE) {
                    setState(STATE_DRAW);
                    sound("katana_draw", 0.8F, 1.0F);
                }
            } else if (nextIai <= 0 && nextIai > -60 && gap < 3.0) {
                // Iai is ready but the target is too close: back off first.
                if (KatanaAndroid.this.stateTicks % 6 == 0 || getNavigation().isDone()) {
                    Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
                    Vec3 out = away.lengthSqr() < 1e-4
                            ? Vec3.directionFromRotation(0, yBodyRot + 180) : away.normalize();
                    getNavigation().moveTo(getX() + out.x * 4, getY(), getZ() + out.z * 4, 1.2);
                }
            } else if (nextIai <= 0 && gap <= IAI_START_RANGE && spend(COST_IAI)) {
                start(STATE_IAI_STANCE, "katana_iai_charge", 1.0F);
            } else if (nextMove <= 0 && gap >= 3.5 && gap <= STEP_START_RANGE && spend(COST_STEP)) {
                Vec3 reach = target.position().subtract(position()).multiply(1, 0, 1);
                // Places the step end 2 blocks short of the target, or at the current position
                // when the target is already within 2.
                dashTo = position().add(reach.normalize().scale(Math.max(0, reach.length() - STEP_STOP_DISTANCE)));
                hold(target);
                start(STATE_STEP, "katana_step", 1.0F);
            } else if (gap <= CUT_REACH - 0.2 && cutCooldown <= 0 && spend(COST_CUT)) {
                // Decides at the start whether this cut will try to chain into the return cut
                // (60%).
                combo = random.nextFloat() < 0.6F;
                start(STATE_CUT, null, 1.0F);
            }
        }

        /**
         * Does nothing when the android is inactive. A null sound starts the state silently.
         */
        private void start(int state, String sound, float pitch) {
            if (!active()) return;
            setState(state);
            if (sound != null) KatanaAndroid.this.sound(sound, 0.9F, pitch);
        }
    }

    /**
     * Looks up the sound under the "android." key prefix.
     */
    private void sound(String name, float volume, float pitch) {
        playSound(SinguloSounds.get("android." + name), volume, pitch);
    }

    /** Test hook: draws the blade. */
    public void drawForTest() {
        setDrawn(true);
    }

    /**
     * Test hook: reports whether the entity's id is among the current Iai marks.
     */
    public boolean markedForTest(Entity entity) {
        return marked.contains(entity.getId());
    }
}
