/*
 * Runs a blade-wielding android that fights up close, guards against hits from the front and
 * answers them with a counter-strike. When it takes damage, hurtServer may trip an automatic
 * guard, turn the body toward the attacker, scale down a hit from the front and switch the pose to
 * riposte. Each tick CombatGoal branches on state(). A windup pose holds facing until its duration
 * in stateTicks runs out, then moves to a strike pose, which calls sweep on a fixed tick. finish
 * then returns to state 0, where approach counts nextMove down and chooses the next move by
 * distance, a random roll and spend.
 */
package io.github.zensavan.singulo.android;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The blade — a close-quarters duelist.
 *
 * <p>The saber lunges to {@link #THRUST_REACH}, sweeps wide, cuts, throws a crescent wave and
 * guards: frontal hits taken while guarding are reduced and answered with a riposte.
 */
public class SaberAndroid extends RuinAndroid {
    /** Accent colour. */
    public static final int ACCENT = 0xFFC45A;

    /** Saber attack/guard poses. */
    public static final int STATE_THRUST_WINDUP = 30;
    /**
     * The poses run from 30 to 37 without gaps, and moveReach and canContinueToUse test them with
     * range checks, so a new pose must stay inside that range.
     */
    public static final int STATE_THRUST = 31;
    public static final int STATE_SWEEP_WINDUP = 32;
    public static final int STATE_SWEEP = 33;
    public static final int STATE_GUARD = 34;
    public static final int STATE_RIPOSTE = 35;
    public static final int STATE_WAVE = 36;
    public static final int STATE_CUT = 37;

    /** Duration of each pose in ticks. */
    public static final int THRUST_WINDUP = 14;
    /**
     * CombatGoal.tick compares these durations with stateTicks. For example, the thrust windup
     * moves on once stateTicks reaches 14.
     */
    public static final int THRUST = 8;
    public static final int SWEEP_WINDUP = 9;
    public static final int SWEEP = 8;
    public static final int GUARD = 40;
    public static final int RIPOSTE = 8;
    public static final int WAVE = 14;
    public static final int CUT = 7;

    /** Sweep and thrust reach in blocks. */
    public static final double SWEEP_REACH = 3.4;
    public static final double THRUST_REACH = 4.0;

    /** Ticks between reactive auto-guards. */
    static final int REACTIVE_GUARD_COOLDOWN = 100;

    /**
     * Game time before which no reactive guard may trip. It starts at 0, so the first hit that
     * qualifies can trip one.
     */
    private long nextReactiveGuard;

    /** Share of an incoming frontal hit that still lands while guarding. */
    static final float GUARD_FACTOR = 0.3F;

    /** Damage per move. */
    static final float THRUST_DAMAGE = 7f;
    static final float SWEEP_DAMAGE = 6f;
    static final float RIPOSTE_DAMAGE = 6f;
    static final float CUT_DAMAGE = 4f;

    /** Charge cost per move. */
    static final int COST_THRUST = 250;
    static final int COST_SWEEP = 250;
    static final int COST_GUARD = 170;
    static final int COST_WAVE = 295;
    static final int COST_CUT = 60;

    public SaberAndroid(EntityType<? extends SaberAndroid> type, Level level) {
        super(type, level);
    }

    @Override
    public AndroidKind kind() {
        return AndroidKind.SABER;
    }

    @Override
    public int accent() {
        return ACCENT;
    }

    @Override
    protected double moveReach() {
        // Reach only while one of the saber's moves is in progress.
        int s = state();
        // Example: at state 0 (idle) this returns 0.0, and in the sweep pose (33) it returns 5.0.
        return s >= STATE_THRUST_WINDUP && s <= STATE_CUT ? 5.0 : 0.0;
    }

    @Override
    protected void registerCombat() {
        goalSelector.addGoal(2, new CombatGoal());
    }

    // --- guard: frontal hits are reduced and answered with a riposte ---------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Guard logic applies only on the server, to damage that has a source entity, does not
        // bypass armor and is not ignored through invulnerability. Every other hit goes straight
        // to super.
        if (!level().isClientSide() && source.getEntity() != null
                && !source.is(DamageTypeTags.BYPASSES_ARMOR) && !isInvulnerableTo(level, source)) {
            boolean justGuarded = false;
            // Reactive guard: a hit outside the guard trips an auto-guard, limited by cooldown
            // and charge. While isGuard() is set, hits from players don't trip it.
            if (state() != STATE_GUARD && active() && level().getGameTime() >= nextReactiveGuard
                    && charge() >= COST_GUARD && (!isGuard() || !(source.getEntity() instanceof Player))) {
                // The result of spend is ignored here because the charge was already checked
                // against COST_GUARD just above.
                spend(COST_GUARD);
                setState(STATE_GUARD);
                nextReactiveGuard = level().getGameTime() + REACTIVE_GUARD_COOLDOWN;
                Vec3 toAtk = source.getEntity().position().subtract(position());
                // atan2(z, x) gives the angle from +x, and subtracting 90 turns it into yaw.
                // Example: an attacker straight along +z gives 90 - 90 = 0.
                float face = (float) (Math.atan2(toAtk.z, toAtk.x) * 180.0 / Math.PI) - 90F;
                setYRot(face);
                // The body rotation is set at once because the frontal check below reads yBodyRot
                // in this same call.
                yBodyRot = face;
                yHeadRot = face;
                justGuarded = true;
            }
            if (state() == STATE_GUARD) {
                // multiply(1, 0, 1) drops the height difference, so an attacker above or below is
                // judged only by horizontal direction.
                Vec3 toAtk = source.getEntity().position().subtract(position()).multiply(1, 0, 1);
                Vec3 facing = Vec3.directionFromRotation(0, yBodyRot);
                // The length check avoids normalizing a near-zero vector when the attacker stands
                // on the same spot. A dot product above 0.35 means within about 69.5 degrees
                // either side of facing.
                if (toAtk.lengthSqr() > 1e-4 && toAtk.normalize().dot(facing) > 0.35) {
                    amount *= GUARD_FACTOR;
                    playSound(SoundEvents.SHIELD_BLOCK.value(), 1.0F, 1.3F);
                    if (level() instanceof ServerLevel server) {
                        sparks(server, position().add(facing.scale(0.7)).add(0, 1, 0), 10, 0.35);
                    }
                    // The hit that just tripped the guard gets no riposte.
                    if (!justGuarded) setState(STATE_RIPOSTE);
                }
            }
            // The amount, possibly reduced by the guard, still passes through super, so the hit
            // lands at least in part.
            return super.hurtServer(level, source, amount);
        }
        return super.hurtServer(level, source, amount);
    }

    // --- combat AI ----------------------------------------------------------------------------

    private final class CombatGoal extends Goal {
        /**
         * Countdown in approach ticks before the first move (30, or about 15 under rapidCooldown).
         * cutCooldown starts at 0, so a cut is possible at once.
         */
        private int nextMove = 30;
        private int cutCooldown;
        /**
         * The direction is fixed when the windup ends, so the thrust does not follow a target that
         * sidesteps.
         */
        private Vec3 lunge = Vec3.ZERO;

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
            // Keeps the goal running while a move pose is active even after the target is lost, so
            // tick can reset the pose.
            return canUse() || (state() >= STATE_THRUST_WINDUP && active());
        }

        @Override
        public void stop() {
            // Resets only an active android, so a state set while inactive is left alone.
            if (active()) setState(0);
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (!(level() instanceof ServerLevel server) || !active()) return;
            LivingEntity target = getTarget();
            int state = state();
            if (target == null) {
                // With no target, a move pose is dropped back to 0 once it has lasted more than 20
                // ticks. approach is not run.
                if (state >= STATE_THRUST_WINDUP && stateTicks > 20) setState(0);
                return;
            }
            double dist = distanceTo(target);

            switch (state) {
                case STATE_THRUST_WINDUP -> {
                    hold(target);
                    if (stateTicks % 3 == 0) sparks(server, position().add(0, 0.9, 0), 2, 0.25);
                    if (stateTicks >= THRUST_WINDUP) {
                        // The lunge direction is horizontal only, taken from the target's position
                        // at this moment.
                        Vec3 out = target.position().subtract(position()).multiply(1, 0, 1);
                        lunge = out.normalize();
                        setState(STATE_THRUST);
                        playSound(SoundEvents.TRIDENT_RIPTIDE_2.value(), 1.0F, 1.4F);
                    }
                }
                case STATE_THRUST -> {
                    getNavigation().stop();
                    // Lunge forward for the first ticks, then strike.
                    if (stateTicks <= 3) {
                        // For stateTicks up to 3, the android is pushed 0.85 blocks per tick along
                        // the lunge, and its vertical speed is capped at 0 so it cannot rise.
                        setDeltaMovement(lunge.x * 0.85, Math.min(0, getDeltaMovement().y), lunge.z * 0.85);
                    }
                    if (stateTicks == 3) {
                        // The strike lands on tick 3, at the end of the lunge, with THRUST_REACH.
                        sweep(THRUST_REACH, 40, THRUST_DAMAGE, 0.90);
                        sparks(server, position().add(lunge.scale(2.5)).add(0, 1, 0), 10, 0.3);
                    }
                    // The next move comes after a delay of 40 to 64 approach ticks.
                    if (stateTicks >= THRUST) finish(40 + random.nextInt(25));
                }
                case STATE_SWEEP_WINDUP -> {
                    hold(target);
                    if (stateTicks >= SWEEP_WINDUP) {
                        setState(STATE_SWEEP);
                        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.8F);
                    }
                }
                case STATE_SWEEP -> {
                    getNavigation().stop();
                    // The sweep strikes once, on tick 2 of the pose.
                    if (stateTicks == 2) sweep(SWEEP_REACH, 170, SWEEP_DAMAGE, 0.80);
                    if (stateTicks >= SWEEP) finish(40 + random.nextInt(25));
                }
                case STATE_GUARD -> {
                    hold(target);
                    // The guard lasts 40 ticks, then a short 15-tick delay follows. A frontal hit
                    // during the guard can switch it to riposte early through hurtServer.
                    if (stateTicks >= GUARD) finish(15);
                }
                case STATE_RIPOSTE -> {
                    getNavigation().stop();
                    if (stateTicks == 2) {
                        // The riposte uses a fixed reach of 3.0 rather than SWEEP_REACH.
                        sweep(3.0, 160, RIPOSTE_DAMAGE, 0.9);
                        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.4F);
                    }
                    if (stateTicks >= RIPOSTE) finish(30 + random.nextInt(20));
                }
                case STATE_WAVE -> {
                    hold(target);
                    // The crescent leaves at tick 7 of 14, aimed from one block above the feet
                    // toward the target's eyes.
                    if (stateTicks == 7) {
                        Vec3 shot = target.getEyePosition().subtract(position().add(0, 1, 0)).normalize();
                        AndroidCrescent.shoot(server, SaberAndroid.this, shot);
                        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.6F);
                        server.sendParticles(ParticleTypes.SWEEP_ATTACK,
                                getX() + shot.x, getY() + 1, getZ() + shot.z, 1, 0, 0, 0, 0);
                    }
                    if (stateTicks >= WAVE) finish(40 + random.nextInt(25));
                }
                case STATE_CUT -> {
                    hold(target);
                    if (stateTicks == 3) sweep(2.8, 120, CUT_DAMAGE, 0.4);
                    // The cut leaves nextMove alone and sets only its own 16-tick cooldown.
                    if (stateTicks >= CUT) { setState(0); cutCooldown = 16; }
                }
                default -> approach(server, target, dist);
            }
        }

        /** Ends the current move and schedules the next one. */
        private void finish(int next) {
            // With state 0, the next tick falls through to approach.
            setState(0);
            nextMove = next;
        }

        private void hold(LivingEntity target) {
            getNavigation().stop();
            getLookControl().setLookAt(target, 60, 60);
            double dx = target.getX() - getX(), dz = target.getZ() - getZ();
            // Uses the same yaw formula as the reactive guard in hurtServer.
            float yaw = (float) (Mth.atan2(dz, dx) * (float) (180.0 / Math.PI)) - 90F;
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
        }

        private void approach(ServerLevel server, LivingEntity target, double dist) {
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            nextMove--;
            cutCooldown--;
            // Under rapidCooldown both counters drop by 2 per tick.
            if (rapidCooldown()) { nextMove--; cutCooldown--; }
            boolean see = hasLineOfSight(target);
            // Close in unless already near with line of sight.
            if (dist > 3.0 || !see) {
                // While closing in, the path is renewed when stateTicks is a multiple of 8 or the
                // current path is finished.
                if (stateTicks % 8 == 0 || getNavigation().isDone()) {
                    getNavigation().moveTo(target, 0.95);
                }
            } else {
                getNavigation().stop();
            }
            // Example: against a target that is not a ready player at distance 3.2, a roll of 0.5
            // gives a sweep and 0.6 gives a thrust. A roll of 0.8 fails the thrust test, and the
            // wave needs distance 4.0 or more, so it falls to the retry. A failed spend lets later
            // branches still be tried.
            if (nextMove <= 0 && see) {
                float roll = random.nextFloat();
                // A player counts as ready only with the attack almost fully recharged (above 0.9)
                // and within 4 blocks.
                boolean playerReady = target instanceof Player p && p.getAttackStrengthScale(0) > 0.9F && dist < 4.0;
                if (playerReady && roll < 0.35 && spend(COST_GUARD)) {
                    start(STATE_GUARD, SoundEvents.BEACON_POWER_SELECT, 1.4F);
                    return;
                } else if (dist < 3.4 && roll < 0.55 && spend(COST_SWEEP)) {
                    start(STATE_SWEEP_WINDUP, SoundEvents.BEACON_POWER_SELECT, 1.1F);
                    return;
                } else if (dist >= 3.0 && dist < 7 && roll < 0.75 && spend(COST_THRUST)) {
                    start(STATE_THRUST_WINDUP, SoundEvents.BEACON_ACTIVATE, 1.6F);
                    return;
                } else if (dist >= THRUST_REACH && dist < 14 && spend(COST_WAVE)) {
                    // The crescent wave covers mid range.
                    start(STATE_WAVE, SoundEvents.BEACON_POWER_SELECT, 1.8F);
                    return;
                } else {
                    // Retry after 20 ticks. The cut check below can still start a cut in this same
                    // tick.
                    nextMove = 20; // no move fits right now; try again later
                }
            }
            // Quick cut at close range, on its own cooldown and only with line of sight.
            if (active() && dist < 2.7 && cutCooldown <= 0 && see
                    && spend(COST_CUT)) {
                start(STATE_CUT, SoundEvents.PLAYER_ATTACK_WEAK, 1.3F);
            }
        }

        private void start(int s, SoundEvent tell, float pitch) {
            // active() is checked again, so a move is never started on an inactive android even
            // after charge was spent.
            if (!active()) return;
            setState(s);
            playSound(tell, 0.9F, pitch);
        }

    }
}
