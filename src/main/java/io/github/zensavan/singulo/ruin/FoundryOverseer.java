/*
 * Runs a floating boss fight in a square room. Each server tick, customServerAiStep pins the boss
 * to its anchor and recounts intact factory-line blocks every ten ticks. It then advances the arm,
 * press, laser and conveyor timers, and, while a live target is in the room, starts new attacks
 * from per-attack cooldowns and prints androids. Attack state lives in synced entity data: the
 * tick methods count it down, and getters such as laserAngle and armTarget read it back. The
 * intact-line count scales incoming damage in hurtServer. Line and conveyor positions arrive
 * through setLines and setConveyors; death and removal stop the conveyors and clear printed
 * androids.
 */
package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidKind;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Ruin boss hovering over a factory floor. Intact factory lines reduce the
 * damage it takes and print androids; it attacks with arms, a press and a
 * sweeping laser, and periodically flips the room's conveyors.
 */
public class FoundryOverseer extends RuinBoss {
    /**
     * Intact line count as synced to clients. countLines keeps it between 0 and LINE_FACTOR.length
     * - 1, so it can index LINE_FACTOR directly.
     */
    private static final EntityDataAccessor<Integer> LINES =
            SynchedEntityData.defineId(FoundryOverseer.class, EntityDataSerializers.INT);
    /**
     * Countdown for the first arm; zero means idle. startArm sets it to ARM_AIM + ARM_HOLD, and
     * tickArm lowers it by one each tick.
     */
    private static final EntityDataAccessor<Integer> ARM0 =
            SynchedEntityData.defineId(FoundryOverseer.class, EntityDataSerializers.INT);
    /**
     * Where the first arm's claw is aimed. It moves toward the target while the arm is tracking
     * and is then frozen for the strike.
     */
    private static final EntityDataAccessor<Vector3fc> ARM0_AT =
            SynchedEntityData.defineId(FoundryOverseer.class, EntityDataSerializers.VECTOR3);
    /**
     * Countdown for the second arm, which is only started while enraged.
     */
    private static final EntityDataAccessor<Integer> ARM1 =
            SynchedEntityData.defineId(FoundryOverseer.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3fc> ARM1_AT =
            SynchedEntityData.defineId(FoundryOverseer.class, EntityDataSerializers.VECTOR3);
    /**
     * Press countdown; zero means idle, otherwise it counts down from PRESS_WINDUP + PRESS_FLASH
     * through the slam.
     */
    private static final EntityDataAccessor<Integer> PRESS =
            SynchedEntityData.defineId(FoundryOverseer.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3fc> PRESS_AT =
            SynchedEntityData.defineId(FoundryOverseer.class, EntityDataSerializers.VECTOR3);
    /**
     * Laser countdown: values above LASER_SWEEP are the aim phase, and LASER_SWEEP down to zero is
     * the sweep.
     */
    private static final EntityDataAccessor<Integer> LASER =
            SynchedEntityData.defineId(FoundryOverseer.class, EntityDataSerializers.INT);
    /**
     * Starting angle of the sweep in degrees, measured with atan2 on the x/z plane around the
     * anchor.
     */
    private static final EntityDataAccessor<Float> LASER_FROM =
            SynchedEntityData.defineId(FoundryOverseer.class, EntityDataSerializers.FLOAT);
    /**
     * Sweep direction, 1 or -1, which laserAngle multiplies into LASER_ARC.
     */
    private static final EntityDataAccessor<Integer> LASER_SPIN =
            SynchedEntityData.defineId(FoundryOverseer.class, EntityDataSerializers.INT);

    /**
     * Emergence lasts this many ticks; onEmergeTick plays the startup sound on tick 1.
     */
    public static final int EMERGE_TICKS = 80;
    /**
     * Length of the death animation; onDeathTick fires its explosion at tick 63, just before the
     * end.
     */
    public static final int DEATH_TICKS = 70;

    /** Hard-mode health. */
    public static final float HEALTH = 380.0f;
    /** Health outside hard mode. */
    public static final float HEALTH_NORMAL = 280.0f;

    /** Damage multiplier, indexed by the number of intact lines. */
    public static final float[] LINE_FACTOR = {1.0f, 0.80f, 0.60f, 0.40f, 0.20f};

    // --- geometry ---

    /** Height above the floor the boss hovers at. */
    public static final double HOVER = 2.2;
    /** Half-width of the square room the attacks are clamped to. */
    public static final double ROOM_HALF = 13.5;

    // --- arms ---
    public static final int ARM_INTERVAL = 100;
    public static final int ARM_INTERVAL_ENRAGED = 70;
    /**
     * Together with ARM_HOLD this gives 54 ticks per grab. The claw tracks while more than
     * ARM_HOLD + ARM_LOCK = 30 ticks remain, holds still from 30 down to 15, and strikes when 14
     * remain.
     */
    public static final int ARM_AIM = 40;
    /** Ticks left when the claw closes. */
    public static final int ARM_HOLD = 14;
    /**
     * Ticks the claw stays still before closing, giving a target time to step out from under it.
     */
    public static final int ARM_LOCK = 16;
    /**
     * Horizontal radius of the grab; the query box also reaches 2.5 blocks up and down.
     */
    public static final double ARM_RADIUS = 1.7;
    public static final float ARM_DAMAGE = 9.0f;
    public static final float ARM_DAMAGE_NORMAL = 7.0f;

    // --- press ---
    public static final int PRESS_INTERVAL = 120;
    public static final int PRESS_INTERVAL_ENRAGED = 80;
    /**
     * Together with PRESS_FLASH the press runs 40 ticks and slams when 14 remain, which leaves 26
     * ticks of warning.
     */
    public static final int PRESS_WINDUP = 26;
    public static final int PRESS_FLASH = 14;
    public static final double PRESS_RADIUS = 2.3;
    public static final double PRESS_RADIUS_ENRAGED = 2.9;
    public static final float PRESS_DAMAGE = 11.0f;
    /** Press damage outside hard mode. */
    public static final float PRESS_DAMAGE_NORMAL = 9.0f;

    // --- laser ---
    public static final int LASER_INTERVAL = 240;
    public static final int LASER_INTERVAL_ENRAGED = 170;
    /**
     * Aim and sweep together make the laser last 90 ticks; the beam only hits during the last 60.
     */
    public static final int LASER_AIM = 30;
    public static final int LASER_SWEEP = 60;
    public static final float LASER_ARC = 200.0f; // degrees swept
    public static final double LASER_WIDTH = 0.8;
    /** Entities this high above the floor or higher are not hit. */
    public static final double LASER_CLEAR = 0.9;
    /** Distance from the room's center to one of its corners. */
    public static final double LASER_REACH = 14.0 * Math.sqrt(2.0);
    public static final float LASER_DAMAGE = 8.0f;
    /** Laser damage outside hard mode; hits also set the target on fire. */
    public static final float LASER_DAMAGE_NORMAL = 6.0f;

    // --- the conveyor belt ---
    public static final int CONVEYOR_PERIOD = 240;
    /**
     * The conveyors flip every 240 ticks normally and every 160 when enraged; both values pass
     * through pace.
     */
    public static final int CONVEYOR_PERIOD_ENRAGED = 160;
    /** Warning ticks before the conveyors flip. */
    public static final int CONVEYOR_WARN = 40;

    // --- printing ---
    public static final int PRINT_INTERVAL = 260;
    public static final int PRINT_INTERVAL_ENRAGED = 200;
    /**
     * Cap on non-prototype factory-made androids counted near the arena; at or above it, printMass
     * does nothing.
     */
    public static final int MAX_MASS = 4;

    /**
     * Factory-line positions from setLines. Entries stay listed after their block breaks, so
     * intactLines can filter them and callPrototypes can rebuild them.
     */
    private final List<BlockPos> lines = new ArrayList<>();
    /**
     * Conveyor positions. Any entry whose block is no longer a conveyor is skipped when the
     * conveyors are switched or flipped.
     */
    private final List<BlockPos> conveyors = new ArrayList<>();
    /**
     * Initial cooldowns in ticks. They only count down while a valid target is in the room, so the
     * first grab comes 40 such ticks into the fight.
     */
    private int armCooldown = 40;
    private int pressCooldown = 70;
    private int laserCooldown = 150;
    private int printCooldown = 120;
    /**
     * Ticks since the last flip or switch; it only advances while conveyorsOn is set.
     */
    private int conveyorClock;
    private boolean conveyorsOn;
    /**
     * Set on the first enrage so the prototype call happens only once; it is saved with the
     * entity.
     */
    private boolean prototypesCalled;
    /** Broken lines are rebuilt at most once. */
    private boolean reprinted;
    /**
     * UUIDs already burned during the current sweep, so each entity is hit at most once per sweep;
     * startLaser clears it.
     */
    private final Set<UUID> laserHit = new HashSet<>();
    /** Fallback anchor when the boss has no home. */
    private @Nullable Vec3 anchor;

    /** Chance of the awakened bonus gunner memory. */
    public static final float GUNNER_MEMORY_CHANCE = 0.25f;

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SinguloSounds.get("foundry.hurt");
    }

    /** No ambient sound. */
    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getDeathSound() {
        // The base hook plays no death sound; onDeathTick plays its own sounds at ticks 20 and 63.
        return null;
    }

    @Override
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Base loot drops first and the memories below are added on top; minions get none.
        super.dropFromLootTable(level, source, recentlyHit);
        if (isMinion()) return;
        List<Player> players = rewardPlayers(level);
        if (players.isEmpty()) {
            // No reward players: drop one random prototype memory.
            AndroidKind[] kinds = AndroidKind.prototypes();
            spawnAtLocation(level, PrototypeMemories.stack(kinds[random.nextInt(kinds.length)]));
            return;
        }
        // Each server player among the reward players gets one memory, chosen for them by
        // PrototypeMemories.next.
        for (Player player : players) {
            if (player instanceof ServerPlayer sp) {
                spawnAtLocation(level, PrototypeMemories.stack(PrototypeMemories.next(sp, random)));
            }
        }
    }

    @Override
    protected String[][] awakenedRewards() {
        // String pairs handed to the base class for the awakened reward drop.
        return new String[][] {
                {"overclock_chip", "1"},
                {"precision_actuator", "3"},
                {"android_kit", "2"}};
    }

    @Override
    protected void dropAwakenedBonus(ServerLevel level) {
        // With GUNNER_MEMORY_CHANCE at 0.25, about one kill in four adds the gunner memory item.
        if (random.nextFloat() < GUNNER_MEMORY_CHANCE) {
            spawnAtLocation(level, new ItemStack(BuiltInRegistries.ITEM.getValue(
                    Singulo.id(AndroidKind.GUNNER.memoryId()))), 1.0f);
        }
    }

    public FoundryOverseer(EntityType<? extends FoundryOverseer> type, Level level) {
        super(type, level, BossEvent.BossBarColor.YELLOW);
        this.xpReward = 600;
        this.setNoGravity(true); // it floats by design
        // Health is applied on the server only, using the config-aware health() value rather than
        // the attribute default.
        if (!level.isClientSide()) setEffectiveHealth(health());
    }

    @Override
    protected void registerGoals() {
        // Retaliation takes priority over the nearest-player search. The boss has no movement
        // goals because hover pins it in place.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    public static AttributeSupplier.Builder createAttributes() {
        // MAX_HEALTH here is the hard-mode default, which the constructor replaces through
        // setEffectiveHealth. Zero movement speed and full knockback resistance work alongside
        // hover's position reset.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ATTACK_DAMAGE, ARM_DAMAGE)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** Configured health, scaled down outside hard mode. */
    public static float health() {
        // Uses the config value if the spec has loaded, else HEALTH. Outside hard mode it is
        // scaled by 280/380, so a base of 380 becomes 280 before BossScaling.baseHealth is
        // applied.
        double base = ServerConfig.SPEC.isLoaded() ? ServerConfig.OVERSEER_HEALTH.get() : (double) HEALTH;
        return (float) BossScaling.baseHealth(base * (BossScaling.hardMode() ? 1.0 : (double) HEALTH_NORMAL / HEALTH));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LINES, 0);
        builder.define(ARM0, 0);
        builder.define(ARM0_AT, new Vector3f());
        builder.define(ARM1, 0);
        builder.define(ARM1_AT, new Vector3f());
        builder.define(PRESS, 0);
        builder.define(PRESS_AT, new Vector3f());
        builder.define(LASER, 0);
        builder.define(LASER_FROM, 0.0f);
        // Spin defaults to 1 so that laserAngle has a valid direction before any laser starts.
        builder.define(LASER_SPIN, 1);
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
        return HOVER;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Arms, press and laser reach across the room; keep the boss rendered while they do. */
    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(16.0);
    }

    public void setLines(List<BlockPos> found) {
        this.lines.clear();
        this.lines.addAll(found);
        // Recounts at once so damage reduction reflects the new lines before the next ten-tick
        // recount.
        countLines();
    }

    public void setConveyors(List<BlockPos> found) {
        this.conveyors.clear();
        this.conveyors.addAll(found);
    }

    // --- line breaking ---

    public int lineCount() {
        return entityData.get(LINES);
    }

    private void countLines() {
        // Counts are capped at 4: with six intact lines the stored value is 4, which gives the
        // 0.20 factor.
        entityData.set(LINES, Math.min(intactLines().size(), LINE_FACTOR.length - 1));
    }

    /** Lines whose block is still a factory line. */
    public List<BlockPos> intactLines() {
        List<BlockPos> alive = new ArrayList<>();
        for (BlockPos pos : lines) {
            // Only the block type is checked, so a line counts as intact whatever its state
            // properties are.
            if (level().getBlockState(pos).is(SinguloBlocks.FACTORY_LINE.get())) alive.add(pos);
        }
        return alive;
    }

    public boolean enraged() {
        // Enraged once health is at or below the base class's enrage fraction of max health. It is
        // re-evaluated on each call, so healing above the threshold ends it.
        return getHealth() <= getMaxHealth() * enrageFraction();
    }

    /** Y of the floor below the hovering boss. */
    public double floorY() {
        // Only holds while hover keeps the boss at its anchor. Room bounds and attack heights are
        // all measured from this value.
        return getY() - HOVER;
    }

    /** Where the boss hovers: above its home, or where it first stood. */
    public Vec3 anchor() {
        // With a home, the boss hovers HOVER + 1 above the bottom center of the home block, so
        // floorY ends up one block above the home block.
        if (home != null) return Vec3.atBottomCenterOf(home).add(0, HOVER + 1.0, 0);
        // Without a home, the first call caches the current position and later calls keep
        // returning it.
        if (anchor == null) anchor = position();
        return anchor;
    }

    /** Attack point for a position: clamped to the room, at most four blocks below the floor. */
    public Vec3 aim(Vec3 playerPos) {
        Vec3 point = clampToRoom(playerPos);
        // Only x and z come from the clamp. y follows the target but goes no lower than four
        // blocks under the floor: a target falling at floor - 10 is aimed at floor - 4.
        return new Vec3(point.x, Math.max(playerPos.y, floorY() - 4.0), point.z);
    }

    /** Clamps to the room's square at floor height. */
    public Vec3 clampToRoom(Vec3 pos) {
        Vec3 anchor = anchor();
        return new Vec3(
                Mth.clamp(pos.x, anchor.x - ROOM_HALF, anchor.x + ROOM_HALF),
                floorY(),
                Mth.clamp(pos.z, anchor.z - ROOM_HALF, anchor.z + ROOM_HALF));
    }

    // --- arms ---

    public int armTicks(int arm) {
        // Any arm index other than 0 reads the second arm.
        return entityData.get(arm == 0 ? ARM0 : ARM1);
    }

    public Vec3 armTarget(int arm) {
        Vector3fc v = entityData.get(arm == 0 ? ARM0_AT : ARM1_AT);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public int pressTicks() {
        return entityData.get(PRESS);
    }

    public Vec3 pressTarget() {
        Vector3f v = new Vector3f(entityData.get(PRESS_AT));
        return new Vec3(v.x(), v.y(), v.z());
    }

    public double pressRadius() {
        // Enrage grows the press from 2.3 to 2.9 blocks, which widens both the hit circle and the
        // particle spread.
        return enraged() ? PRESS_RADIUS_ENRAGED : PRESS_RADIUS;
    }

    public int laserTicks() {
        return entityData.get(LASER);
    }

    /** Beam angle in degrees, interpolated by partial tick. */
    public float laserAngle(float partialTick) {
        int delay = laserTicks();
        // sweepT is 0 while aiming and rises linearly to 1 across the sweep. At laserTicks 30 and
        // partial tick 0.5 it is 1 - 29.5/60 ≈ 0.51, so the beam points near the target.
        float sweepT = delay > LASER_SWEEP
                ? 0.0f : Mth.clamp(1.0f - ((delay - partialTick) / LASER_SWEEP), 0.0f, 1.0f);
        // The beam moves from laserFrom through LASER_ARC degrees in the spin direction.
        return laserFrom() + laserSpin() * LASER_ARC * sweepT;
    }

    public static double laserReach(double angleDegrees) {
        double radians = Math.toRadians(angleDegrees);
        // Distance from the center to the edge of a square of half-width 14 along the given angle.
        // It is 14 at 0 degrees and 14/cos45 ≈ 19.8 at 45 degrees, which equals LASER_REACH.
        return 14.0 / Math.max(Math.abs(Math.cos(radians)), Math.abs(Math.sin(radians)));
    }

    public float laserFrom() {
        return entityData.get(LASER_FROM);
    }

    public int laserSpin() {
        return entityData.get(LASER_SPIN);
    }

    // --- emerge ---

    @Override
    protected void onEmergeTick(ServerLevel level, int tick) {
        if (tick == 1) playSound(SinguloSounds.get("foundry.emerge"), 2.5f, 0.9f);
        // Every sixth tick each intact line sparks, marking the blocks that shield the boss.
        if (tick % 6 == 0) {
            // The intact lines spark.
            for (BlockPos pos : intactLines()) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                        6, 0.3, 0.3, 0.3, 0.15);
            }
        }
        // Sparks rise from the boss itself on every emergence tick.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                getX(), getY() + 1.2, getZ(), 2, 0.6, 0.6, 0.6, 0.05);
    }

    @Override
    protected void onEmerged(ServerLevel level) {
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1),
                getX(), getY() + 1.2, getZ(), 1, 0, 0, 0, 0);
        playSound(SinguloSounds.get("foundry.online"), 3.0f, 1.0f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                getX(), getY() + 1.2, getZ(), 40, 0.8, 0.8, 0.8, 0.3);
        // The conveyors only start running once emergence completes.
        setConveyors(true);
    }

    // --- combat ---

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // A dying boss neither hovers nor attacks; onDeathTick handles its effects.
        if (isDeadOrDying()) return;

        // Runs every tick to undo any displacement.
        hover();
        // Recounts lines every ten ticks. The break sound plays only when the count drops, not
        // when a rebuild raises it.
        if (tickCount % 10 == 0) {
            int before = lineCount();
            countLines();
            if (lineCount() < before) {
                level.playSound(null, blockPosition(),
                        SinguloSounds.get("foundry.line_break"), SoundSource.HOSTILE, 2.0f, 1.0f);
            }
        }

        // Attack timers advance before the target check, so an attack already under way finishes
        // even if the target dies or leaves the room.
        tickArm(level, 0);
        tickArm(level, 1);
        tickPress(level);
        tickLaser(level);
        tickConveyors(level);

        LivingEntity target = getTarget();
        // The cooldowns below only run while the target is alive and inside the room.
        if (target == null || !target.isAlive() || !targetInRoom(target)) return;
        turnTo(target);
        boolean enraged = enraged();
        if (enraged && !prototypesCalled) callPrototypes(level);

        // First arm on its own cooldown; the second arm only while enraged.
        if (--armCooldown <= 0 && armTicks(0) == 0) {
            // armCooldown keeps falling while the arm is busy, so an overdue grab starts on the
            // tick the arm frees up.
            armCooldown = pace(enraged ? ARM_INTERVAL_ENRAGED : ARM_INTERVAL);
            startArm(0, target);
        }
        // The second arm launches while the first has 1 to 34 ticks left, from just before the
        // first claw locks until it releases, so the two claws overlap.
        if (enraged && armTicks(1) == 0 && armTicks(0) > 0 && armTicks(0) <= 34) {
            // Second arm goes for another challenger if there is one, else the same target.
            LivingEntity second = otherChallenger(level, target);
            startArm(1, second != null ? second : target);
        }

        // Laser and press never run at the same time; the laser goes first.
        pressCooldown--;
        // Both counters fall every tick, including while an attack is running.
        laserCooldown--;
        if (pressTicks() == 0 && laserTicks() == 0) {
            if (laserCooldown <= 0) {
                laserCooldown = pace(enraged ? LASER_INTERVAL_ENRAGED : LASER_INTERVAL);
                // Pushes the press back at least 30 ticks. The counter keeps falling during the
                // 90-tick laser, so a press can follow soon after the beam ends.
                pressCooldown = Math.max(pressCooldown, 30);
                startLaser(target);
            } else if (pressCooldown <= 0) {
                pressCooldown = pace(enraged ? PRESS_INTERVAL_ENRAGED : PRESS_INTERVAL);
                startPress(target);
            }
        }

        // The cooldown resets even when printing does nothing because no lines are left or the cap
        // has been reached.
        if (--printCooldown <= 0) {
            printCooldown = pace(enraged ? PRINT_INTERVAL_ENRAGED : PRINT_INTERVAL);
            printMass(level, target);
        }
    }

    private void hover() {
        Vec3 anchor = anchor();
        // Snaps back when more than 0.1 blocks away (a squared distance of 0.01).
        if (position().distanceToSqr(anchor) > 0.01) {
            setPos(anchor.x, anchor.y, anchor.z);
        }
        setDeltaMovement(Vec3.ZERO);
    }

    private void turnTo(LivingEntity target) {
        // atan2 gives the angle from +x toward +z, and subtracting 90 converts it to entity yaw.
        // approachDegrees limits turning to 4 degrees per tick.
        float targetYaw = (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * 57.295776f) - 90.0f;
        float yaw = Mth.approachDegrees(getYRot(), targetYaw, 4.0f);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** Whether the target is inside the room; always true without a home. */
    public boolean targetInRoom(LivingEntity target) {
        if (home == null) return true;
        Vec3 anchor = anchor();
        double above = target.getY() - floorY();
        // The room test reaches 2 blocks past ROOM_HALF on each side and spans from 1.5 below to
        // 12 above the floor.
        return Math.abs(target.getX() - anchor.x) <= ROOM_HALF + 2.0
                && Math.abs(target.getZ() - anchor.z) <= ROOM_HALF + 2.0
                && above >= -1.5 && above <= 12.0;
    }

    private @Nullable LivingEntity otherChallenger(ServerLevel level, LivingEntity not) {
        // Returns the first challenging player the query yields other than the main target, or
        // null. The box uses the same horizontal margin as targetInRoom.
        for (Player p : level.getEntitiesOfClass(Player.class,
                new AABB(anchor(), anchor()).inflate(ROOM_HALF + 2.0, 8.0, ROOM_HALF + 2.0),
                player -> challenger(player) && player != not)) {
            return p;
        }
        return null;
    }

    /** In hard mode the laser deals magic damage. */
    private DamageSource magic() {
        return BossScaling.hardMode()
                ? damageSources().indirectMagic(this, this)
                : damageSources().mobAttack(this);
    }

    private static Vector3f vec(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    public void startArm(int arm, LivingEntity target) {
        // A running arm is never restarted, so a second call during a grab is ignored.
        if (armTicks(arm) > 0) return;
        entityData.set(arm == 0 ? ARM0 : ARM1, ARM_AIM + ARM_HOLD);
        // The initial aim is the target's position at call time; tickArm then refines it.
        entityData.set(arm == 0 ? ARM0_AT : ARM1_AT, vec(aim(target.position())));
        playSound(SinguloSounds.get("foundry.arm_aim"), 1.5f, 0.8f + arm * 0.2f);
    }

    private void tickArm(ServerLevel level, int arm) {
        int ticks = armTicks(arm);
        if (ticks <= 0) return;
        // The stored value drops first; remaining is the post-decrement value that every phase
        // check uses.
        entityData.set(arm == 0 ? ARM0 : ARM1, ticks - 1);
        int remaining = ticks - 1;
        LivingEntity target = getTarget();
        if (remaining > ARM_HOLD + ARM_LOCK && target != null
                && target.isAlive() && targetInRoom(target)) {
            // The arm follows the target during the first part of the aim, then stays put.
            Vec3 current = armTarget(arm);
            Vec3 desired = aim(target.position());
            // Moving 20% of the gap each tick leaves a lag: a target 5 blocks away is still 4 away
            // after one tick.
            entityData.set(arm == 0 ? ARM0_AT : ARM1_AT, vec(current.lerp(desired, 0.2)));
        }
        // Damage happens once, on the tick remaining equals ARM_HOLD; the ticks after that only
        // keep the claw shown closed.
        if (remaining != ARM_HOLD) return;
        Vec3 at = armTarget(arm);
        level.playSound(null, at.x, at.y, at.z,
                SinguloSounds.get("foundry.arm_grab"), SoundSource.HOSTILE, 1.8f, 0.9f);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y + 0.5, at.z, 12, 0.6, 0.3, 0.6, 0.2);
        // Everyone under the claw is hit and flung up toward the boss.
        Vec3 anchor = anchor();
        for (LivingEntity live : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(ARM_RADIUS, 2.5, ARM_RADIUS),
                e -> e.isAlive() && !RuinGuards.isGuard(e))) {
            // The query box is square; this drops entities in its corners, leaving a circle of
            // ARM_RADIUS.
            if (live.position().subtract(at).horizontalDistance() > ARM_RADIUS) continue;
            // Knockback only follows damage that landed.
            if (hurtWith("arm", live, damageSources().mobAttack(this),
                    BossScaling.hardMode() ? ARM_DAMAGE : ARM_DAMAGE_NORMAL)) {
                Vec3 toAnchor = anchor.subtract(live.position()).multiply(1, 0, 1);
                // An entity directly under the anchor has no horizontal direction to it, so a
                // random heading is used.
                if (toAnchor.lengthSqr() < 1.0e-3) {
                    toAnchor = Vec3.directionFromRotation(0, random.nextFloat() * 360f);
                } else {
                    toAnchor = toAnchor.normalize();
                }
                // Fixed launch of 0.9 horizontally toward the anchor and 0.95 upward; hurtMarked
                // makes the server send the new velocity to players.
                live.setDeltaMovement(toAnchor.x * 0.9, 0.95, toAnchor.z * 0.9);
                live.hurtMarked = true;
            }
        }
    }

    // --- press ---

    public void startPress(LivingEntity target) {
        // Unlike startArm, this has no idle check of its own; the caller only starts it when both
        // press and laser are idle.
        entityData.set(PRESS, PRESS_WINDUP + PRESS_FLASH);
        Vec3 aim = aim(target.position());
        entityData.set(PRESS_AT, vec(aim));
        level().playSound(null, aim.x, aim.y, aim.z,
                SinguloSounds.get("foundry.press_aim"), SoundSource.HOSTILE, 1.8f, 1.0f);
    }

    private void tickPress(ServerLevel level) {
        int ticks = pressTicks();
        if (ticks <= 0) return;
        entityData.set(PRESS, ticks - 1);
        int remaining = ticks - 1;
        // Damage is dealt on a single tick, when 14 ticks remain; the flash ticks that follow are
        // visual only.
        if (remaining != PRESS_FLASH) return;
        Vec3 point = pressTarget();
        double radius = pressRadius();
        level.playSound(null, point.x, point.y, point.z,
                SinguloSounds.get("foundry.press_slam"), SoundSource.HOSTILE, 2.2f, 0.7f);
        // Impact: explosion puffs and dust.
        level.sendParticles(ParticleTypes.EXPLOSION, point.x, point.y + 0.3, point.z,
                2, radius * 0.3, 0.1, radius * 0.3, 0.0);
        level.sendParticles(ParticleTypes.CLOUD, point.x, point.y + 0.2, point.z,
                30, radius * 0.5, 0.05, radius * 0.5, 0.08);
        for (LivingEntity live : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(point, point).inflate(radius, 3.0, radius),
                e -> e.isAlive() && !RuinGuards.isGuard(e))) {
            // Circular cutoff as with the arm; the box reaches 3 blocks up and down.
            if (live.position().subtract(point).horizontalDistance() > radius) continue;
            if (hurtWith("press", live, damageSources().mobAttack(this),
                    BossScaling.hardMode() ? PRESS_DAMAGE : PRESS_DAMAGE_NORMAL)) {
                // Applies Slowness II (amplifier 1) for 60 ticks, only on successful hits.
                live.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), this);
            }
        }
    }

    // --- laser ---

    public void startLaser(LivingEntity target) {
        Vec3 anchor = anchor();
        // Angle in degrees from the anchor to the target, using the same convention as laserAngle.
        float toTarget = (float) (Mth.atan2(target.getZ() - anchor.z, target.getX() - anchor.x) * 57.295776f);
        int spin = random.nextBoolean() ? 1 : -1;
        // The sweep starts half an arc before the target and crosses it.
        entityData.set(LASER_FROM, toTarget - spin * LASER_ARC / 2.0f);
        entityData.set(LASER_SPIN, spin);
        entityData.set(LASER, LASER_AIM + LASER_SWEEP);
        // Clearing the set lets every entity be hit again on the new sweep.
        laserHit.clear();
        playSound(SinguloSounds.get("foundry.laser_aim"), 2.0f, 1.0f);
    }

    private void tickLaser(ServerLevel level) {
        int ticks = laserTicks();
        if (ticks <= 0) return;
        entityData.set(LASER, ticks - 1);
        int remaining = ticks - 1;
        // No damage or particles during the aim phase.
        if (remaining > LASER_SWEEP) return;
        if (remaining == LASER_SWEEP) {
            playSound(SinguloSounds.get("foundry.laser_fire"), 2.0f, 0.8f);
        }
        // Evaluated at the post-decrement count: sweepT is 1/60 when remaining is 60 and reaches 1
        // at remaining 0, covering the full arc.
        float angle = laserAngle(1.0f);
        Vec3 anchor = anchor();
        // Unit direction on the x/z plane; angle 0 points along +x and 90 along +z.
        Vec3 dir = new Vec3(Math.cos(angle * (float) (Math.PI / 180.0)), 0,
                Math.sin(angle * (float) (Math.PI / 180.0)));
        double floor = floorY();
        // Lava sparks at a random point along the beam every other tick.
        if (ticks % 2 == 0) {
            // Sparks land anywhere from 1.5 blocks out to the wall along this angle.
            double reach = laserReach(angle);
            double d = 1.5 + random.nextDouble() * (reach - 1.5);
            level.sendParticles(ParticleTypes.LAVA,
                    anchor.x + dir.x * d, floor + 0.2, anchor.z + dir.z * d,
                    1, 0, 0, 0, 0);
        }
        // The box spans LASER_REACH horizontally and floor - 1 to floor + 3 vertically; the exact
        // beam tests follow.
        for (LivingEntity live : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(anchor, anchor).inflate(LASER_REACH, 0, LASER_REACH)
                        .setMinY(floor - 1).setMaxY(floor + 3),
                e -> e.isAlive() && !RuinGuards.isGuard(e) && !laserHit.contains(e.getUUID()))) {
            Vec3 rel = live.position().subtract(anchor).multiply(1, 0, 1);
            double along = rel.dot(dir);
            // along is the distance down the beam; across is the perpendicular distance from the
            // beam line, taken from the 2D cross product.
            double across = Math.abs(rel.x * dir.z - rel.z * dir.x);
            // Hit once per sweep: ahead of the boss, within the beam's width, and near the floor.
            if (along > 0.5 && along <= laserReach(angle)
                    && across <= LASER_WIDTH
                    && live.getY() - floor < LASER_CLEAR) {
                // Feet must be under 0.9 above the floor, so jumping clears the beam. A hit that
                // lands no damage is not recorded and can be retried on the next tick.
                if (hurtWith("laser", live, magic(),
                        BossScaling.hardMode() ? LASER_DAMAGE : LASER_DAMAGE_NORMAL)) {
                    laserHit.add(live.getUUID());
                    // Ignition applies in every mode, after the damage from magic().
                    live.igniteForSeconds(2.0f);
                }
            }
        }
    }

    // --- the conveyor belt ---

    public void setConveyors(boolean on) {
        // Switching resets the clock, so the first flip comes a full period after the conveyors
        // start.
        this.conveyorsOn = on;
        conveyorClock = 0;
        for (BlockPos pos : conveyors) {
            BlockState state = level().getBlockState(pos);
            if (!(state.getBlock() instanceof FactoryConveyorBlock)) continue;
            BlockState next = state.setValue(FactoryConveyorBlock.RUNNING, on)
                    .setValue(FactoryConveyorBlock.WARN, false);
            // Blocks already in the wanted state are not rewritten.
            if (next != state) level().setBlock(pos, next, Block.UPDATE_CLIENTS);
        }
    }

    private void tickConveyors(ServerLevel level) {
        if (!conveyorsOn || conveyors.isEmpty()) return;
        // The period is recomputed each tick, so enraging shortens the current cycle. If the clock
        // has already passed the new warning point, that cycle gets no warning; if it has passed
        // the new period, the flip is immediate.
        int period = pace(enraged() ? CONVEYOR_PERIOD_ENRAGED : CONVEYOR_PERIOD);
        conveyorClock++;
        // Example with a period of 240: the warning comes on tick 200 and the flip on tick 240.
        if (conveyorClock == period - CONVEYOR_WARN) {
            // Warn before the flip.
            setAll(true, false);
            level.playSound(null, blockPosition(), SinguloSounds.get("foundry.conveyor_warn"),
                    SoundSource.HOSTILE, 2.0f, 0.6f);
            return;
        }
        if (conveyorClock < period) return;
        conveyorClock = 0;
        // The flip clears the warning and reverses the facing of each conveyor.
        setAll(false, true);
        level.playSound(null, blockPosition(), SinguloSounds.get("foundry.conveyor_flip"),
                SoundSource.HOSTILE, 2.0f, 0.8f);
    }

    private void setAll(boolean warn, boolean flip) {
        for (BlockPos pos : conveyors) {
            BlockState state = level().getBlockState(pos);
            if (!(state.getBlock() instanceof FactoryConveyorBlock)) continue;
            BlockState next = state.setValue(FactoryConveyorBlock.WARN, warn);
            // The reversal reads FACING from the original state. Unlike setConveyors, this
            // rewrites every conveyor even when nothing changes.
            if (flip) {
                next = next.setValue(FactoryConveyorBlock.FACING,
                        state.getValue(FactoryConveyorBlock.FACING).getOpposite());
            }
            level().setBlock(pos, next, Block.UPDATE_CLIENTS);
        }
    }

    /** Ticks since the conveyors last flipped or were switched. */
    public int conveyorClock() {
        return conveyorClock;
    }

    // --- production ---

    /** Prints a random android at a random intact line, if the cap allows. */
    public boolean printMass(ServerLevel level, @Nullable LivingEntity target) {
        List<BlockPos> printable = intactLines();
        // massCount queries the world on each call.
        if (printable.isEmpty() || massCount(level) >= MAX_MASS) return false;
        BlockPos line = printable.get(random.nextInt(printable.size()));
        AndroidKind[] kinds = AndroidKind.ruinKinds();
        AndroidKind kind = kinds[random.nextInt(kinds.length)];
        // Also false when the entity type fails to create a unit.
        return spawnAt(level, line, kind, false, target) != null;
    }

    private void callPrototypes(ServerLevel level) {
        // The flag is set first, so this runs only once even if spawning fails.
        prototypesCalled = true;
        // Awakened: broken lines are rebuilt, once.
        if (awakened() && !reprinted) {
            reprinted = true;
            for (BlockPos pos : lines) {
                if (level.getBlockState(pos).is(SinguloBlocks.FACTORY_LINE.get())) continue;
                // UPDATE_ALL, unlike the conveyor updates, so neighbors react to the rebuilt
                // block.
                level.setBlock(pos, lineState(pos), Block.UPDATE_ALL);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                        30, 0.3, 0.5, 0.3, 0.2);
            }
            // Recounts so the rebuilt lines count toward damage reduction at once.
            countLines();
        }
        playSound(SinguloSounds.get("foundry.enrage"), 2.5f, 0.8f);
        // One unit per prototype kind, spread over the intact lines.
        List<BlockPos> live = intactLines();
        AndroidKind[] prototypes = AndroidKind.prototypes();
        for (int i = 0; i < prototypes.length; i++) {
            spawnAt(level, live.isEmpty() ? null : live.get(i % live.size()),
                    prototypes[i], true, getTarget());
        }
    }

    /** Block state for a rebuilt line: the core's if it has one, else the default. */
    private BlockState lineState(BlockPos pos) {
        // The cast needs a server level, which holds here since callPrototypes runs from the
        // server tick.
        GuardianCoreBlockEntity core = core((ServerLevel) level());
        BlockState material = core != null ? core.lineStateAt(pos) : null;
        return material != null ? material : SinguloBlocks.FACTORY_LINE.get().defaultBlockState();
    }

    private @Nullable RuinAndroid spawnAt(ServerLevel level, @Nullable BlockPos line, AndroidKind kind,
            boolean elite, @Nullable LivingEntity target) {
        // Returns null with no particles, sound or spawn when the type yields no entity.
        RuinAndroid unit = kind.type().create(level, EntitySpawnReason.TRIGGERED);
        if (unit == null) return null;
        Vec3 at;
        if (line != null) {
            // Units appear at the block in front of the line, as FactoryLineBlock.front reports
            // for the line's state.
            at = Vec3.atBottomCenterOf(FactoryLineBlock.front(level.getBlockState(line), line));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    line.getX() + 0.5, line.getY() + 0.7, line.getZ() + 0.5,
                    16, 0.3, 0.3, 0.3, 0.15);
            level.playSound(null, line, SinguloSounds.get("foundry.print"), SoundSource.HOSTILE,
                    1.5f, elite ? 0.7f : 1.0f);
        } else {
            // Without a line, the spot is a random offset of up to 3 blocks on each axis from the
            // anchor, clamped to the room at floor height.
            at = clampToRoom(anchor().add(random.nextDouble() * 6 - 3, 0, random.nextDouble() * 6 - 3));
        }
        unit.snapTo(at.x, at.y, at.z, random.nextFloat() * 360f, 0.0f);
        // printMass passes false here and callPrototypes passes true.
        unit.makeFactoryMade(elite);
        // Only homed bosses leash their units to the arena.
        if (home != null) unit.setHomeTo(home, arenaRadius());
        unit.startPrinting();
        if (target != null) unit.setTarget(target);
        // The unit is fully configured before addFreshEntity, so it joins the world already set
        // up.
        level.addFreshEntity(unit);
        return unit;
    }

    /** Factory-made androids around the arena. */
    public List<RuinAndroid> factoryMade(ServerLevel level) {
        // Searches a cube of arenaRadius() + 4 around the anchor; units beyond it escape the cap,
        // the kill on death and the discard.
        return level.getEntitiesOfClass(RuinAndroid.class,
                new AABB(anchor(), anchor()).inflate(arenaRadius() + 4), RuinAndroid::factoryMade);
    }

    private int massCount(ServerLevel level) {
        int count = 0;
        for (RuinAndroid unit : factoryMade(level)) {
            // Prototypes are excluded, so elite calls never block ordinary printing.
            if (!unit.prototype()) count++;
        }
        return count;
    }

    // --- defense ---

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // During emergence and for friendly fire, damage passes to the base class unscaled.
        if (emergeTicks() > 0 || RuinGuards.friendlyFire(source)) {
            return super.hurtServer(level, source, amount);
        }
        // Damage tagged as bypassing invulnerability ignores line cover entirely.
        boolean ignoresCover = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        float scaled = amount;
        int lines = lineCount();
        if (!ignoresCover) {
            // Example: with 3 intact lines, 10 damage becomes 10 × 0.40 = 4 before being passed
            // on.
            scaled = amount * LINE_FACTOR[Mth.clamp(lines, 0, LINE_FACTOR.length - 1)];
            if (lines > 0 && level() instanceof ServerLevel sl) {
                // Spark count grows with cover: 4 plus 3 per line, so 16 at four lines.
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.2, getZ(),
                        4 + lines * 3, 0.6, 0.6, 0.6, 0.3);
            }
        }
        return super.hurtServer(level, source, scaled);
    }

    @Override
    public String combatState() {
        // The status appends " enraged" only while enraged, then the line count, e.g. " lines=2".
        return super.combatState() + (enraged() ? " enraged" : "") + " lines=" + lineCount();
    }

    // --- death ---

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Timers are zeroed so clients stop drawing the claws, press and beam.
        entityData.set(ARM0, 0);
        entityData.set(ARM1, 0);
        entityData.set(PRESS, 0);
        entityData.set(LASER, 0);
        if (level() instanceof ServerLevel sl) {
            // Stop the conveyors and kill everything the lines printed.
            setConveyors(false);
            for (RuinAndroid unit : factoryMade(sl)) {
                // Kills every factory-made unit in range, prototypes included.
                unit.kill(sl);
            }
            playSound(SinguloSounds.get("foundry.line_break"), 2.5f, 0.6f);
        }
    }

    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        // Dying sound at tick 20, smoke and sparks every third tick, and the final explosion at
        // tick 63, all within DEATH_TICKS.
        if (tick == 20) level.playSound(null, blockPosition(),
                SinguloSounds.get("foundry.dying"), SoundSource.HOSTILE, 2.5f, 1.0f);
        if (tick % 3 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + 1.2, getZ(), 8, 0.8, 0.8, 0.8, 0.25);
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    getX(), getY() + 1.6, getZ(), 2, 0.5, 0.3, 0.5, 0.02);
        }
        if (tick == 63) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    getX(), getY() + 1.0, getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, blockPosition(),
                    SinguloSounds.get("foundry.death"), SoundSource.HOSTILE, 3.0f, 0.8f);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Client copies and removals that do not destroy the entity, such as unloading, leave the
        // conveyors alone.
        if (!level().isClientSide() && reason.shouldDestroy()) {
            setConveyors(false);
            // Discarded: remove the printed androids as well.
            if (reason == Entity.RemovalReason.DISCARDED && level() instanceof ServerLevel sl) {
                // Only DISCARDED removes printed units here; a boss that died has already killed
                // them in die().
                for (RuinAndroid unit : factoryMade(sl)) unit.discard();
            }
        }
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // The tag is filled separately and merged into the output after the base class has written
        // its own data.
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        // Cooldowns, attack timers and the conveyor clock are not stored; after a reload they
        // start from their field defaults.
        tag.put("lines", writeList(lines));
        tag.put("conveyors", writeList(conveyors));
        tag.putBoolean("conveyors_on", conveyorsOn);
        tag.putBoolean("prototypes", prototypesCalled);
        tag.putBoolean("reprinted", reprinted);
        ValueIoCompat.write(output, (saved, lookups) -> saved.merge(tag));
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The raw tag is taken first and the base class then reads its own data; missing keys fall
        // back to empty lists and false.
        CompoundTag tag = ValueIoCompat.read(input);
        super.readAdditionalSaveData(input);
        readList(tag.getListOrEmpty("lines"), lines);
        readList(tag.getListOrEmpty("conveyors"), conveyors);
        conveyorsOn = tag.getBooleanOr("conveyors_on", false);
        // Keeps the once-per-fight prototype call from repeating after a reload.
        prototypesCalled = tag.getBooleanOr("prototypes", false);
        reprinted = tag.getBooleanOr("reprinted", false);
    }

    private static ListTag writeList(List<BlockPos> positions) {
        ListTag list = new ListTag();
        for (BlockPos pos : positions) {
            list.add(NbtCompat.writeBlockPos(pos));
        }
        return list;
    }

    private static void readList(ListTag tag, List<BlockPos> out) {
        // Replaces the list contents rather than appending to them.
        out.clear();
        for (var element : tag) {
            var wrapper = new CompoundTag();
            // Each element is wrapped under the key p so the key-based NbtCompat.readBlockPos can
            // decode it; elements it cannot read are skipped.
            wrapper.put("p", element);
            NbtCompat.readBlockPos(wrapper, "p").ifPresent(out::add);
        }
    }
}
