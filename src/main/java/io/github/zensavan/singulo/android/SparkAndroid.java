package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The Spark android: an electric support android with a built-in pack,
 * one built-in battery and a 1.5x work pace.
 *
 * Combat runs as multi-tick states driven by the CombatGoal below: a
 * chaining arc, a palm strike, a planted electric field and the ten-rai
 * charge and strike. Effect geometry (arc path, bolt endpoints, field
 * center) is synced as offsets from FX_ORIGIN, the entity's block position,
 * so every client draws what the server computed.
 */
public class SparkAndroid extends RuinAndroid {

    // Pale yellow accent.
    public static final int ACCENT = 0xF4F25A;

    public static final int STATE_ARC = 100;
    public static final int STATE_PALM = 101;
    public static final int STATE_FIELD = 102;
    public static final int STATE_TENRAI_CHARGE = 103;
    public static final int STATE_TENRAI_STRIKE = 104;
    public static final int STATE_PLAY = 105;

    // --- Timing constants ----------------------------------------------------
    public static final int ARC = 12;
    public static final int ARC_FIRE = 4;
    public static final int PALM = 12;
    public static final int PALM_HIT = 4;
    public static final int FIELD = 14;
    public static final int FIELD_PLANT = 7;
    public static final int FIELD_LIFE = 80;
    public static final int FIELD_PULSE = 10;
    public static final int TENRAI_CHARGE = 36;
    public static final int TENRAI_STRIKE = 18;
    public static final int STRIKE_HIT = 2;
    public static final int PLAY = 80;
    public static final int FLASH = 5;

    // Combat envelopes.
    public static final double ARC_RANGE = 8.0;
    public static final double ARC_HOP = 4.5;
    public static final int ARC_CHAIN = 3;
    public static final double PALM_REACH = 2.4;
    public static final double FIELD_RADIUS = 4.0;
    public static final double TENRAI_RADIUS = 10.0;
    public static final int TENRAI_TARGETS = 8;
    public static final double TENRAI_HEIGHT = 4.2;
    static final float ARC_DAMAGE = 5.0f;
    static final float ARC_FALLOFF = 0.7f;
    static final float PALM_DAMAGE = 7.0f;
    static final float FIELD_DAMAGE = 2.0f;
    static final float TENRAI_DAMAGE = 14.0f;
    public static final float BLADE_BONUS = 4.0f;
    public static final float RAIL_BOOST = 1.25f;
    public static final int RAIL_BOOST_TICKS = 8;

    // Charge spend per opcode.
    static final int COST_ARC = 50;
    static final int COST_PALM = 60;
    static final int COST_FIELD = 200;
    static final int COST_TENRAI = 400;
    static final int COST_LINK = 80;

    // Charge hand-outs.
    static final int SUPPLY_INTERVAL = 40;
    static final float SUPPLY_SHARE = 0.02f;
    static final float SUPPLY_BELOW = 0.6f;
    static final float SUPPLY_KEEP = 0.5f;

    public static final double SUPPLY_RANGE = 8.0;
    public static final double LINK_RANGE = 10.0;

    /** Link kinds. */
    public static final int LINK_NONE = 0;
    public static final int LINK_SUPPLY = 1;
    public static final int LINK_RAIL = 2;
    public static final int LINK_BLADE = 3;

    /** Work pace multiplier. */
    public static final float WORK_PACE = 1.5f;

    private static final Identifier WORK_SPEED_ID = Singulo.id("spark_work_speed");

    // --- Remote-visible state ------------------------------------------------
    /** Block position the arc/bolt/field-center synced fields are stored
     *  relative to; rebased (absolute positions preserved) before those
     *  fields are written. */
    private static final EntityDataAccessor<BlockPos> FX_ORIGIN =
            SynchedEntityData.defineId(SparkAndroid.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<String> ARC_PATH =
            SynchedEntityData.defineId(SparkAndroid.class, EntityDataSerializers.STRING);
    /** Arc flash ticks remaining; 0 = no arc in flight. */
    private static final EntityDataAccessor<Integer> ARC_FLASH =
            SynchedEntityData.defineId(SparkAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> BOLTS =
            SynchedEntityData.defineId(SparkAndroid.class, EntityDataSerializers.STRING);
    /** Field center relative to FX_ORIGIN; read only while FIELD_LEFT > 0. */
    private static final EntityDataAccessor<Vector3fc> FIELD_AT =
            SynchedEntityData.defineId(SparkAndroid.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> FIELD_LEFT =
            SynchedEntityData.defineId(SparkAndroid.class, EntityDataSerializers.INT);
    /** -1 = no link. */
    private static final EntityDataAccessor<Integer> LINK_TARGET =
            SynchedEntityData.defineId(SparkAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LINK_KIND =
            SynchedEntityData.defineId(SparkAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LINK_FLASH =
            SynchedEntityData.defineId(SparkAndroid.class, EntityDataSerializers.INT);

    private int nextPlay;
    private int nextSupply;
    /** The ally this Spark is linked to (server-local; the synced link
     *  fields are what the client sees). */
    private RuinAndroid linked;

    public SparkAndroid(EntityType<? extends SparkAndroid> type, Level level) {
        super(type, level);
        // First PLAY comes 200 to 420 ticks after spawn (10 to 21 seconds, since nextInt(12) is
        // 0..11).
        this.nextPlay = 20 * (10 + random.nextInt(12));
        this.nextSupply = SUPPLY_INTERVAL;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return RuinAndroid.createAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ARMOR, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.31)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults mean no arc, no bolts, no live field and no link. The origin only matters once
        // something is written.
        builder.define(FX_ORIGIN, BlockPos.ZERO);
        builder.define(ARC_PATH, "");
        builder.define(ARC_FLASH, 0);
        builder.define(BOLTS, "");
        builder.define(FIELD_AT, new Vector3f());
        builder.define(FIELD_LEFT, 0);
        builder.define(LINK_TARGET, -1);
        builder.define(LINK_KIND, LINK_NONE);
        builder.define(LINK_FLASH, 0);
    }

    @Override public AndroidKind kind() {
        return AndroidKind.SPARK;
    }

    /** The pack is built in. */
    @Override public boolean builtInPack() {
        return true;
    }

    /** One built-in battery. */
    @Override public int builtInBatteries() {
        return 1;
    }

    /** Work runs at 1.5x pace. */
    @Override public int workTicks(int base) {
        // At least one tick. Examples: base 30 gives 20, base 1 gives round(0.67) = 1, base 0 is
        // clamped up to 1.
        return Math.max(1, Math.round(base / WORK_PACE));
    }

    @Override public int accent() {
        return ACCENT;
    }

    @Override
    protected void registerCombat() {
        this.goalSelector.addGoal(2, new CombatGoal());
    }

    public static boolean combat(int state) {
        // Covers states 100 to 104. STATE_PLAY (105) is deliberately outside this range.
        return state >= STATE_ARC && state <= STATE_TENRAI_STRIKE;
    }

    /** Extra reach while a field, ten-rai, arc or link effect is live. */
    @Override
    protected double moveReach() {
        double reach = fieldLeft() > 0 ? 5.0 : 0.0;
        int state = state();
        if (state == STATE_TENRAI_CHARGE || state == STATE_TENRAI_STRIKE) reach = Math.max(reach, 11.0);
        // 18 blocks: the arc range plus margin for the chain's further jumps.
        if (arcFlash() > 0 || state == STATE_ARC) reach = Math.max(reach, ARC_RANGE + 10.0);
        if (linkKind() != LINK_NONE) reach = Math.max(reach, 11.0);
        return reach;
    }

    // --- Synced-data accessors -----------------------------------------------

    /** The origin the synced offsets are relative to. */
    private Vec3 fxOrigin() {
        return Vec3.atLowerCornerOf(this.entityData.get(FX_ORIGIN));
    }

    /** Re-base the frame to the current block cell (absolute positions
     *  preserved in the stored fields). Runs before an arc, a strike or a
     *  field plant writes its positions. */
    private void rebase() {
        BlockPos cell = blockPosition();
        if (cell.equals(this.entityData.get(FX_ORIGIN))) return;
        // Read every stored position as absolute before the origin moves: the accessors decode
        // against the current FX_ORIGIN, so setting it first would shift the old arc, bolts and
        // field by the difference between the two cells.
        List<Vec3> arc = arcPath();
        List<Vec3> bolts = boltTargets();
        Vec3 field = fieldCenter();
        this.entityData.set(FX_ORIGIN, cell);
        this.entityData.set(ARC_PATH, pack(arc));
        this.entityData.set(BOLTS, pack(bolts));
        // fxOrigin() already returns the new cell here, so the field center is re-encoded against
        // it and stays at the same world spot.
        this.entityData.set(FIELD_AT, field.subtract(fxOrigin()).toVector3f());
    }

    private String pack(List<Vec3> points) {
        Vec3 origin = fxOrigin();
        StringBuilder out = new StringBuilder();
        for (Vec3 p : points) {
            // Offsets are taken from a block cell near the entity, so the float casts below keep
            // sub-block precision even at large world coordinates, where whole positions as floats
            // would not.
            Vec3 r = p.subtract(origin);
            if (!out.isEmpty()) out.append(';');
            // Wire format is "x,y,z;x,y,z;...". Float.toString never produces ',' or ';', so
            // unpack can split on them.
            out.append((float) r.x).append(',').append((float) r.y).append(',').append((float) r.z);
        }
        return out.toString();
    }

    private List<Vec3> unpack(String data) {
        // Needed because "".split(";") yields one empty part, and parsing that part as a float
        // would throw.
        if (data.isEmpty()) return List.of();
        List<Vec3> out = new ArrayList<>();
        Vec3 origin = fxOrigin();
        for (String part : data.split(";")) {
            String[] comps = part.split(",");
            out.add(origin.add(Float.parseFloat(comps[0]), Float.parseFloat(comps[1]),
                    Float.parseFloat(comps[2])));
        }
        return out;
    }

    /** The current arc's path (fingertip first, then each target hit). */
    public List<Vec3> arcPath() {
        return unpack(this.entityData.get(ARC_PATH));
    }

    public int arcFlash() {
        return this.entityData.get(ARC_FLASH);
    }

    /** The current ten-rai strike's bolt endpoints. */
    public List<Vec3> boltTargets() {
        return unpack(this.entityData.get(BOLTS));
    }

    public Vec3 fieldCenter() {
        return fxOrigin().add(new Vec3(this.entityData.get(FIELD_AT)));
    }

    public int fieldLeft() {
        return this.entityData.get(FIELD_LEFT);
    }

    @Nullable
    public Entity linkTarget() {
        int id = this.entityData.get(LINK_TARGET);
        // The id refers to this level's entity table. An id not loaded on this side gives null.
        return id < 0 ? null : level().getEntity(id);
    }

    public int linkKind() {
        return this.entityData.get(LINK_KIND);
    }

    public int linkFlash() {
        return this.entityData.get(LINK_FLASH);
    }

    private void setLink(@Nullable Entity target, int kind, int flash) {
        // A null target clears all three fields together, so kind and flash are never left set
        // without a target.
        this.entityData.set(LINK_TARGET, target == null ? -1 : target.getId());
        this.entityData.set(LINK_KIND, target == null ? LINK_NONE : kind);
        this.entityData.set(LINK_FLASH, target == null ? 0 : flash);
    }

    /** Gathering charge intensity 0..1 while a ten-rai opcode runs — the
     *  chest coil's glow input. Pure helper. */
    public float surge(float partial) {
        float t = stateTime(partial);
        return switch (state()) {
            // Example: 18 ticks into the charge gives 0.5. The strike then fades from 1 to 0 over
            // TENRAI_STRIKE ticks.
            case STATE_TENRAI_CHARGE -> Mth.clamp(t / TENRAI_CHARGE, 0f, 1f);
            case STATE_TENRAI_STRIKE -> 1f - Mth.clamp(t / TENRAI_STRIKE, 0f, 1f);
            default -> 0f;
        };
    }

    /** The coil's glow: full while a combat state or a link is live,
     *  0.7 for PLAY, a dim 0.35 otherwise, with the surge curve on top
     *  during ten-rai. Pure helper. */
    public float coilGlow(float partial) {
        // The ternary binds as (combat or link) ? 1 : (PLAY ? 0.7 : 0.35).
        float base = combat(state()) || linkKind() != LINK_NONE
                ? 1f : state() == STATE_PLAY ? 0.7f : 0.35f;
        return Math.max(base, surge(partial));
    }

    /** The emitter point arcs originate from. */
    public Vec3 fingertip() {
        Vec3 fwd = Vec3.directionFromRotation(0.0f, yBodyRot);
        // The forward vector turned 90 degrees in the horizontal plane, giving a sideways offset
        // for the emitter.
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 chest = position().add(0.0, 1.05, 0.0);
        return chest.add(fwd.scale(0.55)).add(side.scale(0.2));
    }

    /** The unit pack position behind the body. */
    public Vec3 unit() {
        Vec3 fwd = Vec3.directionFromRotation(0.0f, yBodyRot);
        return position().add(0.0, 0.78, 0.0).subtract(fwd.scale(0.25));
    }

    // --- Culling -------------------------------------------------------------

    /** Cover everything the renderer draws: the arc path, the ten-rai bolts
     *  and cloud column, the planted field and the link target. */
    @Override
    public AABB getBoundingBoxForCulling() {
        AABB box = super.getBoundingBoxForCulling();
        if (arcFlash() > 0) {
            for (Vec3 p : arcPath()) {
                box = box.minmax(new AABB(p, p).inflate(0.5));
            }
        }
        if (state() == STATE_TENRAI_CHARGE || state() == STATE_TENRAI_STRIKE) {
            if (state() == STATE_TENRAI_STRIKE) {
                for (Vec3 t : boltTargets()) {
                    box = box.minmax(new AABB(t, t).inflate(0.5));
                }
            }
            // The cloud hangs above either phase — charge and strike share it.
            box = box.minmax(new AABB(position(), position().add(0.0, TENRAI_HEIGHT + 1.0, 0.0)));
        }
        if (fieldLeft() > 0) {
            Vec3 c = fieldCenter();
            box = box.minmax(new AABB(c, c).inflate(FIELD_RADIUS + 0.5, 0.6, FIELD_RADIUS + 0.5));
        }
        Entity link = linkTarget();
        if (link != null && linkKind() != LINK_NONE) {
            box = box.minmax(link.getBoundingBox());
        }
        return box;
    }

    // --- Server effects ------------------------------------------------------
    private boolean blocked(Level level, Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS;
    }

    private void sound(String name, float volume, float pitch) {
        playSound(SinguloSounds.get("android." + name), volume, pitch);
    }

    /**
     * The arc: fingertip → target → up to 2 further jumps to the closest
     * unblocked foes within {@link #ARC_HOP}, damage dropping by
     * {@link #ARC_FALLOFF} per jump. The chain is synced as relative offsets
     * so every client renders the same bolts. Returns the hit count.
     */
    public int arc(ServerLevel level, LivingEntity target) {
        if (!active() || !canHit(target)) return 0;
        Vec3 start = fingertip();
        Vec3 mid = target.getBoundingBox().getCenter();
        // The goal starts the arc at entity distance up to ARC_RANGE. This check is measured from
        // the fingertip to the target's center, and allows one extra block.
        if (start.distanceTo(mid) > ARC_RANGE + 1.0 || blocked(level, start, mid)) return 0;

        List<Vec3> chain = new ArrayList<>();
        chain.add(start);
        Set<LivingEntity> hit = new HashSet<>();
        float damage = ARC_DAMAGE;
        LivingEntity current = target;
        // Stops after ARC_CHAIN (3) hits: the first target plus up to two jumps. Damage runs 5,
        // 3.5, 2.45.
        while (current != null && hit.size() < ARC_CHAIN) {
            hit.add(current);
            Vec3 at = current.getBoundingBox().getCenter();
            chain.add(at);
            // Clears the hurt cooldown so a foe still in i-frames from an earlier hit takes this
            // one too. The palm, field and ten-rai do the same.
            current.invulnerableTime = 0; // skip the i-frames
            current.hurtOrSimulate(damageSources().mobAttack(this), damage);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y, at.z, 8, 0.2, 0.3, 0.2, 0.25);
            damage *= ARC_FALLOFF;

            // Fork to the closest unblocked, unhit foe within a hop of THIS one.
            LivingEntity next = null;
            // Starting best at ARC_HOP squared also works as the range limit. The box query alone
            // would allow corner hits up to about 1.7x ARC_HOP.
            double best = ARC_HOP * ARC_HOP;
            for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                    current.getBoundingBox().inflate(ARC_HOP), this::canHit)) {
                if (hit.contains(near)) continue;
                // Distance is measured feet to feet, while the line-of-sight test below runs
                // between box centers.
                double d = near.distanceToSqr(current);
                Vec3 c = near.getBoundingBox().getCenter();
                if (d < best && !blocked(level, at, c)) {
                    best = d;
                    next = near;
                }
            }
            current = next;
        }
        // Rebase first: pack() encodes against fxOrigin(), so the path must be written in the
        // frame that is current once rebase() returns.
        rebase();
        this.entityData.set(ARC_PATH, pack(chain));
        this.entityData.set(ARC_FLASH, FLASH);
        sound("spark_arc", 1.6f, 0.95f + random.nextFloat() * 0.1f);
        return hit.size();
    }

    /** The palm: everything close by in the facing cone and in line of sight
     *  gets struck and shoved. Returns hits. */
    public int palm(ServerLevel level) {
        Vec3 facing = Vec3.directionFromRotation(0.0f, yBodyRot);
        int hit = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(PALM_REACH), this::canHit)) {
            Vec3 rel = e.position().subtract(position()).multiply(1.0, 0.0, 1.0);
            // 6.76 is 2.6 squared: a horizontal radius slightly wider than PALM_REACH.
            if (rel.lengthSqr() > 6.76) continue;
            // A dot product of 0.35 or more puts the foe within about 69.5 degrees of facing. A
            // zero offset normalises to zero and fails this test.
            if (rel.normalize().dot(facing) < 0.35) continue; // front cone
            if (!hasLineOfSight(e)) continue;
            e.invulnerableTime = 0;
            if (e.hurtServer(level, damageSources().mobAttack(this), PALM_DAMAGE)) {
                hit++;
                // Near-zero offsets cannot be normalised usefully, so such foes are pushed
                // straight along the facing.
                Vec3 shove = rel.lengthSqr() < 1.0e-4 ? facing : rel.normalize();
                e.setDeltaMovement(e.getDeltaMovement().add(shove.x * 1.1, 0.35, shove.z * 1.1));
                // Marks the entity so the server sends its new velocity to clients and the shove
                // is seen.
                e.hurtMarked = true;
            }
            // Sparks show on every foe in the cone, including ones whose hurt was rejected.
            Vec3 c = e.getBoundingBox().getCenter();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 14, 0.25, 0.3, 0.25, 0.4);
        }
        sound("spark_palm", 1.2f, 1.0f);
        return hit;
    }

    /** Plant the electric field where the Spark stands (synced so every
     *  client draws it at the same spot). */
    public void plantField() {
        rebase();
        this.entityData.set(FIELD_AT, position().subtract(fxOrigin()).toVector3f());
        this.entityData.set(FIELD_LIFE == 0 ? FIELD_LEFT : FIELD_LEFT, FIELD_LIFE);
        sound("spark_field", 1.0f, 1.0f);
    }

    /** One field pulse: tick damage + slowness + local sparks. Returns hits. */
    int pulseField(ServerLevel level) {
        Vec3 center = fieldCenter();
        int hit = 0;
        AABB box = new AABB(center, center).inflate(FIELD_RADIUS, 2.0, FIELD_RADIUS);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::canHit)) {
            // The box reaches 2 blocks up and down, and this cuts its corners back to a horizontal
            // disc of FIELD_RADIUS.
            if (e.position().multiply(1.0, 0.0, 1.0).distanceToSqr(center.multiply(1.0, 0.0, 1.0))
                    > FIELD_RADIUS * FIELD_RADIUS) continue;
            e.invulnerableTime = 0;
            if (e.hurtServer(level, damageSources().mobAttack(this), FIELD_DAMAGE)) hit++;
            // A short-lived slowness, refreshed by each pulse.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY() + 0.2, e.getZ(),
                    5, 0.3, 0.1, 0.3, 0.2);
        }
        // A handful of random sparks across the field's disc.
        for (int i = 0; i < 6; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // sqrt spreads the sparks evenly over the disc's area instead of bunching them at the
            // center.
            double r = FIELD_RADIUS * Math.sqrt(random.nextDouble());
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    center.x + Math.cos(a) * r, center.y + 0.1, center.z + Math.sin(a) * r,
                    1, 0, 0.05, 0, 0.1);
        }
        return hit;
    }

    /** The ten-rai: bolts from the cloud over the Spark down onto up to
     *  {@link #TENRAI_TARGETS} of the nearest foes in range and in line of
     *  sight. The endpoints are synced so every client draws the bolts. */
    public int strike(ServerLevel level) {
        Vec3 cloud = position().add(0.0, TENRAI_HEIGHT, 0.0);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(TENRAI_RADIUS, 4.0, TENRAI_RADIUS),
                e -> canHit(e) && e.distanceToSqr(this) <= TENRAI_RADIUS * TENRAI_RADIUS
                        && hasLineOfSight(e));
        // Nearest first, so the subList below keeps the nearest TENRAI_TARGETS.
        targets.sort(Comparator.comparingDouble(this::distanceToSqr));

        List<Vec3> bolts = new ArrayList<>();
        int hit = 0;
        // min() allows fewer foes than TENRAI_TARGETS, or none. With none, an empty bolt list is
        // synced.
        for (LivingEntity t : targets.subList(0, Math.min(TENRAI_TARGETS, targets.size()))) {
            Vec3 at = t.getBoundingBox().getCenter();
            bolts.add(at);
            t.invulnerableTime = 0;
            if (t.hurtServer(level, damageSources().mobAttack(this), TENRAI_DAMAGE)) hit++;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 20, 0.3, 0.5, 0.3, 0.5);
            level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                    at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        rebase();
        this.entityData.set(BOLTS, pack(bolts));
        // The cloud flashes too.
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                cloud.x, cloud.y, cloud.z, 1, 0, 0, 0, 0);
        sound("spark_tenrai_strike", 5.0f, 1.0f);
        return hit;
    }

    // --- Charge handoffs -----------------------------------------------------
    private List<RuinAndroid> allies(ServerLevel level, double range) {
        // Only guarding androids of the same owner count as allies.
        if (!isGuard() || owner() == null) return List.of();
        // The box gives a coarse cut, and the squared-distance test makes the range a sphere.
        return level.getEntitiesOfClass(RuinAndroid.class, getBoundingBox().inflate(range),
                a -> a != this && a.isAlive() && a.isGuard() && owner().equals(a.owner())
                        && a.printed() && distanceToSqr(a) <= range * range);
    }

    /**
     * Periodic charge hand-out: to the most-drained guarding ally under
     * {@link #SUPPLY_BELOW} within {@link #SUPPLY_RANGE} — up to
     * {@link #SUPPLY_SHARE} of our own full charge, never drawing our own
     * below {@link #SUPPLY_KEEP}. Returns the charge moved.
     */
    public int supply(ServerLevel level) {
        // Donors at or below SUPPLY_KEEP never give, so the floor check further down only trims
        // the amount.
        if (!active() || chargeFraction() <= SUPPLY_KEEP) return 0;
        RuinAndroid pick = null;
        for (RuinAndroid a : allies(level, SUPPLY_RANGE)) {
            if (a.chargeFraction() < SUPPLY_BELOW && hasLineOfSight(a)
                    && (pick == null || a.chargeFraction() < pick.chargeFraction())) {
                pick = a;
            }
        }
        if (pick == null) return 0;
        // ceil keeps the donor at or above half even when the max is odd. Example: max 1001 gives
        // floor 501.
        int floor = (int) Math.ceil(maxCharge() * SUPPLY_KEEP);
        // Worked example: max 1000, charge 510, ally with 700 of 1000. share = 20, above floor =
        // 10, room = 300, so 10 moves over.
        int give = Math.min(Math.min((int) (maxCharge() * SUPPLY_SHARE), charge() - floor),
                pick.maxCharge() - pick.charge());
        if (give <= 0) return 0;
        setCharge(charge() - give);
        pick.setCharge(pick.charge() + give);
        // A visible pulse to the receiver, unless a rail/blade link is showing.
        if (linkKind() == LINK_NONE || linkKind() == LINK_SUPPLY) setLink(pick, LINK_SUPPLY, 8);
        sparks(level, pick.getBoundingBox().getCenter(), 4, 0.25);
        sound("spark_supply", 0.4f, 1.3f);
        return give;
    }

    /** Keep the current link while the ally is alive, in range and still
     *  honours it; otherwise try to open one to an ally that accepts it. */
    private void assist(ServerLevel level) {
        if (linked != null) {
            // The link survives only while the ally is alive, within LINK_RANGE and still reports
            // being boosted or charged by this Spark.
            boolean honored = linked.isAlive() && distanceToSqr(linked) <= LINK_RANGE * LINK_RANGE
                    && (linked instanceof GunnerAndroid g && g.boostedBy(this)
                    || linked instanceof KatanaAndroid k && k.sparkChargedBy(this));
            if (!honored) {
                linked = null;
                setLink(null, LINK_NONE, 0);
            } else {
                // Refresh the flash to 2 every tick the link holds. tick() lowers it by one first,
                // so it never reaches 0 while the link is kept.
                setLink(linked, linked instanceof GunnerAndroid ? LINK_RAIL : LINK_BLADE, 2);
            }
            // While a link is held, no other ally is searched for. One Spark keeps at most one
            // rail/blade link.
            return;
        }
        // No fresh link during a combat move other than the arc, or while working.
        if (!active() || combat(state()) && state() != STATE_ARC || isWorking()) return;
        for (RuinAndroid a : allies(level, LINK_RANGE)) {
            // Charge is checked before the ally is asked, so no ally is asked when the link cost
            // cannot be paid.
            if (!hasLineOfSight(a) || charge() < COST_LINK) continue;
            boolean opens = a instanceof GunnerAndroid g && g.acceptBoost(this)
                    || a instanceof KatanaAndroid k && k.acceptSparkCharge(this);
            // Charge is only spent once the ally has agreed. An ally that refuses costs nothing,
            // and the loop goes on to the next candidate.
            if (opens && spend(COST_LINK)) {
                linked = a;
                setLink(a, a instanceof GunnerAndroid ? LINK_RAIL : LINK_BLADE, 2);
                sound("spark_link", 1.0f, 1.0f);
                return;
            }
        }
    }

    // --- PLAY: an idle animation ---------------------------------------------
    boolean idleForPlay() {
        // "Standing still" means it moved under 0.01 blocks since the last tick.
        return isAlive() && active() && !isNoAi()
                && (state() == 0 || state() == STATE_PLAY)
                && (getTarget() == null || !getTarget().isAlive())
                && !isWorking() && !napping() && !life.busy() && gesture() == 0
                && onGround() && !isPassenger() && !isInWater()
                && getNavigation().isDone()
                && position().distanceToSqr(xo, yo, zo) < 1.0e-4;
    }

    // --- Tick ----------------------------------------------------------------
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;

        // Each field pulses when the count before the decrement is a multiple of FIELD_PULSE. With
        // FIELD_LIFE 80 that is at 80, 70, ..., 10: eight pulses per field.
        if (arcFlash() > 0) this.entityData.set(ARC_FLASH, arcFlash() - 1);
        int left = fieldLeft();
        if (left > 0) {
            this.entityData.set(FIELD_LEFT, left - 1);
            if (left % FIELD_PULSE == 0 && active()) pulseField(level);
        }
        if (linkFlash() > 0) {
            this.entityData.set(LINK_FLASH, linkFlash() - 1);
            // linkFlash() is read again after the decrement. A supply pulse (flash 8) therefore
            // clears itself after 8 ticks. A rail or blade link does not clear, because assist()
            // sets its flash back to 2 every tick while it holds.
            if (linkFlash() == 0 && linked == null) setLink(null, LINK_NONE, 0);
        }

        assist(level);
        if (--nextSupply <= 0) {
            nextSupply = SUPPLY_INTERVAL;
            supply(level);
        }

        // PLAY: rare, and only while standing still with nothing else to do.
        int s = state();
        if (s == STATE_PLAY) {
            if (!idleForPlay()) {
                setState(0);
            } else {
                // A chirp at stateTicks 6, 26, 46 and 66 of the 80-tick PLAY.
                if (stateTicks % 20 == 6) {
                    sound("spark_play", 0.35f, 1.1f + random.nextFloat() * 0.3f);
                }
                if (stateTicks >= PLAY) setState(0);
            }
        } else if (s == 0 && idleForPlay()) {
            if (tickCount >= nextPlay) {
                // Next PLAY comes 680 to 1260 ticks from now. The leading 80 matches the PLAY
                // length, so the gap is counted from the end of this one.
                nextPlay = tickCount + 80 + 20 * (30 + random.nextInt(30));
                setState(STATE_PLAY);
            }
        } else {
            // While not idle, PLAY is pushed at least 40 ticks past now, so it never starts the
            // moment the Spark stops.
            nextPlay = Math.max(nextPlay, tickCount + 40);
        }

        // Transient +50% movement speed, carried only while working.
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        boolean working = isWorking();
        // Acts only when working and the modifier disagree, so the modifier is added once and
        // removed once, never on every tick.
        if (speed != null && working != speed.hasModifier(WORK_SPEED_ID)) {
            if (working) {
                // ADD_MULTIPLIED_BASE 0.5 on base speed 0.31 adds 0.155, for 0.465 in total.
                speed.addTransientModifier(new AttributeModifier(WORK_SPEED_ID, 0.5,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            } else {
                speed.removeModifier(WORK_SPEED_ID);
            }
        }
    }

    private final class CombatGoal extends Goal {
        private int nextArc = 10;
        private int nextPalm;
        private int nextField = 60;
        private int nextTenrai = 120;
        private boolean arcFired;

        CombatGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = SparkAndroid.this.getTarget();
            return SparkAndroid.this.active() && (combat(SparkAndroid.this.state())
                    || target != null && target.isAlive());
        }

        @Override
        public boolean canContinueToUse() {
            return this.canUse();
        }

        @Override
        public void stop() {
            // Only drop a combat state still in progress, so PLAY or a non-combat state set
            // elsewhere is left alone.
            if (SparkAndroid.this.active() && combat(SparkAndroid.this.state())) {
                SparkAndroid.this.setState(0);
            }
            SparkAndroid.this.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (!(SparkAndroid.this.level() instanceof ServerLevel level) || !SparkAndroid.this.active()) return;
            LivingEntity target = SparkAndroid.this.getTarget();
            boolean have = target != null && target.isAlive();

            switch (SparkAndroid.this.state()) {
                case STATE_ARC -> {
                    SparkAndroid.this.getNavigation().stop();
                    if (have) face(target);
                    // arcFired makes the arc fire exactly once per STATE_ARC, even though every
                    // later tick also passes stateTicks >= ARC_FIRE. start() resets the flag.
                    if (!this.arcFired && SparkAndroid.this.stateTicks >= ARC_FIRE) {
                        this.arcFired = true;
                        if (have) SparkAndroid.this.arc(level, target);
                    }
                    if (SparkAndroid.this.stateTicks >= ARC) {
                        SparkAndroid.this.setState(0);
                        this.nextArc = 14 + SparkAndroid.this.random.nextInt(10);
                    }
                }
                case STATE_PALM -> {
                    SparkAndroid.this.getNavigation().stop();
                    if (have) face(target);
                    // Exact-tick test: the palm hits once, on tick PALM_HIT of the move.
                    if (SparkAndroid.this.stateTicks == PALM_HIT) SparkAndroid.this.palm(level);
                    if (SparkAndroid.this.stateTicks >= PALM) {
                        SparkAndroid.this.setState(0);
                        this.nextPalm = 40;
                        // After a palm the arc comes ready soon.
                        this.nextArc = Math.min(this.nextArc, 6);
                    }
                }
                case STATE_FIELD -> {
                    SparkAndroid.this.getNavigation().stop();
                    // The field is planted once, on tick FIELD_PLANT, where the Spark stands at
                    // that moment.
                    if (SparkAndroid.this.stateTicks == FIELD_PLANT) SparkAndroid.this.plantField();
                    if (SparkAndroid.this.stateTicks >= FIELD) {
                        SparkAndroid.this.setState(0);
                        this.nextField = 140 + SparkAndroid.this.random.nextInt(40);
                    }
                }
                case STATE_TENRAI_CHARGE -> {
                    SparkAndroid.this.getNavigation().stop();
                    if (have) face(target);
                    if (SparkAndroid.this.stateTicks % 6 == 0) {
                        SparkAndroid.this.sparks(level, SparkAndroid.this.position()
                                .add(0.0, orbHeight(SparkAndroid.this.stateTicks), 0.0), 3, 0.35);
                    }
                    if (SparkAndroid.this.stateTicks >= TENRAI_CHARGE) {
                        // Clear the previous strike's endpoints before the strike phase starts.
                        // Culling reads boltTargets() throughout STATE_TENRAI_STRIKE, and strike()
                        // only writes new ones at STRIKE_HIT.
                        SparkAndroid.this.entityData.set(BOLTS, "");
                        SparkAndroid.this.setState(STATE_TENRAI_STRIKE);
                    }
                }
                case STATE_TENRAI_STRIKE -> {
                    SparkAndroid.this.getNavigation().stop();
                    if (SparkAndroid.this.stateTicks == STRIKE_HIT) SparkAndroid.this.strike(level);
                    if (SparkAndroid.this.stateTicks >= TENRAI_STRIKE) {
                        SparkAndroid.this.setState(0);
                        this.nextTenrai = 220 + SparkAndroid.this.random.nextInt(80);
                        // After a ten-rai the arc waits a fixed 10 ticks instead of a random 14 to
                        // 23.
                        this.nextArc = 10;
                    }
                }
                default -> {
                    if (have) approach(level, target);
                }
            }
        }

        private void face(LivingEntity target) {
            SparkAndroid.this.getLookControl().setLookAt(target, 60.0f, 60.0f);
            double dx = target.getX() - SparkAndroid.this.getX();
            float want = (float) (Mth.atan2(target.getZ() - SparkAndroid.this.getZ(), dx) * 57.2957763671875) - 90.0f;
            float next = Mth.approachDegrees(SparkAndroid.this.yBodyRot, want, 30.0f);
            SparkAndroid.this.setYRot(next);
            SparkAndroid.this.yBodyRot = next;
        }

        private void approach(ServerLevel level, LivingEntity target) {
            SparkAndroid.this.getLookControl().setLookAt(target, 30.0f, 30.0f);
            // Cooldowns only count down here, in the default state, so they pause while any move
            // is playing. rapidCooldown() makes them fall two per tick.
            this.nextArc--;
            this.nextPalm--;
            this.nextField--;
            this.nextTenrai--;
            if (SparkAndroid.this.rapidCooldown()) {
                this.nextArc--;
                this.nextPalm--;
                this.nextField--;
                this.nextTenrai--;
            }
            double dist = SparkAndroid.this.distanceTo(target);
            boolean sees = SparkAndroid.this.hasLineOfSight(target)
                    && !SparkAndroid.this.blocked(level, SparkAndroid.this.fingertip(), target.getBoundingBox().getCenter());

            // Movement: close in to arc range; back off while the palm is cooling.
            if (dist > ARC_RANGE - 1.0 || !sees) {
                if (SparkAndroid.this.stateTicks % 8 == 0 || SparkAndroid.this.getNavigation().isDone()) {
                    SparkAndroid.this.getNavigation().moveTo(target, 1.0);
                }
            } else if (dist < 3.5 && this.nextPalm > 0) {
                if (SparkAndroid.this.stateTicks % 10 == 0 || SparkAndroid.this.getNavigation().isDone()) {
                    Vec3 away = SparkAndroid.this.position().subtract(target.position())
                            .multiply(1.0, 0.0, 1.0).normalize().scale(4.0);
                    SparkAndroid.this.getNavigation().moveTo(SparkAndroid.this.getX() + away.x,
                            SparkAndroid.this.getY(), SparkAndroid.this.getZ() + away.z, 1.1);
                }
            } else {
                SparkAndroid.this.getNavigation().stop();
            }
            // All moves need a clear shot from the fingertip as well as line of sight.
            if (!sees) return;

            // Opcode choice, in priority order: palm, ten-rai, field, arc.
            if (dist <= PALM_REACH && this.nextPalm <= 0 && SparkAndroid.this.spend(COST_PALM)) {
                start(STATE_PALM);
                return;
            }
            // The crowd count includes the target and, unlike strike(), ignores line of sight.
            int crowd = level.getEntitiesOfClass(LivingEntity.class,
                    SparkAndroid.this.getBoundingBox().inflate(TENRAI_RADIUS, 4.0, TENRAI_RADIUS),
                    e -> canHit(e) && e.distanceToSqr(SparkAndroid.this) <= TENRAI_RADIUS * TENRAI_RADIUS).size();
            // Use the ten-rai on a group of two or more, or on a single foe that one 14-damage
            // bolt would not kill.
            if (this.nextTenrai <= 0 && dist <= TENRAI_RADIUS && (crowd >= 2 || target.getHealth() > TENRAI_DAMAGE)
                    && SparkAndroid.this.spend(COST_TENRAI)) {
                start(STATE_TENRAI_CHARGE);
                SparkAndroid.this.sound("spark_tenrai_charge", 1.4f, 1.0f);
                return;
            }
            // Only one field at a time: a new one waits until the last has run out.
            if (this.nextField <= 0 && SparkAndroid.this.fieldLeft() == 0 && dist <= FIELD_RADIUS + 2.0
                    && SparkAndroid.this.spend(COST_FIELD)) {
                start(STATE_FIELD);
                return;
            }
            if (this.nextArc <= 0 && dist <= ARC_RANGE && SparkAndroid.this.spend(COST_ARC)) {
                start(STATE_ARC);
            }
        }

        /**
         * Every move start re-arms the arc's one-shot flag and halts pathing before the state
         * switches.
         */
        private void start(int state) {
            this.arcFired = false;
            SparkAndroid.this.getNavigation().stop();
            SparkAndroid.this.setState(state);
        }
    }

    /** The charge-orb height: rising from 2.1 to 4.2 over the first 20 ticks
     *  of the charge — also the {@link #TENRAI_HEIGHT} the strike bolts
     *  originate from. Pure helper. */
    public static double orbHeight(float stateTicks) {
        // Example: tick 10 gives 3.15. From tick 20 on the height stays at 4.2, equal to
        // TENRAI_HEIGHT.
        float t = Mth.clamp(stateTicks / 20.0f, 0.0f, 1.0f);
        return Mth.lerp(t, 2.1, 4.2);
    }

    // --- GameTest support ----------------------------------------------------
    /** Test helper: zero every combat cooldown so the next goal tick can use
     *  any move. */
    public void readyAllMovesForTest() {
        // Only CombatGoal entries are touched; every other goal is left as it is.
        for (WrappedGoal entry : this.goalSelector.getAvailableGoals()) {
            if (entry.getGoal() instanceof CombatGoal goal) {
                goal.nextArc = 0;
                goal.nextPalm = 0;
                goal.nextField = 0;
                goal.nextTenrai = 0;
            }
        }
    }

}
