/*
 * Defines a combat android that floats drone bits behind its body (four, or six at half health
 * under CombatGoal), fires instant beams from them, sends one at a time out on a blade slash, and
 * closes in for a stab followed by a leap back. The server-side CombatGoal drives it all: it sets
 * the deployed count, picks which bit acts each volley, and steps through the deploy, stab and
 * backstep states. Server calls write synced data (deployed count, last beam, current slash),
 * which clients read through bitPosition, bitDirection, shotFrom/shotAt and the recall helpers to
 * draw the bits. tick advances the smoothed formation on both sides and, on the server, the beam
 * flash countdown and slash hit detection.
 */
package io.github.zensavan.singulo.android;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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

public class BitAndroid extends RuinAndroid {
    public static final int ACCENT = 0xB080FF;
    public static final int BEAM = 0x7FE8FF;
    /**
     * Custom AI states for this android; combat() treats any state from STATE_DEPLOY to
     * STATE_BACKSTEP as one of them.
     */
    public static final int STATE_DEPLOY = 50;
    public static final int STATE_STAB = 51;
    public static final int STATE_BACKSTEP = 52;
    /**
     * Durations in ticks, compared against stateTicks in CombatGoal.
     */
    public static final int DEPLOY = 12;
    public static final int STAB = 12;
    public static final int BACKSTEP = 10;
    /**
     * BITS sizes the formation arrays; CombatGoal deploys BITS_OUT normally and BITS_OUT_ENRAGED
     * once health falls to half.
     */
    public static final int BITS = 6;
    public static final int BITS_OUT = 4;
    public static final int BITS_OUT_ENRAGED = 6;
    /**
     * Ticks between volleys; the shorter interval applies while six or more bits are out.
     */
    public static final int FIRE_INTERVAL = 16;
    public static final int FIRE_INTERVAL_ENRAGED = 11;
    public static final double FIRE_RANGE = 18;
    public static final float BIT_DAMAGE = 3;
    public static final float STAB_DAMAGE = 4;
    /**
     * Ticks a beam stays visible; tick() counts SHOT_FLASH down from this on the server.
     */
    public static final int FLASH = 5;
    /**
     * Slash phases in ticks: the bit holds still for the windup, flies to the aim point during the
     * out phase, then eases back, 4 + 8 + 12 = 24 in all.
     */
    public static final int SLASH_WINDUP = 4, SLASH_OUT = 8, SLASH_RETURN = 12;
    public static final int SLASH_DURATION = SLASH_WINDUP + SLASH_OUT + SLASH_RETURN;
    public static final double SLASH_RANGE = 12;
    public static final float SLASH_DAMAGE = 4.5F;
    private static final int COST_SLASH = 36;
    /**
     * Slash and shot endpoints are synced as a block position plus float offsets from that block's
     * lower corner, which keeps the float vectors small so they lose little precision far from the
     * world origin.
     */
    private static final EntityDataAccessor<BlockPos> SLASH_ORIGIN =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<BlockPos> SHOT_ORIGIN =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Index of the bit currently slashing, or -1 when no slash is in progress.
     */
    private static final EntityDataAccessor<Integer> SLASH_BIT =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.INT);
    /**
     * Game time at which the current slash began; slashTime measures from here.
     */
    private static final EntityDataAccessor<Long> SLASH_START =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Vector3fc> SLASH_FROM =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> SLASH_AT =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> SHOT_FROM =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.VECTOR3);
    /**
     * Per-bit smoothed positions this tick and last tick, interpolated by bitPosition for
     * rendering; null until the first tickFormation.
     */
    private final Vec3[] followers = new Vec3[BITS], old_followers = new Vec3[BITS];
    /**
     * Yaw the formation is laid out on; it trails the body rotation rather than snapping to it.
     */
    private float formation_yaw;
    /**
     * False until the first tickFormation, so formation_yaw starts at the body's rotation instead
     * of easing in from zero.
     */
    private boolean formation_ready;
    /**
     * Entity ids already damaged by the current slash, so each target is hit at most once per
     * slash; cleared when a slash starts or ends.
     */
    private final Set<Integer> slash_hits = new HashSet<>();
    /**
     * Energy costs handed to spend() before each action.
     */
    static final int COST_DEPLOY = 120;
    static final int COST_SHOT = 18;
    static final int COST_STAB = 90;
    private static final EntityDataAccessor<Integer> DEPLOYED =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SHOT_BIT =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.INT);
    /**
     * Remaining ticks the last beam is drawn; zero means no beam.
     */
    private static final EntityDataAccessor<Integer> SHOT_FLASH =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3fc> SHOT_AT =
            SynchedEntityData.defineId(BitAndroid.class, EntityDataSerializers.VECTOR3);
    /**
     * Ticks a recall animation lasts on the client.
     */
    public static final int RECALL = 12;
    /**
     * Client-side copies: the last deployed count seen, and how many bits were out when the
     * current recall began.
     */
    private int seen_deployed;
    private int recall_from;

    @Override
    public AABB getBoundingBoxForCulling() {
        var box = super.getBoundingBoxForCulling();
        int n = Math.max(deployed(), recallingFrom(1));
        for (int i = 0; i < n; i++) {
            box = box.minmax(new AABB(bitPosition(i, 1), bitPosition(i, 1)).inflate(1));
        }
        if (shotFlash() > 0) {
            box = box.minmax(new AABB(shotFrom(), shotAt()));
        }
        return box;
    }

    public BitAndroid(EntityType<? extends BitAndroid> type, Level level) {
        super(type, level);
    }

    /**
     * With the base maximum health of 26, CombatGoal switches to six bits at 13 health or less.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return RuinAndroid.createAttributes().add(Attributes.MAX_HEALTH, 26)
                .add(Attributes.ARMOR, 3).add(Attributes.MOVEMENT_SPEED, 0.32);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(DEPLOYED, 0);
        data.define(SLASH_ORIGIN, BlockPos.ZERO);
        data.define(SHOT_ORIGIN, BlockPos.ZERO);
        data.define(SLASH_BIT, -1);
        data.define(SLASH_START, 0L);
        data.define(SLASH_FROM, new Vector3f());
        data.define(SLASH_AT, new Vector3f());
        data.define(SHOT_FROM, new Vector3f());
        data.define(SHOT_BIT, 0);
        data.define(SHOT_FLASH, 0);
        data.define(SHOT_AT, new Vector3f());
    }

    @Override
    public AndroidKind kind() {
        return AndroidKind.BIT;
    }

    @Override
    public int accent() {
        return ACCENT;
    }

    @Override
    protected void registerCombat() {
        goalSelector.addGoal(2, new CombatGoal());
    }

    static boolean combat(int state) {
        return state >= STATE_DEPLOY && state <= STATE_BACKSTEP;
    }

    public int deployed() {
        return entityData.get(DEPLOYED);
    }

    public int shotBit() {
        return entityData.get(SHOT_BIT);
    }

    public int shotFlash() {
        return entityData.get(SHOT_FLASH);
    }

    /**
     * Rebuilds the absolute beam end point from the synced block origin and offset; shotFrom does
     * the same for the start.
     */
    public Vec3 shotAt() {
        return Vec3.atLowerCornerOf(entityData.get(SHOT_ORIGIN))
                .add(new Vec3(new Vector3f(entityData.get(SHOT_AT))));
    }

    // Fans the bits out in an arc behind the body, bobbing slightly over time.
    public static Vec3 bitOffset(int index, int deployed, float yaw, float tick) {
        // Spreads bits evenly across 150 degrees centred behind the body: with four out, index 0
        // gets (0 - 1.5) * 50 = -75 and index 3 gets +75; a single bit sits straight behind.
        double twist = deployed <= 1 ? 0 : (index - (deployed - 1) / 2.0) * (150.0 / Math.max(1, deployed - 1));
        double angle = Math.toRadians(yaw + 180 + twist);
        double radius = 1.15 + 0.15 * Math.sin(tick * 0.07 + index);
        // Bits nearer the centre of the fan ride higher, and each bobs on its own phase set by its
        // index.
        double height = 1.75 + 0.3 * Math.cos(Math.toRadians(twist) * 1.4) + 0.12 * Math.sin(tick * 0.11 + index * 1.7);
        return new Vec3(-Math.sin(angle) * radius, height, Math.cos(angle) * radius);
    }

    /**
     * Starts far in the past so recallProgress is 1 and no recall plays until the count first
     * drops.
     */
    private int recall_start = Integer.MIN_VALUE / 2;

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key == DEPLOYED && level().isClientSide()) {
            int next = deployed();
            if (next < seen_deployed) {
                // Keeps the larger count if a recall is already running: 6 to 4 sets recall_from
                // to 6, and a further drop to 0 mid-animation gives max(4, 6) = 6, so bits 4 and 5
                // keep animating.
                recall_from = Math.max(seen_deployed, recalling(0) ? recall_from : 0);
                recall_start = tickCount;
            }
            seen_deployed = next;
        }
    }

    /**
     * True while the animation is under way and more bits were out than are now.
     */
    private boolean recalling(float partial) {
        return recallProgress(partial) < 1 && recall_from > deployed();
    }

    /**
     * Number of bits to draw: the pre-recall count during a recall, otherwise the deployed count.
     */
    public int recallingFrom(float partial) {
        return recalling(partial) ? recall_from : deployed();
    }

    /**
     * Fraction of RECALL elapsed, clamped to 0..1; 6 ticks in with partial 0 gives 0.5.
     */
    public float recallProgress(float partial) {
        return Mth.clamp((tickCount + partial - recall_start) / (float) RECALL, 0, 1);
    }

    /**
     * Returns early on no change, so the activation or deactivation sound plays only when the
     * count actually moves.
     */
    public void setDeployed(int count) {
        if (deployed() == count) {
            return;
        }
        entityData.set(DEPLOYED, count);
        playSound(count > 0 ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.BEACON_DEACTIVATE, 0.7F, 1.8F);
    }

    public Vec3 shotFrom() {
        return Vec3.atLowerCornerOf(entityData.get(SHOT_ORIGIN))
                .add(new Vec3(new Vector3f(entityData.get(SHOT_FROM))));
    }

    public int slashBit() {
        return entityData.get(SLASH_BIT);
    }

    private Vec3 slash_from() {
        return Vec3.atLowerCornerOf(entityData.get(SLASH_ORIGIN))
                .add(new Vec3(new Vector3f(entityData.get(SLASH_FROM))));
    }

    public Vec3 slashAim() {
        return Vec3.atLowerCornerOf(entityData.get(SLASH_ORIGIN))
                .add(new Vec3(new Vector3f(entityData.get(SLASH_AT))));
    }

    /**
     * Ticks since the slash began plus the partial tick, measured in game time because SLASH_START
     * stores game time.
     */
    public float slashTime(float partial) {
        return level().getGameTime() - entityData.get(SLASH_START) + partial;
    }

    /**
     * True during the windup and out phases, while the blade is extended.
     */
    public boolean bladeOut(int bit, float partial) {
        return bit == slashBit() && slashTime(partial) < SLASH_WINDUP + SLASH_OUT;
    }

    /**
     * Eases the formation yaw and each bit toward its home slot once per tick; all BITS followers
     * are updated even when fewer are deployed, and the fan is laid out for at least BITS_OUT
     * slots, so a newly deployed bit starts from a settled slot.
     */
    private void tickFormation() {
        if (!formation_ready) {
            formation_yaw = yBodyRot;
            formation_ready = true;
        }
        // Rotates 14% of the remaining angle per tick, taking the short way around.
        formation_yaw = Mth.rotLerp(0.14F, formation_yaw, yBodyRot);
        for (int i = 0; i < BITS; i++) {
            Vec3 home = position().add(bitOffset(i, Math.max(BITS_OUT, deployed()), formation_yaw, tickCount));
            // Snaps a bit straight home on first use or when it is more than 8 blocks (64 squared)
            // from the body, e.g. when the body moves far in one step.
            if (followers[i] == null || followers[i].distanceToSqr(position()) > 64) {
                followers[i] = home;
            }
            // Saves last tick's position before moving 24% of the way home, giving bitPosition two
            // points to interpolate between.
            old_followers[i] = followers[i];
            followers[i] = followers[i].lerp(home, 0.24);
        }
    }

    /**
     * Render and aim position of a bit; partial is the fraction of the tick between the old and
     * current follower positions.
     */
    public Vec3 bitPosition(int index, float partial) {
        // Before the first formation tick the followers are null, so the home slot is computed
        // directly.
        Vec3 at = followers[index] == null
                ? position().add(bitOffset(index, Math.max(BITS_OUT, deployed()), yBodyRot, tickCount))
                : old_followers[index].lerp(followers[index], partial);
        if (index != slashBit()) {
            return at;
        }
        Vec3 from = slash_from(), strike = slashAim();
        float t = slashTime(partial);
        // Windup: the slashing bit waits where it stood when the slash began.
        if (t < SLASH_WINDUP) {
            return from;
        }
        if (t < SLASH_WINDUP + SLASH_OUT) {
            float out = Mth.clamp((t - SLASH_WINDUP) / (float) SLASH_OUT, 0, 1);
            return from.lerp(strike, out);
        }
        // Return: smoothstep 3b^2 - 2b^3 eases back to the moving formation slot; 3 ticks into the
        // return b = 0.25 becomes about 0.156, and 6 ticks in 0.5 stays 0.5.
        float back = Mth.clamp((t - SLASH_WINDUP - SLASH_OUT) / (float) SLASH_RETURN, 0, 1);
        back = back * back * (3 - 2 * back);
        return strike.lerp(at, back);
    }

    /**
     * Facing of a bit for rendering: a slashing bit points along its strike, then back toward its
     * follower slot on return; the rest tilt 25 degrees upward along the formation yaw.
     */
    public Vec3 bitDirection(int index, float partial) {
        if (index == slashBit()) {
            Vec3 from = slash_from(), strike = slashAim();
            if (slashTime(partial) < SLASH_WINDUP + SLASH_OUT) {
                return strike.subtract(from).normalize();
            }
            Vec3 home = followers[index] == null ? position() : followers[index];
            return home.subtract(bitPosition(index, partial)).normalize();
        }
        return Vec3.directionFromRotation(-25, formation_yaw);
    }

    /**
     * Server side: starts a slash from a deployed bit when no other slash is running and the
     * target's centre is within SLASH_RANGE with no block in between; a false result leaves all
     * slash state untouched.
     */
    public boolean slash(ServerLevel level, int index, LivingEntity target) {
        if (!active() || !canHit(target) || index < 0 || index >= deployed() || slashBit() >= 0) {
            return false;
        }
        Vec3 from = bitPosition(index, 1);
        Vec3 to = target.getBoundingBox().getCenter();
        if (from.distanceTo(to) > SLASH_RANGE || blocked(level, from, to)) {
            return false;
        }
        // The origin is written before the offsets, which are measured from the same block corner.
        entityData.set(SLASH_ORIGIN, blockPosition());
        Vec3 origin = Vec3.atLowerCornerOf(blockPosition());
        entityData.set(SLASH_FROM, from.subtract(origin).toVector3f());
        entityData.set(SLASH_AT, to.subtract(origin).toVector3f());
        entityData.set(SLASH_START, level.getGameTime());
        entityData.set(SLASH_BIT, index);
        slash_hits.clear();
        playSound(SoundEvents.BEACON_POWER_SELECT, 0.55F, 1.6F);
        return true;
    }

    /**
     * True when any block collider lies on the straight line; fluids are ignored.
     */
    private boolean blocked(ServerLevel level, Vec3 from, Vec3 to) {
        var hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        return hit.getType() != HitResult.Type.MISS;
    }

    /**
     * Checks range and line of fire from the bit itself rather than from the body.
     */
    private boolean inReach(ServerLevel level, int index, LivingEntity target, double range) {
        Vec3 from = bitPosition(index, 1), to = target.getBoundingBox().getCenter();
        return from.distanceTo(to) <= range && !blocked(level, from, to);
    }

    /**
     * Server-side slash step, run every tick: ends the slash when it times out or its bit is gone,
     * and during the out phase tests the stretch of path the blade covered this tick.
     */
    private void tickSlash(ServerLevel level) {
        if (slashBit() < 0) {
            return;
        }
        float t = slashTime(0);
        // Ends the slash if the android stops being active, dies or retracts the slashing bit, or
        // after SLASH_DURATION ticks.
        if (!active() || !isAlive() || deployed() <= slashBit() || t >= SLASH_DURATION) {
            entityData.set(SLASH_BIT, -1);
            slash_hits.clear();
            return;
        }
        // Damage is dealt only for t in (4, 12]; windup and return are harmless.
        if (t <= SLASH_WINDUP || t > SLASH_WINDUP + SLASH_OUT) {
            return;
        }
        Vec3 from = slash_from(), strike = slashAim();
        // This tick's path segment: at t = 5 it runs from 0 to 1/8 of the way, at t = 12 from 7/8
        // to the aim point.
        Vec3 seg_from = from.lerp(strike, (t - SLASH_WINDUP - 1) / SLASH_OUT);
        Vec3 seg_to = from.lerp(strike, (t - SLASH_WINDUP) / SLASH_OUT);
        // The block test covers the whole path flown so far, from the slash start to the segment
        // end.
        var block = level.clip(new ClipContext(from, seg_to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) {
            // Stop the blade at the wall and skip straight to the return phase.
            entityData.set(SLASH_AT, block.getLocation()
                    .subtract(Vec3.atLowerCornerOf(entityData.get(SLASH_ORIGIN))).toVector3f());
            // Backdates the start so the elapsed time now equals SLASH_WINDUP + SLASH_OUT and the
            // next step falls in the return phase.
            entityData.set(SLASH_START, level.getGameTime() - SLASH_WINDUP - SLASH_OUT);
            return;
        }
        // Candidates come from a slightly padded box around this tick's segment.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(seg_from, seg_to).inflate(0.35), this::canHit)) {
            var box = entity.getBoundingBox().inflate(0.25);
            // Skips entities already hit, and those the segment neither starts inside nor crosses.
            if (slash_hits.contains(entity.getId()) || !box.contains(seg_from) && box.clip(seg_from, seg_to).isEmpty()) {
                continue;
            }
            if (blocked(level, seg_from, entity.getBoundingBox().getCenter())) {
                continue;
            }
            // Recorded before damage, so an entity that refuses the hit is not tested again this
            // slash.
            slash_hits.add(entity.getId());
            if (entity.hurtOrSimulate(damageSources().mobAttack(this), SLASH_DAMAGE)) {
                playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 1.8F);
                sparks(level, entity.getBoundingBox().getCenter(), 5, 0.15);
            }
        }
    }

    /**
     * The formation runs on both sides so each tracks bit positions; only the server owns the
     * flash countdown and the slash.
     */
    @Override
    public void tick() {
        super.tick();
        tickFormation();
        if (level() instanceof ServerLevel level) {
            if (shotFlash() > 0) {
                entityData.set(SHOT_FLASH, shotFlash() - 1);
            }
            tickSlash(level);
        }
    }

    /**
     * Server side: fires an instant beam from a deployed, non-slashing bit at the target's centre
     * within FIRE_RANGE and clear of blocks, then publishes the beam for clients for FLASH ticks.
     */
    public boolean fire(ServerLevel level, int index, LivingEntity target) {
        if (!active() || index < 0 || index >= deployed() || index == slashBit() || !canHit(target)) {
            return false;
        }
        Vec3 from = bitPosition(index, 1), to = target.getBoundingBox().getCenter();
        if (from.distanceTo(to) > FIRE_RANGE) {
            return false;
        }
        if (level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) {
            return false;
        }
        if (canHit(target)) {
            target.hurtOrSimulate(damageSources().mobAttack(this), BIT_DAMAGE);
        }
        // Beam endpoints are stored relative to the body's block, as the slash endpoints are.
        entityData.set(SHOT_ORIGIN, blockPosition());
        Vec3 origin = Vec3.atLowerCornerOf(blockPosition());
        entityData.set(SHOT_FROM, from.subtract(origin).toVector3f());
        entityData.set(SHOT_BIT, index);
        entityData.set(SHOT_AT, to.subtract(origin).toVector3f());
        entityData.set(SHOT_FLASH, FLASH);
        playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.9F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                to.x, to.y, to.z, 4, 0.1, 0.1, 0.1, 0.1);
        return true;
    }

    /**
     * Runs the android once it has a living target: movement, deploying, volleys, the stab and the
     * backstep; it holds MOVE, LOOK and JUMP so lower-priority goals using them wait.
     */
    private final class CombatGoal extends Goal {
        /**
         * Ticks until a stab may start; finish() sets it after each manoeuvre.
         */
        private int nextMove = 20;
        private int fireCooldown = FIRE_INTERVAL;
        /**
         * shots counts volleys and picks the bit; idle counts ticks without a living target.
         */
        private int shots;
        private int idle;

        CombatGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return active() && target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Keeps running after the target is lost while bits are out or a combat state is
            // active, so tick can retract them after the idle delay.
            return canUse() || (combat(state()) || deployed() > 0) && active();
        }

        @Override
        public void stop() {
            if (active() && combat(state())) {
                setState(0);
            }
            setDeployed(0);
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (!(level() instanceof ServerLevel level) || !active()) {
                return;
            }
            LivingEntity target = getTarget();
            int state = state();
            if (target == null || !target.isAlive()) {
                // After more than 40 target-less ticks, bits retract and any combat state is
                // dropped.
                if (++idle > 40) {
                    setDeployed(0);
                    if (combat(state)) {
                        setState(0);
                    }
                }
                return;
            }
            idle = 0;
            double dist = distanceTo(target);
            // Six bits at half health or below, four otherwise.
            int want = getHealth() <= getMaxHealth() / 2 ? BITS_OUT_ENRAGED : BITS_OUT;
            // Only resizes a formation that is already out; the first deployment goes through
            // STATE_DEPLOY.
            if (deployed() > 0 && deployed() != want) {
                setDeployed(want);
            }
            if (deployed() > 0 && --fireCooldown <= 0) {
                // The reset happens before the line-of-sight check, so a blocked volley still
                // waits a full interval.
                fireCooldown = deployed() >= BITS_OUT_ENRAGED ? FIRE_INTERVAL_ENRAGED : FIRE_INTERVAL;
                if (hasLineOfSight(target)) {
                    // Cycles through the deployed bits: with four out, volleys use bits 0, 1, 2,
                    // 3, 0 and so on.
                    int index = shots++ % deployed();
                    // Every third volley tries a blade slash instead of a shot.
                    if (shots % 3 == 0 && slashBit() < 0
                            && bitPosition(index, 1).distanceTo(target.getBoundingBox().getCenter()) <= SLASH_RANGE) {
                        // When the slash test above passes, no beam fires this volley even if the
                        // slash itself fails; on success the next volley waits max(16 + 8, 22) =
                        // 24 ticks normally or max(11 + 8, 22) = 22 enraged.
                        if (inReach(level, index, target, SLASH_RANGE) && spend(COST_SLASH) && slash(level, index, target)) {
                            fireCooldown = Math.max(fireCooldown + 8, SLASH_DURATION - 2);
                        }
                    } else if (index != slashBit() && inReach(level, index, target, FIRE_RANGE) && spend(COST_SHOT)) {
                        fire(level, index, target);
                    }
                }
            }
            // Combat states take over movement; any other state falls through to approach.
            switch (state) {
                case STATE_DEPLOY -> {
                    hold(target);
                    // Bits appear halfway through the deploy, at tick 6, and the state ends at
                    // tick 12.
                    if (stateTicks == DEPLOY / 2) {
                        setDeployed(want);
                        sparks(level, position().add(0, 1.4, 0), 12, 0.6);
                    }
                    if (stateTicks >= DEPLOY) finish(10);
                }
                case STATE_STAB -> {
                    hold(target);
                    // Two sweeps, at ticks 3 and 8 (12 * 2 / 3).
                    if (stateTicks == 3 || stateTicks == STAB * 2 / 3) {
                        sweep(2.6, 100, STAB_DAMAGE, 0.25);
                        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.8F);
                    }
                    if (stateTicks >= STAB) {
                        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
                        // Leaps directly away from the target on the horizontal plane; if the
                        // target is straight above or below, it leaps opposite its body facing.
                        Vec3 dir = away.lengthSqr() < 1.0E-4
                                ? Vec3.directionFromRotation(0, yBodyRot + 180) : away.normalize();
                        // Floating androids get no upward hop.
                        setDeltaMovement(dir.x * 0.9, floating() ? 0 : 0.38, dir.z * 0.9);
                        needsSync = true;
                        setState(STATE_BACKSTEP);
                        playSound(SoundEvents.TRIDENT_RIPTIDE_2.value(), 0.6F, 1.9F);
                    }
                }
                case STATE_BACKSTEP -> {
                    getLookControl().setLookAt(target, 60, 60);
                    // Ends once at least 10 ticks have passed and it is on the ground or floating,
                    // or after 40 ticks in any case.
                    if (stateTicks >= BACKSTEP && (onGround() || floating()) || stateTicks >= 40) {
                        finish(25);
                    }
                }
                default -> approach(target, dist);
            }
        }

        /**
         * Returns to the default state and delays the next stab by next ticks.
         */
        private void finish(int next) {
            setState(0);
            nextMove = next;
        }

        private void hold(LivingEntity target) {
            getNavigation().stop();
            getLookControl().setLookAt(target, 60, 60);
            double dx = target.getX() - getX(), dz = target.getZ() - getZ();
            // Turns the direction to the target into a yaw in degrees; subtracting 90 matches
            // Minecraft's convention where yaw 0 faces +Z.
            float facing = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90;
            setYRot(facing);
            yBodyRot = facing;
            yHeadRot = facing;
        }

        private void approach(LivingEntity target, double dist) {
            getLookControl().setLookAt(target, 30, 30);
            // The stab timer runs twice as fast while rapidCooldown() is true.
            nextMove--;
            if (rapidCooldown()) nextMove--;
            boolean sight = hasLineOfSight(target);
            // Beyond 10 blocks or without sight, it re-paths every 8 state ticks or when the path
            // ends; inside 5 blocks with bits out it heads 4 blocks away; otherwise it stands
            // still.
            if (dist > 10 || !sight) {
                if (stateTicks % 8 == 0 || getNavigation().isDone()) {
                    getNavigation().moveTo(target, 1);
                }
            } else if (dist < 5 && deployed() > 0) {
                // Back off to keep distance while the bits are out.
                Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
                if (away.lengthSqr() > 1.0E-4 && (stateTicks % 10 == 0 || getNavigation().isDone())) {
                    Vec3 dest = position().add(away.normalize().scale(4));
                    getNavigation().moveTo(dest.x, dest.y, dest.z, 1.05);
                }
            } else {
                getNavigation().stop();
            }
            // Deploying takes precedence over a stab in the same tick.
            if (deployed() == 0 && sight && dist < FIRE_RANGE && spend(COST_DEPLOY)) {
                start(STATE_DEPLOY, SoundEvents.BEACON_ACTIVATE, 1.7F);
                return;
            }
            // A stab needs the timer expired and the target within 2.8 blocks and in sight.
            if (nextMove <= 0 && dist < 2.8 && sight && spend(COST_STAB)) {
                start(STATE_STAB, SoundEvents.PLAYER_ATTACK_WEAK, 1.5F);
            }
        }

        /**
         * Does nothing unless the android is active.
         */
        private void start(int state, SoundEvent sound, float pitch) {
            if (active()) {
                setState(state);
                playSound(sound, 0.9F, pitch);
            }
        }
    }
}
