/*
 * Runs a multi-segment serpent boss on the server. Each AI step reads a synced state id and its
 * countdown, hands control to one tick method per attack or transformation, and then applies the
 * wake push and contact damage. Every entity tick records the head's path into a trail deque. The
 * twelve part entities are laid along that trail at fixed path distances, so the body follows
 * wherever steering moved the head. setHealth holds health at each form's threshold until the AI
 * step starts the invulnerable change into the next form. The attack tick methods end their state
 * once the countdown reaches 1, mostly through backToSwim.
 */
package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidKind;
import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloDamageTypes;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Ergosphere Leviathan: a 12-segment serpent boss that circles its arena in three forms.
 *
 * <p>The body is a chain of {@link LeviathanSegment}s placed along a recorded trail of
 * the head's positions; the same trail drags players caught in its wake.
 */
public class ErgosphereLeviathan extends RuinBoss {

    /**
     * Synced attack state id, one of the constants below. It is only ever changed through
     * setState, which also writes STATE_TICKS.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(ErgosphereLeviathan.class, EntityDataSerializers.INT);
    /**
     * Remaining ticks of the current state. The AI step reads it and then stores it minus one, so
     * tick methods receive the value before the decrement and treat t <= 1 as their last step.
     */
    private static final EntityDataAccessor<Integer> STATE_TICKS =
            SynchedEntityData.defineId(ErgosphereLeviathan.class, EntityDataSerializers.INT);
    /**
     * Shared target point for dives, bites and the breath beam, stored as a float vector. During
     * the breath it is overwritten each tick with the beam's end point.
     */
    private static final EntityDataAccessor<Vector3fc> AIM =
            SynchedEntityData.defineId(ErgosphereLeviathan.class, EntityDataSerializers.VECTOR3);
    /**
     * Arena origin, copied here by awaken() and on load, and exposed through homePos().
     */
    private static final EntityDataAccessor<BlockPos> HOME =
            SynchedEntityData.defineId(ErgosphereLeviathan.class, EntityDataSerializers.BLOCK_POS);

    /** Current form, 1 to 3. */
    private static final EntityDataAccessor<Integer> FORM =
            SynchedEntityData.defineId(ErgosphereLeviathan.class, EntityDataSerializers.INT);

    /** Current jet heading + pitch. */
    private static final EntityDataAccessor<Float> JET_YAW =
            SynchedEntityData.defineId(ErgosphereLeviathan.class, EntityDataSerializers.FLOAT);
    /**
     * Jet pitch in degrees. It defaults to 32 and is clamped to 12..75 during the wind-up;
     * positive values point the beams downward.
     */
    private static final EntityDataAccessor<Float> JET_PITCH =
            SynchedEntityData.defineId(ErgosphereLeviathan.class, EntityDataSerializers.FLOAT);
    /** Orientation of the current rift volley. */
    private static final EntityDataAccessor<Float> RIFT_ANGLE =
            SynchedEntityData.defineId(ErgosphereLeviathan.class, EntityDataSerializers.FLOAT);

    // Attack state ids.
    /** Circling the arena, deciding the next move. */
    public static final int SWIM = 0;
    /** Positioning behind the target before a dive. */
    public static final int DIVE_WINDUP = 1;
    /** Plunging at the marked spot. */
    public static final int DIVE = 2;
    /** Drawing in its breath, pulling players in front of the mouth. */
    public static final int BREATH_CHARGE = 3;
    /** The breath beam. */
    public static final int BREATH_FIRE = 4;
    /** A sweep of the tail at players near it. */
    public static final int TAIL_WHIP = 5;
    /** Shedding its shell into form 2 (invulnerable). */
    public static final int MOLT = 6;
    /** Circling close to the centre, firing shards. */
    public static final int COIL = 7;
    /** Close-range lunge that throws whoever is caught in the jaws. */
    public static final int BITE = 8;
    /** Sinking below the arena before form 3 (invulnerable). */
    public static final int SUBMERGE = 9;
    /** Rising back up in form 3 (invulnerable). */
    public static final int ASCEND = 10;
    /** Two opposite beams sweeping around. */
    public static final int JET = 11;
    /** Singularities dropping onto marked players. */
    public static final int STORM = 12;
    /** Resting on the arena floor after a dive hits the ground. */
    public static final int REST = 13;
    /** Long charge at the arena core, then a blast across the arena. */
    public static final int REIGNITE = 14;
    /** Slamming into the floor and sending out expanding waves. */
    public static final int QUAKE = 15;
    /** Volleys of lanes striking across the arena. */
    public static final int RIFT = 16;
    /** A vortex pulling players toward the arena centre. */
    public static final int TIDE = 17;

    /** Ticks of standing telegraph before each rift volley fires. */
    public static final int RIFT_WARN = 24;
    /** Ticks after a rift volley before the next warning starts. */
    public static final int RIFT_GAP = 10;
    /**
     * Volleys per rift attack. With RIFT_WARN + RIFT_GAP = 34 ticks per volley, the attack lasts
     * 102 ticks.
     */
    public static final int RIFT_VOLLEYS = 3;
    /** Rift lane spacing and width. */
    public static final double RIFT_SPACING = 6.0;
    /**
     * Half-width of a lane. riftHits accepts a player whose across-distance from a lane centre is
     * at most 1.6, and the outline is drawn at 0.8 of this on each side.
     */
    public static final double RIFT_WIDTH = 1.6;
    /**
     * Rift damage in hard mode. RIFT_DAMAGE_NORMAL applies otherwise, chosen per volley through
     * BossScaling.hardMode().
     */
    public static final float RIFT_DAMAGE = 14.0F;
    public static final float RIFT_DAMAGE_NORMAL = 12.0F;

    /** Length of the vortex, and how hard it pulls. */
    public static final int TIDE_TICKS = 100;
    /**
     * Horizontal velocity added toward the centre every tick to each challenger farther than 0.5
     * from it.
     */
    public static final double TIDE_PULL = 0.045;
    /**
     * Players within this horizontal distance of the centre take tide damage whenever the
     * countdown is a multiple of 10, up to ten times per tide.
     */
    public static final double TIDE_CORE_RADIUS = 5.0;
    public static final float TIDE_DAMAGE = 4.0F;
    public static final float TIDE_DAMAGE_NORMAL = 3.0F;

    /** Charge-up before the reignition blast. */
    public static final int REIGNITE_CHARGE = 120;
    /** Total length of a reignition. */
    public static final int REIGNITE_TICKS = 140;
    /**
     * Blast damage for players with a clear line from the core to their eyes.
     * REIGNITE_DAMAGE_NORMAL applies when not in hard mode.
     */
    public static final float REIGNITE_DAMAGE = 60.0F;
    public static final float REIGNITE_DAMAGE_NORMAL = 40.0F;
    /** Cooldown between reignitions from form 2 on. */
    static final int REIGNITE_INTERVAL = 20 * 45;

    /** Ticks spent rising before the slam, and how fast the wave travels. */
    public static final int QUAKE_RISE = 34;
    /**
     * Nominal quake length. After touchdown the countdown is reset to QUAKE_TICKS - QUAKE_RISE =
     * 70, so the wave phase runs 70 steps however long the plunge took.
     */
    public static final int QUAKE_TICKS = 104;
    /**
     * The ring radius grows by this much per tick of wave age, so the first ring reaches the arena
     * edge of 24 after about 44 ticks.
     */
    public static final double QUAKE_WAVE_SPEED = 0.55;
    /** Ticks between successive waves. */
    public static final int QUAKE_SECOND_WAVE = 20;
    public static final float QUAKE_DAMAGE = 14.0F;
    public static final float QUAKE_DAMAGE_NORMAL = 10.0F;
    /** Recovery on the floor after a dive hits the ground. */
    public static final int REST_TICKS = 60;

    /** Body segments, head first. */
    public static final int SEGMENTS = 12;
    /** Trail-path distance between consecutive segment centers. */
    public static final float SPACING = 1.7F;

    /** Path distance from the head to segment 0. */
    public static final float HEAD_GAP = 1.9F;
    /**
     * Damage multiplier for body segments in form 1. hurtPart switches to BODY_FACTOR_2 from form
     * 2 on and uses TAIL_FACTOR for the last segment in every form.
     */
    public static final float BODY_FACTOR = 0.6F;
    public static final float BODY_FACTOR_2 = 0.9F;
    public static final float TAIL_FACTOR = 1.6F;

    /**
     * Default max health, used when the server config is not loaded.
     */
    public static final double HEALTH = 1600.0;
    public static final double NORMAL_HEALTH_FACTOR = 0.625;

    /** Emerge timeline (ticks). */
    public static final int EMERGE_TICKS = 230;
    /**
     * Emerge tick at which the hatchling appears and the boss bar shows; the intake particles run
     * up to it.
     */
    public static final int EMERGE_VORTEX = 30;
    public static final int RIFT_CLOSE = 42;
    /**
     * Tick at which the hatchling stops orbiting. hatchlingPos maps EMERGE_VORTEX..HATCH_SETTLE
     * onto its progress 0..1.
     */
    public static final int HATCH_SETTLE = 118;
    public static final int RIFT_SNAP = 122;
    /**
     * Tick at which the boss bursts out of the floor. Before it the body is hidden four blocks
     * below the base; SWALLOW_END ends the burst and starts the rising spiral.
     */
    public static final int SWALLOW = 125;
    public static final int SWALLOW_END = 135;
    /**
     * Death animation timeline: writhe until DEATH_WRITHE, spiral down until DEATH_SINK, then the
     * final flash at DEATH_TICKS - 8.
     */
    public static final int DEATH_TICKS = 120;
    public static final int DEATH_WRITHE = 20;
    public static final int DEATH_SINK = 100;

    /** Arena radius. */
    public static final int ARENA = 24;
    /**
     * Radius of the swim circle. tickSwim advances orbitAngle by speed / ORBIT, so the arc covered
     * per tick roughly matches the swim speed: about 216 ticks per lap at 0.32.
     */
    static final double ORBIT = 11.0;
    /**
     * Swim height above the arena centre. It is also the leash target that steer returns to when
     * the head strays.
     */
    static final double SWIM_HEIGHT = 10.0;
    static final double SWIM_SPEED = 0.32;
    static final double ENRAGED_SPEED = 0.42;
    /**
     * Dive speed in blocks per tick, 15% faster in form 3 (about 1.32).
     */
    static final double DIVE_SPEED = 1.15;
    public static final int DIVE_WINDUP_TICKS = 36;
    public static final int DIVE_TICKS = 40;
    public static final int BREATH_CHARGE_TICKS = 40;
    public static final int BREATH_FIRE_TICKS = 24;
    public static final int WHIP_TICKS = 18;
    /**
     * Countdown value at which the tail strikes; higher values are the wind-up. With WHIP_TICKS at
     * 18, the strike comes on the eleventh step.
     */
    public static final int WHIP_STRIKE = 8;
    public static final int MOLT_TICKS = 80;
    /**
     * Countdown value at which the molt bursts and form 2 begins, halfway through MOLT_TICKS.
     */
    public static final int MOLT_BURST = 40;
    public static final int COIL_TICKS = 110;
    public static final int BITE_TICKS = 22;
    /**
     * Steps of wind-up before the bite lunge; the aim locks on the last of them.
     */
    public static final int BITE_WINDUP = 9;
    public static final int SUBMERGE_TICKS = 50;
    public static final int ASCEND_TICKS = 80;
    /**
     * Ticks the boss stays hidden below the floor before form 3 starts and it rises.
     */
    public static final int ASCEND_BURST = 34;
    public static final int JET_TICKS = 90;
    /**
     * Steps spent aiming before the beams fire. The remaining 68 steps sweep the beams.
     */
    public static final int JET_WINDUP = 22;
    public static final int STORM_TICKS = 100;
    static final int ATTACK_INTERVAL = 80;
    public static final float CONTACT_DAMAGE = 5.0F;
    public static final float DIVE_DAMAGE = 14.0F;
    public static final float BREATH_DAMAGE = 14.0F;
    public static final float WHIP_DAMAGE = 9.0F;
    public static final float BITE_DAMAGE = 12.0F;
    public static final float JET_DAMAGE = 16.0F;
    public static final float SHARD_DAMAGE = 5.0F;
    public static final float MOLT_DAMAGE = 8.0F;
    public static final float BREATH_DAMAGE_NORMAL = 12.0F;
    public static final float JET_DAMAGE_NORMAL = 14.0F;
    public static final double BREATH_RANGE = 26.0;
    /**
     * Beam half-width. fireRay grows its search box by this and each target's box by half of it.
     */
    public static final double BREATH_WIDTH = 1.6;
    /**
     * Reach of the breath's pull; the pull fades linearly to zero at this distance from the mouth.
     */
    public static final double BREATH_PULL_RANGE = 18.0;
    public static final double JET_RANGE = 24.0;
    public static final double WHIP_RANGE = 5.5;
    public static final double COIL_RADIUS = 7.0;
    /**
     * Players within this horizontal distance of the centre are swirled during the coil.
     */
    public static final double COIL_REACH = 15.0;
    /**
     * Trail samples older than this many ticks no longer push players in pushWake.
     */
    public static final int WAKE_TICKS = 60;
    /** Wake push strength and reach. */
    static final double WAKE_PUSH = 0.09;
    static final double WAKE_REACH = 2.5;
    /**
     * Plates thrown per scale shed, two more when awakened.
     */
    public static final int SHED_PLATES = 5;

    /** Hard mode keeps full health; standard uses 5/8 of it. */
    public static double healthFactor() {
        return BossScaling.hardMode() ? 1.0 : NORMAL_HEALTH_FACTOR;
    }

    /**
     * The body part entities, index 0 nearest the head. They are handed to the platform through
     * getParts().
     */
    private final LeviathanSegment[] parts = new LeviathanSegment[SEGMENTS];

    /** Head positions, newest first; the body segments are placed along it. */
    private final ArrayDeque<TrailPoint> trail = new ArrayDeque<>();
    /**
     * Floor point the rest state circles. A landed dive and the quake touchdown set it; otherwise
     * it is null.
     */
    private @Nullable Vec3 restAt;
    /**
     * The boss's own velocity. travel() does nothing, so motion only happens when steer or moveBy
     * applies this vector.
     */
    private Vec3 velocity = Vec3.ZERO;
    /**
     * Angle around the arena centre used for the circling waypoints. Several states advance it,
     * and backToSwim recomputes it from the current position.
     */
    private double orbitAngle;
    /**
     * Swim steps left before chooseAttack runs. It is decremented only while a target is present.
     */
    private int attackCooldown = 80;
    /**
     * Swim steps until the form 1 tail whip may trigger again.
     */
    private int whipCooldown;
    /**
     * Count of attacks chosen, taken modulo 6 or 7 to walk each form's fixed attack order. It
     * carries over between forms.
     */
    private int cycle;
    /**
     * Whether the current dive has already chained into another. chooseAttack resets it, so each
     * chosen dive chains at most once.
     */
    private boolean chained;
    /**
     * Swim steps, counted only from form 2 on, until the next reignition. The first comes 450 such
     * steps into form 2.
     */
    private int reigniteTimer = 450;
    /** Pillar positions found at reignition start. */
    private final java.util.List<Vec3> pillarMarks = new java.util.ArrayList<>();
    /** Quake: landing point, and the players each of the two waves has already hit. */
    private @Nullable Vec3 quakeAt;
    /**
     * Players already hit by the first wave. Each wave hits a player at most once, so a player can
     * take up to two hits per quake.
     */
    private final java.util.Set<java.util.UUID> quakeHit1 = new java.util.HashSet<>();
    private final java.util.Set<java.util.UUID> quakeHit2 = new java.util.HashSet<>();
    /** Rift: current volley orientation and count. */
    private double riftAngle;
    private int riftVolley;
    /** Storm: marked positions and their countdowns; a singularity per mark lands at zero. */
    private final java.util.List<Vec3> stormMarks = new java.util.ArrayList<>();
    /**
     * Countdowns paired by index with stormMarks. The two lists are always added to, removed from
     * and cleared together.
     */
    private final java.util.List<Integer> stormTimers = new java.util.ArrayList<>();
    /** Death: where the final writhe started. */
    private @Nullable Vec3 deathStart;
    /** Set while damage bypassing invulnerability is applied, so {@link #setHealth} lets it through. */
    private boolean finishing;
    /** Set while saved data loads, so {@link #setHealth} does not clamp the restored health. */
    private boolean loading;

    /**
     * One sampled point of the head trail.
     * @param pos where the head's center passed
     * @param dir the motion direction at that moment
     * @param tick when
     */
    public record TrailPoint(Vec3 pos, Vec3 dir, int tick) {}

    public ErgosphereLeviathan(EntityType<? extends ErgosphereLeviathan> type, Level level) {
        super(type, level, BossEvent.BossBarColor.BLUE);
        // Segments are built before the setId call below, so its override can number them. Each
        // gets a box width of twice its radius: 2.3 at the head down to 1.06 at the tail.
        for (int i = 0; i < SEGMENTS; i++) {
            boolean tail = i == SEGMENTS - 1;
            // The tail takes extra damage.
            parts[i] = new LeviathanSegment(this, i, 2.0F * radius(i), tail ? TAIL_FACTOR : BODY_FACTOR);
        }
        // Reserve one contiguous id range: segment i sits at parent+i+1.
        this.setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        this.xpReward = 2000;
        // With noPhysics set, move() shifts the entity without block collision, so the body can
        // swim through the arena and sink below the floor.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.orbitAngle = random.nextDouble() * Math.PI * 2;
        // Sets health from configuredHealth(), for example 1000 in standard mode with the 1600
        // default.
        this.setEffectiveHealth(BossScaling.baseHealth(configuredHealth()));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1024.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** Max health from the server config, scaled for the difficulty mode. */
    static double configuredHealth() {
        // Falls back to the HEALTH constant when the config has not loaded. Example: a base of
        // 1600 stays 1600 in hard mode and becomes 1000 otherwise.
        var base = ServerConfig.SPEC.isLoaded() ? ServerConfig.LEVIATHAN_HEALTH.get() : HEALTH;
        return base * healthFactor();
    }

    /** Body radius per segment, tapering from head to tail. */
    public static float radius(int index) {
        // Linear taper: index 0 gives 1.15, index 6 about 0.81 and index 11 gives 0.53.
        return 1.15F - 0.62F * index / (SEGMENTS - 1);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Keeps segment i at id + i + 1, inside the block of ids reserved in the constructor. The
        // null check skips segments not yet built.
        for (int i = 0; i < SEGMENTS; i++) {
            if (parts[i] != null) {
                parts[i].setId(id + i + 1);
            }
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() {
        return parts;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public LeviathanSegment[] segments() {
        return parts;
    }

    // ── Synched state ────────────────────────────────────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: swimming, no countdown, form 1 and a jet pitch of 32 degrees.
        builder.define(STATE, SWIM);
        builder.define(STATE_TICKS, 0);
        builder.define(AIM, new Vector3f());
        builder.define(HOME, net.minecraft.core.BlockPos.ZERO);
        builder.define(FORM, 1);
        builder.define(JET_YAW, 0.0F);
        builder.define(JET_PITCH, 32.0F);
        builder.define(RIFT_ANGLE, 0.0F);
    }

    // ── RuinBoss hooks ───────────────────────────────────────────────────────

    @Override public int emergeDuration() { return EMERGE_TICKS; }
    @Override public int deathDuration() { return DEATH_TICKS; }
    @Override public int arenaRadius() { return ARENA; }

    @Override
    public void awaken(net.minecraft.core.BlockPos pos) {
        super.awaken(pos);
        // Mirrors the home position into synced data for homePos().
        entityData.set(HOME, pos);
    }

    public net.minecraft.core.BlockPos homePos() {
        return entityData.get(HOME);
    }

    public int state() {
        return entityData.get(STATE);
    }

    public int stateTicks() {
        return entityData.get(STATE_TICKS);
    }

    @Override
    public String combatState() {
        return super.combatState() + " form=" + form();
    }

    public int form() {
        return entityData.get(FORM);
    }

    public float jetYaw() {
        return entityData.get(JET_YAW);
    }

    public float riftAngle() {
        return entityData.get(RIFT_ANGLE);
    }

    public float jetPitch() {
        return entityData.get(JET_PITCH);
    }

    public Vec3 aim() {
        var v = entityData.get(AIM);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * Writes both synced values. STATE is only ever changed here.
     */
    private void setState(int state, int ticks) {
        entityData.set(STATE, state);
        entityData.set(STATE_TICKS, ticks);
    }

    private void setAim(Vec3 aim) {
        // Stored as floats, so aim() returns it with float precision.
        entityData.set(AIM, new Vector3f((float) aim.x, (float) aim.y, (float) aim.z));
    }

    /** True during the invulnerable transformation beats. */
    public boolean transforming() {
        int s = state();
        return s == MOLT || s == SUBMERGE || s == ASCEND;
    }

    /** True from form 2 on, or once health drops below the enrage fraction. */
    public boolean enraged() {
        // Forms 2 and 3 are always enraged. In form 1 the health test decides, using the enrage
        // fraction supplied by RuinBoss.
        return form() >= 2 || getHealth() <= getMaxHealth() * enrageFraction();
    }

    // ── Geometry ─────────────────────────────────────────────────────────────

    /** Centre of the head. */
    public Vec3 headCenter() {
        // position() is the bottom of the box, so half the height up is its centre; this is the
        // point the trail records.
        return position().add(0, getBbHeight() / 2, 0);
    }

    /** A point just in front of the head, along its facing. */
    public Vec3 mouth() {
        // Offsets 1.1 blocks along the view direction given by the pitch and yaw that face() sets.
        return headCenter().add(Vec3.directionFromRotation(getXRot(), getYRot()).scale(1.1));
    }

    /** A copy of the head trail, newest first. */
    public java.util.List<TrailPoint> trail() { return new java.util.ArrayList<>(trail); }

    /** Head-position history, newest first. */
    public java.util.Iterator<TrailPoint> trailIterator() { return trail.iterator(); }

    @Override protected BossEvent.BossBarColor awakenedColor() { return BossEvent.BossBarColor.PURPLE; }
    @Override protected String[][] awakenedRewards() {
        return new String[][] {{"overclock_chip", "2"}, {"jet_condensate", "4"}, {"exotic_matter", "6"}};
    }

    /** How often the awakened wyrm drops a Spark memory. */
    public static final float SPARK_MEMORY_CHANCE = 0.25F;

    /** The roll, separated so the odds are testable. */
    public static boolean awardsSparkMemory(float roll) {
        // The comparison is strict, so a uniform roll in [0,1) wins a quarter of the time and a
        // roll of exactly 0.25 does not.
        return roll < SPARK_MEMORY_CHANCE;
    }

    @Override
    protected void dropAwakenedBonus(net.minecraft.server.level.ServerLevel level) {
        if (awardsSparkMemory(random.nextFloat())) dropSparkMemory(level);
    }

    /** Drops a Spark memory item with a burst of sparks and a flash. Returns the item. */
    public net.minecraft.world.entity.item.ItemEntity dropSparkMemory(net.minecraft.server.level.ServerLevel level) {
        Vec3 c = getBoundingBox().getCenter();
        // Spark rays fanning out from the centre.
        for (int s = 0; s < 8; s++) {
            // Eight rays at 45 degree steps. Each ray has four bursts at 0.6, 1.2, 1.8 and 2.4
            // blocks out, with vertical scatter growing outward.
            double angle = s / 8.0 * Math.PI * 2;
            for (int r = 1; r <= 4; r++) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        c.x + Math.cos(angle) * r * 0.6, c.y + (random.nextDouble() - 0.5) * r * 0.4, c.z + Math.sin(angle) * r * 0.6,
                        2, 0.05, 0.05, 0.05, 0.1);
            }
        }
        level.sendParticles(net.minecraft.core.particles.ColorParticleOption.create(net.minecraft.core.particles.ParticleTypes.FLASH, 0xFFFFFFFF),
                c.x, c.y, c.z, 1, 0, 0, 0, 0);
        level.playSound(null, c.x, c.y, c.z, io.github.zensavan.singulo.registry.SinguloSounds.get("ergosphere_leviathan.memory_discharge"),
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 1.0F);
        // Looks up the memory item by the id that AndroidKind.SPARK gives. The stack is dropped at
        // the box centre with the default pick-up delay.
        var stack = new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getValue(Singulo.id(AndroidKind.SPARK.memoryId())));
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, c.x, c.y, c.z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ── Goals ────────────────────────────────────────────────────────────────

    @Override
    protected void registerGoals() {
        // Targeting only — movement and attacks are driven from the server AI step.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The false argument turns off the line-of-sight requirement when picking a player target.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void travel(Vec3 movement) {
        // Movement is handled by steering in the server AI step.
    }

    // ── Tick ─────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // The trail and segments update after the base tick has moved the head, so the segments
        // follow this tick's position.
        super.tick();
        recordTrail();
        placeSegments();
    }

    /** Pushes the current head position into the trail. */
    private void recordTrail() {
        Vec3 head = headCenter();
        TrailPoint front = trail.peekFirst();
        // An empty trail, as on a new entity or after loading, is seeded instead of extended.
        if (front == null) {
            // Empty trail: lay out a straight body behind the head.
            seedTrail(head);
            return;
        }
        // Only movements over 0.1 blocks add a point. A still head leaves the trail unchanged
        // while its existing points age.
        if (front.pos().distanceToSqr(head) > 0.01) {
            Vec3 dir = head.subtract(front.pos()).normalize();
            // The direction is the step from the previous newest point, so it points the way the
            // head moved.
            trail.addFirst(new TrailPoint(head, dir, tickCount));
            while (trail.size() > 400) trail.removeLast();
        }
    }

    /** Fills the trail with a straight line behind the head: downward while emerging,
     *  otherwise opposite the facing. */
    private void seedTrail(Vec3 head) {
        // Tailward is the direction away from the head.
        Vec3 tailward = emergeTicks() > 0 ? new Vec3(0, -1, 0)
                : Vec3.directionFromRotation(getXRot(), getYRot()).scale(-1);
        // Added from the far end inward so the newest point is at the head.
        double deepest = 24.30000114440918;
        // Adds points every 0.5 blocks from the far end back to the head itself at distance 0.
        // Each point carries the current tick and a direction pointing toward the head.
        for (double d = deepest; d >= 0; d -= 0.5) {
            trail.addFirst(new TrailPoint(head.add(tailward.scale(d)), tailward.scale(-1), tickCount));
        }
    }

    /** The point {@code distance} back along the trail, extrapolated past its end. */
    public Vec3 alongTrail(double distance) {
        // Walks outward from the head, summing step lengths. dir tracks the last step's direction
        // and defaults to straight down.
        Vec3 prev = null, dir = new Vec3(0, -1, 0);
        double acc = 0;
        for (TrailPoint p : trail) {
            if (prev != null) {
                double step = prev.distanceTo(p.pos());
                // Example: with steps of 1.0 and 1.0 and a distance of 1.5, the second step
                // finishes at fraction 0.5. Zero-length steps are never interpolated into, which
                // avoids dividing by zero.
                if (acc + step >= distance && step > 1e-6) {
                    return prev.lerp(p.pos(), (distance - acc) / step);
                }
                acc += step;
                dir = p.pos().subtract(prev).normalize();
            }
            prev = p.pos();
        }
        // Past the oldest point the line continues along the last step. With no points at all, the
        // head centre is used.
        return prev == null ? headCenter() : prev.add(dir.scale(distance - acc));
    }

    private void placeSegments() {
        for (int i = 0; i < SEGMENTS; i++) {
            LeviathanSegment seg = parts[i];
            // Segment i sits HEAD_GAP + 1.7 i back along the path: 1.9 for the first and 20.6 for
            // the tail.
            Vec3 target = alongTrail(HEAD_GAP + SPACING * i);
            // Both previous-position field pairs are set to where the segment was, so the move
            // below counts as this tick's motion.
            seg.xo = seg.getX();
            seg.yo = seg.getY();
            seg.zo = seg.getZ();
            seg.xOld = seg.getX();
            seg.yOld = seg.getY();
            seg.zOld = seg.getZ();
            // Trail points are centres; the segment position is its bottom.
            seg.setPos(target.x, target.y - radius(i), target.z);
        }
    }

    // ── Multipart damage ─────────────────────────────────────────────────────

    /** Segment damage is scaled: the tail takes 1.6×, the body 0.6× (0.9× from form 2). */
    public boolean hurtPart(LeviathanSegment seg, DamageSource source, float amount) {
        // Example: 10 damage on a body segment becomes 6 in form 1 and 9 later; on the tail it
        // becomes 16.
        float factor = seg.index == SEGMENTS - 1 ? TAIL_FACTOR : form() >= 2 ? BODY_FACTOR_2 : BODY_FACTOR;
        // Routing through hurtServer means the transformation immunity also covers the parts.
        // Clients always get false.
        return level() instanceof ServerLevel sl && hurtServer(sl, source, amount * factor);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean cull = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // Transformations ignore all damage except what bypasses invulnerability.
        if (transforming() && !cull) return false;
        // Exposes the bypass flag to setHealth for the duration of the base hurt call. The finally
        // clears it even if that call throws.
        finishing = cull;
        try {
            return super.hurtServer(level, source, amount);
        } finally {
            finishing = false;
        }
    }

    /** Before form 3, health cannot fall below the current form's threshold; the
     *  transformation is triggered there instead. */
    @Override public void setHealth(float health) {
        // The clamp applies only on the server, outside loading, after emerging, in forms 1 and 2,
        // and when the damage is not a bypass.
        boolean shell = !finishing && !loading && !level().isClientSide()
                && emergeTicks() <= 0 && form() < 3;
        if (shell && health > 0.0F) {
            float maxHealth = getMaxHealth();
            // Thresholds are 2/3 of max health in form 1 and 1/3 in form 2.
            float floor = form() == 1 ? maxHealth * (2.0F / 3.0F) : maxHealth * (1.0F / 3.0F);
            // Health can rise freely but cannot drop below the threshold minus 0.01, nor below its
            // current value if that is already lower. Example with max 900 in form 1: a drop from
            // 700 to 500 gives 599.99. The next AI step sees that as at or under 600 and starts
            // the molt.
            health = Math.max(health, Math.min(getHealth(), floor - 0.01F));
        } else if (shell && !isDeadOrDying()) {
            // A lethal value is held just below the threshold.
            health = getMaxHealth() * (form() == 1 ? 2.0F / 3.0F : 1.0F / 3.0F) - 0.01F;
        }
        super.setHealth(health);
    }

    // ── Emergence ────────────────────────────────────────────────────────────

    /** The hatchling's position at emerge tick {@code t}: it rises, circles the base and
     *  spirals back in. */
    public static Vec3 hatchlingPos(Vec3 base, float t) {
        // Progress p runs from 0 to 1 between EMERGE_VORTEX and HATCH_SETTLE, so t = 74 gives p =
        // 0.5.
        float p = Mth.clamp((t - EMERGE_VORTEX) / (HATCH_SETTLE - EMERGE_VORTEX), 0.0F, 1.0F);
        // The rise completes in the first tenth of the flight, at about t = 38.8.
        float rise = Mth.clamp(p / 0.1F, 0.0F, 1.0F);
        // The orbit radius grows to 3 by p = 0.25 (t = 52) and holds there. It then shrinks to 0
        // between p = 0.75 (t = 96) and p = 1.
        float orbit = 3.0F * Mth.clamp(p / 0.25F, 0.0F, 1.0F)
                * (1.0F - Mth.clamp((p - 0.75F) / 0.25F, 0.0F, 1.0F));
        // Two full laps over the flight.
        float angle = p * Mth.PI * 2 * 2;
        // Height goes from -0.5 to 2.2 above the base, with a bob of 0.3.
        float height = -0.5F + 2.7F * rise + 0.3F * Mth.sin(t * 0.3F);
        return base.add(Mth.cos(angle) * orbit, height, Mth.sin(angle) * orbit);
    }

    @Override
    protected void onEmergeTick(ServerLevel level, int t) {
        // Nothing happens without a home.
        if (home == null) return;
        Vec3 base = Vec3.atBottomCenterOf(home).add(0, 1, 0);
        emergeBar(t);
        if (t < SWALLOW) {
            // Hidden below the floor until the swallow.
            setPos(base.x, base.y - 4.0, base.z);
            // Intake particles run only up to EMERGE_VORTEX. With a count of 0 the offsets act as
            // a motion direction, so each particle flies toward the base axis.
            if (t <= EMERGE_VORTEX) {
                for (int i = 0; i < 4; i++) {
                    double ang = random.nextDouble() * Math.PI * 2;
                    double r = 2 + random.nextDouble() * 5.0;
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, base.x + Math.cos(ang) * r,
                            base.y + random.nextDouble(), base.z + Math.sin(ang) * r,
                            0, -Math.cos(ang), -0.1, -Math.sin(ang), 0.3);
                }
            }
            if (t == 1) {
                level.playSound(null, home, SinguloSounds.get("ergosphere_leviathan.emerge"), SoundSource.HOSTILE, 2.0F, 1.0F);
            }
            if (t == EMERGE_VORTEX) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, base.x, base.y + 0.5, base.z, 30, 0.4, 0.4, 0.4, 0.4);
                level.playSound(null, home, SinguloSounds.get("ergosphere_leviathan.hatchling"), SoundSource.HOSTILE, 1.5F, 1.0F);
            }
            // The hatchling chirps every 16 ticks while it flies.
            if (t > EMERGE_VORTEX && t < HATCH_SETTLE && (t - EMERGE_VORTEX) % 16 == 0) {
                // Example: chirps come at t = 46, 62, 78, 94 and 110.
                Vec3 hp = hatchlingPos(base, t);
                level.playSound(null, hp.x, hp.y, hp.z, SinguloSounds.get("ergosphere_leviathan.hatchling"),
                        SoundSource.HOSTILE, 1.0F, 1.05F + 0.15F * random.nextFloat());
            }
            if (t == RIFT_SNAP) {
                level.playSound(null, home, SinguloSounds.get("ergosphere_leviathan.burst"), SoundSource.HOSTILE, 4.0F, 1.0F);
                level.sendParticles(new BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK,
                        Blocks.DEEPSLATE_TILES.defaultBlockState()), base.x, base.y - 0.5, base.z, 40, 2.5, 0.1, 2.5, 0.35);
            }
            return;
        }
        if (t < SWALLOW_END) {
            // Bursting up through the floor, head pointing up.
            Vec3 mouth = base.add(0, -2 + 7 * Math.sqrt((t - SWALLOW) / (double) (SWALLOW_END - SWALLOW)), 0);
            // Mouth height follows -2 + 7 sqrt(progress): 2.4 at t = 129 and 4.6 at t = 134, so
            // the rise is fastest at the start.
            setPos(mouth.x, mouth.y - getBbHeight() / 2, mouth.z);
            // A pitch of -80 points the head almost straight up.
            setXRot(-80);
            if (t == SWALLOW) {
                level.sendParticles(ParticleTypes.SONIC_BOOM, base.x, base.y + 0.5, base.z, 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.EXPLOSION, base.x, base.y, base.z, 8, 2.0, 0.3, 2.0, 0.0);
                level.sendParticles(new BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK,
                        Blocks.DEEPSLATE_TILES.defaultBlockState()), base.x, base.y, base.z, 80, 2.5, 0.5, 2.5, 0.5);
                playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 4.0F, 0.7F);
            }
            if (t == SWALLOW + 4) {
                playSound(SinguloSounds.get("ergosphere_leviathan.swallow"), 3.0F, 1.0F);
            }
            return;
        }
        if (t == SWALLOW_END) {
            playSound(SinguloSounds.get("ergosphere_leviathan.rise"), 4.0F, 1.0F);
        }
        // phase runs from 0 to 1 over the last 95 emerge ticks.
        double phase = (t - SWALLOW_END) / (double) (EMERGE_TICKS - SWALLOW_END);
        // Ease-in-out rather than linear.
        double s = phase * phase * (3 - 2 * phase);
        // A widening, climbing spiral around the altar.
        double spiral = s * Math.PI * 2.5;
        // The spiral widens from 0.5 to 8.75 blocks and climbs from 5 to 10 above the base across
        // 1.25 turns.
        double orbit = 0.5 + 8.25 * s;
        Vec3 eased = base.add(Math.cos(spiral) * orbit, 5 + 5 * s, Math.sin(spiral) * orbit);
        // Reading the old head centre first lets face() turn toward this tick's movement.
        Vec3 before = headCenter();
        setPos(eased.x, eased.y - getBbHeight() / 2, eased.z);
        // Face the direction of travel.
        face(eased.subtract(before));
        if (t % 3 == 0) {
            level.sendParticles(new BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK,
                    Blocks.DEEPSLATE_TILES.defaultBlockState()), base.x, base.y, base.z, 8, 0.8, 0.2, 0.8, 0.2);
        }
    }

    /** Boss bar fill after each tick of the swallow. */
    private static final float[] SWALLOW_BITES = {0.62F, 0.28F, 0.28F, 0.08F, 0.08F, 0.0F};
    public static final double RIFT_REACH = 20.0;

    private void emergeBar(int t) {
        if (t == EMERGE_VORTEX) {
            bossBar.setName(Component.translatable("entity.singulo.ergosphere_leviathan.hatchling"));
            bossBar.setProgress(1.0F);
            bossBar.setVisible(true);
        } else if (t > SWALLOW && t <= SWALLOW + SWALLOW_BITES.length) {
            // Ticks 126 to 131 step the bar down through the six values, ending empty.
            bossBar.setProgress(SWALLOW_BITES[t - SWALLOW - 1]);
        } else if (t == SWALLOW_END) {
            refreshBarName();
            bossBar.setProgress(0.0F);
        } else if (t > SWALLOW_END) {
            // After the swallow the bar refills over 85 ticks; it is full at t = 220 and held
            // there.
            bossBar.setProgress(Math.min(1.0F, (t - SWALLOW_END) / 85.0F));
        }
    }

    @Override
    protected void onEmerged(ServerLevel level) {
        // Leaves emergence moving along its final facing at swim speed.
        velocity = Vec3.directionFromRotation(getXRot(), getYRot()).scale(SWIM_SPEED);
        // Starts the swim orbit from the current angle around home's block centre, the same x and
        // z as arenaCenter().
        orbitAngle = home == null ? 0 : Math.atan2(getZ() - (home.getZ() + 0.5), getX() - (home.getX() + 0.5));
        playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 4.0F, 0.9F);
        // Knock nearby entities outward.
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(12), e -> e != this && !io.github.zensavan.singulo.ruin.RuinGuards.isGuard(e))) {
            // The push is horizontal and outward. Entities directly above or below the boss are
            // skipped, since they have no outward direction.
            Vec3 push = near.position().subtract(position()).multiply(1, 0, 1);
            if (push.lengthSqr() > 1.0E-4) {
                near.push(push.normalize().x * 0.9, 0.4, push.normalize().z * 0.9);
                near.hurtMarked = true;
            }
        }
    }

    // ── Server AI ────────────────────────────────────────────────────────────

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // A dead boss, or one without a home, runs no combat.
        if (isDeadOrDying() || home == null) return;

        LivingEntity target = getTarget();
        // A dropped target is only ignored for this step; the target selector still holds it.
        if (target != null && (!target.isAlive() || !challenger(target))) {
            target = null; // only challengers are chased
        }

        // t is the countdown before this step's decrement. A state set with N ticks therefore
        // passes N, N-1, ..., 1 to its tick method. A setState during the step overwrites the
        // decremented value.
        int t = stateTicks();
        if (t > 0) entityData.set(STATE_TICKS, t - 1);

        // The transformation starts on the step health reaches the form's threshold; setHealth
        // parks clamped health 0.01 under it. Returning here skips the state tick, wake and
        // contact damage for that step.
        if (!transforming() && form() < 3
                && getHealth() <= getMaxHealth() * (form() == 1 ? 2.0F / 3 : 1.0F / 3)) {
            startTransform(level);
            return;
        }

        // States not listed, SWIM included, fall through to tickSwim.
        switch (state()) {
            case DIVE_WINDUP -> tickDiveWindup(level, target, t);
            case DIVE -> tickDive(level, t);
            case REST -> tickRest(level, t);
            case REIGNITE -> tickReignite(level, t);
            case QUAKE -> tickQuake(level, t);
            case RIFT -> tickRift(level, t);
            case TIDE -> tickTide(level, t);
            case BREATH_CHARGE -> tickBreathCharge(level, target, t);
            case BREATH_FIRE -> tickBreathFire(level, target, t);
            case TAIL_WHIP -> tickTailWhip(level, t);
            case COIL -> tickCoil(level, t);
            case BITE -> tickBite(level, target, t);
            case MOLT -> tickMolt(level, t);
            case SUBMERGE -> tickSubmerge(level, t);
            case ASCEND -> tickAscend(level, t);
            case JET -> tickJet(level, target, t);
            case STORM -> tickStorm(level, t);
            default -> tickSwim(level, target);
        }
        // Storm marks keep counting down whatever the state, so marks placed during a storm still
        // land after it ends.
        tickStormMarks(level);

        // No wake push or contact damage while transforming.
        if (!transforming()) {
            pushWake(level);
            contactDamage(level);
        }

        // Awakened: soul fire around the head.
        if (awakened() && tickCount % 4 == 0) {
            Vec3 c = headCenter();
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                    c.x, c.y, c.z, 2, 0.6, 0.6, 0.6, 0.01);
        }
    }

    // ── Motion & attacks ─────────────────────────────────────────────────────

    private Vec3 arenaCenter() {
        // One block above home's bottom centre: the reference point for most arena geometry.
        return Vec3.atBottomCenterOf(home).add(0, 1, 0);
    }

    /** Swim speed by form and rage, quickened when awakened. */
    private double swimSpeed() {
        // Example: 0.32 normally, 0.42 once enraged and 0.483 in form 3. Being awakened multiplies
        // any of these by 1.15.
        double speed = form() == 3 ? ENRAGED_SPEED * 1.15
                : enraged() ? ENRAGED_SPEED : SWIM_SPEED;
        return awakened() ? speed * 1.15 : speed;
    }

    private void tickSwim(ServerLevel level, @Nullable LivingEntity target) {
        double speed = swimSpeed();
        orbitAngle += speed / ORBIT;
        Vec3 c = arenaCenter();
        // Form 3 circles higher.
        double height = form() == 3 ? 12.0 : SWIM_HEIGHT;
        // Height bobs by up to 4 blocks over roughly 209 ticks.
        Vec3 waypoint = c.add(Math.cos(orbitAngle) * ORBIT,
                height + Math.sin(tickCount * 0.03) * 4.0,
                Math.sin(orbitAngle) * ORBIT);
        steer(waypoint, speed, 0.08);

        // Form 1 whips its tail at players near the last segments.
        if (--whipCooldown <= 0 && form() == 1 && playerNearTail(level)) {
            // The cooldown is reset only when a whip starts; the decrement in the condition runs
            // on every swim step.
            whipCooldown = pace(70);
            setState(TAIL_WHIP, WHIP_TICKS);
            playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 2.0F, 1.6F);
            return;
        }

        // From form 2 on, reignites the arena periodically.
        if (form() >= 2 && --reigniteTimer <= 0 && target != null) {
            // reigniteTimer counts down only in swim steps from form 2 on, and a reignition also
            // needs a target. Without one the timer keeps falling below zero and fires as soon as
            // a target exists.
            startReignite(level);
            return;
        }

        // Normal attacks are checked last, after the whip and reignition, and their cooldown only
        // drops while a target exists.
        if (target != null && --attackCooldown <= 0) {
            chooseAttack(level, target);
        }
    }

    private void chooseAttack(ServerLevel level, LivingEntity target) {
        // Example: in form 2 the raw wait is 70 to 99 steps before pace() adjusts it.
        attackCooldown = pace((form() == 3 ? 60 : form() == 2 ? 70 : 80) + random.nextInt(30));
        chained = false;
        // The roll is the attack count before the increment, so a form's pattern starts wherever
        // the count stands when that form begins.
        int roll = cycle++;
        // A target within 9 blocks of the head counts as close; only form 2's bite uses this.
        boolean close = target.position().distanceTo(headCenter()) < 9.0;
        switch (form()) {
            case 1 -> {
                // Attacks cycle in a fixed order; the last slot sheds scales once enraged.
                switch (roll % 6) {
                    // Form 1 order over six rolls: dive, breath, quake, dive, rift, then scales or
                    // breath.
                    case 0, 3 -> startDive();
                    case 1 -> startBreath();
                    case 2 -> startQuake(level);
                    case 4 -> startRift(level);
                    default -> { if (enraged()) shedScales(level); else startBreath(); }
                }
            }
            // A bite uses up its roll, so that slot of the seven-step pattern is skipped.
            case 2 -> {
                if (close && roll % 2 == 1) {
                    // A close target gets bitten on every other roll.
                    setState(BITE, BITE_TICKS);
                    playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 2.5F, 1.4F);
                    return;
                }
                // Form 2 order: dive, coil, shards, quake, rift, tide, breath.
                switch (roll % 7) {
                    case 0 -> startDive();
                    case 1 -> {
                        setState(COIL, pace(COIL_TICKS));
                        playSound(SinguloSounds.get("ergosphere_leviathan.coil"), 3.0F, 1.0F);
                    }
                    // Shards fire at once and the state stays SWIM.
                    case 2 -> shedShards(level);
                    case 3 -> startQuake(level);
                    case 4 -> startRift(level);
                    case 5 -> startTide(level);
                    default -> startBreath();
                }
            }
            default -> {
                // Form 3 has no case 3, so its order is jet, dive, storm, breath, quake, rift,
                // tide.
                switch (roll % 7) {
                    case 0 -> {
                        setState(JET, JET_TICKS);
                        // Initial jet yaw from the current facing; the wind-up re-aims it when
                        // there is a target.
                        entityData.set(JET_YAW, getYRot());
                        playSound(SinguloSounds.get("ergosphere_leviathan.jet_charge"), 4.0F, 1.0F);
                    }
                    case 1 -> startDive();
                    case 2 -> {
                        setState(STORM, STORM_TICKS);
                        playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 4.0F, 0.6F);
                    }
                    case 4 -> startQuake(level);
                    case 5 -> startRift(level);
                    case 6 -> startTide(level);
                    default -> startBreath();
                }
            }
        }
    }

    private void startDive() {
        setState(DIVE_WINDUP, pace(DIVE_WINDUP_TICKS));
        playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 3.0F, 1.1F);
    }

    private void startBreath() {
        setState(BREATH_CHARGE, pace(BREATH_CHARGE_TICKS));
        playSound(SinguloSounds.get("ergosphere_leviathan.breath_charge"), 3.0F, 1.0F);
    }

    private void tickDiveWindup(ServerLevel level, @Nullable LivingEntity target, int t) {
        // Losing the target cancels the dive.
        if (target == null) {
            setState(SWIM, 0);
            return;
        }
        Vec3 c = arenaCenter();
        // Position above the target, on the side facing the arena centre.
        Vec3 out = target.position().subtract(c).multiply(1, 0, 1);
        // Falls back to +x when the target stands on the centre axis.
        Vec3 side = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
        // Example: a target 10 blocks east of the centre gives a spot 4 blocks east of the centre
        // and 8 up.
        Vec3 spot = target.position().add(side.scale(-6.0)).add(0, 8.0, 0);
        steer(spot, swimSpeed() * 1.1, 0.14);
        Vec3 head = headCenter();
        level.sendParticles(ParticleTypes.END_ROD, head.x, head.y, head.z, 2, 0.5, 0.5, 0.5, 0.02);

        // On the last wind-up step the aim locks onto the target's box centre, and the dive
        // velocity is fixed for the whole dive.
        if (t <= 1) {
            Vec3 aim = target.getBoundingBox().getCenter();
            setAim(aim);
            double diveSpeed = form() == 3 ? DIVE_SPEED * 1.15 : DIVE_SPEED;
            velocity = aim.subtract(head).normalize().scale(diveSpeed);
            setState(DIVE, DIVE_TICKS);
            playSound(SinguloSounds.get("ergosphere_leviathan.dive"), 3.0F, 1.0F);
        }
    }

    private void tickDive(ServerLevel level, int t) {
        Vec3 aim = aim();
        Vec3 head = headCenter();
        // A dive moves by its locked velocity without steer, so the arena leash does not apply
        // until it ends.
        moveBy(velocity);

        // Stop once past the marked spot, at the floor, or out of bounds.
        Vec3 ctr = arenaCenter();
        // Passed means moving away from the aim point and already more than 6 blocks past it.
        boolean passed = head.subtract(aim).dot(velocity) > 0 && head.distanceTo(aim) > 6.0;
        // The floor test is 1.5 blocks above the arena centre.
        boolean grounded = head.y < ctr.y + 1.5;
        // Escape covers leaving 18 blocks horizontally, hitting the floor, or rising more than 22
        // above the centre.
        boolean escaped = head.subtract(ctr).horizontalDistance() > ARENA - 6 || grounded || head.y > ctr.y + 10.0 + 12.0;

        if (tickCount % 2 == 0) {
            level.sendParticles(form() == 3 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.CLOUD,
                    head.x, head.y, head.z, 3, 0.4, 0.4, 0.4, 0.02);
        }

        if (t <= 1 || passed || escaped) {
            if (grounded) {
                // Hitting the floor bounces the dive back upward.
                level.sendParticles(ParticleTypes.EXPLOSION, head.x, ctr.y, head.z, 3, 1.0, 0.2, 1.0, 0.0);
                // Example: a velocity of (0.5, -1.0, 0) bounces to (0.5, 0.8, 0).
                velocity = new Vec3(velocity.x, Math.abs(velocity.y) * 0.6 + 0.2, velocity.z);
            }
            LivingEntity next = getTarget();
            // While enraged, may chain straight into one more dive.
            float chainChance = form() >= 2 ? 0.7F : 0.4F;
            if (enraged() && !chained && next != null && challenger(next)
                    && random.nextFloat() < (awakened() ? chainChance + 0.15F : chainChance)) {
                chained = true;
                setState(DIVE_WINDUP, pace(14));
                playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 2.5F, 1.3F);
            } else if (grounded) {
                // A landed dive that does not chain rests where it hit, keeping 30% of its
                // horizontal speed.
                restAt = new Vec3(head.x, ctr.y, head.z);
                velocity = velocity.multiply(1, 0, 1).scale(0.3);
                setState(REST, REST_TICKS);
            } else {
                backToSwim();
            }
        }
    }

    /** Begins the reignition: a long charge at the arena core, then a blast across the arena. */
    private void startReignite(ServerLevel level) {
        // The interval cooldown restarts here, so the next reignition counts from this one's
        // start.
        reigniteTimer = pace(REIGNITE_INTERVAL);
        setState(REIGNITE, REIGNITE_TICKS);
        findPillars(level);
        showTitle(level, "gui.singulo.leviathan.reignite", "gui.singulo.leviathan.reignite_hint");
        playSound(SinguloSounds.get("ergosphere_leviathan.jet_charge"), 5.0F, 0.6F);
    }

    /** Finds the ring pillars 11 to 15 blocks from home, six blocks above it. */
    private void findPillars(ServerLevel level) {
        pillarMarks.clear();
        net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
        // Scans a 31 by 31 square but keeps only cells 11 to 15 blocks from home, six blocks above
        // it.
        int baseY = home.getY() + 6;
        for (int dx = -15; dx <= 15; dx++) {
            for (int dz = -15; dz <= 15; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < 11 || d > 15) continue;
                m.set(home.getX() + dx, baseY, home.getZ() + dz);
                // A pillar needs solid blocks at this height and two below.
                if (level.getBlockState(m).isAir() || level.getBlockState(m.below(2)).isAir()) continue;
                // Every qualifying cell is added, so one pillar may contribute several marks.
                pillarMarks.add(Vec3.atCenterOf(m));
            }
        }
    }

    private void tickReignite(ServerLevel level, int t) {
        // dt counts up from 0. The charge covers dt 0 to 119, and the blast fires at dt 120, which
        // is countdown 20.
        int dt = REIGNITE_TICKS - t;
        // Two blocks above home's floor, one block higher than arenaCenter().
        Vec3 c = Vec3.atBottomCenterOf(home).add(0, 2, 0);
        if (dt < REIGNITE_CHARGE) {
            // The charge: orbit the altar closely, light rising from the core.
            orbitAngle += 0.09;
            // A tight circle of radius 4, advancing 0.09 rad per step.
            steer(c.add(Math.cos(orbitAngle) * 4, 1, Math.sin(orbitAngle) * 4), 0.3, 0.2);
            float prog = dt / (float) REIGNITE_CHARGE;
            // The particle count rises from 4 to 11 as prog goes to 1.
            for (int i = 0; i < 4 + (int) (prog * 8); i++) {
                double depth = random.nextDouble() * (6 + prog * 14);
                level.sendParticles(ParticleTypes.END_ROD, c.x + (random.nextDouble() - 0.5) * (0.6 + prog),
                        c.y - 1 + depth, c.z + (random.nextDouble() - 0.5) * (0.6 + prog), 1, 0, 0.15, 0, 0.02);
            }
            // Rings shrinking in across the floor.
            double ringR = 22.0 * (1 - (dt % 30) / 30.0);
            // The ring radius restarts at 22 every 30 steps and shrinks toward the core, for
            // example 11 at dt 15.
            for (int i = 0; i < 40; i++) {
                double ang = Math.PI * 2 * i / 40.0;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x + Math.cos(ang) * ringR, c.y - 1.6,
                        c.z + Math.sin(ang) * ringR, 1, 0, 0, 0, 0.0);
            }
            if (dt % 2 == 0) {
                // Portal swirl spreading as the charge builds.
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, 20,
                        3 + prog * 4, 2, 3 + prog * 4, 0.4);
                // Each pillar glows during the charge.
                for (Vec3 pm : pillarMarks) {
                    level.sendParticles(ParticleTypes.GLOW, pm.x, pm.y, pm.z, 2, 0.35, 3.5, 0.35, 0);
                    level.sendParticles(ParticleTypes.END_ROD, pm.x, pm.y + 4, pm.z, 1, 0.2, 2.5, 0.2, 0);
                }
            }
            // A beacon tone every 20 steps, its pitch climbing with the charge.
            if (dt % 20 == 0) {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4.0F, 0.5F + prog);
            }
            if (dt == 80) {
                playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 5.0F, 0.7F);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 5.0F, 0.6F);
            }
            return;
        }
        // One-off blast on the step the charge ends.
        if (dt == REIGNITE_CHARGE) {
            level.sendParticles(net.minecraft.core.particles.ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                    c.x, c.y, c.z, 8, 2, 2, 2, 0.0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 4, 2, 1, 2, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 500, 0.3, 0.3, 0.3, 1.8);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, c.x, c.y, c.z, 200, 0.5, 0.5, 0.5, 1.2);
            // Rings of explosions out to the arena edge.
            for (int r = 3; r <= 24; r += 3) {
                // Eight rings at 3-block steps out to 24, with 3 particles per block of radius.
                // The rings at 6, 12, 18 and 24 use sonic booms.
                int n = r * 3;
                for (int i = 0; i < n; i++) {
                    double ang = Math.PI * 2 * i / n;
                    level.sendParticles(r % 6 == 0 ? ParticleTypes.SONIC_BOOM : ParticleTypes.EXPLOSION,
                            c.x + Math.cos(ang) * r, c.y - 1, c.z + Math.sin(ang) * r, 1, 0, 0, 0, 0.0);
                }
            }
            playSound(SinguloSounds.get("ergosphere_leviathan.jet"), 6.0F, 0.5F);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 6.0F, 0.5F);
            level.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), net.minecraft.sounds.SoundSource.HOSTILE, 6.0F, 0.4F);
            float zap = BossScaling.hardMode() ? REIGNITE_DAMAGE : REIGNITE_DAMAGE_NORMAL;
            // Players inside a 28-block box around the centre are the candidates.
            for (Player p : challengers(level, ARENA + 4)) {
                // Blocks between the core and a player's eyes shield them.
                Vec3 eye = p.getEyePosition();
                var ray = level.clip(new net.minecraft.world.level.ClipContext(c, eye,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, this));
                // A player is shielded when the ray from the core hits a block more than 0.6 short
                // of the eyes. A hit closer than that still counts as exposed.
                if (ray.getType() != net.minecraft.world.phys.HitResult.Type.MISS
                        && ray.getLocation().distanceTo(eye) > 0.6) continue;
                hurtWith("reignite", p, SinguloDamageTypes.tidal(level, this), zap);
                // The blast throws everyone away from the core.
                Vec3 out = p.position().subtract(c).multiply(1, 0, 1);
                Vec3 dir = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
                // This replaces the player's motion rather than adding to it.
                p.setDeltaMovement(dir.x * 1.6, 0.7, dir.z * 1.6);
                p.hurtMarked = true;
            }
        }
        // After the blast the remaining steps neither steer nor move, so the boss holds still
        // until the countdown reaches 1.
        if (t <= 1) {
            pillarMarks.clear();
            backToSwim();
        }
    }

    private void startQuake(ServerLevel level) {
        setState(QUAKE, QUAKE_TICKS);
        // Clearing the landing point and the hit sets makes the next quake start from its rise.
        quakeAt = null;
        quakeHit1.clear();
        quakeHit2.clear();
        actionBar(level, "gui.singulo.leviathan.quake");
        playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 4.0F, 0.8F);
    }

    private void tickQuake(ServerLevel level, int t) {
        // Rise for dt 0 to 33, then plunge until touchdown, then the wave phase.
        int dt = QUAKE_TICKS - t;
        Vec3 ctr = arenaCenter();
        if (dt < QUAKE_RISE) {
            // Rise high above the arena centre.
            steer(ctr.add(0, 18, 0), swimSpeed() * 1.6, 0.25);
            Vec3 head = headCenter();
            level.sendParticles(ParticleTypes.END_ROD, head.x, head.y, head.z, 6, 0.8, 0.8, 0.8, 0.05);
            // The last 11 rise steps, dt 23 to 33.
            if (dt > QUAKE_RISE - 12) {
                // Portal burst in the last ticks of the rise.
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, head.x, head.y, head.z,
                        30, 3.0, 3.0, 3.0, 0.6);
            }
            return;
        }
        // quakeAt stays null until touchdown, which separates the plunge from the wave phase.
        if (quakeAt == null) {
            // Plunge to the floor; slam once low enough or when time runs out.
            steer(ctr.add(0, 1.2, 0), 1.8, 0.6);
            // Keeps plunging while the head is more than 2.5 above the centre, but forces
            // touchdown from dt 46 on.
            if (headCenter().y > ctr.y + 2.5 && dt < QUAKE_RISE + 12) return;
            // Touchdown.
            quakeAt = new Vec3(headCenter().x, ctr.y, headCenter().z);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, quakeAt.x, quakeAt.y + 0.5, quakeAt.z, 3, 1.5, 0.3, 1.5, 0);
            level.sendParticles(net.minecraft.core.particles.ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                    quakeAt.x, quakeAt.y + 1, quakeAt.z, 2, 0.5, 0.5, 0.5, 0);
            level.sendParticles(floorDust(level, quakeAt), quakeAt.x, quakeAt.y + 0.5, quakeAt.z, 300, 2.5, 0.5, 2.5, 0.6);
            level.sendParticles(ParticleTypes.SONIC_BOOM, quakeAt.x, quakeAt.y + 1, quakeAt.z, 1, 0, 0, 0, 0.0);
            playSound(SinguloSounds.get("ergosphere_leviathan.dive"), 5.0F, 0.6F);
            level.playSound(null, quakeAt.x, quakeAt.y, quakeAt.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    net.minecraft.sounds.SoundSource.HOSTILE, 6.0F, 0.5F);
            // The boss stops; from here on its motion comes only from the slow circle below.
            velocity = Vec3.ZERO;
            restAt = quakeAt;
            entityData.set(STATE_TICKS, QUAKE_TICKS - QUAKE_RISE); // anchor the clock
            return;
        }
        // Wave age in steps. The countdown was reset to 70 at touchdown, so age runs from 0 to 69.
        int age = QUAKE_TICKS - QUAKE_RISE - t;
        orbitAngle += 0.08;
        // Circles 3 blocks around the landing point during the waves.
        steer(quakeAt.add(Math.cos(orbitAngle) * 3, 1.2, Math.sin(orbitAngle) * 3), 0.18, 0.2);
        wave(level, age * QUAKE_WAVE_SPEED, quakeHit1);
        // The second ring trails the first by 20 steps, which is 11 blocks.
        if (age >= QUAKE_SECOND_WAVE) wave(level, (age - QUAKE_SECOND_WAVE) * QUAKE_WAVE_SPEED, quakeHit2);
        if (t <= 1) {
            quakeAt = null;
            restAt = null;
            backToSwim();
        }
    }

    private void wave(ServerLevel level, double r, java.util.Set<java.util.UUID> hit) {
        // Nothing is drawn at 0.5 or below (age 0) or past the arena radius. The first ring stops
        // at age 44 and the second at age 64.
        if (r <= 0.5 || r > ARENA) return;
        // Four points per block of radius, at most 72.
        int pts = Math.min(72, (int) (r * 4));
        net.minecraft.core.particles.ParticleOptions dust = floorDust(level, quakeAt);
        for (int i = 0; i < pts; i++) {
            double ang = Math.PI * 2 * i / pts;
            double x = quakeAt.x + Math.cos(ang) * r, z = quakeAt.z + Math.sin(ang) * r;
            level.sendParticles(dust, x, quakeAt.y + 0.4, z, 3, 0.15, 0.4, 0.15, 0.25);
            level.sendParticles(ParticleTypes.CLOUD, x, quakeAt.y + 0.3, z, 1, 0, 0.15, 0, 0.02);
            if (i % 6 == 0) level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, quakeAt.y + 0.8, z, 2, 0.1, 0.4, 0.1, 0.1);
        }
        // Dividing by the speed roughly recovers the wave age, so the boom plays about every
        // eighth step, with its pitch rising as the ring widens.
        if ((int) (r / QUAKE_WAVE_SPEED) % 8 == 0) {
            level.playSound(null, quakeAt.x, quakeAt.y, quakeAt.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.5F, 0.6F + (float) (r / ARENA));
        }
        float dmg = BossScaling.hardMode() ? QUAKE_DAMAGE : QUAKE_DAMAGE_NORMAL;
        // Example: with the ring at r = 10, a grounded player 9.5 blocks from the landing point is
        // hit and one at 11 is not.
        for (Player p : challengers(level, ARENA + 4)) {
            if (Math.abs(Math.hypot(p.getX() - quakeAt.x, p.getZ() - quakeAt.z) - r) > 0.9) continue; // not on the ring
            if (!p.onGround() || p.getY() > quakeAt.y + 2.5) continue; // jumping avoids it
            // The per-wave set makes each ring hit a given player only once.
            if (!hit.add(p.getUUID())) continue;
            hurtWith("quake", p, SinguloDamageTypes.tidal(level, this), dmg);
            p.setDeltaMovement(p.getDeltaMovement().add(0, 0.6, 0)); // thrown upward
            p.hurtMarked = true;
        }
    }

    private void startRift(ServerLevel level) {
        riftVolley = 0;
        // Half a turn of randomness covers every layout, because three lanes at 6-block spacing
        // cover the same ground when rotated by 180 degrees.
        riftAngle = random.nextDouble() * Math.PI;
        entityData.set(RIFT_ANGLE, (float) riftAngle);
        // 102 steps: three volleys of 34 steps.
        setState(RIFT, RIFT_VOLLEYS * (RIFT_WARN + RIFT_GAP));
        actionBar(level, "gui.singulo.leviathan.rift");
        playSound(SinguloSounds.get("ergosphere_leviathan.breath_charge"), 4.0F, 1.4F);
    }

    private void tickRift(ServerLevel level, int t) {
        Vec3 ctr = arenaCenter();
        // Keep circling while the volleys play out.
        orbitAngle += swimSpeed() / ORBIT;
        steer(ctr.add(Math.cos(orbitAngle) * ORBIT, SWIM_HEIGHT + 4.0, Math.sin(orbitAngle) * ORBIT),
                swimSpeed(), 0.08);
        // Equals RIFT_WARN + RIFT_GAP.
        int volleyCycle = 34;
        // te is the step within the current volley. Countdown 102 gives 0, 78 gives 24 (fire), and
        // 68 starts the next volley.
        int te = (RIFT_VOLLEYS * volleyCycle - t) % volleyCycle;
        // The synced angle updates only at each volley's start, after the previous volley has
        // turned riftAngle.
        if (te == 0) entityData.set(RIFT_ANGLE, (float) riftAngle);
        // f runs along the lanes and rt across them; the lanes lie at -6, 0 and 6 along rt.
        Vec3 f = new Vec3(Math.cos(riftAngle), 0, Math.sin(riftAngle));
        Vec3 rt = new Vec3(-f.z, 0, f.x);
        if (te < RIFT_WARN) {
            // The lane outlines blink early in the warning, then hold steady.
            if (te % 4 < 2 || te > 16) {
                for (int s = -1; s <= 1; s++) {
                    for (double along = -RIFT_REACH; along <= RIFT_REACH; along += 1.2) {
                        for (int side = -1; side <= 1; side += 2) {
                            Vec3 p = ctr.add(rt.scale(s * RIFT_SPACING)).add(f.scale(along))
                                    .add(rt.scale(side * RIFT_WIDTH * 0.8));
                            level.sendParticles(te > 16 ? ParticleTypes.SOUL_FIRE_FLAME
                                    : ParticleTypes.END_ROD, p.x, ctr.y + 0.15, p.z, 1, 0, 0, 0, 0);
                        }
                    }
                }
            }
            if (te == 14) {
                level.playSound(null, ctr.x, ctr.y, ctr.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4.0F, 1.6F);
            }
            return;
        }
        // Fires once per volley at te 24; te 25 to 33 is the gap.
        if (te == RIFT_WARN) {
            float dmg = BossScaling.hardMode() ? RIFT_DAMAGE : RIFT_DAMAGE_NORMAL;
            for (int s = -1; s <= 1; s++) {
                for (double along = -RIFT_REACH; along <= RIFT_REACH; along += 1.5) {
                    Vec3 p = ctr.add(rt.scale(s * RIFT_SPACING)).add(f.scale(along));
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, ctr.y + 2.5, p.z,
                            10, 0.25, 2.2, 0.25, 0.4);
                    level.sendParticles(ParticleTypes.SQUID_INK, p.x, ctr.y + 1.5, p.z, 2, 0.15, 1.2, 0.15, 0.02);
                    level.sendParticles(ParticleTypes.END_ROD, p.x, ctr.y + 0.2, p.z, 1, 0.2, 0.05, 0.2, 0.08);
                }
                // Sonic booms at both ends of each lane.
                Vec3 rim1 = ctr.add(rt.scale(s * RIFT_SPACING)).add(f.scale(RIFT_REACH));
                Vec3 rim2 = ctr.add(rt.scale(s * RIFT_SPACING)).add(f.scale(-RIFT_REACH));
                level.sendParticles(ParticleTypes.SONIC_BOOM, rim1.x, ctr.y + 1.5, rim1.z, 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.SONIC_BOOM, rim2.x, ctr.y + 1.5, rim2.z, 1, 0, 0, 0, 0);
            }
            level.playSound(null, ctr.x, ctr.y, ctr.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.0F, 1.5F);
            for (Player p : challengers(level, ARENA + 4)) {
                if (riftHits(ctr, riftAngle, p.position())) {
                    hurtWith("rift", p, damageSources().indirectMagic(this, this), dmg);
                }
            }
            playSound(SinguloSounds.get("ergosphere_leviathan.jet"), 3.0F, 1.6F);
            ++riftVolley;
            riftAngle += Math.PI / 3; // the next volley turns by 60 degrees
        }
        // The final volley fires at countdown 10, leaving nine gap steps before swimming.
        if (t <= 1) backToSwim();
    }

    /** Whether {@code pos} stands in one of the three rift lanes at {@code angle}. */
    public static boolean riftHits(Vec3 ctr, double angle, Vec3 pos) {
        // Example at angle 0, with lanes along x: a z offset of 6.5 rounds to band 1 and sits 0.5
        // from its centre, a hit. An offset of 3 rounds to band 1 but is 3 off, a miss. An offset
        // of 9.5 rounds to band 2, outside the three lanes.
        Vec3 f = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        Vec3 rt = new Vec3(-f.z, 0, f.x);
        Vec3 rel = pos.subtract(ctr);
        double across = rel.x * rt.x + rel.z * rt.z;
        double along = rel.x * f.x + rel.z * f.z;
        double band = Math.round(across / RIFT_SPACING);
        // Vertical window from one block below the centre point to under four above it, so players
        // high enough are missed.
        return Math.abs(band) <= 1
                && Math.abs(across - band * RIFT_SPACING) <= RIFT_WIDTH
                && Math.abs(along) <= RIFT_REACH
                && pos.y >= ctr.y - 1 && pos.y < ctr.y + 4;
    }

    private void startTide(ServerLevel level) {
        setState(TIDE, TIDE_TICKS);
        actionBar(level, "gui.singulo.leviathan.tide");
        playSound(SinguloSounds.get("ergosphere_leviathan.storm"), 4.0F, 0.6F);
    }

    private void tickTide(ServerLevel level, int t) {
        Vec3 c = arenaCenter();
        // Circle the arena while the vortex pulls players toward its centre.
        orbitAngle += swimSpeed() * 1.3 / ORBIT;
        // A circle of radius 9, three blocks under swim height, at 1.3 times the swim speed.
        steer(c.add(Math.cos(orbitAngle) * 9.0, SWIM_HEIGHT - 3, Math.sin(orbitAngle) * 9.0),
                swimSpeed() * 1.3, 0.1);
        float dmg = BossScaling.hardMode() ? TIDE_DAMAGE : TIDE_DAMAGE_NORMAL;
        for (Player p : challengers(level, ARENA + 4)) {
            Vec3 pull = c.subtract(p.position()).multiply(1, 0, 1);
            double d = pull.length();
            // Within 0.5 of the axis the pull stops, which avoids normalizing a near-zero vector.
            if (d > 0.5) {
                p.setDeltaMovement(p.getDeltaMovement().add(pull.normalize().scale(TIDE_PULL)));
                p.hurtMarked = true;
            }
            // Example: a player 4 blocks out is pulled and takes tide damage at countdowns 100,
            // 90, ..., 10.
            if (d <= TIDE_CORE_RADIUS && t % 10 == 0) {
                hurtWith("tide", p, SinguloDamageTypes.tidal(level, this), dmg);
            }
        }
        // Vortex drawn inward: four arms spiraling at the core.
        int age = TIDE_TICKS - t;
        double spin = age * 0.12;
        for (int arm = 0; arm < 4; arm++) {
            for (double r = 2; r < ARENA - 2; r += 1.4) {
                // The angle grows with radius, bending each arm into a spiral. A count of 0 makes
                // each particle move inward.
                double ang = spin + arm * Math.PI / 2 + r * 0.22;
                double x = c.x + Math.cos(ang) * r, z = c.z + Math.sin(ang) * r;
                level.sendParticles(r < TIDE_CORE_RADIUS ? ParticleTypes.SOUL_FIRE_FLAME
                        : ParticleTypes.REVERSE_PORTAL,
                        x, c.y + 0.2, z, 0, -Math.cos(ang) * 0.6, 0.0, -Math.sin(ang) * 0.6, 0.5);
            }
        }
        if (t % 2 == 0) {
            for (int s = 0; s < 14; s++) {
                double ang = spin * 2 + s * Math.PI * 2 / 14;
                // Heights cycle through 0 to 12, and the radius narrows from 5 at the floor to
                // about 0.71 at 12.
                double y = (s * 0.9 + age * 0.3) % 12.0;
                double r = TIDE_CORE_RADIUS * (1.0 - y / 14.0);
                level.sendParticles(ParticleTypes.PORTAL, c.x + Math.cos(ang) * r, c.y + y,
                        c.z + Math.sin(ang) * r, 1, 0, 0, 0, 0);
            }
            level.sendParticles(ParticleTypes.SQUID_INK, c.x, c.y + 0.5, c.z, 6, 2.0, 0.2, 2.0, 0.01);
        }
        if (age % 20 == 0) {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.CONDUIT_AMBIENT, SoundSource.HOSTILE, 5.0F, 0.5F);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 4.0F, 0.6F);
        }
        if (t <= 1) backToSwim();
    }

    private static net.minecraft.core.particles.ParticleOptions floorDust(ServerLevel level, Vec3 pos) {
        // Samples the block half a block below the point and falls back to the plating block when
        // that is air.
        BlockState under = level.getBlockState(net.minecraft.core.BlockPos.containing(pos.x, pos.y - 0.5, pos.z));
        if (under.isAir()) under = plate();
        return new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK, under);
    }

    /** Shows a title and subtitle to players near the arena. */
    private void showTitle(ServerLevel level, String titleKey, String subtitleKey) {
        // Reaches every server player within a 40-block box of the centre, not only challengers.
        for (var p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(arenaCenter(), arenaCenter()).inflate(40))) {
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 15));
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                    Component.translatable(subtitleKey)));
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                    Component.translatable(titleKey)));
        }
    }

    private void actionBar(ServerLevel level, String key) {
        net.minecraft.network.chat.MutableComponent msg = Component.translatable(key);
        for (var p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(arenaCenter(), arenaCenter()).inflate(40))) {
            p.sendOverlayMessage(msg);
        }
    }

    /** Circles the landing spot on the floor before returning to swim. */
    private void tickRest(ServerLevel level, int t) {
        // Falls back to the centre if no landing point was stored.
        Vec3 perch = restAt != null ? restAt : arenaCenter();
        orbitAngle += 0.08;
        steer(perch.add(Math.cos(orbitAngle) * 3, 1.2, Math.sin(orbitAngle) * 3), 0.18, 0.2);
        if (tickCount % 6 == 0) {
            Vec3 head = headCenter();
            level.sendParticles(ParticleTypes.CLOUD, head.x, perch.y + 0.2, head.z, 2, 0.6, 0.1, 0.6, 0.01);
        }
        if (t <= 1) {
            // In form 3 a singularity is left behind.
            if (form() == 3) level.addFreshEntity(new WardenSingularity(level, this, perch.add(0, 1, 0)));
            playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 2.5F, 1.2F);
            restAt = null;
            backToSwim();
        }
    }

    private void backToSwim() {
        Vec3 c = arenaCenter();
        // Keeps the current heading at swim speed, or heads along +x when stopped.
        velocity = velocity.lengthSqr() < 1.0E-6
                ? new Vec3(1, 0, 0).scale(swimSpeed()) : velocity.normalize().scale(swimSpeed());
        // Re-deriving the orbit angle from the current position keeps the swim waypoint from
        // jumping across the circle.
        orbitAngle = Math.atan2(getZ() - c.z, getX() - c.x);
        setState(SWIM, 0);
    }

    private void tickBreathCharge(ServerLevel level, @Nullable LivingEntity target, int t) {
        if (target == null) {
            setState(SWIM, 0);
            return;
        }
        // Velocity decays by 15% per step, and steer uses that length as its speed with a floor of
        // 0.03, so the approach slows geometrically.
        velocity = velocity.scale(0.85);
        // Slow down and turn the head toward the target's eyes.
        steer(target.getEyePosition(), Math.max(0.03, velocity.length()), 0.25);
        Vec3 mouth = mouth();
        Vec3 facing = Vec3.directionFromRotation(getXRot(), getYRot());
        final double pullRange = BREATH_PULL_RANGE;
        // Players in front of the mouth are pulled toward it, harder when closer.
        for (Player p : challengers(level, pullRange)) {
            Vec3 to = mouth.subtract(p.position().add(0, 1, 0));
            double d = to.length();
            // to points from the player's chest to the mouth; its negated unit vector is the
            // direction from the mouth to the player.
            if (d < 0.001 || d > pullRange) continue;
            // Only inside the cone ahead of the head.
            if (facing.dot(to.scale(-1 / d)) < 0.55) continue;
            // The cone admits players within about 57 degrees of the facing. Example: at 9 blocks
            // the pull adds 0.0275 per step, fading to 0 at 18.
            p.setDeltaMovement(p.getDeltaMovement().add(to.normalize().scale(0.055 * (1 - d / pullRange))));
            p.hurtMarked = true;
        }
        // Energy gathering into the maw.
        for (int i = 0; i < 3; i++) {
            // Particles start 4 to 12 blocks ahead with up to 3 blocks of scatter, and drift
            // inward at 8% of their distance.
            Vec3 spot = mouth.add(facing.scale(4 + random.nextDouble() * 8))
                    .add((random.nextDouble() - 0.5) * 6, (random.nextDouble() - 0.5) * 6,
                            (random.nextDouble() - 0.5) * 6);
            Vec3 inward = mouth.subtract(spot).scale(0.08);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, spot.x, spot.y, spot.z, 0, inward.x, inward.y, inward.z, 1.0);
        }
        // Lock the aim and start firing; form 3 fires longer.
        if (t <= 1) {
            setAim(target.getBoundingBox().getCenter());
            // Fire lasts 24 steps, or 36 in form 3.
            setState(BREATH_FIRE, BREATH_FIRE_TICKS + (form() == 3 ? 12 : 0));
            playSound(SinguloSounds.get("ergosphere_leviathan.breath_fire"), 4.0F, 1.0F);
        }
    }

    private void tickBreathFire(ServerLevel level, @Nullable LivingEntity target, int t) {
        // The beam holds the body still.
        velocity = Vec3.ZERO;
        Vec3 mouth = mouth();
        // AIM holds the previous step's beam end, so the direction carries over between steps.
        Vec3 aim = aim().subtract(mouth).normalize();
        final boolean swings = enraged() || awakened();
        if (swings && target != null) {
            // Enraged or awakened, the beam turns toward the target each tick; faster in form 3.
            Vec3 toT = target.getBoundingBox().getCenter().subtract(mouth).normalize();
            double turn = form() == 3 ? 0.09 : 0.05;
            // Blends 5% (9% in form 3) of the target direction into the beam each step.
            aim = aim.scale(1 - turn).add(toT.scale(turn)).normalize();
        }
        face(aim);
        // Damage every fourth tick; the beam stops at the first block it hits.
        double beamLength = BREATH_RANGE;
        float damage = BossScaling.hardMode() ? BREATH_DAMAGE : BREATH_DAMAGE_NORMAL;
        // t % 4 == 0 damages on countdowns 24, 20, 16, 12, 8 and 4: six pulses, or nine when form
        // 3 fires for 36 steps.
        Vec3 contact = fireRay(level, mouth, aim, beamLength, BREATH_WIDTH, damage, t % 4 == 0);
        // Stores the end point as the next step's aim.
        setAim(contact);
        for (int i = 0; i <= 10; i++) {
            Vec3 p = mouth.lerp(contact, i / 10.0);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, 1, 0.2, 0.2, 0.2, 0.05);
        }
        if (t <= 1) {
            // backToSwim rescales this to swim speed, so only the beam's direction carries into
            // the swim.
            velocity = aim.scale(swimSpeed());
            backToSwim();
        }
    }

    /** Traces a ray until it hits a block; if {@code hit}, damages living things along it.
     *  Returns the end point. */
    private Vec3 fireRay(ServerLevel level, Vec3 mouth, Vec3 dir, double range,
                         double width, float damage, boolean hit) {
        // The ray stops at the first block collider and ignores fluids.
        Vec3 far = mouth.add(dir.scale(range));
        var hitResult = level.clip(new ClipContext(mouth, far, ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        Vec3 reach = hitResult.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? far : hitResult.getLocation();
        if (!hit) return reach;
        // A broad box comes first, then a precise test: each entity's box, grown by half the
        // width, must intersect the segment from the mouth to the end point.
        AABB box = new AABB(mouth, reach).inflate(width);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != this && !RuinGuards.isGuard(e))) {
            if (e.getBoundingBox().inflate(width / 2).clip(mouth, reach).isPresent()) {
                hurtWith("ray", e, damageSources().indirectMagic(this, this), damage);
            }
        }
        return reach;
    }

    private boolean playerNearTail(ServerLevel level) {
        for (Player p : challengers(level, ARENA + 4)) {
            // Segments 9 to 11, the last three, count as the tail.
            for (int i = 9; i < SEGMENTS; i++) {
                if (p.distanceTo(parts[i]) < WHIP_RANGE) return true;
            }
        }
        return false;
    }

    private void tickTailWhip(ServerLevel level, int t) {
        // Slow down while the tail winds up and strikes.
        steer(arenaCenter().add(Math.cos(orbitAngle) * ORBIT, SWIM_HEIGHT, Math.sin(orbitAngle) * ORBIT), swimSpeed() * 0.5, 0.05);
        LeviathanSegment tail = parts[SEGMENTS - 1];
        if (t > WHIP_STRIKE) {
            level.sendParticles(ParticleTypes.END_ROD, tail.getX(), tail.getY() + 0.5, tail.getZ(), 2, 0.3, 0.3, 0.3, 0.02);
            return;
        }
        if (t == WHIP_STRIKE) {
            playSound(SinguloSounds.get("ergosphere_leviathan.whip"), 3.0F, 1.0F);
            for (Player p : challengers(level, ARENA + 4)) {
                for (int i = 9; i < SEGMENTS; i++) {
                    if (p.distanceTo(parts[i]) < WHIP_RANGE) {
                        // Damage and knockback come from the first tail segment in reach, and the
                        // break stops a player being hit once per segment.
                        if (hurtWith("tail_whip", p, damageSources().mobAttack(this), WHIP_DAMAGE)) {
                            Vec3 out = p.position().subtract(parts[i].position()).multiply(1, 0, 1);
                            Vec3 d = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
                            p.push(d.x * 1.6, 0.6, d.z * 1.6);
                            p.hurtMarked = true;
                        }
                        break;
                    }
                }
            }
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, tail.getX(), tail.getY() + 0.5, tail.getZ(), 6, 2, 0.5, 2, 0);
        }
        // The whip returns through setState, not backToSwim, so the orbit angle and speed are left
        // as they were.
        if (t <= 1) setState(SWIM, 0);
    }

    // ── Phase transformations ────────────────────────────────────────────────

    private void startTransform(ServerLevel level) {
        // Pending storm marks are dropped so no singularities fall during the transformation.
        stormMarks.clear();
        stormTimers.clear();
        if (form() == 1) {
            setState(MOLT, MOLT_TICKS);
            playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 4.0F, 0.6F);
            broadcastLine(level, "gui.singulo.leviathan.molt");
        } else {
            setState(SUBMERGE, SUBMERGE_TICKS);
            playSound(SinguloSounds.get("ergosphere_leviathan.roar"), 4.0F, 0.5F);
            broadcastLine(level, "gui.singulo.leviathan.submerge");
        }
    }

    private void tickMolt(ServerLevel level, int t) {
        Vec3 c = arenaCenter();
        // Countdowns 80 to 41 circle; the burst comes at 40.
        if (t > MOLT_BURST) {
            // Circling high above, plates flaking off.
            steer(c.add(Math.cos(orbitAngle) * 5, SWIM_HEIGHT + 3, Math.sin(orbitAngle) * 5), 0.18, 0.12);
            orbitAngle += 0.06;
            if (t % 4 == 0) {
                // A plate flake every fourth step from a random segment.
                LeviathanSegment s = parts[random.nextInt(SEGMENTS)];
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, plate()),
                        s.getX(), s.getY() + 1, s.getZ(), 10, 0.6, 0.6, 0.6, 0.1);
            }
            return;
        }
        // Burst: throw off the shell and slow down.
        velocity = velocity.scale(0.8);
        // From the burst on, velocity shrinks by 20% per step and is applied directly, so the body
        // drifts to a halt.
        moveBy(velocity);
        if (t == MOLT_BURST) {
            // Form 2 starts at the burst, while the molt is still invulnerable.
            entityData.set(FORM, 2);
            BlockState plate = plate();
            for (LeviathanSegment seg : parts) {
                // Two debris plates per segment, 24 in all, thrown outward with a random heading
                // and lift.
                for (int i = 0; i < 2; i++) {
                    GravityDebris d = new GravityDebris(level, this, plate);
                    d.setPos(seg.getX(), seg.getY() + seg.getBbHeight() / 2, seg.getZ());
                    double ang = random.nextDouble() * Math.PI * 2;
                    d.shoot(Math.cos(ang), 0.2 + random.nextDouble() * 0.6, Math.sin(ang), 0.8F + random.nextFloat() * 0.5F, 4.0F);
                    level.addFreshEntity(d);
                }
                level.sendParticles(net.minecraft.core.particles.ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                        seg.getX(), seg.getY() + 1, seg.getZ(), 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.END_ROD, seg.getX(), seg.getY() + 1, seg.getZ(), 12, 0.5, 0.5, 0.5, 0.3);
            }
            playSound(SinguloSounds.get("ergosphere_leviathan.molt"), 5.0F, 1.0F);
            // Challengers are gathered in a 12-block box around the centre, and then only those
            // within 10 of the boss are hurt.
            for (Player p : challengers(level, 12)) {
                if (p.distanceTo(this) < 10) {
                    hurtWith("molt", p, damageSources().mobAttack(this), MOLT_DAMAGE);
                }
            }
        }
        if (t <= 1) {
            // A 40-step pause before the first form 2 attack.
            attackCooldown = 40;
            backToSwim();
        }
    }

    private void tickSubmerge(ServerLevel level, int t) {
        Vec3 c = arenaCenter();
        Vec3 head = headCenter();
        Vec3 below = c.add(0, -6, 0);
        Vec3 toward = below.subtract(head);
        // The sink accelerates.
        double speed = Math.min(0.9, 0.3 + (SUBMERGE_TICKS - t) * 0.02);
        // Speed ramps up from 0.3 by 0.02 per step to a cap of 0.9, reached at countdown 20. It
        // never exceeds the remaining distance, so the head stops 6 below the centre without
        // overshooting.
        velocity = toward.lengthSqr() < 1.0E-4 ? Vec3.ZERO : toward.normalize().scale(Math.min(speed, toward.length()));
        moveBy(velocity);
        for (int i = 0; i < 6; i++) {
            double ang = random.nextDouble() * Math.PI * 2, r = 3 + random.nextDouble() * 6;
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x + Math.cos(ang) * r,
                    c.y + random.nextDouble() * 2, c.z + Math.sin(ang) * r, 0, -Math.cos(ang), -0.1, -Math.sin(ang), 0.5);
        }
        if (t <= 1) {
            setPos(c.x, c.y - 8, c.z); // hidden below the arena until the ascent
            setState(ASCEND, ASCEND_TICKS);
            level.playSound(null, home, SinguloSounds.get("ergosphere_leviathan.rumble"), SoundSource.HOSTILE, 4.0F, 1.0F);
        }
    }

    private void tickAscend(ServerLevel level, int t) {
        Vec3 c = arenaCenter();
        // age counts steps since the ascent started.
        int age = ASCEND_TICKS - t;
        // The boss is held 8 below the centre for 34 steps.
        if (age < ASCEND_BURST) {
            setPos(c.x, c.y - 8, c.z);
            if (age % 2 == 0) level.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.2, c.z, 6, 4, 0.1, 4, 0.05);
            return;
        }
        if (age == ASCEND_BURST) {
            // Form 3 begins here, still invulnerable until ASCEND ends.
            entityData.set(FORM, 3);
            setBarName(Component.translatable(wyrmName()));
            bossBar.setColor(BossEvent.BossBarColor.RED);
            level.sendParticles(net.minecraft.core.particles.ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                    c.x, c.y + 1, c.z, 3, 0.2, 0.2, 0.2, 0);
            level.sendParticles(ParticleTypes.SONIC_BOOM, c.x, c.y + 1, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 1, c.z, 1, 0, 0, 0, 0);
            playSound(SinguloSounds.get("ergosphere_leviathan.ascend"), 5.0F, 1.0F);
            broadcastLine(level, "gui.singulo.leviathan.ascend");
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(14),
                    e -> e != this && !io.github.zensavan.singulo.ruin.RuinGuards.isGuard(e))) {
                Vec3 out = e.position().subtract(c).multiply(1, 0, 1);
                if (out.lengthSqr() > 1.0E-4) {
                    e.push(out.normalize().x * 1.4, 0.7, out.normalize().z * 1.4);
                    e.hurtMarked = true;
                }
            }
        }
        // Rising off the floor.
        Vec3 rise = c.add(0, -6 + 18 * Math.sqrt(Math.min(1.0, (age - ASCEND_BURST) / 20.0)), 0);
        // Head height follows -6 + 18 sqrt(min(1, (age - 34) / 20)): -6 at the burst, about 6.7
        // ten steps later, and 12 from age 54 on.
        Vec3 before = headCenter();
        setPos(rise.x, rise.y - getBbHeight() / 2, rise.z);
        // Once the head has stopped rising it faces straight up.
        face(rise.subtract(before).lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : rise.subtract(before));
        if (t <= 1) {
            // Swimming resumes along +x at 0.3 before backToSwim rescales it; the first form 3
            // attack comes after 30 steps.
            velocity = new Vec3(0.3, 0, 0);
            attackCooldown = 30;
            backToSwim();
        }
    }

    // ── Phase 2 attacks ──────────────────────────────────────────────────────

    /** Circles close to the centre, swirling nearby players around it and firing shards. */
    private void tickCoil(ServerLevel level, int t) {
        Vec3 c = arenaCenter();
        // About 57 steps per lap at 0.11 rad per step.
        orbitAngle += 0.11;
        steer(c.add(Math.cos(orbitAngle) * COIL_RADIUS, 4 + Math.sin(tickCount * 0.1), Math.sin(orbitAngle) * COIL_RADIUS),
                0.75, 0.35);
        // Push players around the centre and slightly inward.
        for (Player p : challengers(level, COIL_REACH + 2)) {
            Vec3 to = p.position().subtract(c).multiply(1, 0, 1);
            double d = to.length();
            if (d > COIL_REACH || d < 0.001) continue;
            // (-z, x) is the horizontal tangent in the direction orbitAngle increases, so players
            // are swept the same way the boss circles, plus a slight inward pull.
            Vec3 tangent = new Vec3(-to.z, 0, to.x).normalize();
            p.setDeltaMovement(p.getDeltaMovement().add(tangent.scale(0.07)).add(to.normalize().scale(-0.025)));
            p.hurtMarked = true;
        }
        // A shard each time the countdown is a multiple of pace(10).
        if (t % pace(10) == 0) {
            // Fire one shard at a random challenger.
            java.util.List<Player> active = challengers(level, ARENA + 4);
            if (!active.isEmpty()) {
                Player target = active.get(random.nextInt(active.size()));
                LeviathanSegment seg = parts[random.nextInt(SEGMENTS)];
                fireShard(level, seg, target);
            }
        }
        if (t <= 1) backToSwim();
    }

    /** Winds up toward the target, then lunges; whoever the jaws catch is thrown forward. */
    private void tickBite(ServerLevel level, @Nullable LivingEntity target, int t) {
        if (target == null) {
            backToSwim();
            return;
        }
        // age counts from 0; steps 0 to 8 are the wind-up.
        int age = BITE_TICKS - t;
        if (age < BITE_WINDUP) {
            // The wind-up: slow and turn toward the target.
            velocity = velocity.scale(0.7);
            steer(target.getEyePosition(), Math.max(0.05, velocity.length()), 0.4);
            // The last wind-up step locks the aim and sets a lunge velocity of 0.95.
            if (age == BITE_WINDUP - 1) {
                setAim(target.getBoundingBox().getCenter());
                velocity = aim().subtract(headCenter()).normalize().scale(0.95);
            }
            return;
        }
        // The lunge moves without steer, so the arena leash does not hold it.
        moveBy(velocity);
        Vec3 mouth = mouth();
        for (Player p : challengers(level, ARENA + 4)) {
            // A player is caught when the mouth point lies within their box grown by 1.2.
            if (!p.getBoundingBox().inflate(1.2).contains(mouth)) continue;
            if (hurtWith("bite", p, damageSources().mobAttack(this), BITE_DAMAGE)) {
                p.setDeltaMovement(velocity.scale(0.8));
                p.hurtMarked = true;
                playSound(SinguloSounds.get("ergosphere_leviathan.swallow"), 2.5F, 1.2F);
                // Setting the local countdown to 1 ends the bite after this step. Other players
                // the mouth touches in the same step are still checked.
                t = 1;
            }
        }
        if (t <= 1) backToSwim();
    }

    /** Fires a volley of shards from random segments at challengers. Returns the count. */
    public int shedShards(ServerLevel level) {
        java.util.List<Player> active = challengers(level, ARENA + 4);
        if (active.isEmpty()) return 0;
        // Six shards, eight when awakened, each from a random segment at a random challenger, so
        // one player may receive several.
        int n = 6 + (awakened() ? 2 : 0);
        for (int i = 0; i < n; i++) {
            LeviathanSegment seg = parts[random.nextInt(SEGMENTS)];
            Player target = active.get(random.nextInt(active.size()));
            fireShard(level, seg, target);
        }
        playSound(SinguloSounds.get("ergosphere_leviathan.shed"), 3.0F, 1.2F);
        return n;
    }

    private void fireShard(ServerLevel level, LeviathanSegment from, Player target) {
        HorizonBolt shard = new HorizonBolt(level, this).style(0x9FEFFF, 0.6F, SHARD_DAMAGE);
        Vec3 at = from.position().add(0, from.getBbHeight() / 2, 0);
        shard.setPos(at);
        Vec3 v = target.getEyePosition().subtract(at).normalize();
        // Aims at the eyes with a slight upward bias, at speed 0.9 and spread 3.
        shard.shoot(v.x, v.y + 0.05, v.z, 0.9F, 3.0F);
        level.addFreshEntity(shard);
    }

    /** Two opposite beams from the head, sweeping around as the yaw keeps turning. */
    private void tickJet(ServerLevel level, @Nullable LivingEntity target, int t) {
        // Hovers toward a point 12 above the centre.
        steer(arenaCenter().add(0, 12.0, 0), 0.25, 0.2);
        velocity = velocity.scale(0.7);
        int age = JET_TICKS - t;
        if (age < JET_WINDUP) {
            if (target != null) {
                // Aim the starting yaw 60 degrees off the target and pitch down toward it.
                Vec3 to = target.position().subtract(headCenter());
                // Yaw from atan2(-x, z) matches face(). With the 60-degree offset, the turning
                // beam reaches the target after about 23 steps at 2.6 per step.
                entityData.set(JET_YAW, (float) (Mth.atan2(-to.x, to.z) * Mth.RAD_TO_DEG) - 60.0f);
                // Example: a target 10 blocks away and 10 below gives atan2(11, 10), about 48
                // degrees of downward pitch.
                double horizontal = Math.max(1.0, to.horizontalDistance());
                float p = (float) (Mth.atan2(-to.y + 1.0, horizontal) * Mth.RAD_TO_DEG);
                entityData.set(JET_PITCH, Mth.clamp(p, 12.0F, 75.0F));
            }
            return;
        }
        if (age == JET_WINDUP) {
            playSound(SinguloSounds.get("ergosphere_leviathan.jet"), 5.0F, 1.0F);
        }
        // Over the 68 firing steps the yaw turns 177 degrees, or 231 when awakened; with two beams
        // that covers nearly the whole circle.
        float speed = awakened() ? 3.4F : 2.6F;
        entityData.set(JET_YAW, jetYaw() + speed);
        for (Vec3 d : jetDirections(jetYaw(), jetPitch())) {
            // Each beam damages on every step, out to 36 blocks with a width of 1.4.
            Vec3 tip = fireRay(level, headCenter(), d, 36.0, 1.4,
                    BossScaling.hardMode() ? JET_DAMAGE : JET_DAMAGE_NORMAL, true);
            if (t % 2 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, tip.x, tip.y, tip.z, 3, 0.2, 0.2, 0.2, 0.05);
            }
        }
        if (t <= 1) backToSwim();
    }

    /** The jet's beam direction and the opposite one. */
    public static Vec3[] jetDirections(float yaw, float pitch) {
        // Both beams share the same pitch, so the second mirrors the first horizontally rather
        // than pointing back up.
        Vec3 d = Vec3.directionFromRotation(pitch, yaw);
        return new Vec3[] { d, Vec3.directionFromRotation(pitch, yaw + 180) };
    }

    // ── Storm — singularities over marked players ────────────────────────────

    private void tickStorm(ServerLevel level, int t) {
        orbitAngle += 0.05;
        steer(arenaCenter().add(Math.cos(orbitAngle) * 13, 16.0, Math.sin(orbitAngle) * 13),
                swimSpeed() * 1.4, 0.12);
        // Mark every challenger's position; a singularity drops on each mark.
        if (t % pace(14) == 0) {
            // Each challenger gets a mark at their current feet position every pace(14) steps.
            for (Player p : challengers(level, ARENA + 4)) {
                stormMarks.add(p.position());
                // Eighteen steps until the singularity spawns.
                stormTimers.add(18);
            }
            playSound(SinguloSounds.get("ergosphere_leviathan.storm"), 2.5F, 1.0F);
        }
        if (t <= 1) backToSwim();
    }

    /** Counts down the storm marks, showing warnings and spawning a singularity at zero.
     *  Called from the server AI step. */
    private void tickStormMarks(ServerLevel level) {
        // Walks backward so removing an index does not shift the marks still to visit.
        for (int i = stormMarks.size() - 1; i >= 0; --i) {
            Vec3 m = stormMarks.get(i);
            // Example: a fresh mark of 18 spawns its singularity on the 18th step, with warnings
            // on even remaining counts.
            int ticks = stormTimers.get(i) - 1;
            if (ticks % 2 == 0) {
                // A column of light over each mark and a ring on the floor.
                level.sendParticles(ParticleTypes.END_ROD, m.x, m.y + 0.5 + random.nextDouble() * 6,
                        m.z, 2, 0.1, 0.6, 0.1, 0.0);
                for (int r = 0; r < 6; r++) {
                    double ang = r * Math.PI / 3 + ticks * 0.2;
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, m.x + Math.cos(ang) * 3.5,
                            m.y + 0.1, m.z + Math.sin(ang) * 3.5, 1, 0, 0, 0, 0);
                }
            }
            if (ticks <= 0) {
                // Spawned one block above the mark.
                level.addFreshEntity(new WardenSingularity(level, this, m.add(0, 1, 0)));
                stormMarks.remove(i);
                stormTimers.remove(i);
            } else {
                stormTimers.set(i, ticks);
            }
        }
    }

    /** Fires reactor plates from random body segments at challengers. Returns the count. */
    public int shedScales(ServerLevel level) {
        java.util.List<Player> active = challengers(level, ARENA + 4);
        if (active.isEmpty()) return 0;
        BlockState plate = plate();
        int n = SHED_PLATES + (awakened() ? 2 : 0);
        for (int i = 0; i < n; i++) {
            // nextInt(SEGMENTS - 1) picks indices 0 to 10, never the tail.
            LeviathanSegment seg = parts[random.nextInt(SEGMENTS - 1)];
            Player target = active.get(random.nextInt(active.size()));
            GravityDebris shrapnel = new GravityDebris(level, this, plate);
            shrapnel.setPos(seg.getX(), seg.getY() + seg.getBbHeight() / 2, seg.getZ());
            // The unit direction to the eyes is lifted by 0.1, aiming slightly high.
            Vec3 toward = target.getEyePosition().subtract(shrapnel.position()).normalize().add(0, 0.1, 0);
            shrapnel.shoot(toward.x, toward.y, toward.z, 0.9F, 6.0F);
            level.addFreshEntity(shrapnel);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, plate),
                    seg.getX(), seg.getY() + 1, seg.getZ(), 10, 0.5, 0.5, 0.5, 0.1);
        }
        playSound(SinguloSounds.get("ergosphere_leviathan.shed"), 3.0F, 1.0F);
        return n;
    }

    /** The wyrm's plating block. */
    public static BlockState plate() {
        // Looked up by id on each call.
        return BuiltInRegistries.BLOCK.getValue(Singulo.id("reactor_shell")).defaultBlockState();
    }

    // ── Fields & contact ─────────────────────────────────────────────────────

    /** Challenging players within {@code range} of the arena centre. */
    private List<Player> challengers(ServerLevel level, double range) {
        // The range is an axis-aligned box of half-size range around the centre, so corners and
        // height reach farther than a sphere would. Only players passing RuinBoss.challenger
        // count.
        return level.getEntitiesOfClass(Player.class, new AABB(arenaCenter(), arenaCenter()).inflate(range),
                RuinBoss::challenger);
    }

    /** Pushes players standing where the head recently passed along its direction of travel.
     *  Checks every third trail sample, skipping the newest and stopping at sixty ticks. */
    private void pushWake(ServerLevel level) {
        // Runs on even ticks only.
        if (tickCount % 2 != 0) return;
        // Example: 0.09 per push normally, 0.1215 when enraged and 0.144 in form 3.
        double fieldWeight = WAKE_PUSH * (form() == 3 ? 1.6 : enraged() ? 1.35 : 1.0);
        for (Player p : challengers(level, ARENA + 4)) {
            Vec3 chest = p.position().add(0, 1, 0);
            TrailPoint best = null;
            double bestDistanceSq = WAKE_REACH * WAKE_REACH;
            int checked = 0;
            for (TrailPoint tp : trail) {
                // Samples indices 0, 3, 6, and so on.
                if (checked++ % 3 != 0) continue;
                int age = tickCount - tp.tick();
                if (age < 6) continue;   // too fresh
                // Ticks fall along the deque, so once a sample is too old every sample after it is
                // too.
                if (age > WAKE_TICKS) break; // too old to push
                double distance = tp.pos().distanceToSqr(chest);
                if (distance < bestDistanceSq) {
                    bestDistanceSq = distance;
                    best = tp;
                }
            }
            if (best == null) continue;
            // Pushes along the direction the head was moving at the nearest sample within 2.5
            // blocks of the chest.
            p.setDeltaMovement(p.getDeltaMovement().add(best.dir().scale(fieldWeight)));
            p.hurtMarked = true;
        }
    }

    /** Hurts players touching the head or any segment; dives hit harder and knock back. */
    private void contactDamage(ServerLevel level) {
        boolean diving = state() == DIVE;
        // Example: 14 while diving, 8 in form 3, otherwise 5.
        float base = diving ? DIVE_DAMAGE : form() == 3 ? CONTACT_DAMAGE + 3 : CONTACT_DAMAGE;
        java.util.List<AABB> slabs = new java.util.ArrayList<>();
        slabs.add(getBoundingBox().inflate(0.2));
        // The head box is grown by 0.2 and each segment's box by 0.1.
        for (LeviathanSegment seg : parts) slabs.add(seg.getBoundingBox().inflate(0.1));
        for (Player p : challengers(level, ARENA + 6)) {
            for (AABB slab : slabs) {
                if (!slab.intersects(p.getBoundingBox())) continue;
                // Knockback only when the dive hit lands and the boss is actually moving.
                if (hurtWith(diving ? "dive" : "body", p, damageSources().mobAttack(this), base) && diving && velocity.lengthSqr() > 1.0E-4) {
                    Vec3 dir = velocity.normalize();
                    p.push(dir.x * 1.2, 0.5, dir.z * 1.2);
                    p.hurtMarked = true;
                }
                break; // one hit per player per tick
            }
        }
    }

    // ── Steering ─────────────────────────────────────────────────────────────

    private void steer(Vec3 target, double speed, double turn) {
        Vec3 me = headCenter();
        // The leash: beyond 19 blocks horizontally, or under 2 above the centre, the target
        // becomes swim height over the centre and the turn rate is at least 0.15.
        Vec3 center = arenaCenter();
        // Outside the arena or too low: head back to swim height above the centre.
        if (me.subtract(center).horizontalDistance() > ARENA - 5 || me.y < center.y + 2.0) {
            target = center.add(0, SWIM_HEIGHT, 0);
            turn = Math.max(turn, 0.15);
        }
        Vec3 desired = target.subtract(me);
        // Never normalize a zero vector.
        Vec3 current = velocity.lengthSqr() < 1.0E-6
                ? (desired.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : desired.normalize())
                : velocity.normalize();
        if (desired.lengthSqr() < 1.0E-6) desired = current;
        // Blends unit vectors: with turn 0.08 the new heading is 92% the old one and 8% toward the
        // target, so turns take many steps.
        Vec3 blended = current.scale(1 - turn).add(desired.normalize().scale(turn));
        // The result is rescaled to the requested speed, so speed is set exactly each step
        // whatever the old velocity's length.
        velocity = (blended.lengthSqr() < 1.0E-6 ? current : blended.normalize()).scale(speed);
        moveBy(velocity);
    }

    private void moveBy(Vec3 delta) {
        // The delta is stored as the entity's motion, and the facing follows it.
        setDeltaMovement(delta);
        move(MoverType.SELF, delta);
        face(delta);
    }

    private void face(Vec3 dir) {
        // A zero direction leaves the facing unchanged.
        if (dir.lengthSqr() < 1.0E-6) return;
        Vec3 n = dir.normalize();
        // Yaw from atan2(-x, z): +z is 0 degrees and +x is -90. Pitch is -asin(y), so straight up
        // is -90.
        float yaw = (float) (Mth.atan2(-n.x, n.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Math.asin(Mth.clamp(n.y, -1.0, 1.0)) * Mth.RAD_TO_DEG);
        setYRot(yaw);
        setYHeadRot(yaw);
        yBodyRot = yaw;
        setXRot(pitch);
    }

    /** A system message to every player near the arena. */
    private void broadcastLine(ServerLevel level, String key) {
        net.minecraft.network.chat.MutableComponent msg = Component.translatable(key);
        // Same 40-block box as showTitle.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(arenaCenter(), arenaCenter()).inflate(40))) {
            p.sendSystemMessage(msg);
        }
    }

    /** Translation key for the form 3 name. */
    private String wyrmName() {
        return "entity.singulo.ergosphere_leviathan.wyrm" + (awakened() ? ".awakened" : "");
    }

    // ── Death ────────────────────────────────────────────────────────────────

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Resetting to SWIM and dropping the marks stops attack effects and pending singularities
        // during the death animation.
        setState(SWIM, 0);
        stormMarks.clear();
        stormTimers.clear();
        // The sound plays only on the server; getDeathSound returns null.
        if (level() instanceof ServerLevel) {
            playSound(SinguloSounds.get("ergosphere_leviathan.death"), 4.0F, 1.0F);
        }
    }

    /**
     * The serpent writhes in place, then spirals down below the arena floor while segments
     * peel off from the tail forward, ending in an implosion at the centre.
     */
    @Override
    protected void onDeathTick(ServerLevel level, int t) {
        Vec3 head = headCenter();
        // deathStart is captured on the first death tick and fixes where the spiral begins.
        if (t == 1) deathStart = head;

        if (home == null || deathStart == null) return;
        Vec3 c = arenaCenter();

        // The writhe stays within 0.5 horizontally and 0.3 vertically of the start.
        if (t <= DEATH_WRITHE) {
            // Writhe around the death point.
            Vec3 offset = new Vec3(Math.sin(t * 1.3) * 0.5, Math.cos(t * 0.9) * 0.3,
                    Math.cos(t * 1.3) * 0.5);
            Vec3 p = deathStart.add(offset);
            setPos(p.x, p.y - getBbHeight() / 2, p.z);
            face(p.subtract(head));
        } else if (t <= DEATH_SINK) {
            // Spiral in toward the centre while sinking.
            double k = (t - DEATH_WRITHE) / 80.0;
            // k runs from 0.0125 at tick 21 to 1 at tick 100. Example at k = 0.5: the angle is a0
            // + 1.5π and the radius 0.435 r0. The height sits 0.354 of the way from three below
            // the floor up to the start.
            Vec3 dv = deathStart.subtract(c);
            double a0 = Math.atan2(dv.z, dv.x);
            double r0 = dv.horizontalDistance();
            double ang = a0 + k * Math.PI * 3;                  // 1.5 turns
            double r = r0 * Math.pow(1.0 - k, 1.2);             // spiral in
            double y = c.y - 3.0 + (dv.y + 3.0) * Math.pow(1.0 - k, 1.5);   // beneath the floor
            Vec3 p = new Vec3(c.x + Math.cos(ang) * r, y, c.z + Math.sin(ang) * r);
            setPos(p.x, p.y - getBbHeight() / 2, p.z);
            face(p.subtract(head));
        }

        // Peel one segment every 7 ticks, tail first.
        int peel = SEGMENTS - 1 - (t - 4) / 7;
        // Tick 4 peels the tail, index 11, and every 7 ticks the next segment forward goes, ending
        // with index 0 at tick 81. Later values fall below 0 and are skipped; the position stopped
        // updating after tick 100.
        if (t >= 4 && (t - 4) % 7 == 0 && peel >= 0 && peel < SEGMENTS) {
            LeviathanSegment seg = parts[peel];
            if (form() == 1) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, plate()),
                        seg.getX(), seg.getY() + 1, seg.getZ(), 30, 0.8, 0.8, 0.8, 0.15);
            }
            level.sendParticles(form() == 3 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.SOUL_FIRE_FLAME,
                    seg.getX(), seg.getY() + 1, seg.getZ(), 10, 0.5, 0.5, 0.5, 0.05);
            level.playSound(null, seg.blockPosition(), SinguloSounds.get("ergosphere_leviathan.shed"),
                    SoundSource.HOSTILE, 1.5F, 1.1F);
        }
        // Portal particles drawn into the centre during the spiral.
        if (t > DEATH_WRITHE && t % 2 == 0) {
            for (int i = 0; i < 4; i++) {
                double ang = random.nextDouble() * Math.PI * 2, r = 3 + random.nextDouble() * 6;
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x + Math.cos(ang) * r,
                        c.y + random.nextDouble() * 2, c.z + Math.sin(ang) * r, 0, -Math.cos(ang), -0.05, -Math.sin(ang), 0.4);
            }
        }
        // Implosion sound at tick 106, then the flash and push at tick 112.
        if (t == 106) {
            level.playSound(null, home, SinguloSounds.get("ergosphere_leviathan.implode"), SoundSource.HOSTILE, 4.0F, 1.0F);
        }
        if (t == DEATH_TICKS - 8) {
            level.sendParticles(net.minecraft.core.particles.ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                    c.x, c.y + 1, c.z, 3, 0.1, 0.1, 0.1, 0);
            level.sendParticles(ParticleTypes.SONIC_BOOM, c.x, c.y + 1, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 1, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 1, c.z, 120, 0.2, 0.2, 0.2, 0.7);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(14),
                    e -> e != this && !io.github.zensavan.singulo.ruin.RuinGuards.isGuard(e))) {
                Vec3 out = e.position().subtract(c).multiply(1, 0, 1);
                if (out.lengthSqr() > 1.0E-4) {
                    e.push(out.normalize().x * 1.3, 0.6, out.normalize().z * 1.3);
                    e.hurtMarked = true;
                }
            }
        }
    }

    // ── Sounds & persistence ─────────────────────────────────────────────────

    @Override
    protected SoundEvent getAmbientSound() {
        // No ambient sound.
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SinguloSounds.get("ergosphere_leviathan.hurt");
    }

    @Override
    protected SoundEvent getDeathSound() {
        return null; // played in die()
    }

    @Override
    public void addAdditionalSaveData(ValueOutput out) {
        CompoundTag tag = new CompoundTag();
        // The base data is written first; the tag adds the orbit angle and form and is merged into
        // the output through ValueIoCompat.
        super.addAdditionalSaveData(out);
        tag.putDouble("orbit", orbitAngle);
        tag.putInt("form", form());
        ValueIoCompat.write(out, (saved, lookups) -> saved.merge(tag));
    }

    @Override
    public void readAdditionalSaveData(ValueInput in) {
        // The compat tag is read before the base load.
        CompoundTag tag = ValueIoCompat.read(in);
        // loading stops setHealth from clamping the restored health to a form threshold.
        loading = true;
        try {
            super.readAdditionalSaveData(in);
        } finally {
            loading = false;
        }
        // Absent keys fall back to orbit 0 and form 0, and the clamp below raises form 0 to form
        // 1.
        orbitAngle = tag.getDoubleOr("orbit", 0);
        // Restore the saved form.
        entityData.set(FORM, Mth.clamp(tag.getIntOr("form", 0), 1, 3));
        // Re-syncs HOME from the loaded home field.
        if (home != null) entityData.set(HOME, home);
        // Form 3 restores its boss bar name and colour.
        if (form() == 3 && !hasCustomName()) {
            setBarName(Component.translatable(wyrmName()));
            bossBar.setColor(BossEvent.BossBarColor.RED);
        }
        // An empty trail makes the next tick reseed a straight body behind the head.
        trail.clear();
    }
}
