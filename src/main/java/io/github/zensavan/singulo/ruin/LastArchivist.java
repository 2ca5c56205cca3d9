/*
 * The Last Archivist is a hovering ruin boss that runs three timed systems in parallel on the
 * server: an arena shield with a hologram floor, a gravity tide, and a rotation of attack moves.
 * Each tick, tick() drives the shield, tide and bomb capture. customServerAiStep raises the phase
 * from remaining health, drifts toward a standoff point, then counts down the current move or
 * starts the next one from the phase's rotation. The move id, ticks left, halo pattern, wing angle
 * and other timers live in synced entity data, so client rendering reads the same values the
 * server damages with. raiseShield and fillFloor record state that lowerShield, clearTide and
 * clearFloor later undo, and the save methods persist part of it.
 */
package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.reactor.BlackHoleBomb;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloDamageTypes;
import io.github.zensavan.singulo.registry.SinguloDataSerializers;
import io.github.zensavan.singulo.registry.SinguloSounds;
import io.github.zensavan.singulo.registry.SinguloTriggers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Last Archivist: a three-phase ruin boss that hovers over its arena,
 * raises a spherical shield with a hologram floor, and works through one
 * move at a time.
 *
 * <ul>
 * <li>{@code 1} JUDGMENT — locks one point per challenger (two extra side
 * points for a lone challenger), then fires lances from the halo with an
 * impact splash. From phase 2 it fires twice.</li>
 * <li>{@code 2} VERDICT — marks over the challengers (5 in phase 3); when
 * the windup ends a warden singularity is born at each mark.</li>
 * <li>{@code 3} RECALL ECHO — teleports behind the target, then strikes
 * everyone close.</li>
 * <li>{@code 4} RECALL GRAVITY — hurls nearby players up, then slams the
 * airborne ones down.</li>
 * <li>{@code 5} RECALL HORIZON — a ground ring expands from him and hits
 * grounded players on its edge.</li>
 * <li>{@code 6} NOVA — charge, then an expanding spherical shell.</li>
 * <li>{@code 7} GRAVITY TIDE — lifts the arena's players, then lowers
 * gravity with fall damage switched off.</li>
 * <li>{@code 8} HALO SWEEP — three staggered rings sweep outwards, each low
 * or high.</li>
 * <li>{@code 9} WINGS — phase 3, on a timer: everyone outside the six wing
 * shadows is hit.</li>
 * </ul>
 * Absorbing a black hole bomb heals him.
 */
public class LastArchivist extends RuinBoss {
    // ---- synced combat state
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.INT);
    /**
     * Current move id, one of NONE through WINGS. It is always written together with MOVE_TICKS
     * through setMove, and tickMove switches on it.
     */
    private static final EntityDataAccessor<Integer> MOVE = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.INT);
    /**
     * Ticks left in the current move. Each AI step stores one less than it read and hands that
     * value to tickMove, so a move set to N ticks resolves on its Nth step, when left reaches 0.
     */
    private static final EntityDataAccessor<Integer> MOVE_TICKS = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.INT);
    /**
     * Set to FLASH_TICKS when the judgment lances fire and lowered by one each AI step, giving the
     * client a short countdown for the flash.
     */
    private static final EntityDataAccessor<Integer> FLASH = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.INT);
    /** Float bits of the locked judgment points {x,y,z,x,y,z,...} under key {@code "p"}. */
    private static final EntityDataAccessor<CompoundTag> JUDGE_POINTS = SynchedEntityData.defineId(LastArchivist.class,
            SinguloDataSerializers.COMPOUND_TAG);
    /** Most judgment points locked at once. */
    public static final int JUDGE_MAX = 16;

    /**
     * Empty until awaken() stores home. readAdditionalSaveData stores it again after a load, so
     * the client can place the shield sphere.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> HOME = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /** 0 no shield, 1..42 rising then raised, negative fading out over 40 ticks. */
    private static final EntityDataAccessor<Integer> SHIELD = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.INT);
    /** Ticks (10→0) since a player last bumped the shield — client fx. */
    private static final EntityDataAccessor<Integer> SHIELD_HIT = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.INT);
    /** Ticks left of the gravity tide; above {@link #TIDE_LOW} it is lifting. */
    private static final EntityDataAccessor<Integer> TIDE = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.INT);
    /**
     * Set to ABSORB_TICKS by absorbBomb and lowered once per server tick in tick(), whether or not
     * a move is running.
     */
    private static final EntityDataAccessor<Integer> ABSORB = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.INT);
    /** Bit i set → halo ring i sweeps high; the client draws the SAME pattern
     *  the server hits with. */
    private static final EntityDataAccessor<Integer> HALO_PATTERN = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.INT);
    /** Wing rotation at the start of the wing complex (radians). The client
     *  animates from the same value. */
    private static final EntityDataAccessor<Float> WING_ANGLE = SynchedEntityData.defineId(LastArchivist.class,
            EntityDataSerializers.FLOAT);

    // ---- moves
    public static final int NONE = 0;
    /**
     * These ids are stored in MOVE and matched in startMove and tickMove. NONE (0) means idle,
     * which lets moveCooldown run down toward the next move.
     */
    public static final int JUDGMENT = 1;
    public static final int VERDICT = 2;
    public static final int RECALL_ECHO = 3;
    public static final int RECALL_GRAVITY = 4;
    public static final int RECALL_HORIZON = 5;
    public static final int NOVA = 6;
    public static final int GRAVITY_TIDE = 7;
    public static final int HALO_SWEEP = 8;
    public static final int WINGS = 9;

    /**
     * Ticks before the first halo ring starts moving. Until then haloRadius returns a negative
     * value and tickHaloSweep skips the ring.
     */
    public static final int HALO_WINDUP = 24;
    /** Ticks between successive rings. */
    public static final int HALO_GAP = 18;
    /**
     * This must stay 3: haloHit holds three sets, HALO_PATTERN uses one bit per ring, and
     * startHaloSweep tests against 0b111.
     */
    public static final int HALO_RINGS = 3;
    /** Blocks per tick each ring expands. */
    public static final double HALO_SPEED = 0.5;
    /** Heights above the arena floor at which a low or high ring sweeps. */
    public static final double HALO_LOW = 0.45;
    /**
     * A ring hits a player only when the band height lies between the bottom and top of the
     * player's bounding box. With the floor surface at F, the low band is at F+0.45 and the high
     * band at F+1.62. Feet above F+0.45 clear a low ring, and a box top below F+1.62 clears a high
     * one.
     */
    public static final double HALO_HIGH = 1.62;
    /** Each ring hits a player at most once per sweep. */
    public static final float HALO_DAMAGE = 12.0f;
    /** Damage outside hard mode. */
    public static final float HALO_DAMAGE_NORMAL = 9.0f;
    /**
     * WINGS_CHARGE is the tick of the complex on which the single blast lands. WINGS_TICKS is the
     * full length of the move, so after the blast he holds above the shield centre for another 30
     * ticks. WINGS_INTERVAL goes through pace() to reset wingsTimer.
     */
    public static final int WINGS_CHARGE = 140;
    public static final int WINGS_TICKS = 170;
    public static final int WINGS_INTERVAL = 800;
    /** Wing rotation in degrees per tick. */
    public static final float WINGS_TURN_DEG = 0.55f;
    /** Half-width in degrees of each of the six wing shadows. */
    public static final float WINGS_SHADOW = 11.0f;
    /**
     * Hard-mode damage of the wing blast, dealt to every challenger outside all six shadows.
     */
    public static final float WINGS_DAMAGE = 40.0f;
    /** Damage outside hard mode. */
    public static final float WINGS_DAMAGE_NORMAL = 30.0f;
    /**
     * Ticks-left threshold. While more than 8 ticks remain, aimJudgment relocks the points every
     * step so the lances track the players. At exactly 8 the aim freezes and a cue plays, so
     * players get 8 ticks to step off a fixed point.
     */
    public static final int JUDGE_LOCK = 8;
    /** Base health when the server config is not loaded. */
    public static final double HEALTH = 2400.0;
    /**
     * For example, with the config unloaded, normal mode gives 2400 × 0.85 = 2040 before
     * BossScaling.baseHealth is applied.
     */
    public static final double NORMAL_HEALTH_FACTOR = 0.85;

    /**
     * The constructor uses this factor to scale base health. It is 1.0 in hard mode.
     */
    public static double healthFactor() {
        return BossScaling.hardMode() ? 1.0 : NORMAL_HEALTH_FACTOR;
    }
    /**
     * onEmergeTick schedules its events at t = 1, 20, 40, 150 and 185, all within EMERGE_TICKS.
     * onDeathTick schedules its events up to t = 192, within DEATH_TICKS. arenaRadius() returns
     * ARENA.
     */
    public static final int EMERGE_TICKS = 200;
    public static final int DEATH_TICKS = 200;
    public static final int ARENA = 18;

    /** Hover height above the ground under him. */
    public static final double HOVER = 1.4;
    /** Standoff distance from the target; shorter during the gravity tide. */
    public static final double KEEP_DISTANCE = 7.0;
    /**
     * Used while the tide runs and during its grace period, so he hovers much closer to the target
     * while players float.
     */
    public static final double KEEP_DISTANCE_TIDE = 2.5;
    /**
     * Float copies for callers that need float values. spawnAtLocation uses HEAD_Y_F to drop
     * rewards at head height.
     */
    public static final float HOVER_F = (float) HOVER;
    /** Head height above his feet. */
    public static final double HEAD_Y = 2.78;
    /** Halo height above his feet. */
    public static final double HALO_Y = 2.85;
    /**
     * Height of the nova centre and of several particle bursts above his feet.
     */
    public static final double CHEST_Y = 2.2;
    public static final float HEAD_Y_F = (float) HEAD_Y;

    /** Ticks from lock-on to firing. */
    public static final int JUDGE_WINDUP = 30;
    /**
     * Ticks the FLASH counter runs after a judgment volley.
     */
    public static final int FLASH_TICKS = 8;
    /**
     * Damage to anything a lance passes through. The splash at the lance's end deals 60% of it,
     * 5.4.
     */
    public static final float JUDGE_DAMAGE = 9f;
    /**
     * Each lance runs 32 blocks from the halo in the direction of its locked point, not just to
     * the point, so it carries on past the player until a block stops it.
     */
    public static final double JUDGE_RANGE = 32.0;

    /**
     * Verdict, echo and judgment windups pass through pace() and scale with phase and
     * participants. GRAVITY_HOLD and the horizon and nova lengths are used as they stand.
     */
    public static final int VERDICT_WINDUP = 25;
    public static final int ECHO_WINDUP = 12;
    public static final float ECHO_DAMAGE = 12f;
    /**
     * Ticks between the upward launch of startRecallGravity and the slam in gravitySlam.
     */
    public static final int GRAVITY_HOLD = 22;
    public static final int HORIZON_WINDUP = 16;
    /**
     * The horizon move lasts 16 + 20 = 36 ticks. The ring only exists during the final 20, growing
     * from 0 to HORIZON_RADIUS.
     */
    public static final int HORIZON_SPREAD = 20;
    public static final double HORIZON_RADIUS = 18.0;
    public static final float HORIZON_DAMAGE = 10f;
    public static final int NOVA_CHARGE = 50;
    public static final int NOVA_SPREAD = 20;
    /**
     * The nova move lasts NOVA_CHARGE + NOVA_SPREAD = 70 ticks. For the last 20 the shell grows
     * from NOVA_EYE to NOVA_RADIUS.
     */
    public static final double NOVA_RADIUS = 22.0;
    /** Starting radius of the nova shell. */
    public static final double NOVA_EYE = 3.5;
    public static final float NOVA_DAMAGE = 18f;

    /**
     * Used both as the reach of the phase-3 pull and as the range within which gravitySlam hits
     * airborne players.
     */
    public static final double PULL_RADIUS = 20.0;
    /** Event horizon: core radius around his head and the tick damage
     *  inside it (phase 3 only). */
    public static final double CORE_RADIUS = 2.5;
    /**
     * Dealt every 10 ticks, by his own tickCount, to players within CORE_RADIUS of his head.
     */
    public static final float CORE_DAMAGE = 4f;

    // ---- cadence / placement
    /** Base ticks between moves, per phase. */
    static final int[] GAP = { 70, 55, 45 };

    /** Radius of the spherical arena shield. */
    public static final double SHIELD_RADIUS = 15.0;
    /** Ticks the shield takes to rise visually. */
    public static final int SHIELD_RISE = 40;

    /** Gravity tide: lifting ticks, followed by {@link #TIDE_LOW} ticks of
     *  low gravity. */
    public static final int TIDE_LIFT = 40;
    /** Final-phase lift is longer. */
    public static final int TIDE_LIFT_FINAL = 55;
    public static final int TIDE_LOW = 120;
    /** Ticks the fall-damage modifier stays on after the tide ends. */
    public static final int TIDE_GRACE = 50;
    public static final double TIDE_GRAVITY = 0.15;
    /**
     * Fixed ids, so the tide's attribute modifiers can be checked, added once and removed again by
     * setModifier.
     */
    static final Identifier TIDE_GRAVITY_ID = Singulo.id("archivist_tide_gravity");
    /**
     * Id of the fall-damage modifier that the tide and its grace period keep applied.
     */
    static final Identifier TIDE_FALL_ID = Singulo.id("archivist_tide_fall");

    /** Horizontal radius of the hologram floor around home. */
    public static final double FLOOR_RADIUS = 15.4;

    /** Share of his maximum health healed per absorbed bomb. */
    public static final float BOMB_HEAL = 0.12f;
    /**
     * Length of the absorb effect started by absorbBomb, in ticks.
     */
    public static final int ABSORB_TICKS = 50;

    /** Radius of the judgment impact splash. */
    public static final double JUDGE_SPLASH = 2.2;

    /**
     * Lowered only while no move is running and a valid target exists. The first move can start 60
     * AI steps after he gets a target.
     */
    private int moveCooldown = 60;
    /**
     * Saved under "cycle", so the rotation continues where it was after a reload. startMove takes
     * it modulo 2 or 6 depending on phase.
     */
    private int cycle; // position in the phase's move rotation
    /** Cycles the recall trio. */
    private int recall;
    /** Verdict collapse points, built at VERDICT begin. */
    private final List<Vec3> verdictMarks = new ArrayList<>();
    /** Horizon ring / nova: who the expanding wave has already struck. */
    private final Set<UUID> ringHit = new HashSet<>();
    /**
     * Server-side switch for the shield logic. The synced SHIELD counter is separate and only
     * drives the rise and fade animation.
     */
    private boolean shieldUp;
    /** Players the shield keeps inside; everyone else is kept out. */
    private final Set<UUID> insiders = new HashSet<>();
    /** Set for saves without an insider list: the next shield tick adopts
     *  everyone inside the shield. */
    private boolean adoptInsiders;
    /** Old saves keep adopting players inside the shield for
     *  {@link #LOGIN_GRACE} ticks after their login. */
    private boolean legacyInsiders;
    /**
     * Compared with the player entity's own tickCount, so the grace applies only to player
     * entities that have existed for fewer than 100 ticks.
     */
    public static final int LOGIN_GRACE = 100;
    /** Throttles the shield bump sound. */
    private int bumpSoundCooldown;
    /** Ticks of fall-damage nullification left after the tide drops. */
    private int tideGrace;
    /** Countdown to the next wing complex in phase 3. */
    private int wingsTimer = 200;

    /** One hit per halo ring and player. */
    private final List<Set<UUID>> haloHit = List.of(new HashSet<>(), new HashSet<>(), new HashSet<>());
    /** Players carrying tide modifiers, so each can be released. */
    private final Set<UUID> tideAffected = new HashSet<>();
    /** What each floor block was before the hologram replaced it. */
    private final Map<BlockPos, BlockState> hologram = new LinkedHashMap<>();

    /**
     * He flies without gravity or block collision, and travel() is empty, so drift() alone places
     * him. Health comes from the config value when the config is loaded, otherwise HEALTH, times
     * healthFactor(), passed through BossScaling.baseHealth.
     */
    public LastArchivist(EntityType<? extends LastArchivist> type, Level level) {
        super(type, level, BossEvent.BossBarColor.YELLOW);
        xpReward = 5000;
        // Free flight, no block collisions
        this.noPhysics = true;
        this.setNoGravity(true);
        setEffectiveHealth(BossScaling.baseHealth(
                (ServerConfig.SPEC.isLoaded() ? ServerConfig.ARCHIVIST_HEALTH.get() : HEALTH) * healthFactor()));
    }

    /**
     * Full knockback resistance pairs with the empty travel() override: hits do not push him off
     * his drift path.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1024.0).add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ARMOR, 8.0).add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 40.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Every accessor declared above must get a default here before it can be read. Phase starts at
     * 1, the move at NONE, and home is empty until awaken.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, 1);
        builder.define(MOVE, NONE);
        builder.define(MOVE_TICKS, 0);
        builder.define(FLASH, 0);
        builder.define(JUDGE_POINTS, new CompoundTag());
        builder.define(HOME, Optional.empty());
        builder.define(SHIELD, 0);
        builder.define(SHIELD_HIT, 0);
        builder.define(TIDE, 0);
        builder.define(ABSORB, 0);
        builder.define(HALO_PATTERN, 0);
        builder.define(WING_ANGLE, 0.0f);
    }

    /**
     * EMERGE_TICKS and DEATH_TICKS bound the emerge and death sequences. combatState appends the
     * current phase to the parent's status string.
     */
    @Override public int emergeDuration() { return EMERGE_TICKS; }
    @Override public int deathDuration() { return DEATH_TICKS; }
    @Override public int arenaRadius() { return ARENA; }
    @Override public String combatState() { return super.combatState() + " phase=" + phase(); }

    public int phase() {
        return entityData.get(PHASE);
    }

    public int move() {
        return entityData.get(MOVE);
    }

    public int moveTicks() {
        return entityData.get(MOVE_TICKS);
    }

    /** Whether halo {@code ring} sweeps at the high band. */
    public boolean haloHigh(int ring) {
        // Shifts the synced pattern right by the ring index and tests the low bit. For pattern
        // 0b101, rings 0 and 2 sweep high and ring 1 sweeps low.
        return (entityData.get(HALO_PATTERN) >> ring & 1) != 0;
    }

    /** Wing rotation (radians) after {@code ticks} ticks of the complex. */
    public double wingAngle(float ticks) {
        // Adds the turn accumulated since the complex started to the synced start angle. For
        // example, a start of 1.0 rad after 140 ticks gives 1.0 + toRadians(77°) ≈ 2.344 rad.
        // tickWings and the client both call this with the same tick count.
        return entityData.get(WING_ANGLE) + Math.toRadians(WINGS_TURN_DEG * ticks);
    }

    /** The y the arena floor's players stand on. */
    public static double arenaFloor(BlockPos home) {
        // Floor blocks sit at home.y − 3, so players stand on home.y − 2. The halo band heights
        // are measured from this value.
        return floorY(home) + 1;
    }

    public int flash() {
        return entityData.get(FLASH);
    }

    /** Unpacks the synced judgment lockpoints. */
    public List<Vec3> judgePoints() {
        // An absent key gives an empty list. The loop reads only complete x, y, z triplets, so a
        // trailing partial triplet is dropped.
        int[] raw = entityData.get(JUDGE_POINTS).getIntArray("p").orElse(new int[0]);
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i + 2 < raw.length; i += 3) {
            out.add(new Vec3(Float.intBitsToFloat(raw[i]), Float.intBitsToFloat(raw[i + 1]),
                    Float.intBitsToFloat(raw[i + 2])));
        }
        return out;
    }

    /** Halo centre: halo height, nudged back behind his head. */
    public Vec3 haloCenter() {
        // directionFromRotation with pitch 0 gives his horizontal facing from the body yaw.
        // Scaling it by −0.45 moves the halo 0.45 blocks behind him before it is raised to HALO_Y.
        Vec3 back = Vec3.directionFromRotation(0, yBodyRot).scale(-0.45);
        return position().add(back).add(0, HALO_Y, 0);
    }

    public Vec3 chest() {
        return position().add(0, CHEST_Y, 0);
    }

    /**
     * Sets the move id and its duration together, so tickMove never sees a new move with an old
     * countdown.
     */
    private void setMove(int move, int ticks) {
        entityData.set(MOVE, move);
        entityData.set(MOVE_TICKS, ticks);
    }

    // ---------------------------------------------------------------------
    // Room / shield / hologram
    // ---------------------------------------------------------------------
    @Override
    public void awaken(BlockPos home) {
        // The parent sets up home first. The copy in HOME lets the client find the shield sphere.
        super.awaken(home);
        // synced so the client can find the shield sphere
        entityData.set(HOME, Optional.of(home));
    }

    /** The arena anchor, synced to the client for the shield dome render. */
    public Optional<BlockPos> arenaHome() {
        return entityData.get(HOME);
    }

    /** Centre of the shield sphere: two blocks below the centre of home. */
    public static Vec3 shieldCenter(BlockPos home) {
        // For home at (0, 64, 0), the centre is (0.5, 62.5, 0.5). The floor blocks at y 61 and
        // their standing surface at y 62 then lie just inside a sphere of radius 15 around it.
        return Vec3.atCenterOf(home).subtract(0.0, 2.0, 0.0);
    }

    public int shieldTicks() {
        return entityData.get(SHIELD);
    }

    public int shieldHit() {
        return entityData.get(SHIELD_HIT);
    }

    public int tideTicks() {
        return entityData.get(TIDE);
    }

    /** Ticks left of the bomb-absorb effect. */
    public int absorbTicks() {
        return entityData.get(ABSORB);
    }

    public static int floorY(BlockPos home) {
        // The hologram floor and the arena floor height are both derived from this y.
        return home.getY() - 3;
    }

    /** Whether a tide with {@code ticks} left is still in its lifting part. */
    public static boolean tideLifting(int ticks) {
        // startTide sets the counter to lift + 120 and it counts down. In phase 1 that is 160:
        // ticks 160 to 121 lift, and 120 to 1 are the low-gravity part.
        return ticks > TIDE_LOW;
    }

    @Override
    public void tick() {
        // Shield, tide, bomb capture and the absorb countdown run every server tick, outside the
        // AI step. The isRemoved check after super.tick() skips them once the entity has been
        // removed.
        super.tick();
        if (!(level() instanceof ServerLevel server) || isRemoved()) return;
        tickShield(server);
        tickTide(server);
        captureBombs(server);
        if (absorbTicks() > 0) entityData.set(ABSORB, absorbTicks() - 1);
    }

    @Override
    protected void registerGoals() {
        // Only targeting goals are registered. No movement goal runs, because position comes from
        // drift().
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /** Fight abandoned: drop the shield, tide and floor, reset the console
     *  and hand back the record. */
    @Override
    protected void onAbandoned(ServerLevel server) {
        // Lowers the shield without an announcement, strips tide modifiers, restores the floor,
        // and when home is set, resets a seal console found there and drops the record item above
        // home.
        lowerShield(false);
        clearTide(server);
        clearFloor(server);
        if (home != null) {
            if (server.getBlockEntity(home) instanceof SealConsoleBlockEntity console) {
                console.onArchivistReset(server);
            }
            Block.popResource(server, home.above(), new ItemStack(SealConsoleBlockEntity.terminusRecord()));
        }
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * This override is deliberately empty, so vanilla movement and knockback never move him.
     */
    @Override
    public void travel(Vec3 input) {
        // movement is driven entirely by drift(); knockback/travel must not move him
    }

    /** Phase 3 moves 20% faster; scaled by the participant count. */
    @Override
    public int pace(int solo) {
        // For example, a base of 70 in phase 3 gives 70 × 0.8 = 56, then is scaled by the
        // participant factor and rounded. The result is never below 4 ticks.
        return Math.max(4, Math.round(solo * (phase() == 3 ? 0.8f : 1f) * BossScaling.paceFactor(participants())));
    }

    // ---------------------------------------------------------------------
    // Awakening: raise the shield, fill the floor
    // ---------------------------------------------------------------------
    @Override
    protected void onEmergeTick(ServerLevel server, int t) {
        // Timeline, by emerge tick t: tick 1 raises the shield, ticks 0–39 send a particle column,
        // ticks 0–149 draw a shrinking ring, lines are sent at 20 and 150, tick 40 bursts at the
        // head, and tick 185 flashes and pushes nearby entities back.
        Vec3 at = position();
        // --- 0..40: the shield rises ---
        if (t == 1) {
            // Raising the shield at tick 1 records everyone already inside as insiders and places
            // the hologram floor before any fighting starts.
            playSound(SinguloSounds.get("last_archivist.emerge"), 4.0f, 1.0f);
            raiseShield(server);
        }
        if (t < SHIELD_RISE) {
            for (int i = 0; i < 3; i++) {
                server.sendParticles(ParticleTypes.END_ROD,
                        at.x + (random.nextDouble() - 0.5) * 0.4, at.y + random.nextDouble() * 10.0,
                        at.z + (random.nextDouble() - 0.5) * 0.4, 0, 0, 0.05, 0, 1);
            }
        }
        // --- 0..150: a shrinking ring of enchant particles drawn inward ---
        if (t < 150) {
            // The radius shrinks linearly from 11 blocks at t = 0 to 6 at t = 75 and about 1.07 at
            // t = 149.
            double radius = 10.0 * (1.0 - t / 150.0) + 1.0;
            for (int i = 0; i < 6; i++) {
                // Six points 60° apart rotate 0.15 rad per tick. With a count of 0, sendParticles
                // uses the offsets as a direction, here −cos and −sin, so each particle flies
                // toward the centre.
                double ring = t * 0.15 + i * Math.PI / 3;
                server.sendParticles(ParticleTypes.ENCHANT, at.x + Math.cos(ring) * radius, at.y + 1 + i % 3,
                        at.z + Math.sin(ring) * radius, 0, -Math.cos(ring), 0, -Math.sin(ring), 0.6);
            }
        }
        // Tick 40 is also when the shield reaches SHIELD_RISE, so this burst marks the end of its
        // rise.
        if (t == 40) {
            server.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + HEAD_Y, at.z, 80, 0.2, 0.2, 0.2, 0.6);
            server.playSound(null, blockPosition(), SinguloSounds.BLACK_HOLE_FORMATION.get(), SoundSource.HOSTILE,
                    2.0f, 0.7f);
        }
        if (t == 20) broadcastLine(server, "gui.singulo.archivist.emerge_1");
        if (t == 150) {
            broadcastLine(server, "gui.singulo.archivist.emerge_2");
            playSound(SinguloSounds.get("last_archivist.phase"), 3.0f, 1.0f);
        }
        // --- 185: flash and push everyone back ---
        if (t == 185) {
            playSound(SinguloSounds.get("last_archivist.nova"), 4.0f, 0.8f);
            server.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), at.x, at.y + 2.2, at.z,
                    2, 0.1, 0.1, 0.1, 0);
            server.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 2.2, at.z, 100, 0.3, 0.3, 0.3, 0.5);
            for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(10),
                    e -> e != this && !RuinGuards.isGuard(e))) {
                // Only the horizontal direction away from him is used. A push of 1.0 outward plus
                // 0.45 upward is applied only when that direction is long enough to normalize.
                Vec3 away = living.position().subtract(position()).multiply(1, 0, 1);
                if (away.lengthSqr() > 1.0e-4) {
                    living.push(away.normalize().x * 1.0, 0.45, away.normalize().z * 1.0);
                    living.hurtMarked = true;
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // AI / pacing / phases
    // ---------------------------------------------------------------------
    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Order within each step: phase update, wing timer, target check, drift, flash countdown,
        // then either advance the current move or start a new one, then the phase-3 pull and the
        // ambient particles.
        super.customServerAiStep(level);
        if (isDeadOrDying() || home == null) return;
        updatePhase(level);
        // The wing complex clock runs in phase 3 while the complex is not active.
        if (phase() == 3 && move() != WINGS && wingsTimer > 0) wingsTimer--;
        LivingEntity target = getTarget();
        // A dead or non-challenger target is treated as no target. He then drifts home and starts
        // nothing new, but a move already running still ticks on with a null target.
        if (target != null && (!target.isAlive() || !challenger(target))) target = null;
        drift(target);
        if (flash() > 0) entityData.set(FLASH, flash() - 1);

        // The value is read before it is lowered, and tickMove gets left − 1. A judgment set to 30
        // therefore receives 29, 28 … 0 and fires on its 30th step.
        int left = moveTicks();
        if (move() != NONE) {
            entityData.set(MOVE_TICKS, left - 1);
            tickMove(level, target, left - 1);
        } else if (target != null && --moveCooldown <= 0) {
            // The cooldown is pre-decremented and only counts down while idle with a target, so
            // time without a target does not bring the next move closer.
            startMove(level, target);
        }

        // Phase 3: the standing event horizon around the body.
        if (phase() == 3) tickEventHorizon(level);

        // ambient halo particles
        if (tickCount % 5 == 0) {
            Vec3 halo = haloCenter();
            // Ambient particles every 5 ticks: end rods in phases 1 and 2, reverse portal in phase
            // 3.
            level.sendParticles(phase() == 3
                    ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD, halo.x, halo.y, halo.z, 1, 0.8, 0.8,
                    0.3, 0.01);
        }
    }

    private void updatePhase(ServerLevel server) {
        // Health fraction thresholds are 2/3 and 1/3. At 50% health the wanted phase is 2. The
        // phase only rises, so bomb healing never returns him to an earlier phase. One large hit
        // can go straight from 1 to 3, which uses the phase-3 color, line and pitch.
        float hp = getHealth() / getMaxHealth();
        int wanted = hp > 2.0f / 3.0f ? 1 : hp > 1.0f / 3.0f ? 2 : 3;
        if (wanted <= phase()) return;
        entityData.set(PHASE, wanted);
        // The bar turns purple in phase 2 and white in phase 3. readAdditionalSaveData restores
        // the same mapping, with yellow for phase 1.
        bossBar.setColor(wanted == 2 ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.WHITE);
        broadcastLine(server, wanted == 2 ? "gui.singulo.archivist.phase_2" : "gui.singulo.archivist.phase_3");
        playSound(SinguloSounds.get("last_archivist.phase"), 4.0f, wanted == 2 ? 1.0f : 0.7f);
        Vec3 chest = chest();
        server.sendParticles(wanted == 2 ? ParticleTypes.ENCHANT : ParticleTypes.REVERSE_PORTAL, chest.x, chest.y,
                chest.z, 120, 1, 1, 1, 1.0);
        // short breather after a phase change
        moveCooldown = 30;
    }

    /** Hovers at the standoff distance from the target, kept within 13
     *  blocks of home; during the wing complex he holds above the shield
     *  centre, without a target he returns home. */
    private void drift(@Nullable LivingEntity target) {
        // 2.4 blocks above home's bottom centre, the same point spawnAt uses, so with no target he
        // settles where he spawned.
        Vec3 anchor = Vec3.atBottomCenterOf(home).add(0, 2.4, 0);
        Vec3 desired = anchor;
        if (move() == WINGS) {
            // During the wing complex he holds 6 blocks above the shield centre, whatever the
            // target does.
            desired = shieldCenter(home).add(0, 6.0, 0);
        } else if (target != null) {
            // Horizontal vector from the target to him. When he is right over the target it
            // defaults to +x, so the standoff point is still defined.
            Vec3 out = position().subtract(target.position()).multiply(1, 0, 1);
            Vec3 dir = out.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : out.normalize();
            // slowly orbit the target, faster in later phases
            dir = dir.yRot(0.010f * (phase() + 1));
            // The standoff shrinks from 7 to 2.5 blocks while the tide or its grace period runs.
            double stand = tideTicks() > 0 || tideGrace > 0 ? KEEP_DISTANCE_TIDE : KEEP_DISTANCE;
            // The standoff point lies on his side of the target, rotated a little each step, 0.02
            // rad in phase 1 up to 0.04 in phase 3, so he slowly circles the target.
            Vec3 hold = target.position().add(dir.scale(stand));
            Vec3 fromHome = hold.subtract(anchor).multiply(1, 0, 1);
            // For example, a standoff point 20 blocks east of the anchor is pulled back to 13
            // blocks east along the same bearing, keeping its height offset from the anchor.
            if (fromHome.length() > 13.0) {
                hold = anchor.add(fromHome.normalize().scale(13.0)).add(0, hold.y - anchor.y, 0);
            }
            // never below the target or the arena floor
            double floor = Math.max(target.getY(), floorY(home) + 1);
            // The height starts from the higher of the target's feet and the floor surface.
            // groundBelow then scans down from 3 blocks above that for a higher solid top. He
            // hovers HOVER above the result, bobbing by up to 0.3.
            desired = new Vec3(hold.x, Math.max(floor, groundBelow(hold.x, hold.z, floor + 3.0)) + HOVER
                    + Math.sin(tickCount * 0.05) * 0.3, hold.z);
            getLookControl().setLookAt(target, 30, 30);
            // atan2 gives the bearing to the target in radians. The constant converts it to
            // degrees and the 90° shift matches the game's yaw convention, where yaw 0 faces +z.
            float yaw = (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * 57.2957763671875) - 90f;
            setYRot(yaw);
            // The head turns at once, while the body turns toward the yaw by at most 6° per step.
            // haloCenter uses the body yaw, so the halo lags slightly behind fast turns.
            yBodyRot = Mth.approachDegrees(yBodyRot, yaw, 6f);
            setYHeadRot(yaw);
        }
        // Each step he covers 5% of the gap, capped at 0.14 blocks. From 10 blocks away he moves
        // 0.14; from 2 blocks away, 0.1. Velocity is set to the same vector so clients interpolate
        // smoothly.
        Vec3 range = desired.subtract(position()).scale(0.05);
        if (range.length() > 0.14) range = range.normalize().scale(0.14);
        setDeltaMovement(range);
        move(MoverType.SELF, range);
    }

    /** Picks the next move from the phase's rotation. */
    private void startMove(ServerLevel server, LivingEntity target) {
        // The cooldown for the following move is set before choosing. In phase 1 the base is 70
        // plus 0–19 ticks, passed through pace().
        moveCooldown = pace(GAP[phase() - 1] + random.nextInt(20));
        // The turn is taken and the counter advanced even when phase 3 hands this turn to the
        // wings, so the six-step rotation moves on as well.
        int turn = cycle++;
        int move;
        if (phase() == 1) {
            // Phase 1 alternates judgment and verdict.
            move = turn % 2 == 0 ? JUDGMENT : VERDICT;
        } else if (phase() == 2) {
            // Turns 4 and 5 both call nextRecall, so each six-turn cycle in phase 2 plays two of
            // the three recalls, in rotation.
            move = switch (turn % 6) {
                case 0 -> JUDGMENT;
                case 1 -> HALO_SWEEP;
                case 2 -> GRAVITY_TIDE;
                case 3 -> VERDICT;
                default -> nextRecall();
            };
        } else {
            // the wing complex takes a slot only when its timer ran out
            if (wingsTimer <= 0) { startWings(server); return; }
            // Phase 3's six-step rotation, used whenever the wing timer has not run out. Reaching
            // this point means wingsTimer is still above 0.
            move = switch (turn % 6) {
                case 0 -> NOVA;
                case 1 -> JUDGMENT;
                case 2 -> GRAVITY_TIDE;
                case 3 -> nextRecall();
                case 4 -> HALO_SWEEP;
                default -> VERDICT;
            };
        }
        // A tide that is still running is not restarted. That turn becomes a judgment instead.
        if (move == GRAVITY_TIDE && tideTicks() > 0) move = JUDGMENT; // one tide at a time
        // The recalls, nova, halo sweep and wings each set MOVE through their own start. The
        // gravity tide, handled by the default branch, only starts the TIDE counter, so no move is
        // running and tickTide carries it.
        switch (move) {
            case JUDGMENT -> startJudgment(server, target);
            case VERDICT -> startVerdict(server, target);
            case RECALL_ECHO -> startRecallEcho(server, target);
            case RECALL_GRAVITY -> startRecallGravity(server);
            case RECALL_HORIZON -> {
                setMove(RECALL_HORIZON, HORIZON_WINDUP + HORIZON_SPREAD);
                ringHit.clear();
                playSound(SinguloSounds.get("last_archivist.recall"), 3.0f, 1.0f);
            }
            case NOVA -> {
                setMove(NOVA, NOVA_CHARGE + NOVA_SPREAD);
                ringHit.clear();
                playSound(SinguloSounds.get("last_archivist.nova_charge"), 4.0f, 1.0f);
            }
            case HALO_SWEEP -> startHaloSweep(server);
            case WINGS -> startWings(server);
            default -> startTide(server);
        }
        // The tide leaves him idle, so the cooldown shrinks to pace(30) and the next attack starts
        // while players are still floating.
        if (move == GRAVITY_TIDE) moveCooldown = pace(30);
    }

    /** Picks which rings sweep high — never all low or all high — and
     *  starts the sweep. */
    private void startHaloSweep(ServerLevel server) {
        // Each ring gets a random high bit. If all three came out low (0) or all high (0b111), one
        // random bit is flipped, so there is always at least one low and one high ring. For
        // example, 0b111 with ring 1 chosen becomes 0b101.
        int pattern = 0;
        for (int ring = 0; ring < HALO_RINGS; ring++) if (random.nextBoolean()) pattern |= 1 << ring;
        if (pattern == 0 || pattern == 0b111) pattern ^= 1 << random.nextInt(HALO_RINGS);
        entityData.set(HALO_PATTERN, pattern);
        // Each ring's hit set is cleared, so every ring can hit each player once per sweep.
        for (int row = 0; row < HALO_RINGS; row++) haloHit.get(row).clear();
        setMove(HALO_SWEEP, haloTicks());
        actionBar(server, "gui.singulo.archivist.halo");
        playSound(SinguloSounds.get("last_archivist.recall"), 4.0f, 1.4f);
    }

    /** Windup, ring stagger, and the time for the last ring to reach 16 blocks. */
    public static int haloTicks() {
        // 24 + 2 × 18 + ceil(16 / 0.5) = 24 + 36 + 32 = 92 ticks. On the last tick, ring 2 has
        // just reached 16 blocks.
        return HALO_WINDUP + (HALO_RINGS - 1) * HALO_GAP + (int) Math.ceil(16.0 / HALO_SPEED);
    }

    /** Each ring's current radius; negative before the ring has started. */
    public static double haloRadius(int row, float tick) {
        // Ring 1 at tick 60 has radius (60 − 24 − 18) × 0.5 = 9 blocks. The value is negative
        // before tick 42, when that ring has not started.
        return (tick - HALO_WINDUP - row * HALO_GAP) * HALO_SPEED;
    }

    /**
     * The rings expand from the shield centre, not from him, and are placed from elapsed ticks.
     * The server therefore hits where the client draws, from the same synced pattern and the same
     * formulas.
     */
    private void tickHaloSweep(ServerLevel server, int left) {
        if (home == null) return;
        // setMove gives 92 and tickMove first passes 91, so elapsed time starts at 1 and reaches
        // 92 when left is 0.
        float tick = haloTicks() - left;
        Vec3 center = shieldCenter(home);
        double floor = arenaFloor(home);
        float damage = BossScaling.hardMode() ? HALO_DAMAGE : HALO_DAMAGE_NORMAL;
        for (int row = 0; row < HALO_RINGS; row++) {
            // Radii above 16 and below 0 are skipped, so each ring acts only between its start and
            // the arena's edge.
            double radius = haloRadius(row, tick);
            // not started yet, or already past the arena
            if (radius < 0 || radius > 16.0) continue;
            // a sound every 4 blocks of travel
            if (Math.abs(radius - Math.round(radius)) < 0.25 && Math.round(radius) % 4 == 0)
                playSound(SinguloSounds.get("last_archivist.judgment_fire"), 1.5f,
                        1.6f + row * 0.10f);
            // The band height is fixed per ring from the synced pattern bit, relative to the floor
            // surface, not to his height.
            double height = floor + (haloHigh(row) ? HALO_HIGH : HALO_LOW);
            for (Player player : challengers(server)) {
                // Horizontal distance from the shield centre. A hit also needs this within 0.7 of
                // the ring's radius.
                double distance = Math.hypot(player.getX() - center.x, player.getZ() - center.z);
                AABB box = player.getBoundingBox();
                // the ring must be at the player's distance and within their box's height
                if (Math.abs(distance - radius) > 0.7 || height < box.minY || height > box.maxY) continue;
                // Set.add returns false for a player this ring already hit, which limits each ring
                // to one hit and one outward push per player.
                if (haloHit.get(row).add(player.getUUID())) {
                    hurtWith("halo_sweep", player,
                            SinguloDamageTypes.tidal(server, this), damage);
                    // push the player outwards
                    Vec3 out = player.position().subtract(center).multiply(1, 0, 1);
                    if (out.lengthSqr() > 1.0e-4) {
                        Vec3 push = out.normalize();
                        player.push(push.x * 0.8, 0.3, push.z * 0.8);
                        player.hurtMarked = true;
                    }
                }
            }
        }
    }

    // --- the wing complex (phase 3): six shadows rotate around the shield
    // centre; only players inside a shadow escape the blast.

    private void startWings(ServerLevel server) {
        // The next complex is timed from the start of this one, through pace(). The random start
        // angle is synced, so the client rotates the shadows from the same value.
        wingsTimer = pace(WINGS_INTERVAL);
        entityData.set(WING_ANGLE, (float) (random.nextDouble() * Math.PI * 2));
        setMove(WINGS, WINGS_TICKS);
        showTitle(server, "gui.singulo.archivist.wings", "gui.singulo.archivist.wings_hint");
        playSound(SinguloSounds.get("last_archivist.phase"), 5.0f, 0.6f);
    }

    /** Whether the player stands in one of the six wing shadows, or at the hub. */
    private boolean inWingShadow(Player player, Vec3 center, float ticks) {
        // The player's bearing from the centre is compared with each of six shadows, at the wing
        // angle plus k × 60°. The difference is wrapped into −180..180 and counts as shade within
        // ±11°, so 132° of the full circle is safe. Standing within 1.5 blocks of the hub is safe
        // as well.
        double bearing = Math.atan2(player.getZ() - center.z, player.getX() - center.x);
        double wings = wingAngle(ticks);
        for (int shadow = 0; shadow < 6; shadow++) {
            double delta = Mth.wrapDegrees(Math.toDegrees(bearing - wings) - shadow * 60.0);
            if (Math.abs(delta) <= WINGS_SHADOW) return true;
        }
        return Math.hypot(player.getX() - center.x, player.getZ() - center.z) < 1.5;
    }

    /**
     * Elapsed ticks are WINGS_TICKS − left. Cues play every 20 ticks of the charge with pitch
     * rising from 0.5 toward 1.5, plus one 30 ticks before the blast. The blast happens once, at
     * tick 140.
     */
    private void tickWings(ServerLevel server, int left) {
        if (home == null) return;
        float tick = WINGS_TICKS - left;
        Vec3 center = shieldCenter(home);
        // rising cue every second of the charge
        if (tick % 20 == 0 && tick < WINGS_CHARGE)
            playSound(SinguloSounds.get("last_archivist.judgment_aim"), 4f, 0.5f + tick / WINGS_CHARGE);
        if (tick == WINGS_CHARGE - 30)
            playSound(SinguloSounds.get("last_archivist.nova_charge"), 5f, 0.8f);
        // The shadow check uses the same tick count as the client, so the shade a player sees at
        // tick 140 is the shade that protects them.
        if (tick == WINGS_CHARGE) {
            playSound(SinguloSounds.get("last_archivist.nova"), 6f, 0.7f);
            server.playSound(null, center.x, center.y, center.z,
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5f, 0.6f);
            float damage = BossScaling.hardMode() ? WINGS_DAMAGE : WINGS_DAMAGE_NORMAL;
            for (Player player : challengers(server)) {
                if (inWingShadow(player, center, tick)) continue;
                hurtWith("wings", player,
                        SinguloDamageTypes.tidal(server, this), damage);
                // Players who are hit are also thrown 0.6 upward. hurtMarked makes the server send
                // the new motion to the client.
                player.push(0, 0.6, 0);
                player.hurtMarked = true;
            }
        }
    }

    /** Full-screen title warning for the challengers. */
    private void showTitle(ServerLevel server, String title, String hint) {
        // Fade-in of 5 ticks, 80 ticks on screen and 15 ticks fade-out. The subtitle is sent
        // before the title so it is in place when the title packet shows both.
        for (Player player : challengers(server)) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.connection.send(new ClientboundSetTitlesAnimationPacket(5, 80, 15));
                serverPlayer.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(hint)));
                serverPlayer.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(title)));
            }
        }
    }

    /**
     * Sends the key as overlay (action bar) text to every challenger. Clients translate it.
     */
    private void actionBar(ServerLevel server, String key) {
        Component text = Component.translatable(key);
        for (Player player : challengers(server)) player.sendOverlayMessage(text);
    }

    /**
     * Cycles echo, gravity, horizon, independently of cycle, so a recall slot in the rotation
     * plays whichever recall is next.
     */
    private int nextRecall() {
        int which = recall++ % 3;
        return which == 0 ? RECALL_ECHO : which == 1 ? RECALL_GRAVITY : RECALL_HORIZON;
    }

    /**
     * Handlers that act on an exact tick compare left with 0 or with their thresholds. Those that
     * animate over time use left directly.
     */
    private void tickMove(ServerLevel server, @Nullable LivingEntity target, int left) {
        switch (move()) {
            case JUDGMENT -> {
                if (left <= 0) fireJudgment(server);
            }
            case VERDICT -> tickVerdict(server, left);
            case RECALL_ECHO -> {
                if (left <= 0) echoStrike(server, target);
            }
            case RECALL_GRAVITY -> {
                if (left <= 0) gravitySlam(server);
            }
            case RECALL_HORIZON -> tickHorizonRing(server, left);
            case NOVA -> tickNova(server, left);
            case HALO_SWEEP -> tickHaloSweep(server, left);
            case WINGS -> tickWings(server, left);
            default -> {
            }
        }
        // From the start until 8 ticks remain, the points follow the players every step. At 8 the
        // aim freezes with a cue.
        if (move() == JUDGMENT && left > JUDGE_LOCK) aimJudgment(server, target);
        else if (move() == JUDGMENT && left == JUDGE_LOCK)
            playSound(SinguloSounds.get("last_archivist.judgment_aim"), 3f, 1.8f);
        // When a judgment ends in phase 2 or later and the repeat flag is clear, it restarts for
        // pace(20) ticks and sets the flag, so the second lance re-aims and fires. The next end
        // clears the flag and returns to NONE.
        if (left <= 0) {
            if (move() == JUDGMENT && phase() >= 2 && !judgeRepeated) {
                judgeRepeated = true;
                setMove(JUDGMENT, pace(20)); // from phase 2: a second lance
                playSound(SinguloSounds.get("last_archivist.judgment_aim"), 3f, 1.2f);
            } else {
                judgeRepeated = false;
                setMove(NONE, 0);
            }
        }
    }
    /**
     * Marks that the current judgment has already been repeated once. It only matters while the
     * move is JUDGMENT.
     */
    private boolean judgeRepeated;

    // --- Judgment ---

    /** Locks the aim points and starts the windup. */
    public void startJudgment(ServerLevel server, LivingEntity target) {
        // Locks the points at once, so even the first synced frame has aim points to draw.
        aimJudgment(server, target);
        setMove(JUDGMENT, pace(JUDGE_WINDUP));
        playSound(SinguloSounds.get("last_archivist.judgment_aim"), 3f, 1.0f);
    }
    /**
     * One point per challenger, at the centre of the bounding box, at most JUDGE_MAX. When there
     * is exactly one challenger, two extra points are added 2.6 blocks to either side.
     */
    private void aimJudgment(ServerLevel server, @Nullable LivingEntity target) {
        List<Vec3> points = new ArrayList<>();
        for (Player player : challengers(server)) {
            if (points.size() >= JUDGE_MAX) break;
            points.add(player.getBoundingBox().getCenter());
        }
        if (points.size() == 1) {
            Vec3 origin = points.get(0);
            // The cross product of the halo-to-player vector with up is horizontal and
            // perpendicular to the line of fire. For a player due east of the halo, the side
            // points lie north and south of them.
            Vec3 side = origin.subtract(haloCenter()).cross(new Vec3(0, 1, 0));
            // A player straight above or below the halo gives a zero cross product, so +x is used
            // instead.
            if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0);
            side = side.normalize();
            // A lone target also gets two side lances, 2.6m off — outside the
            // 2.2m splash.
            points.add(origin.add(side.scale(2.6)));
            points.add(origin.add(side.scale(-2.6)));
        }
        // With no challenger in the box, the target's centre is used. With no target either, the
        // previous points stay synced.
        if (points.isEmpty()) {
            // no challenger in range: fall back to the target
            if (target == null) return;
            points.add(target.getBoundingBox().getCenter());
        }
        // Each coordinate is stored as float bits in three ints per point, the layout judgePoints
        // reads back.
        int[] raw = new int[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            Vec3 point = points.get(i);
            raw[i * 3] = Float.floatToIntBits((float) point.x);
            raw[i * 3 + 1] = Float.floatToIntBits((float) point.y);
            raw[i * 3 + 2] = Float.floatToIntBits((float) point.z);
        }
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("p", raw);
        entityData.set(JUDGE_POINTS, tag);
    }

    /**
     * For each locked point: a lance from the halo, clipped at the first collider block, hurts
     * anything whose box, grown by 0.5, the segment crosses. A splash of radius 2.2 then hits
     * everything near the end point. An entity on the lance near its end can be caught by both.
     */
    private void fireJudgment(ServerLevel server) {
        Vec3 origin = haloCenter();
        for (Vec3 point : judgePoints()) {
            // The end point lies 32 blocks from the halo in the direction of the locked point.
            Vec3 end = origin.add(point.subtract(origin).normalize().scale(JUDGE_RANGE));
            // the lance stops at the first block
            HitResult wall = server.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            // When the clip misses, the lance runs its full 32 blocks. Otherwise it stops at the
            // hit location.
            Vec3 stop = wall.getType() == HitResult.Type.MISS ? end : wall.getLocation();
            // damage whoever the beam passes through
            for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class,
                    new AABB(origin, stop).inflate(1.2),
                    e -> e.isAlive() && e != this && !RuinGuards.isGuard(e))) {
                // The coarse box query is grown by 1.2 to collect candidates. This ray test
                // against each box decides who is actually hit.
                if (!living.getBoundingBox().inflate(0.5).clip(origin, stop).isEmpty()) {
                    hurtWith("judgment", living, damageSources().indirectMagic(this, this), JUDGE_DAMAGE);
                }
            }
            // the bolt itself
            for (int i = 0; i <= 20; i++) {
                // Draws 21 particles evenly from the halo to the stop point, ends included.
                Vec3 step = origin.lerp(stop, i / 20.0);
                server.sendParticles(ParticleTypes.END_ROD, step.x, step.y, step.z, 1, 0.05, 0.05, 0.05, 0.02);
            }
            server.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), stop.x, stop.y, stop.z, 1, 0, 0, 0, 0);
            // The box query only collects candidates. The filter keeps those within 2.2 blocks of
            // the stop point, a sphere.
            for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class, new AABB(stop, stop).inflate(JUDGE_SPLASH),
                    e -> e.isAlive() && e != this && !RuinGuards.isGuard(e) && e.distanceToSqr(stop) <=
                            JUDGE_SPLASH * JUDGE_SPLASH)) {
                hurtWith("judgment_splash", living, damageSources().indirectMagic(this, this), JUDGE_DAMAGE * 0.6f);
            }
            server.sendParticles(ParticleTypes.EXPLOSION, stop.x, stop.y, stop.z, 2, 0.4, 0.2, 0.4, 0.0);
            server.sendParticles(ParticleTypes.END_ROD, stop.x, stop.y + 0.2, stop.z, 40, 0.2, 0.1, 0.2, 0.35);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, stop.x, stop.y + 0.2, stop.z, 30, 1.2, 0.1, 1.2, 0.3);
        }
        // One flash per volley, after all lances have fired.
        entityData.set(FLASH, FLASH_TICKS);
        playSound(SinguloSounds.get("last_archivist.judgment_fire"), 3.5f, 1.0f);
    }

    // --- Verdict: marks -> warden singularities ---
    public void startVerdict(ServerLevel server, LivingEntity target) {
        // Marks go on challengers first. When there are more marks than players, the extra ones
        // circle around player i mod count, offset 3–6 blocks on each axis in a random direction.
        // Two players in phase 3: marks 0 and 1 on them, marks 2, 3 and 4 offset around players 0,
        // 1 and 0.
        verdictMarks.clear();
        int marks = phase() == 3 ? 5 : 3;
        List<Player> players = challengers(server);
        for (int i = 0; i < marks; i++) {
            // With no challengers, every mark is offset around the target, which startMove always
            // passes as non-null.
            Vec3 base = players.isEmpty() ? target.position() : players.get(i % players.size()).position();
            if (i >= players.size()) {
                double angle = random.nextDouble() * Math.PI * 2;
                base = base.add(Math.cos(angle) * (3.0 + random.nextDouble() * 3.0), 0,
                        Math.sin(angle) * (3.0 + random.nextDouble() * 3.0));
            }
            verdictMarks.add(base);
        }
        // The windup goes through pace(), while tickVerdict's particle height uses the unscaled
        // VERDICT_WINDUP.
        setMove(VERDICT, pace(VERDICT_WINDUP));
        playSound(SinguloSounds.get("last_archivist.verdict"), 3f, 1.0f);
    }

    /**
     * Particles fall from 12 blocks above each mark with 25 ticks left to 2 blocks above at 0. A
     * paced windup longer than 25 starts the columns higher. At left 0 each mark spawns one warden
     * singularity a block above it, and the marks are cleared.
     */
    private void tickVerdict(ServerLevel server, int left) {
        for (Vec3 mark : verdictMarks) {
            // particles descend onto the mark as the windup runs out
            if (left % 2 == 0) {
                double yRise = mark.y + 2 + 10 * Math.max(0, left) / Math.max(1.0, VERDICT_WINDUP);
                server.sendParticles(ParticleTypes.REVERSE_PORTAL, mark.x, yRise, mark.z, 4, 0.25, 0.4, 0.25, 0.02);
            }
            if (left <= 0) {
                // Collapse moment: implosion/explosion effects
                server.sendParticles(ParticleTypes.EXPLOSION, mark.x, mark.y + 0.5, mark.z, 1, 0, 0, 0, 0);
                server.sendParticles(ParticleTypes.SQUID_INK, mark.x, mark.y + 0.5, mark.z, 20, 1.0, 0.2, 1.0, 0.05);
            }
            if (left % 3 == 0) {
                for (int i = 0; i < 10; i++) {
                    double angle = i * Math.PI / 5 + left * 0.1;
                    // rotating ring around the mark
                    server.sendParticles(ParticleTypes.END_ROD, mark.x + Math.cos(angle) * 3.5, mark.y + 0.1,
                            mark.z + Math.sin(angle) * 3.5, 1, 0, 0.02, 0, 0);
                }
            }
            if (left <= 0) {
                // A singularity is spawned for every mark on the same tick. The move then ends and
                // the marks are cleared, so each mark spawns once.
                WardenSingularity singularity = new WardenSingularity(server, this, mark.add(0, 1, 0));
                server.addFreshEntity(singularity);
            }
        }
        if (left <= 0) {
            playSound(SinguloSounds.get("last_archivist.collapse"), 3f, 1f);
            verdictMarks.clear();
        }
    }

    // --- Recalls ---
    private void startRecallEcho(ServerLevel server, LivingEntity target) {
        // teleport behind the target, particles on both spots
        Vec3 behind = target.getLookAngle().multiply(1, 0, 1);
        // A target looking straight up or down has no horizontal facing, so +z is used.
        if (behind.lengthSqr() < 1.0e-4) behind = new Vec3(0, 0, 1);
        // The point 2.5 blocks behind where the target faces, at their feet height plus 0.3.
        Vec3 destination = target.position().subtract(behind.normalize().scale(2.5));
        Vec3 origin = position();
        // setPos moves him instantly. drift() then eases him back toward the standoff point, at
        // most 0.14 blocks per step.
        setPos(destination.x, target.getY() + 0.3, destination.z);
        server.sendParticles(ParticleTypes.END_ROD, origin.x, origin.y + 1.5, origin.z, 40, 0.4, 1.0, 0.4, 0.1);
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.5, getZ(), 30, 0.4, 1.0, 0.4, 0.2);
        setMove(RECALL_ECHO, pace(ECHO_WINDUP));
        playSound(SinguloSounds.get("last_archivist.recall"), 3f, 1.3f);
        playSound(SinguloSounds.get("echo_sentinel.strike_windup"), 2f, 0.8f);
    }

    /**
     * Strikes challengers within 4.5 blocks of where he stands at the end of the windup, the spot
     * he teleported to. Knockback is given only when hurtWith reports the hit landed. Passing the
     * negated away-vector to knockback pushes the player away from him.
     */
    private void echoStrike(ServerLevel server, LivingEntity target) {
        playSound(SinguloSounds.get("echo_sentinel.strike"), 2.5f, 0.8f);
        server.sendParticles(ParticleTypes.SWEEP_ATTACK, getX(), getY() + 1.5, getZ(), 8, 2.0, 0.5, 2.0, 0.0);
        // radial burst of end rods around him
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI / 12;
            server.sendParticles(ParticleTypes.END_ROD, getX() + Math.cos(angle) * 3.5, getY() + 1.4,
                    getZ() + Math.sin(angle) * 3.5, 0, Math.cos(angle), 0.05, Math.sin(angle), 0.4);
        }
        for (Player player : challengers(server)) {
            if (player.distanceTo(this) <= 4.5
                    && hurtWith("echo_strike", player, damageSources().mobAttack(this), ECHO_DAMAGE)) {
                Vec3 away = player.position().subtract(position()).multiply(1, 0, 1);
                if (away.lengthSqr() > 1.0e-4) player.knockback(0.8, -away.normalize().x, -away.normalize().z);
            }
        }
    }

    /**
     * Challengers within 16 blocks have their upward speed set to 1.25 and their horizontal speed
     * cut to 30%. The slam comes GRAVITY_HOLD ticks later.
     */
    private void startRecallGravity(ServerLevel server) {
        for (Player player : challengers(server)) {
            if (player.distanceTo(this) <= 16.0f) {
                player.setDeltaMovement(player.getDeltaMovement().x * 0.3, 1.25, player.getDeltaMovement().z * 0.3);
                player.hurtMarked = true;
                server.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 0.5,
                        player.getZ(), 20, 0.4, 0.4, 0.4, 0.05);
            }
        }
        setMove(RECALL_GRAVITY, GRAVITY_HOLD);
        playSound(SinguloSounds.get("last_archivist.recall"), 3f, 0.9f);
        playSound(SinguloSounds.get("gravity_remnant.lift"), 2.5f, 0.8f);
    }

    /**
     * Only players still airborne within PULL_RADIUS are slammed. Grounded players are unaffected.
     * Setting fall distance to at least 8 makes the landing deal fall damage, and the combat log
     * credits that fall to him.
     */
    private void gravitySlam(ServerLevel server) {
        for (Player player : challengers(server)) {
            if (player.distanceTo(this) <= PULL_RADIUS && !player.onGround()) {
                player.setDeltaMovement(player.getDeltaMovement().x, -3.0, player.getDeltaMovement().z);
                player.fallDistance = Math.max(player.fallDistance, 8);
                // credit the forced fall to the boss
                BossCombatLog.slammed(player, this, "gravity_slam_fall");
                player.hurtMarked = true;
            }
        }
        playSound(SinguloSounds.get("gravity_remnant.slam"), 2.5f, 0.8f);
        // The 32-point ink ring of radius 6 is drawn at the shield centre, not at his position.
        if (home != null) {
            Vec3 center = shieldCenter(home);
            for (int i = 0; i < 32; i++) {
                double a = i * Math.PI / 16;
                server.sendParticles(ParticleTypes.SQUID_INK, center.x + Math.cos(a) * 6, center.y,
                        center.z + Math.sin(a) * 6, 2, 0.4, 0.1, 0.4, 0.05);
            }
        }
    }

    // --- horizon ring: expands from him along the floor ---
    private void tickHorizonRing(ServerLevel server, int left) {
        // Nothing happens during the 16-tick windup. The shockwave sound plays when exactly 20
        // ticks remain, as the ring starts.
        if (left > HORIZON_SPREAD) return; // windup
        if (left == HORIZON_SPREAD) playSound(SinguloSounds.get("horizon_warden.shockwave"), 3f, 0.8f);
        double radius = horizonRadius(left);
        // rides at home's height, not his
        double groundY = home.getY();
        // The ring is centred on his horizontal position at the time of each tick, so it follows
        // him if he drifts during the spread.
        Vec3 center = new Vec3(getX(), groundY, getZ());
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI / 12;
            server.sendParticles(ParticleTypes.CLOUD, center.x + Math.cos(angle) * radius, groundY + 0.2,
                    center.z + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
        }
        for (Player player : challengers(server)) {
            double d = Math.hypot(player.getX() - center.x, player.getZ() - center.z);
            // A hit needs the player within 1.2 blocks of the edge, on the ground (a jump clears
            // it), and not yet hit by this ring.
            if (Math.abs(d - radius) < 1.2 && player.onGround() && ringHit.add(player.getUUID())) {
                hurtWith("horizon_ring", player, damageSources().mobAttack(this), HORIZON_DAMAGE);
                player.push(0, 0.4, 0);
                player.hurtMarked = true;
            }
        }
    }

    /** The horizon ring's radius: grows from 0 to HORIZON_RADIUS over the spread. */
    public static double horizonRadius(int left) {
        // Left 20 gives radius 0, left 10 gives 9, left 0 gives 18. Negative left is clamped, so
        // the radius never exceeds 18.
        return HORIZON_RADIUS * (1.0 - Math.max(0, left) / (double) HORIZON_SPREAD);
    }

    // --- Event Horizon (P3): standing gravity pull + core damage ---
    private void tickEventHorizon(ServerLevel server) {
        // The pull aims at his head and is measured to a point one block above each player's feet.
        Vec3 center = position().add(0, HEAD_Y, 0);
        for (Player player : challengers(server)) {
            Vec3 toCore = center.subtract(player.position().add(0, 1, 0));
            double d = toCore.length();
            // Players beyond PULL_RADIUS are skipped, as are those practically at the centre,
            // where the direction cannot be normalized.
            if (d > PULL_RADIUS || d < 1.0e-3) continue;
            // inward pull, strongest close to him, zero at PULL_RADIUS
            player.setDeltaMovement(player.getDeltaMovement().add(toCore.normalize().scale(0.02 * (1.0 - d / PULL_RADIUS))));
            player.hurtMarked = true;

            // Core damage uses his tickCount, so it lands at most every 10 ticks, only while the
            // player is within 2.5 blocks.
            if (d <= CORE_RADIUS && tickCount % 10 == 0) {
                hurtWith("event_horizon", player, SinguloDamageTypes.tidal(server, this), CORE_DAMAGE);
            }
        }
    }

    // --- Nova: spherical shell, radius sweeps outwards ---
    private void tickNova(ServerLevel server, int left) {
        // During the charge, particles start at twice the factor and fly inward. The factor goes
        // from 8.5 with 70 left to about 0.66 with 21 left, so the start distance shrinks from 17
        // blocks to about 1.3.
        Vec3 center = chest();
        if (left > NOVA_SPREAD) {
            // charging: particles drawn inward
            double factor = 8.0 * (left - NOVA_SPREAD) / NOVA_CHARGE + 0.5;
            for (int i = 0; i < 6; i++) {
                double theta = random.nextDouble() * Math.PI * 2;
                double phi = (random.nextDouble() - 0.5) * Math.PI;
                Vec3 direction = new Vec3(Math.cos(theta) * Math.cos(phi), Math.sin(phi), Math.sin(theta) * Math.cos(phi));
                server.sendParticles(ParticleTypes.END_ROD, center.x + direction.x * factor * 2,
                        center.y + direction.y * factor * 2, center.z + direction.z * factor * 2, 0,
                        -direction.x, -direction.y, -direction.z, 0.5);
            }
            return;
        }
        // The burst fires once, when exactly NOVA_SPREAD ticks remain, and the shell starts
        // expanding on the same tick.
        if (left == NOVA_SPREAD) {
            playSound(SinguloSounds.get("last_archivist.nova"), 5.0f, 1.0f);
            server.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), center.x, center.y, center.z,
                    2, 0.1, 0.1, 0.1, 0);
            server.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 200, 0.3, 0.3, 0.3, 0.9);
            server.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z, 1, 0, 0, 0, 0);
        }
        // shell expands to NOVA_RADIUS over the spread window
        double radius = novaRadius(left);
        // A player is hit when the distance from the chest to a point one block above their feet
        // lies within 1.5 of the shell radius, at most once per nova through ringHit.
        for (Player player : challengers(server)) {
            double dist = player.position().add(0, 1, 0).distanceTo(center);
            if (Math.abs(dist - radius) < 1.5 && ringHit.add(player.getUUID())) {
                hurtWith("nova", player, damageSources().indirectMagic(this, this), NOVA_DAMAGE);
                // The direction away from the chest includes height, but only its horizontal part
                // is used. The upward push is a fixed 0.5.
                Vec3 out = player.position().subtract(center).normalize();
                player.push(out.x, 0.5, out.z);
                player.hurtMarked = true;
            }
        }
    }

    // --- arena shield: rise, insiders, floor hologram ---
    private void raiseShield(ServerLevel server) {
        // Registers the shield with ArenaShield under his UUID, places the floor, and records
        // every non-exempt player whose body middle lies inside the sphere as an insider.
        if (home == null) return;
        shieldUp = true;
        Vec3 c = shieldCenter(home);
        ArenaShield.raise(getUUID(), server, c, SHIELD_RADIUS, floorY(home), FLOOR_RADIUS);
        fillFloor(server);
        // everyone already inside becomes an insider
        insiders.clear();
        for (Player player : server.getEntitiesOfClass(Player.class, new AABB(c, c).inflate(SHIELD_RADIUS))) {
            if (!ArenaShield.exempt(player) && player.position().add(0, player.getBbHeight() / 2.0f, 0)
                    .distanceTo(c) < SHIELD_RADIUS) insiders.add(player.getUUID());
        }
        // Starting the counter at 1 begins the rise animation. tickShield counts it up to
        // SHIELD_RISE + 2.
        entityData.set(SHIELD, 1);
        server.playSound(null, home, SinguloSounds.get("guardian_core.awaken"), SoundSource.HOSTILE, 3f, 0.7f);
        broadcastLine(server, "gui.singulo.archivist.shield_up");
    }

    /** Drops the shield; {@code announce} plays the unseal cue and line. */
    private void lowerShield(boolean announce) {
        // Does nothing when the shield is already down, so death and abandonment can both call it.
        // The insider list and the legacy flag are cleared, and the counter goes to −1 to start
        // the fade.
        if (!shieldUp) return;
        shieldUp = false;
        ArenaShield.lower(getUUID());
        insiders.clear();
        legacyInsiders = false;
        entityData.set(SHIELD, -1);
        if (announce && level() instanceof ServerLevel server && home != null) {
            server.playSound(null, home, SinguloSounds.get("vault.unseal"), SoundSource.HOSTILE, 3f, 0.6f);
            broadcastLine(server, "gui.singulo.archivist.shield_down");
        }
    }

    /**
     * While the shield is up, it is registered again if ArenaShield no longer reports it active.
     * The rise counter climbs and holds at 42, players are kept on their side, and every 20 ticks
     * the floor is refilled where it was broken.
     */
    private void tickShield(ServerLevel server) {
        int shield = shieldTicks();
        if (shieldUp && home != null) {
            if (!ArenaShield.active(getUUID()))
                ArenaShield.raise(getUUID(), server, shieldCenter(home), SHIELD_RADIUS, floorY(home), FLOOR_RADIUS);
            // A shield raised again while still fading (a negative counter) restarts its rise at
            // 1.
            if (shield < SHIELD_RISE + 2) entityData.set(SHIELD, Math.max(1, shield + 1));
            holdShield(server);
            if (tickCount % 20 == 0) fillFloor(server);
        } else if (shield < 0) {
            // fading: 40 ticks to gone
            entityData.set(SHIELD, shield <= -40 ? 0 : shield - 1);
        }
        // Both counters fall by one per tick. SHIELD_HIT drives the client's glow after a bump,
        // and the cooldown limits the bump sound.
        if (shieldHit() > 0) entityData.set(SHIELD_HIT, shieldHit() - 1);
        if (bumpSoundCooldown > 0) bumpSoundCooldown--;
    }

    /** Keeps insiders inside and everyone else outside the shield, pushing
     *  or teleporting them back across the wall. */
    private void holdShield(ServerLevel server) {
        // Checks players in a box 4 blocks wider than the sphere, using the distance from their
        // body middle to the centre and the outward unit normal.
        Vec3 c = shieldCenter(home);
        double radius = SHIELD_RADIUS;
        for (Player player : server.getEntitiesOfClass(Player.class, new AABB(c, c).inflate(radius + 4.0))) {
            if (ArenaShield.exempt(player) || !player.isAlive()) continue;
            Vec3 middle = player.position().add(0, player.getBbHeight() / 2.0f, 0);
            Vec3 out = middle.subtract(c);
            double d = out.length();
            if (d < 0.001) continue;
            Vec3 normal = out.scale(1.0 / d);
            boolean inside = insiders.contains(player.getUUID());
            // Adoption makes an outsider an insider while inside the sphere, either on the single
            // tick after a load without an insider list, or during a legacy-insider player's first
            // 100 ticks.
            boolean adopt = d < radius && (adoptInsiders
                    || legacyInsiders && player.tickCount < LOGIN_GRACE);
            // An outsider already more than 1.5 blocks inside the wall becomes an insider instead
            // of being pushed out. Only the band between 13.5 and 15 blocks repels outsiders.
            if (!inside && (d < radius - 1.5 || adopt)) { insiders.add(player.getUUID()); inside = true; }
            // An insider within 0.8 of the wall who has crossed it is teleported back to 14
            // blocks. Any outward velocity is cancelled and 0.3 inward is added. For example, 0.5
            // outward becomes 0.3 inward.
            if (inside && d > radius - 0.8) {
                if (d > radius) { Vec3 stand = c.add(normal.scale(radius - 1.0)).subtract(0, player.getBbHeight() / 2.0f, 0); player.teleportTo(stand.x, stand.y, stand.z); }
                Vec3 motion = player.getDeltaMovement();
                player.setDeltaMovement(motion.subtract(normal.scale(Math.max(0, motion.dot(normal)) + 0.3)));
                player.hurtMarked = true;
                bump(server, c.add(normal.scale(radius)));
            } else if (!inside && d < radius + 0.8) {
                // An outsider inside the wall is teleported out to 16 blocks, then their inward
                // velocity is cancelled and 0.3 outward is added.
                if (d < radius) { Vec3 outside = c.add(normal.scale(radius + 1.0)).subtract(0, player.getBbHeight() / 2.0f, 0); player.teleportTo(outside.x, outside.y, outside.z); }
                Vec3 motion = player.getDeltaMovement();
                player.setDeltaMovement(motion.add(normal.scale(Math.max(0, -motion.dot(normal)) + 0.3)));
                player.hurtMarked = true;
                bump(server, c.add(normal.scale(radius)));
            }
        }
        // Adoption applies to a single pass only. After one tick the insider list is fixed.
        adoptInsiders = false;
    }

    /**
     * Every bump restarts the 10-tick glow, while the sound plays at most once every 10 ticks.
     */
    private void bump(ServerLevel server, Vec3 surface) {
        entityData.set(SHIELD_HIT, 10);
        server.sendParticles(ParticleTypes.END_ROD, surface.x, surface.y, surface.z, 8, 0.3, 0.3, 0.3, 0.08);
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, surface.x, surface.y, surface.z, 10, 0.3, 0.3, 0.3, 0.2);
        if (bumpSoundCooldown <= 0) {
            bumpSoundCooldown = 10;
            server.playSound(null, surface.x, surface.y, surface.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.2f, 1.6f);
        }
    }

    /**
     * Fills a disc of radius 15.4 at y home − 3, scanning a 33 by 33 square and skipping cells
     * outside the circle. Only air or replaceable blocks are filled. Existing hologram blocks and
     * solid blocks are left as they are.
     */
    private void fillFloor(ServerLevel server) {
        if (home == null) return;
        Block hologramBlock = SinguloBlocks.ARENA_HOLOGRAM.get();
        BlockState fill = hologramBlock.defaultBlockState();
        int extent = Mth.ceil(FLOOR_RADIUS);
        boolean placed = false;
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dz = -extent; dz <= extent; dz++) {
                if (dx * dx + dz * dz > FLOOR_RADIUS * FLOOR_RADIUS) continue;
                BlockPos floor = home.offset(dx, -3, dz);
                BlockState was = server.getBlockState(floor);
                if (was.is(fill.getBlock()) || !(was.isAir() || was.canBeReplaced())) continue;
                // putIfAbsent keeps the first recorded state, so refilling a cell the hologram
                // held before cannot overwrite its recorded original.
                hologram.putIfAbsent(floor.immutable(), was);
                server.setBlock(floor, fill, Block.UPDATE_ALL);
                placed = true;
                if (random.nextInt(3) == 0)
                    server.sendParticles(ParticleTypes.ELECTRIC_SPARK, floor.getX() + 0.5, floor.getY() + 1.05, floor.getZ() + 0.5, 3, 0.3, 0.02, 0.3, 0.05);
            }
        }
        if (placed) {
            server.playSound(null, home, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.5f, 0.6f);
        }
    }

    /**
     * Each recorded cell is restored only while it still holds the hologram block. The record is
     * cleared either way, so a second call does nothing.
     */
    private void clearFloor(ServerLevel server) {
        Block hologramBlock = SinguloBlocks.ARENA_HOLOGRAM.get();
        if (!hologram.isEmpty() && home != null)
            server.playSound(null, home, SinguloSounds.get("last_archivist.floor_fade"), SoundSource.HOSTILE, 3f, 1f);
        for (Map.Entry<BlockPos, BlockState> entry : hologram.entrySet()) {
            BlockPos floor = entry.getKey();
            // never erase a block the world changed in the meantime
            if (!server.getBlockState(floor).is(hologramBlock)) continue;
            server.setBlock(floor, entry.getValue(), Block.UPDATE_ALL);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, floor.getX() + 0.5, floor.getY() + 0.6,
                    floor.getZ() + 0.5, 2, 0.3, 0.2, 0.3, 0.05);
        }
        hologram.clear();
    }

    // --- bomb capture ---
    /** Uncaptured bombs near the arena are captured by the nearest archivist. */
    private void captureBombs(ServerLevel server) {
        // A bomb within 21 blocks of the shield centre that has not been captured is captured only
        // when this archivist is the nearest one to it, so two archivists never both claim it.
        if (home == null || isDeadOrDying()) return;
        Vec3 center = shieldCenter(home);
        for (BlackHoleBomb bomb : server.getEntitiesOfClass(BlackHoleBomb.class, new AABB(center, center).inflate(21.0),
                b -> !b.captured() && nearestArchivist(server, b) == this)) {
            bomb.capture(this);
            server.playSound(null, bomb.blockPosition(), SinguloSounds.BLACK_HOLE_FORMATION.get(),
                    SoundSource.HOSTILE, 1.5f, 1.9f);
            server.sendParticles(ParticleTypes.REVERSE_PORTAL, bomb.getX(), bomb.getY(), bomb.getZ(), 30, 0.2, 0.2, 0.2, 0.4);
        }
    }

    /** The live archivist nearest to {@code entity} within 42 blocks. */
    private static LastArchivist nearestArchivist(ServerLevel server, Entity entity) {
        // Returns null when no living archivist is within 42 blocks of the entity.
        LastArchivist best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LastArchivist living : server.getEntitiesOfClass(LastArchivist.class,
                entity.getBoundingBox().inflate(42.0), a -> a.isAlive() && !a.isDeadOrDying())) {
            double d = living.distanceToSqr(entity);
            if (d < bestDistance) { bestDistance = d; best = living; }
        }
        return best;
    }

    /** Heals {@link #BOMB_HEAL} of his maximum health and plays the absorb effects. */
    public void absorbBomb(ServerLevel server, BlackHoleBomb bomb) {
        // With 2040 maximum health, one bomb heals 244.8. The phase is unchanged.
        heal(getMaxHealth() * BOMB_HEAL);
        entityData.set(ABSORB, ABSORB_TICKS);
        Vec3 eye = position().add(0, HEAD_Y, 0);
        Vec3 chest = chest();
        server.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), eye.x, eye.y, eye.z, 1, 0, 0, 0, 0);
        server.sendParticles(ParticleTypes.REVERSE_PORTAL, eye.x, eye.y, eye.z, 60, 0.1, 0.1, 0.1, 0.6);
        server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, chest.x, chest.y, chest.z, 120, 0.6, 1.0, 0.6, 0.6);
        server.sendParticles(ParticleTypes.HAPPY_VILLAGER, chest.x, chest.y, chest.z, 40, 0.9, 1.4, 0.9, 0.1);
        server.playSound(null, blockPosition(), SinguloSounds.BLACK_HOLE_FORMATION.get(),
                SoundSource.HOSTILE, 3f, 1.6f);
        server.playSound(null, blockPosition(), SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 2f, 0.8f);
        server.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 2.5f, 0.7f);
    }

    // --- gravity tide ---
    /** Top of the highest solid block under {@code (x, z)} between
     *  {@code top} and the arena floor; the arena floor if there is none. */
    private double groundBelow(double x, double z, double top) {
        // Scans down from floor(top) to the floor surface and returns the top of the first block
        // with a collision shape. A solid block at y 63 under top 65.0 gives 64. With none found,
        // it returns the floor surface.
        int floor = floorY(home) + 1;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = (int) Math.floor(top); y >= floor; y--) {
            at.set(Mth.floor(x), y, Mth.floor(z));
            if (!level().getBlockState(at).getCollisionShape(level(), at).isEmpty()) return y + 1;
        }
        return floor;
    }

    /**
     * The counter starts at lift + 120: 160 in phases 1 and 2, 175 in phase 3. tickTide runs it
     * with no move set.
     */
    public void startTide(ServerLevel server) {
        int lift = phase() == 3 ? TIDE_LIFT_FINAL : TIDE_LIFT;
        entityData.set(TIDE, lift + TIDE_LOW);
        playSound(SinguloSounds.get("gravity_remnant.lift"), 4f, 0.6f);
        playSound(SinguloSounds.get("last_archivist.recall"), 3f, 0.7f);
        broadcastLine(server, phase() == 3 ? "gui.singulo.archivist.tide_final" : "gui.singulo.archivist.tide");
    }

    /**
     * Each tide tick resets the grace to 50, so grace starts counting only after the tide ends.
     * Lifting eases players' vertical speed toward the rise speed and zeroes fall distance. The
     * low part adds the gravity modifier, and fall-damage immunity holds throughout.
     */
    private void tickTide(ServerLevel server) {
        int tide = tideTicks();
        if (tide > 0) {
            entityData.set(TIDE, tide - 1);
            tideGrace = TIDE_GRACE;
            boolean lifting = tideLifting(tide);
            // rise speed players are eased towards while lifting; faster in phase 3
            double rise = phase() == 3 ? 0.20 : 0.14;
            // Only arena players are affected: while the shield is up, only insiders within 17
            // blocks.
            for (Player player : arenaPlayers(server)) {
                if (lifting) {
                    Vec3 motion = player.getDeltaMovement();
                    // Each tick moves vertical speed a quarter of the way to the rise speed. In
                    // phase 1, starting from 0: 0.035, then about 0.061.
                    player.setDeltaMovement(motion.x, Mth.lerp(0.25, motion.y, rise), motion.z);
                    player.hurtMarked = true;
                }
                player.fallDistance = 0;
                // Gravity is lowered only after lifting ends. The fall-damage modifier stays on
                // during both parts.
                applyTide(player, !lifting, true); // low gravity after the lift, fall damage off throughout
            }
            // Anyone who has left the arena loses the modifiers right away, instead of keeping
            // them until the end.
            releaseLeavers(server);
            if (home != null && tide % 2 == 0) {
                Vec3 center = shieldCenter(home);
                for (int i = 0; i < 6; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double radius = random.nextDouble() * 14.0;
                    server.sendParticles(lifting ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                            center.x + Math.cos(angle) * radius, center.y, center.z + Math.sin(angle) * radius,
                            0, 0, 1, 0, lifting ? 0.25 : 0.08);
                }
            }
            // 121 is the last lifting tick. The next tick falls to 120 and tideLifting turns
            // false, so this cue marks the switch to low gravity.
            if (tide == TIDE_LOW + 1)
                playSound(SinguloSounds.get("last_archivist.verdict"), 3f, 0.6f);
        } else if (tideGrace > 0) {
            // grace: normal gravity, fall damage still off
            tideGrace--;
            // During grace the gravity modifier is removed and fall immunity kept. The tick the
            // grace reaches 0 releases every tracked player.
            if (tideGrace > 0) {
                for (Player player : arenaPlayers(server)) applyTide(player, false, true);
                releaseLeavers(server);
            } else {
                releaseAllTide(server);
            }
        }
    }

    /** Releases affected players who are no longer among the arena players. */
    private void releaseLeavers(ServerLevel server) {
        // Finds tracked UUIDs no longer among the arena players, strips their modifiers when they
        // are online on this server, and stops tracking them either way.
        if (tideAffected.isEmpty()) return;
        Set<UUID> present = new HashSet<>();
        for (Player player : arenaPlayers(server)) present.add(player.getUUID());
        tideAffected.removeIf(id -> {
            if (present.contains(id)) return false;
            ServerPlayer player = server.getServer().getPlayerList().getPlayer(id);
            if (player != null) setTideModifiers(player, false, false);
            return true;
        });
    }

    /**
     * Strips both modifiers from every tracked player found online, then forgets them all.
     */
    private void releaseAllTide(ServerLevel server) {
        for (UUID id : tideAffected) {
            ServerPlayer player = server.getServer().getPlayerList().getPlayer(id);
            if (player != null) setTideModifiers(player, false, false);
        }
        tideAffected.clear();
    }

    /** Ends the tide and strips its modifiers from everyone nearby. */
    private void clearTide(ServerLevel server) {
        // Beyond the tracked players, every player within 31 blocks of the centre also has both
        // modifiers stripped.
        entityData.set(TIDE, 0);
        tideGrace = 0;
        releaseAllTide(server);
        Vec3 center = home == null ? position() : shieldCenter(home);
        for (Player player : server.getEntitiesOfClass(Player.class, new AABB(center, center).inflate(31.0)))
            setTideModifiers(player, false, false);
    }

    /** Living players within 17 blocks of the shield centre; while the
     *  shield is up, only insiders. */
    private List<Player> arenaPlayers(ServerLevel server) {
        // A sphere of radius 17 around the shield centre, or around him when home is unset. Exempt
        // and dead players are excluded, and while the shield is up so are non-insiders.
        Vec3 center = home == null ? position() : shieldCenter(home);
        double radius = 17.0;
        return server.getEntitiesOfClass(Player.class, new AABB(center, center).inflate(radius),
                p -> !ArenaShield.exempt(p) && p.isAlive() && p.position().distanceToSqr(center) <= radius * radius
                        && (!shieldUp || insiders.contains(p.getUUID())));
    }

    @Override
    protected int resetChecks() {
        return 5;
    }

    /** While the shield is up, only insiders within 16 blocks of its centre count. */
    @Override
    protected int countChallengers(ServerLevel server) {
        // While the shield is up, only insiders who are loaded, pass challenger() and stand within
        // 16 blocks of the shield centre are counted. Players outside the shield never count.
        if (shieldUp && home != null) {
            Vec3 center = shieldCenter(home);
            double r = 16.0;
            int n = 0;
            for (UUID id : insiders)
                if (server.getEntity(id) instanceof Player p && challenger(p)
                        && p.position().distanceToSqr(center) <= r * r)
                    n++;
            return n;
        }
        return super.countChallengers(server);
    }

    /**
     * Players are tracked only when some modifier is being applied, so releaseLeavers and
     * releaseAllTide can find them later.
     */
    private void applyTide(Player player, boolean gravity, boolean antiFall) {
        setTideModifiers(player, gravity, antiFall);
        if (gravity || antiFall) tideAffected.add(player.getUUID());
    }

    private static void setTideModifiers(Player player, boolean gravity, boolean antiFall) {
        // ADD_MULTIPLIED_TOTAL multiplies the total by 1 + amount. −0.85 leaves 15% gravity, and
        // −1.0 makes the fall-damage multiplier 0.
        setModifier(player.getAttribute(Attributes.GRAVITY), TIDE_GRAVITY_ID, gravity, -0.85);
        setModifier(player.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER), TIDE_FALL_ID, antiFall, -1.0);
    }

    private static void setModifier(@Nullable AttributeInstance instance, Identifier id,
                                    boolean present, double amount) {
        // Adds a transient modifier only when it is absent and removes it only when present, so
        // calling this every tick is idempotent.
        if (instance == null) return;
        boolean has = instance.hasModifier(id);
        if (present && !has) instance.addTransientModifier(
                new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        else if (!present && has) instance.removeModifier(id);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The shield registration and tide modifiers are always released on removal. Only the
        // floor restore depends on the removal reason.
        ArenaShield.lower(getUUID());
        if (level() instanceof ServerLevel server) {
            clearTide(server);
            if (reason.shouldDestroy()) clearFloor(server); // unloads keep the floor; destroyed bosses restore it
        }
        super.remove(reason);
    }

    /**
     * Left 20 gives 3.5, left 10 gives 12.75, left 0 gives 22. Negative left is clamped at the
     * full radius.
     */
    public static double novaRadius(int left) {
        double progress = 1.0 - Math.max(0, left) / (double) NOVA_SPREAD;
        return NOVA_EYE + (NOVA_RADIUS - NOVA_EYE) * progress;
    }

    private List<Player> challengers(ServerLevel server) {
        // A 44-block cube around home's centre, or around him when home is unset, filtered by
        // RuinBoss::challenger. Unlike arenaPlayers, it ignores the shield's insiders.
        Vec3 center = home == null ? position() : Vec3.atCenterOf(home);
        return server.getEntitiesOfClass(Player.class, new AABB(center, center).inflate(22.0), RuinBoss::challenger);
    }

    // ---------------------------------------------------------------------
    // Death
    // ---------------------------------------------------------------------
    @Override
    public void die(DamageSource source) {
        // Clears the running move so nothing fires during the death sequence, lowers the shield
        // with its announcement, removes the tide and notifies the console at home.
        super.die(source);
        setMove(NONE, 0);
        lowerShield(true);
        if (level() instanceof ServerLevel server) {
            clearTide(server);
            playSound(SinguloSounds.get("last_archivist.death"), 4.0f, 1.0f);
            broadcastLine(server, "gui.singulo.archivist.death_1");
            if (home != null && server.getBlockEntity(home) instanceof SealConsoleBlockEntity console) {
                console.onArchivistDefeated(server);
            }
        }
    }

    @Override
    protected void onDeathTick(ServerLevel server, int t) {
        // Timeline by death tick t: halo particles until 40, a column climbing his body from 40 to
        // 119, an inward draw to the head from 120 to 169, sound cues at 78, 116 and 172, the
        // burst, push and rewards at 185, and the final line at 192.
        Vec3 at = position();
        Vec3 head = at.add(0, HEAD_Y, 0);
        // Motion is zeroed every death tick, so he stays in place for the whole sequence.
        setDeltaMovement(Vec3.ZERO);
        // 0..40: the halo breaks up
        if (t < 40 && t % 4 == 0) {
            Vec3 halo = haloCenter();
            server.sendParticles(ParticleTypes.CRIT, halo.x, halo.y, halo.z, 10, 1.0, 1.0, 0.2, 0.3);
            server.sendParticles(ParticleTypes.END_ROD, halo.x, halo.y, halo.z, 6, 1.0, 1.0, 0.2, 0.05);
        }
        // 40..120: particles climb from his feet to his head
        if (t >= 40 && t < 120) {
            // The column climbs from his feet to HEAD_Y over 80 ticks. At t = 80 it is at 2.78 ×
            // 0.5 = 1.39.
            double reach = (t - 40) / 80.0 * HEAD_Y;
            for (int i = 0; i < 4; i++) {
                double ring = random.nextDouble() * Math.PI * 2;
                server.sendParticles(ParticleTypes.END_ROD, at.x + Math.cos(ring) * 0.6, at.y + reach,
                        at.z + Math.sin(ring) * 0.6, 0, 0, 0.08, 0, 1);
            }
            server.sendParticles(ParticleTypes.ENCHANT, at.x, at.y + reach + 1.0, at.z, 6, 0.6, 0.6, 0.6, 0.5);
        }
        if (t == 60) broadcastLine(server, "gui.singulo.archivist.death_2");
        if (t == 78)
            server.playSound(null, blockPosition(), SinguloSounds.get("last_archivist.dissolve"), SoundSource.HOSTILE, 3f, 1f);

        if (t == 116) {
            server.playSound(null, blockPosition(), SinguloSounds.get("last_archivist.inhale"), SoundSource.HOSTILE, 3.5f, 1f);
        }
        // 120..170: particles drawn into his head
        if (t >= 120 && t < 170) {
            for (int i = 0; i < 6; i++) {
                double theta = random.nextDouble() * Math.PI * 2;
                double phi = (random.nextDouble() - 0.5) * Math.PI;
                double dist = 3.0 + random.nextDouble() * 4.0;
                Vec3 dir = new Vec3(Math.cos(theta) * Math.cos(phi), Math.sin(phi), Math.sin(theta) * Math.cos(phi));
                server.sendParticles(ParticleTypes.REVERSE_PORTAL, head.x + dir.x * dist, head.y + dir.y * dist,
                        head.z + dir.z * dist, 0, -dir.x, -dir.y, -dir.z, 0.9);
            }
        }
        if (t == 172) {
            server.playSound(null, blockPosition(), SinguloSounds.get("last_archivist.death_flash"),
                    SoundSource.HOSTILE, 4f, 1f);
        }
        // final burst, push back and rewards
        if (t == 185) {
            // Same flash and push-back as the emergence, from his head, but with a push of 0.8
            // outward and 0.3 upward.
            server.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), head.x, head.y, head.z, 3, 0.1, 0.1, 0.1, 0);
            server.sendParticles(ParticleTypes.END_ROD, head.x, head.y, head.z, 160, 0.2, 0.2, 0.2, 0.45);
            server.sendParticles(ParticleTypes.ENCHANT, head.x, head.y, head.z, 120, 2, 2, 2, 1.5);
            for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(10),
                    e -> e != this && !RuinGuards.isGuard(e))) {
                Vec3 out = living.position().subtract(at).multiply(1, 0, 1);
                if (out.lengthSqr() > 1.0e-4) {
                    living.push(out.normalize().x * 0.8, 0.3, out.normalize().z * 0.8);
                    living.hurtMarked = true;
                }
            }
            // Loot is dropped once, on tick 185, in the same step as the final burst.
            dropRewards(server);
        }
        if (t == 192) broadcastLine(server, "gui.singulo.archivist.death_3");
    }

    private void dropRewards(ServerLevel server) {
        // Each loot roll, with the count from the reward participants, drops one halo, one wings
        // item, four overclock chips and three condensate at head height.
        for (int turn = 0; turn < BossScaling.lootRolls(rewardParticipants()); turn++) {
            for (String[] entry : new String[][] {
                    { "archivist_halo", "1" }, { "afterglow_wings", "1" },
                    { "overclock_chip", "4" }, { "hawking_condensate", "3" } }) {
                // Items are looked up in the item registry by this mod's id for each entry's name.
                Item item = BuiltInRegistries.ITEM.getValue(Singulo.id(entry[0]));
                spawnAtLocation(server, new ItemStack(item, Integer.parseInt(entry[1])), HEAD_Y_F);
            }
        }
        // Players within 34 blocks get the milestone trigger, and every server player in a
        // 34-block box learns the record.
        SinguloTriggers.milestoneNear(server, blockPosition(), 34.0, "last_archivist");
        for (ServerPlayer player : server.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(34.0))) {
            AncientRecords.learn(player, "x01");
        }
    }

    /**
     * Sends the translated line in gold italics to every server player within a 34-block box
     * around him.
     */
    private void broadcastLine(ServerLevel server, String key) {
        Component line = Component.translatable(key).withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC);
        for (ServerPlayer player : server.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(34.0)))
            player.sendSystemMessage(line);
    }

    /**
     * No ambient or vanilla death sound is played. Hurt uses the archivist's own sound.
     */
    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SinguloSounds.get("last_archivist.hurt"); }
    @Override protected SoundEvent getDeathSound() { return null; } // the death sequence plays its own sounds

    // ---------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------
    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // The fields go into a separate tag, which is merged into the output through ValueIoCompat
        // after the parent has written its data. Floor entries pair a packed position with the
        // prior block state, and insiders are written as UUID tags.
        CompoundTag out = new CompoundTag();
        super.addAdditionalSaveData(output);
        out.putInt("phase", phase());
        out.putInt("cycle", cycle);
        out.putBoolean("shield", shieldUp);
        ListTag floor = new ListTag();
        hologram.forEach((pos, was) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos.asLong());
            entry.put("was", NbtUtils.writeBlockState(was));
            floor.add(entry);
        });
        out.put("floor", floor);
        ListTag members = new ListTag();
        for (UUID id : insiders) members.add(NbtCompat.createUUID(id));
        out.put("insiders", members);
        out.putBoolean("legacy_insiders", legacyInsiders);
        out.putInt("tide", tideTicks());
        ValueIoCompat.write(output, (tag, lookups) -> tag.merge(out));
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The phase is raised to at least 1. The floor map is rebuilt from "floor" entries, and
        // any position in a "hologram" long array that is not already present gets air as its
        // prior state.
        CompoundTag in = ValueIoCompat.read(input);
        super.readAdditionalSaveData(input);
        entityData.set(PHASE, Math.max(1, in.getIntOr("phase", 0)));
        cycle = in.getIntOr("cycle", 0);
        if (home != null) entityData.set(HOME, Optional.of(home));
        shieldUp = in.getBooleanOr("shield", false);
        hologram.clear();
        HolderLookup<Block> blocks = level().holderLookup(Registries.BLOCK);
        for (Tag tag : in.getListOrEmpty("floor")) {
            CompoundTag entry = (CompoundTag) tag;
            hologram.put(BlockPos.of(entry.getLongOr("pos", 0)),
                    NbtUtils.readBlockState(blocks, entry.getCompoundOrEmpty("was")));
        }
        for (long packed : in.getLongArray("hologram").orElse(new long[0])) hologram.putIfAbsent(BlockPos.of(packed), Blocks.AIR.defaultBlockState());
        insiders.clear();
        // Insiders are loaded only when the key exists. Its absence on a saved raised shield is
        // what turns on one-tick adoption below.
        if (in.contains("insiders")) {
            for (Tag tag : in.getListOrEmpty("insiders")) insiders.add(NbtCompat.loadUUID(tag));
        }
        // Saves without an insider list adopt everyone inside the shield.
        adoptInsiders = in.getBooleanOr("shield", false) && !in.contains("insiders");
        // The legacy flag is set when adopting and carried forward from the save. lowerShield
        // clears it.
        legacyInsiders = adoptInsiders || in.getBooleanOr("legacy_insiders", false);
        // A loaded shield is shown fully raised at once.
        entityData.set(SHIELD, shieldUp ? SHIELD_RISE + 2 : 0);
        // The tide resumes from its saved count. Grace is not saved, so it restarts at 50 once the
        // tide runs.
        entityData.set(TIDE, in.getIntOr("tide", 0));
        int phase = phase();
        // The boss bar color is restored from the loaded phase, using the same colors as
        // updatePhase.
        bossBar.setColor(phase == 1 ? BossEvent.BossBarColor.YELLOW
                : phase == 2 ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.WHITE);
    }

    /** Spawn point: hovering 2.4 blocks over the given block. */
    public static Vec3 spawnAt(BlockPos pedestal) {
        // 2.4 blocks above the pedestal's bottom centre, the same offset drift() uses for his home
        // anchor.
        return Vec3.atBottomCenterOf(pedestal).add(0, 2.4, 0);
    }

}
