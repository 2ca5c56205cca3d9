package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * HULL REPAIRER — a flying ruin boss. It hovers in a fixed band above its
 * target, orbiting it. Between attacks it rolls a move:
 *
 * <ul>
 *   <li><b>Weld Burst</b> — a 3-shot spread of Horizon bolts.</li>
 *   <li><b>Signal Down</b> — calls Security Drones, capped at {@value #MAX_DRONES} alive.</li>
 *   <li><b>Coil Slam</b> — telegraphs with a ring marker on the ground, then
 *       drops onto it: big damage and a knockback push <i>away</i> from the
 *       impact point.</li>
 *   <li><b>Emergency Repair</b> — hovers in place and heals steadily.</li>
 * </ul>
 *
 * <b>Slam punish:</b> after the drop it lands and stays grounded for a few
 * seconds, taking extra damage. It never rolls the same move twice in a row
 * when another is available, and only repairs below its enrage threshold.
 *
 * <p>Vanilla AI is mostly replaced: the boss sets its own flight each server
 * tick (hover / drop / grounded states). The fight is arena-bounded.</p>
 */
public class HullRepairer extends RuinBoss {
    /**
     * Holds one of the STATE_* values; change it only through setState so that stateTicks restarts
     * with it.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(HullRepairer.class, EntityDataSerializers.INT);
    /** Where a Coil Slam impacts — synced for the charge marker + telegraph. */
    private static final EntityDataAccessor<Vector3fc> SLAM_AT =
            SynchedEntityData.defineId(HullRepairer.class, EntityDataSerializers.VECTOR3);

    /**
     * Any value outside these falls to the default branch in customServerAiStep and behaves as
     * idle.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_WINDUP = 1; // ascend + charge marker (telegraph)
    public static final int STATE_DROP = 2;   // dive onto the marker
    public static final int STATE_GROUNDED = 3; // landed — the slam punish
    public static final int STATE_REPAIR = 4; // hover + self-heal

    public static final float HEALTH = 360.0F;
    /** −17% health in normal mode. */
    public static final float HEALTH_NORMAL = 300.0F;
    /**
     * Hover waypoints are clamped to ARENA - 3 = 11 blocks from home, and summoned drones are
     * homed with this same radius.
     */
    public static final int ARENA = 14;
    public static final int EMERGE_TICKS = 60;
    public static final int DEATH_TICKS = 40;

    /** Fixed engagement window above the player (blocks). */
    static final double HOVER = 3.2;
    /** Orbit radius around the target. */
    static final double ORBIT = 6.0;
    public static final int MAX_DRONES = 4;

    public static final float WELD_DAMAGE = 6.0F;
    public static final float SLAM_DAMAGE = 12.0F;
    public static final double SLAM_RADIUS = 3.5;
    public static final int WINDUP_TICKS = 26;
    /**
     * Upper bound on the dive: impact is forced after 16 ticks even if the marker was not reached.
     */
    public static final int DROP_TICKS = 16;
    /**
     * At 20 ticks per second this is a 2.5 s window in which hurtServer multiplies incoming damage
     * by 1.5.
     */
    public static final int GROUNDED_TICKS = 50;
    public static final int REPAIR_TICKS = 60;
    public static final float GROUNDED_DAMAGE = 1.5F;
    /**
     * Healing lands on stateTicks 5, 10, ..., 60, so an uninterrupted repair heals 12 times: 12%
     * of max health, or 43.2 at 360 max health.
     */
    static final float REPAIR_RATE = 0.01F; // per 5 ticks while repairing
    /**
     * Counts down every AI step in every state. It is set when a repair starts, so the 60 repair
     * ticks are part of these 600.
     */
    static final int REPAIR_COOLDOWN = 600;
    static final int WELD_COLOR = 0xFFA040; // molten orange

    /**
     * Counts down only in the idle branch while there is a live target. Time spent in windup,
     * drop, grounded or repair does not shorten it.
     */
    private int moveCooldown = 40;
    private int stateTicks;
    private int repairCooldown = 300; // not spammy right from the start
    /**
     * -1 matches no move, so the first roll is unrestricted.
     */
    private int lastMove = -1;
    /**
     * Radians. At +0.025 per hovering tick, one full orbit takes about 251 ticks.
     */
    private double orbitAngle;
    /**
     * Stored as UUIDs so the list can be saved. It is pruned each AI step and counted against
     * MAX_DRONES.
     */
    private final List<UUID> drones = new ArrayList<>();

    public HullRepairer(EntityType<? extends HullRepairer> type, Level level) {
        super(type, level, BossEvent.BossBarColor.YELLOW);
        this.xpReward = 400;
        this.moveControl = new FlyingMoveControl(this, 10, true);
        // With gravity off, every vertical motion comes from the move control or from velocity set
        // here, which is why the drop and grounded states set velocity each tick.
        this.setNoGravity(true);
        // Scaled starting health is applied on the server only.
        if (!level.isClientSide()) {
            setEffectiveHealth(health());
        }
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.monster.Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.45)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    public static float health() {
        return (float) BossScaling.baseHealth(BossScaling.hardMode() ? HEALTH : HEALTH_NORMAL);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, STATE_IDLE);
        builder.define(SLAM_AT, new Vector3f());
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        // No goals: the boss drives its own flight in customServerAiStep.
        // Targeting stays, so "who am I fighting" works.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Players are targeted without requiring line of sight.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    public int state() {
        return entityData.get(STATE);
    }

    public List<UUID> drones() {
        // Returns a copy, so callers cannot change the tracked drones.
        return List.copyOf(drones);
    }

    public Vec3 slamAt() {
        Vector3fc v = entityData.get(SLAM_AT);
        return new Vec3(v.x(), v.y(), v.z());
    }

    private void setState(int state) {
        entityData.set(STATE, state);
        stateTicks = 0;
    }

    @Override
    public int emergeDuration() {
        return EMERGE_TICKS;
    }

    @Override
    public int deathDuration() {
        return DEATH_TICKS;
    }

    @Override
    public double spawnHeight() {
        return 1.5;
    }

    @Override
    public int arenaRadius() {
        return ARENA;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** −20% damage in normal mode (all attacks scale). */
    float damageFactor() {
        return BossScaling.hardMode() ? 1.0F : 0.8F;
    }

    @Override
    protected void onEmergeTick(ServerLevel level, int elapsed) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                getX(), getY() + 0.8, getZ(), 4, 0.7, 0.5, 0.7, 0.08);
        if (elapsed == 1) {
            playSound(SoundEvents.BEACON_ACTIVATE, 2.0F, 0.6F);
        }
        // The clank sounds at 15, 30, 45 and 60, with pitch rising from 0.75 to 1.2.
        if (elapsed % 15 == 0) {
            playSound(SoundEvents.ANVIL_USE, 1.0F, 0.6F + elapsed / 100.0F);
        }
    }

    @Override
    protected void onEmerged(ServerLevel level) {
        playSound(SoundEvents.IRON_GOLEM_REPAIR, 2.0F, 0.6F);
        level.sendParticles(ParticleTypes.EXPLOSION,
                getX(), getY() + 0.8, getZ(), 3, 0.5, 0.3, 0.5, 0.0);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);

        // Prune dead/unloaded drones for the cap count.
        drones.removeIf(id -> {
            // A drone that is merely unloaded leaves the list just like a dead one. It then stops
            // counting toward the cap, and recallDrones no longer discards it.
            var e = level.getEntity(id);
            return e == null || !e.isAlive();
        });
        // Incremented before the state handlers run, so the first tick after setState sees 1.
        stateTicks++;

        LivingEntity target = getTarget();
        switch (state()) {
            case STATE_WINDUP -> tickWindup(level, target);
            case STATE_DROP -> tickDrop(level);
            // Zeroing vertical velocity with gravity off holds the boss at its landing height.
            case STATE_GROUNDED -> {
                // Held down on the ground — this is the punish window.
                setDeltaMovement(getDeltaMovement().multiply(0.5, 0.0, 0.5));
                if (tickCount % 6 == 0) {
                    level.sendParticles(ParticleTypes.SMOKE,
                            getX(), getY() + 0.6, getZ(), 4, 0.6, 0.2, 0.6, 0.01);
                }
                if (stateTicks >= GROUNDED_TICKS) {
                    setState(STATE_IDLE);
                    setDeltaMovement(0, 0.4, 0); // pop back up
                }
            }
            case STATE_REPAIR -> tickRepair(level);
            // Covers idle and any unknown state.
            default -> {
                if (target == null || !target.isAlive()) {
                    // No target: drift to a stop.
                    setDeltaMovement(getDeltaMovement().scale(0.8));
                    // Leaves only the switch: repairCooldown still counts down, but moveCooldown
                    // does not.
                    break;
                }
                hover(target);
                // The chosen move sets a fresh moveCooldown, so this fires once per cooldown.
                if (--moveCooldown <= 0) {
                    chooseMove(level, target);
                }
            }
        }
        if (repairCooldown > 0) {
            repairCooldown--;
        }
    }

    /** The engagement window: orbit the target at the fixed hover band. */
    private void hover(LivingEntity target) {
        orbitAngle += 0.025;
        double tx = target.getX() + Math.cos(orbitAngle) * ORBIT;
        double tz = target.getZ() + Math.sin(orbitAngle) * ORBIT;
        // Soft clamp to the arena — leave the footprint and pull back in.
        BlockPos home = home();
        if (home != null) {
            Vec3 c = Vec3.atCenterOf(home);
            Vec3 off = new Vec3(tx - c.x, 0, tz - c.z);
            // Horizontal only: a waypoint 14 blocks from home is pulled in to 11, and height is
            // never clamped. Without a home there is no clamp.
            if (off.length() > ARENA - 3.0) {
                Vec3 clamped = off.normalize().scale(ARENA - 3.0);
                tx = c.x + clamped.x;
                tz = c.z + clamped.z;
            }
        }
        // HOVER is measured from the target's feet.
        getMoveControl().setWantedPosition(tx, target.getY() + HOVER, tz, 1.0);
        getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    private void chooseMove(ServerLevel level, LivingEntity target) {
        List<Integer> options = new ArrayList<>();
        options.add(0); // weld burst
        // Weld Burst is listed twice, so with all four moves available it has a 2 in 5 chance.
        options.add(0); // weighted: it's the bread and butter
        options.add(2); // coil slam
        // Offered only while at most two drones are alive, so a full call of two still fits under
        // MAX_DRONES.
        if (drones.size() + 2 <= MAX_DRONES) {
            options.add(1); // signal down
        }
        // Repair needs both health below the enrage fraction of max health and an expired
        // cooldown.
        boolean canRepair = getHealth() < getMaxHealth() * enrageFraction()
                && repairCooldown <= 0;
        if (canRepair) {
            options.add(3);
        }
        // No same move twice in a row.
        if (options.stream().anyMatch(o -> o != lastMove)) {
            // Weld and slam are always listed, so this always leaves at least one option. A
            // repeated Weld Burst removes both of its entries.
            options.removeIf(o -> o == lastMove);
        }
        int move = options.get(this.random.nextInt(options.size()));
        lastMove = move;
        switch (move) {
            case 0 -> weld(target);
            case 1 -> callDrones(level);
            case 2 -> startSlam(target);
            // Move 3 is Emergency Repair.
            default -> startRepair(level);
        }
    }

    /** Move-1: Weld Burst — a 3-bolt Horizon spread. */
    public void weld(LivingEntity target) {
        moveCooldown = pace(45);
        // Bolts leave at 35% of the body height.
        Vec3 eye = this.position().add(0.0, this.getBbHeight() * 0.35, 0.0);
        Vec3 toTarget = target.getEyePosition().subtract(eye);
        Vec3 dir = toTarget.normalize();
        for (int i = -1; i <= 1; i++) {
            // Rotating about the vertical axis gives -10, 0 and +10 degrees while keeping the
            // aim's pitch.
            Vec3 spread = dir.yRot(i * 10 * Mth.DEG_TO_RAD);
            HorizonBolt bolt = new HorizonBolt(this.level(), this)
                    .style(WELD_COLOR, 0.6F, WELD_DAMAGE * damageFactor());
            bolt.setPos(eye);
            bolt.shoot(spread.x, spread.y, spread.z, 1.2F, 1.0F);
            this.level().addFreshEntity(bolt);
        }
        playSound(SoundEvents.BLAZE_SHOOT, 1.2F, 1.4F);
    }

    /** Move-2: Signal Down — spawn Security Drones while under the cap. */
    public void callDrones(ServerLevel level) {
        moveCooldown = pace(70);
        // At most two drones per call, stopping at the cap. A failed create still uses up one of
        // the two tries.
        for (int i = 0; i < 2 && drones.size() < MAX_DRONES; i++) {
            var drone = SinguloEntities.SECURITY_DRONE.get().create(level, EntitySpawnReason.STRUCTURE);
            if (drone == null) continue;
            double ang = random.nextDouble() * Math.PI * 2;
            drone.snapTo(getX() + Math.cos(ang) * 1.5, getY() + 0.5, getZ() + Math.sin(ang) * 1.5,
                    random.nextFloat() * 360.0F, 0.0F);
            drone.setTier(2);
            BlockPos home = home();
            // Drones are leashed to the arena home, or to the boss's current block when it has
            // none.
            drone.setHomeTo(home != null ? home : blockPosition(), ARENA);
            level.addFreshEntity(drone);
            drones.add(drone.getUUID());
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    drone.getX(), drone.getY(), drone.getZ(), 10, 0.3, 0.3, 0.3, 0.1);
        }
        playSound(SoundEvents.BEACON_POWER_SELECT, 1.4F, 0.8F);
    }

    /** Move-3 entry: climb to the slam marker above the LOCKED position. */
    public void startSlam(LivingEntity target) {
        moveCooldown = pace(60);
        setState(STATE_WINDUP);
        // First lock at the target's feet; tickWindup may still move it.
        entityData.set(SLAM_AT, target.position().toVector3f());
        playSound(SoundEvents.PISTON_EXTEND, 1.6F, 0.5F);
    }

    /** Windup: hover over the marker; a particle ring telegraphs the drop point. */
    private void tickWindup(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 at = slamAt();
        // Re-lock early in the charge so movement matters, never after it opens.
        if (target != null && target.isAlive() && stateTicks < WINDUP_TICKS - 13) {
            // Runs on stateTicks 1 to 12 only, so the marker follows the target for 12 ticks and
            // then stays fixed for the last 14.
            at = new Vec3(target.getX(), target.getY(), target.getZ());
            entityData.set(SLAM_AT, at.toVector3f());
        }
        // Climbs to 6.2 blocks over the marker, 3 above the usual band, and faster than while
        // orbiting.
        getMoveControl().setWantedPosition(at.x, at.y + HOVER + 3.0, at.z, 1.4);

        // The telegraph: a hot ring marking where it will land.
        DustParticleOptions ring = new DustParticleOptions(-49101, 1.2F);
        // The ring radius matches SLAM_RADIUS, but damage uses a square box that reaches about
        // 4.95 blocks on the diagonals.
        for (int i = 0; i < 10; i++) {
            // Ten points spaced 36 degrees apart, spinning 0.2 rad per tick.
            double a = Math.PI * 2 * i / 10.0 + stateTicks * 0.2;
            level.sendParticles(ring, at.x + Math.cos(a) * SLAM_RADIUS,
                    at.y + 0.1, at.z + Math.sin(a) * SLAM_RADIUS, 1, 0, 0, 0, 0);
        }
        if (stateTicks >= WINDUP_TICKS) {
            setState(STATE_DROP);
            playSound(SoundEvents.ANVIL_PLACE, 1.4F, 0.6F);
        }
    }

    /** Drop: dive onto the marker. Landing on anything counts as impact. */
    private void tickDrop(ServerLevel level) {
        Vec3 at = slamAt();
        Vec3 dir = at.subtract(position());
        // Moves 1.3 blocks per tick while more than one block away. Closer than that, the raw
        // offset sets it on the marker instead of overshooting.
        setDeltaMovement(dir.lengthSqr() > 1.0 ? dir.normalize().scale(1.3) : dir);
        // Any one of these ends the dive. On timeout or collision, the impact happens wherever the
        // boss is.
        boolean landed = onGround()
                || getY() <= at.y + 0.3
                || stateTicks >= DROP_TICKS
                || (horizontalCollision && verticalCollision);
        if (landed) {
            impact(level);
        }
    }

    private void impact(ServerLevel level) {
        setDeltaMovement(Vec3.ZERO);
        // Damage centres on the boss's actual position, not on SLAM_AT.
        Vec3 center = position();
        level.sendParticles(ParticleTypes.EXPLOSION,
                center.x, center.y + 0.3, center.z, 6, 1.75, 0.2, 1.75, 0.0);
        level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                getSoundSource(), 2.0F, 0.5F);
        // Reaches ±3.5 blocks horizontally and ±2 vertically around the impact.
        AABB box = new AABB(center, center).inflate(SLAM_RADIUS, 2.0, SLAM_RADIUS);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != this && e.isAlive() && !RuinGuards.isGuard(e))) {
            // Knockback is applied only when the hit lands.
            if (hurtWith("slam", victim, damageSources().mobAttack(this),
                    SLAM_DAMAGE * damageFactor())) {
                // Forced eviction: launch straight AWAY from the impact point.
                Vec3 away = victim.position().subtract(center).multiply(1, 0, 1);
                // A victim directly under the centre keeps the near-zero vector and is only
                // launched upward.
                if (away.lengthSqr() > 1.0E-4) {
                    away = away.normalize();
                }
                victim.push(away.x * 0.8, 0.45, away.z * 0.8);
                // Marks the velocity change for sending to the client, so players feel the push.
                victim.hurtMarked = true;
            }
        }
        setState(STATE_GROUNDED); // the punish window opens
    }

    /** Move-4: Emergency Repair — self-heal in place, on a cooldown. */
    public void startRepair(ServerLevel level) {
        moveCooldown = pace(40);
        // Set at the start rather than the end, so the cooldown runs during the repair itself.
        repairCooldown = REPAIR_COOLDOWN;
        setState(STATE_REPAIR);
        playSound(SoundEvents.IRON_GOLEM_REPAIR, 1.6F, 0.8F);
    }

    private void tickRepair(ServerLevel level) {
        // Damped by 0.6 per tick, so it coasts to a stop in place.
        setDeltaMovement(getDeltaMovement().scale(0.6)); // hover in place
        if (this.stateTicks % 5 == 0) {
            this.heal(getMaxHealth() * REPAIR_RATE);
            level.sendParticles(ParticleTypes.WAX_ON,
                    getX(), getY() + 0.8, getZ(), 6, 0.6, 0.5, 0.6, 0.05);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + 0.8, getZ(), 4, 0.6, 0.5, 0.6, 0.1);
        }
        if (this.stateTicks >= REPAIR_TICKS) {
            setState(STATE_IDLE);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Bigger payoff for the slam punish window.
        if (state() == STATE_GROUNDED) {
            // Applied before super.hurtServer sees the amount: a 10-damage hit becomes 15.
            amount *= GROUNDED_DAMAGE;
        }
        boolean hurt = super.hurtServer(level, source, amount);
        // Interrupt repair on a real player hit.
        if (hurt && state() == STATE_REPAIR && source.getEntity() instanceof Player) {
            // Only a landed hit from a player cancels the repair. Heals already given stay, and
            // repairCooldown is not reset.
            setState(STATE_IDLE);
            playSound(SoundEvents.ITEM_BREAK.value(), 1.4F, 0.6F);
        }
        return hurt;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return false; // the boss fights at range and with slams, not melee contact
    }

    private void recallDrones(ServerLevel level) {
        for (UUID id : drones) {
            var e = level.getEntity(id);
            if (e != null && e.isAlive()) {
                level.sendParticles(ParticleTypes.SMOKE, e.getX(), e.getY(), e.getZ(), 8, 0.2, 0.2, 0.2, 0.02);
                e.discard();
            }
        }
        // Clears the list even of entries that were no longer loaded.
        drones.clear();
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel serverLevel) {
            // Drones don't outlive the Repairer.
            recallDrones(serverLevel);
            RuinRelayBlockEntity.notifyGuard(serverLevel, home(), true);
        }
    }

    @Override
    protected void onAbandoned(ServerLevel level) {
        super.onAbandoned(level);
        recallDrones(level);
        RuinRelayBlockEntity.notifyGuard(level, home(), false);
    }

    @Override
    protected void onDeathTick(ServerLevel level, int elapsed) {
        // For elapsed 1 to 40 this fires seven times: 1, 7, ..., 37.
        if (elapsed % 6 == 1) {
            level.sendParticles(ParticleTypes.EXPLOSION,
                    getX() + (random.nextDouble() - 0.5), getY() + 0.8,
                    getZ() + (random.nextDouble() - 0.5), 1, 0, 0, 0, 0.0);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 1.4F);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                getX(), getY() + 0.8, getZ(), 3, 0.6, 0.5, 0.6, 0.2);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ValueIoCompat.write(output, (nbt, p) -> saveEncounter(nbt));
    }

    private void saveEncounter(CompoundTag nbt) {
        // Only the repair cooldown and the drone list persist. State, timers, lastMove and
        // orbitAngle restart from their defaults on load, which puts the boss back in STATE_IDLE.
        nbt.putInt("repair_cooldown", repairCooldown);
        ListTag list = new ListTag();
        for (UUID id : drones) {
            list.add(new IntArrayTag(UUIDUtil.uuidToIntArray(id)));
        }
        nbt.put("drones", list);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        CompoundTag nbt = ValueIoCompat.read(input);
        // A save without this key loads with repair ready, not with the 300-tick opening delay.
        repairCooldown = nbt.getIntOr("repair_cooldown", 0);
        drones.clear();
        for (net.minecraft.nbt.Tag tag : nbt.getListOrEmpty("drones")) {
            // Each entry must be an int array as written by saveEncounter; any other tag type
            // throws here.
            drones.add(UUIDUtil.uuidFromIntArray(((IntArrayTag) tag).getAsIntArray()));
        }
    }
}
