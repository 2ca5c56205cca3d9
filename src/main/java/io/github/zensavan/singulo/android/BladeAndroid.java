/*
 * Drives a melee android through a timed cycle of attacks chosen by distance, crowding and chance.
 * A single goal ticks every server tick; in the idle state it walks toward the target and counts
 * down timers, then starts a dash, spin, pillar cast or swing when spend accepts that move's cost.
 * Each move is a numbered state whose stateTicks picks the tick that deals damage and the tick
 * that returns the android to state 0. The goal's fields nextMove and swingCooldown carry the
 * delay between moves across ticks.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.EnumSet;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Melee android: dashes in with a slash, spins when crowded, swings at close range
 * and casts laser pillars around its target.
 */
public class BladeAndroid extends RuinAndroid {

    public static final int ACCENT = 7922175;

    /**
     * Move states are numbered 10 to 16 in a row, because moveReach and busy test them as the
     * range from STATE_DASH_WINDUP upward.
     */
    public static final int STATE_DASH_WINDUP = 10;
    public static final int STATE_DASH = 11;
    public static final int STATE_SLASH = 12;
    public static final int STATE_SPIN_WINDUP = 13;
    public static final int STATE_SPIN = 14;
    public static final int STATE_CAST = 15;
    public static final int STATE_SWING = 16;

    /** Durations in ticks of the matching states. */
    public static final int DASH_WINDUP = 12;
    /**
     * This is an upper limit: the dash can end earlier on reaching the target or hitting a wall.
     * At DASH_SPEED the full 9 ticks cover about 10.35 blocks.
     */
    public static final int DASH_MAX = 9;
    public static final int SLASH = 8;
    public static final int SPIN_WINDUP = 7;
    public static final int SPIN = 10;
    public static final int CAST = 18;
    public static final int SWING = 7;

    static final float DASH_DAMAGE = 6.0F;
    static final float SPIN_DAMAGE = 5.0F;
    static final float SWING_DAMAGE = 4.0F;
    static final double DASH_SPEED = 1.15;

    /**
     * Each cost is passed to spend before its move starts, and the move starts only if spend
     * returns true.
     */
    static final int COST_DASH = 250;
    static final int COST_SPIN = 250;
    static final int COST_CAST = 310;
    static final int COST_SWING = 60;

    @Override
    protected double moveReach() {
        // The check covers all seven move states, so any move in progress yields 5.0 and idle or
        // lower states yield 0.0.
        int state = state();
        return state >= STATE_DASH_WINDUP && state <= STATE_SWING ? 5.0 : 0.0;
    }

    public BladeAndroid(EntityType<? extends BladeAndroid> type, Level level) {
        super(type, level);
    }

    @Override
    public AndroidKind kind() {
        return AndroidKind.BLADE;
    }

    @Override
    public int accent() {
        return ACCENT;
    }

    @Override
    protected void registerCombat() {
        // Priority 2 with MOVE, LOOK and JUMP flags lets this goal hold movement and looking for
        // as long as it runs.
        goalSelector.addGoal(2, new PointBlankGoal());
    }

    private final class PointBlankGoal extends Goal {
        /**
         * Starts at 30, so the first special move can come after about 30 idle ticks, or about 15
         * when rapidCooldown is true.
         */
        private int nextMove = 30;
        private int swingCooldown;
        private Vec3 dashDir = Vec3.ZERO;

        PointBlankGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return active() && target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Staying on while busy lets a started move finish after the target is lost.
            return canUse() || busy();
        }

        /** True while one of this android's moves is still playing out. */
        private boolean busy() {
            return state() >= STATE_DASH_WINDUP && active();
        }

        @Override
        public void stop() {
            // The state is reset only while active, but navigation is stopped either way.
            if (active()) {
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
            if (!(level() instanceof ServerLevel level) || !active()) {
                return;
            }
            LivingEntity target = getTarget();
            int state = state();
            if (target == null || !target.isAlive()) {
                // A move left without a live target is cut off only after 20 ticks in its state. A
                // dead but non-null target still runs through the switch below.
                if (state >= STATE_DASH_WINDUP && stateTicks > 20) {
                    setState(0);
                }
                if (target == null) {
                    return;
                }
            }

            // The distance is measured once at the start of the tick, before this tick's movement.
            double dist = distanceTo(target);
            switch (state) {
                case STATE_DASH_WINDUP:
                    getNavigation().stop();
                    getLookControl().setLookAt(target, 60.0F, 60.0F);
                    faceTarget(target);
                    // Keeps 40% of horizontal speed each tick, so the android slows almost to a
                    // halt while winding up.
                    setDeltaMovement(getDeltaMovement().multiply(0.4, 1.0, 0.4));
                    if (stateTicks % 3 == 0) {
                        sparks(level, position().add(0.0, 1.0, 0.0), 2, 0.3);
                    }
                    if (stateTicks >= DASH_WINDUP) {
                        // Aim where the target will be a few ticks from now, flat on the ground.
                        dashDir = target.position().add(target.getDeltaMovement().scale(4.0))
                                .subtract(position()).multiply(1.0, 0.0, 1.0).normalize();
                        setState(STATE_DASH);
                        playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.0F, 1.5F);
                    }
                    break;
                case STATE_DASH:
                    // Vertical speed is capped at zero, so the dash can fall but never rise.
                    setDeltaMovement(dashDir.x * DASH_SPEED, Math.min(0.0, getDeltaMovement().y),
                            dashDir.z * DASH_SPEED);
                    // 57.2957763671875 turns radians into degrees. Subtracting 90 gives Minecraft
                    // yaw, where 0 faces +Z: a dash straight along +Z gives atan2 of 90 degrees,
                    // minus 90, which is 0.
                    setYRot((float) (Mth.atan2(dashDir.z, dashDir.x) * 57.2957763671875) - 90.0F);
                    yBodyRot = getYRot();
                    yHeadRot = getYRot();
                    level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.9, getZ(),
                            1, 0.15, 0.3, 0.15, 0.0);
                    // The dash ends on reaching the target, running out of time or hitting a wall.
                    if (dist < 2.2 || stateTicks >= DASH_MAX || horizontalCollision) {
                        // A quarter of the dash direction is kept as momentum, so the android
                        // slides into the slash.
                        setDeltaMovement(dashDir.scale(0.25));
                        setState(STATE_SLASH);
                        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.3F);
                    }
                    break;
                case STATE_SLASH:
                    getNavigation().stop();
                    if (stateTicks == 2) {
                        // Damage lands once, at tick 2. The sparks appear 1.4 blocks ahead along
                        // the body yaw and 1 block up.
                        sweep(3.2, 150.0, DASH_DAMAGE, 0.7);
                        sparks(level, position()
                                .add(Vec3.directionFromRotation(0.0F, yBodyRot).scale(1.4))
                                .add(0.0, 1.0, 0.0), 8, 0.5);
                    }
                    if (stateTicks >= SLASH) {
                        // After a slash the next special move waits 40 to 69 idle ticks.
                        finish(40 + random.nextInt(30));
                    }
                    break;
                case STATE_SPIN_WINDUP:
                    getNavigation().stop();
                    faceTarget(target);
                    if (stateTicks >= SPIN_WINDUP) {
                        setState(STATE_SPIN);
                        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.9F);
                    }
                    break;
                case STATE_SPIN:
                    getNavigation().stop();
                    if (stateTicks == 4) {
                        // A 360 sweep hits all around the android at tick 4.
                        sweep(3.3, 360.0, SPIN_DAMAGE, 1.0);
                        // Ring of sparks around the body.
                        for (int i = 0; i < 16; i++) {
                            // 16 steps of 22.5 degrees place the sparks on a circle of radius 2.2.
                            double angle = Math.PI * 2.0 * i / 16.0;
                            sparks(level, position().add(Math.cos(angle) * 2.2, 0.9, Math.sin(angle) * 2.2),
                                    1, 0.05);
                        }
                    }
                    if (stateTicks >= SPIN) {
                        finish(45 + random.nextInt(30));
                    }
                    break;
                case STATE_CAST:
                    getNavigation().stop();
                    faceTarget(target);
                    // The pillars appear at tick 8, partway through the 18-tick cast, and the
                    // android keeps facing the target until then.
                    if (stateTicks == 8) {
                        castPillars(level, target);
                    }
                    if (stateTicks >= CAST) {
                        finish(50 + random.nextInt(30));
                    }
                    break;
                case STATE_SWING:
                    getNavigation().stop();
                    faceTarget(target);
                    if (stateTicks == 3) {
                        sweep(2.8, 120.0, SWING_DAMAGE, 0.4);
                    }
                    if (stateTicks >= SWING) {
                        // A swing leaves nextMove alone and only sets its own 16-tick cooldown. A
                        // special move can therefore follow a swing as soon as nextMove runs out.
                        setState(0);
                        swingCooldown = 16;
                    }
                    break;
                default:
                    approach(level, target, dist);
                    break;
            }
        }

        /**
         * Every special move except the swing ends here, setting the random wait before the next
         * one.
         */
        private void finish(int nextMove) {
            setState(0);
            this.nextMove = nextMove;
        }

        private void approach(ServerLevel level, LivingEntity target, double dist) {
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Both timers count down only here in the idle branch, so they pause while a move
            // plays. rapidCooldown doubles the rate: a nextMove of 40 then runs out in 20 ticks.
            nextMove--;
            swingCooldown--;
            if (rapidCooldown()) {
                nextMove--;
                swingCooldown--;
            }
            boolean hasSight = hasLineOfSight(target);
            // Within 3.2 blocks with sight the android stands and faces the target. Otherwise it
            // repaths every 8 ticks or when its path ends, faster beyond 9 blocks.
            if (dist <= 3.2 && hasSight) {
                getNavigation().stop();
                faceTarget(target);
            } else if (stateTicks % 8 == 0 || getNavigation().isDone()) {
                getNavigation().moveTo(target, dist > 9.0 ? 1.15 : 1.0);
            }
            // The options are tried in order: spin, then dash, then cast. If spend refuses one,
            // the next is tried, and if all fail the selection is retried 20 ticks later.
            if (nextMove <= 0 && hasSight) {
                // Counts only living, non-allied players within 3.2 blocks of the bounding box,
                // leaving out the android itself.
                int nearbyPlayers = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.2),
                        other -> other != BladeAndroid.this && other.isAlive()
                                && !isAlliedTo(other) && other instanceof Player).size();
                // Spin when crowded (or by chance) at close range.
                if (dist < 3.2 && (nearbyPlayers >= 2 || random.nextFloat() < 0.4) && spend(COST_SPIN)) {
                    start(STATE_SPIN_WINDUP);
                    playSound(SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.8F);
                    return;
                }
                // Between 3.2 and 3.5 blocks neither spin nor dash can start, so only the cast is
                // possible there.
                if (dist >= 3.5 && dist < 11.0 && random.nextFloat() < 0.6 && spend(COST_DASH)) {
                    start(STATE_DASH_WINDUP);
                    playSound(SoundEvents.BEACON_POWER_SELECT, 1.0F, 1.2F);
                    return;
                }
                if (dist < 16.0 && spend(COST_CAST)) {
                    start(STATE_CAST);
                    playSound(SoundEvents.BEACON_ACTIVATE, 0.6F, 2.0F);
                    return;
                }
                nextMove = 20;
            }
            // This swing check runs each idle tick whether or not nextMove has run out, but the
            // returns above skip it on a tick that started a move.
            if (active() && dist < 2.6 && swingCooldown <= 0 && hasSight && spend(COST_SWING)) {
                start(STATE_SWING);
                playSound(SoundEvents.PLAYER_ATTACK_WEAK, 0.9F, 1.4F);
            }
        }

        private void start(int state) {
            // The move starts only while active, so an inactive android stays in its current
            // state.
            if (active()) {
                setState(state);
            }
        }

        private void faceTarget(LivingEntity target) {
            double dx = target.getX() - getX();
            // Uses the same radians-to-degrees conversion and 90-degree offset as the dash
            // heading, and sets body and head yaw to match the new yaw.
            float yaw = (float) (Mth.atan2(target.getZ() - getZ(), dx) * 57.2957763671875) - 90.0F;
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
        }

        /** One laser at the target's predicted spot and two on opposite sides of it. */
        private void castPillars(ServerLevel level, LivingEntity target) {
            // Aims at the target's position 6 ticks ahead, taken from its current speed.
            Vec3 center = target.position().add(target.getDeltaMovement().scale(6.0));
            AndroidLaser.spawn(level, BladeAndroid.this, center);
            double baseAngle = random.nextDouble() * Math.PI * 2.0;
            for (int i = 0; i < 2; i++) {
                // Adding pi for the second pillar puts the two side pillars opposite each other. A
                // base angle of 0 places them 2.4 blocks toward +X and −X of the center.
                double angle = baseAngle + Math.PI * i;
                AndroidLaser.spawn(level, BladeAndroid.this,
                        center.add(Math.cos(angle) * 2.4, 0.0, Math.sin(angle) * 2.4));
            }
            level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1),
                    getX(), getY() + 0.1, getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            playSound(SinguloSounds.get("android.blade_cast"), 1.0F, 1.0F);
        }
    }
}
