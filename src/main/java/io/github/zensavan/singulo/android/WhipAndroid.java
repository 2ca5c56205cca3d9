/*
 * Runs a mob's melee combat as a tick-driven state machine of four moves: a forward lash, a bind
 * that drags a victim in, a travelling ground shockwave and a short close-range sweep. Each tick
 * the inner goal either walks and picks a move, or steps the current move along a timeline keyed
 * on state() and stateTicks, and each move ends back in state 0 with a cooldown. The bind shares
 * its victim through a synced entity id, which setState clears whenever the state leaves the bind.
 * Lash and bind aim with lineTarget after hold() has turned the body straight at the target.
 */
package io.github.zensavan.singulo.android;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class WhipAndroid extends RuinAndroid {

    public static final int ACCENT = 0xFF6AC4;
    /**
     * Synced id of the bound entity, -1 meaning none; syncing it lets clients resolve the link,
     * for example to widen the culling box.
     */
    private static final EntityDataAccessor<Integer> LINK = SynchedEntityData.defineId(WhipAndroid.class, EntityDataSerializers.INT);

    /**
     * Move states form the contiguous range 20..25, and moveReach, canContinueToUse and tick treat
     * any state in or from 20 upward as being mid-move, so further move states must stay inside
     * that range.
     */
    public static final int STATE_LASH_WINDUP = 20;
    public static final int STATE_LASH = 21;
    public static final int STATE_BIND = 22;
    public static final int STATE_SLAM_WINDUP = 23;
    public static final int STATE_SLAM = 24;
    public static final int STATE_CRACK = 25;

    /**
     * Phase lengths in ticks, compared against stateTicks.
     */
    public static final int LASH_WINDUP = 9;
    public static final int LASH = 9;
    public static final int BIND_THROW = 5;
    public static final int BIND = 18;
    public static final int SLAM_WINDUP = 14;
    public static final int SLAM = 14;
    public static final int CRACK = 7;

    public static final double REACH = 6.2;
    public static final double WAVE_RANGE = 8.5;
    public static final double WAVE_SPEED = 0.85;

    static final float LASH_DAMAGE = 5f;
    static final float BIND_DAMAGE = 3f;
    static final float WAVE_DAMAGE = 6f;
    static final float CRACK_DAMAGE = 4f;

    /**
     * Costs passed to spend() before a move starts; a failed spend skips that move.
     */
    static final int COST_LASH = 235;
    static final int COST_BIND = 295;
    static final int COST_SLAM = 310;
    static final int COST_CRACK = 60;

    @Override
    protected double moveReach() {
        int s = state();
        // Any move state reports 6.2 + 3.3 = 9.5 blocks; idle reports 0.
        return s >= STATE_LASH_WINDUP && s <= STATE_CRACK ? REACH + 3.3 : 0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        AABB box = super.getBoundingBoxForCulling();
        // Only during the bind is the box grown to also enclose the linked entity, so a pulled
        // victim far away keeps the whole pair from being culled.
        Entity linked = state() == STATE_BIND ? linked() : null;
        return linked != null ? box.minmax(linked.getBoundingBox()) : box;
    }

    public WhipAndroid(EntityType<? extends WhipAndroid> type, Level level) {
        super(type, level);
    }

    @Override
    public AndroidKind kind() {
        return AndroidKind.WHIP;
    }

    @Override
    public int accent() {
        return ACCENT;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LINK, -1);
    }

    public @Nullable Entity linked() {
        int id = entityData.get(LINK);
        // Ids are non-negative, so any negative value, including the default -1, reads as no link;
        // an id whose entity is not in this level also yields null.
        return id < 0 ? null : level().getEntity(id);
    }

    void setLinked(@Nullable Entity entity) {
        entityData.set(LINK, entity == null ? -1 : entity.getId());
    }

    @Override
    protected void setState(int state) {
        super.setState(state);
        // Leaving the bind for any state, including idle from finish(), drops the link, so no
        // later tick can keep pulling a stale victim.
        if (state != STATE_BIND) setLinked(null);
    }

    @Override
    protected void registerCombat() {
        goalSelector.addGoal(2, new CombatGoal());
    }

    // Nearest visible target within range whose direction lies inside the given angle of the body facing.
    @Nullable LivingEntity lineTarget(double width, double front) {
        Vec3 look = Vec3.directionFromRotation(0, yBodyRot);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(width), this::canHit)) {
            Vec3 to = entity.position().subtract(position()).multiply(1, 0, 1);
            double distance = to.length();
            // Range counts the horizontal gap to the target's centre plus half its width, so wide
            // targets are reached slightly further out.
            if (distance > width + entity.getBbWidth() / 2) continue;
            if (!hasLineOfSight(entity)) continue;
            // Within 0.8 blocks the angle test is skipped, since the direction to a target that
            // close is unreliable; front acts as a half-angle, e.g. 14 needs a dot product of at
            // least cos 14° ≈ 0.970.
            if (distance > 0.8 && to.normalize().dot(look) < Math.cos(Math.toRadians(front))) continue;
            if (distance < bestDist) {
                bestDist = distance;
                best = entity;
            }
        }
        return best;
    }

    private final class CombatGoal extends Goal {

        /**
         * Ticks left before the next move choice; starts at 30 so a fresh engagement opens with a
         * short delay.
         */
        private int nextMove = 30;
        private int crackCooldown;
        /**
         * UUIDs already struck by the current shockwave; cleared when a slam begins.
         */
        private final Set<UUID> waveHit = new HashSet<>();
        private Vec3 waveDir = Vec3.ZERO;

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
            // Once a move has started, the goal keeps running while the mob is active even if the
            // target is lost, so the move can finish or time out.
            return canUse() || state() >= STATE_LASH_WINDUP && active();
        }

        @Override
        public void stop() {
            if (active()) setState(0);
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (!(level() instanceof ServerLevel level) || !active()) return;
            LivingEntity target = getTarget();
            int s = state();
            if (target == null) {
                // Without a target, a move that has run more than 20 ticks is abandoned to idle;
                // shorter moves are left untouched this tick.
                if (s >= STATE_LASH_WINDUP && stateTicks > 20) setState(0);
                return;
            }
            double distance = distanceTo(target);
            switch (s) {
                case STATE_LASH_WINDUP -> {
                    hold(target);
                    if (stateTicks >= LASH_WINDUP) {
                        setState(STATE_LASH);
                        playSound(SoundEvents.TRIDENT_THROW.value(), 1f, 1.6f);
                    }
                }
                case STATE_LASH -> {
                    hold(target);
                    // The lash hits only on its second tick, and only the single nearest target in
                    // a 6.2-block, 14-degree cone.
                    if (stateTicks == 2) {
                        LivingEntity hit = lineTarget(REACH, 14);
                        if (hit != null && hit.hurtOrSimulate(damageSources().mobAttack(WhipAndroid.this), LASH_DAMAGE)) {
                            Vec3 knock = hit.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.45);
                            hit.setDeltaMovement(hit.getDeltaMovement().add(knock.x, 0.15, knock.z));
                            // Flags the changed velocity so the knockback reaches the client.
                            hit.hurtMarked = true;
                            sparks(level, hit.position().add(0, hit.getBbHeight() * 0.6, 0), 8, 0.3);
                            playSound(SoundEvents.PLAYER_ATTACK_CRIT, 1f, 1.5f);
                        }
                    }
                    // Idle afterwards for 35 to 59 ticks before the next choice.
                    if (stateTicks >= LASH) finish(35 + random.nextInt(25));
                }
                case STATE_BIND -> {
                    hold(target);
                    if (stateTicks == BIND_THROW) {
                        // Bind reaches 0.8 blocks further and in a slightly wider cone than the
                        // lash; a miss ends the move with a fixed 30-tick cooldown.
                        LivingEntity victim = lineTarget(REACH + 0.8, 16);
                        if (victim == null) {
                            finish(30);
                            return;
                        }
                        victim.hurtOrSimulate(damageSources().mobAttack(WhipAndroid.this), BIND_DAMAGE);
                        // Slowness lasts 50 ticks at amplifier 1, outlasting the remaining 13
                        // ticks of the pull.
                        victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1));
                        setLinked(victim);
                        playSound(SoundEvents.CHAIN_PLACE, 1f, 0.8f);
                    }
                    Entity bound = linked();
                    if (stateTicks > BIND_THROW && bound instanceof LivingEntity living && living.isAlive()) {
                        Vec3 pull = position().subtract(living.position()).multiply(1, 0, 1);
                        // Pull stops inside 2 blocks so the victim is not dragged onto the mob;
                        // outside it the victim moves at 0.42 horizontally with at least 0.12
                        // upward to clear small steps.
                        if (pull.length() > 2) {
                            Vec3 step = pull.normalize().scale(0.42);
                            living.setDeltaMovement(step.x, Math.max(living.getDeltaMovement().y, 0.12), step.z);
                            living.hurtMarked = true;
                        }
                        if (stateTicks % 3 == 0)
                            sparks(level, living.position().add(0, living.getBbHeight() * 0.5, 0), 3, 0.3);
                    }
                    if (stateTicks >= BIND) finish(30 + random.nextInt(20));
                }
                case STATE_SLAM_WINDUP -> {
                    hold(target);
                    if (stateTicks % 4 == 0) playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.8f);
                    if (stateTicks >= SLAM_WINDUP) {
                        // Direction is fixed once, horizontally, at the end of the windup, so the
                        // wave travels in a straight line even if the target moves.
                        waveDir = target.position().subtract(position()).multiply(1, 0, 1).normalize();
                        waveHit.clear();
                        setState(STATE_SLAM);
                        playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.6f);
                    }
                }
                case STATE_SLAM -> {
                    getNavigation().stop();
                    wave(level);
                    if (stateTicks >= SLAM) finish(45 + random.nextInt(25));
                }
                case STATE_CRACK -> {
                    hold(target);
                    // The crack lands on its third tick, then returns to idle at tick 7 with an
                    // 18-tick crack cooldown that leaves nextMove untouched.
                    if (stateTicks == 3) sweep(3, 110, CRACK_DAMAGE, 0.4);
                    if (stateTicks >= CRACK) {
                        setState(0);
                        crackCooldown = 18;
                    }
                }
                default -> approach(level, target, distance);
            }
        }

        // Advances the shockwave front along waveDir and hits each grounded entity once.
        private void wave(ServerLevel level) {
            // The front starts 1.2 blocks out and advances 0.85 per tick, capped at 8.5; from
            // stateTicks 9 on, 1.2 + 9 × 0.85 = 8.85 clamps to 8.5, so the wave sits at full range
            // for the rest of the 14 ticks.
            double d = Math.min(WAVE_RANGE, 1.2 + stateTicks * WAVE_SPEED);
            Vec3 at = position().add(waveDir.scale(d));
            level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.1, at.z, 2, 0.25, 0.02, 0.25, 0.01);
            sparks(level, at.add(0, 0.15, 0), 4, 0.25);
            level.sendParticles(ParticleTypes.CRIT, at.x, at.y + 0.1, at.z, 4, 0.3, 0.05, 0.3, 0.1);
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(1, 0.6, 1), e -> canHit(e) && !waveHit.contains(e.getUUID()))) {
                // Airborne entities are skipped and not recorded, so jumping dodges this tick but
                // they can still be hit later if they land in the front.
                if (!entity.onGround()) continue;
                // Recorded before damage is tried, so an entity whose hurt is refused is still
                // never re-checked by this wave.
                waveHit.add(entity.getUUID());
                if (entity.hurtOrSimulate(damageSources().mobAttack(WhipAndroid.this), WAVE_DAMAGE)) {
                    entity.setDeltaMovement(entity.getDeltaMovement().add(waveDir.x * 0.4, 0.45, waveDir.z * 0.4));
                    entity.hurtMarked = true;
                }
            }
        }

        private void finish(int cooldown) {
            setState(0);
            nextMove = cooldown;
        }

        private void hold(LivingEntity target) {
            getNavigation().stop();
            getLookControl().setLookAt(target, 60, 60);
            double dx = target.getX() - getX(), dz = target.getZ() - getZ();
            // Converts atan2 radians to degrees and subtracts 90 for the entity yaw convention; a
            // target straight along +Z gives atan2(1, 0) = 90°, then 0.
            float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90;
            setYRot(yaw);
            // Body and head yaw are set too, because lineTarget aims by yBodyRot.
            yBodyRot = yaw;
            yHeadRot = yaw;
        }

        private void approach(ServerLevel level, LivingEntity target, double distance) {
            getLookControl().setLookAt(target, 30, 30);
            nextMove--;
            crackCooldown--;
            // When rapidCooldown() is true both counters fall by two per tick, halving the wait.
            if (rapidCooldown()) {
                nextMove--;
                crackCooldown--;
            }
            boolean see = hasLineOfSight(target);
            // Beyond 5 blocks or out of sight the mob re-paths every 8 ticks or when its path
            // ends; inside 2.6 it backs off 3 blocks; between them it stands still.
            if (distance > 5 || !see) {
                if (stateTicks % 8 == 0 || getNavigation().isDone()) getNavigation().moveTo(target, 1.0);
            } else if (distance < 2.6) {
                Vec3 away = position().subtract(target.position()).multiply(1, 0, 1).normalize().scale(3.0);
                if (stateTicks % 10 == 0) getNavigation().moveTo(getX() + away.x, getY(), getZ() + away.z, 1.1);
            } else {
                getNavigation().stop();
            }
            if (nextMove <= 0 && see) {
                float roll = random.nextFloat();
                // Example at distance 4 with roll 0.5: lash fails the roll, bind passes both range
                // 3.5..6.7 and roll < 0.7, so bind is tried; a failed spend falls through to the
                // next branch, and if none start, the choice is retried in 20 ticks.
                if (distance < REACH - 0.5 && roll < 0.4 && spend(COST_LASH)) {
                    start(STATE_LASH_WINDUP, SoundEvents.BEACON_POWER_SELECT, 1.6f);
                    return;
                } else if (distance >= 3.5 && distance < REACH + 0.5 && roll < 0.7 && spend(COST_BIND)) {
                    start(STATE_BIND, SoundEvents.CHAIN_HIT, 1.2f);
                    return;
                } else if (distance < WAVE_RANGE && spend(COST_SLAM)) {
                    start(STATE_SLAM_WINDUP, SoundEvents.BEACON_ACTIVATE, 1.8f);
                    return;
                } else {
                    nextMove = 20;
                }
            }
            // The crack is checked apart from the main choice, so it can start on the same tick a
            // main choice fell through, but not after one started because those branches return.
            if (active() && distance < 2.8 && crackCooldown <= 0 && see && spend(COST_CRACK)) {
                start(STATE_CRACK, SoundEvents.PLAYER_ATTACK_WEAK, 1.5f);
            }
        }

        private void start(int phase, SoundEvent sound, float pitch) {
            // Skips starting a move, state and sound alike, when the mob is not active.
            if (active()) {
                setState(phase);
                playSound(sound, 0.9f, pitch);
            }
        }
    }
}
