/*
 * A melee RuinAndroid whose fighting runs as one state machine inside CombatGoal. States 40 to 46
 * are set through setState, and tick() compares stateTicks against the move lengths. A windup
 * state keeps the android facing its target and then switches to the matching strike state. The
 * strike deals its damage on one fixed tick and then calls finish, which returns to state 0 with a
 * random delay. In state 0, approach counts down nextMove and chopCooldown, closes the distance,
 * and starts a cleave, slam, leap or chop, but only when spend accepts that move's cost. moveReach
 * and combat() share the same state range.
 */
package io.github.zensavan.singulo.android;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 斧アンドロイド。接近して叩き、斬り払い・地割れスラム・跳躍からの叩きつけ・密着時の雑払いを使う。
 * 重装甲でノックバック耐性が高い近接タイプ。
 */
public class AxeAndroid extends RuinAndroid {
    public static final int ACCENT = 0xFF6E40; // アクセント色

    // 戦闘状態
    public static final int STATE_CLEAVE_WINDUP = 40;
    /**
     * The combat states must stay contiguous from STATE_CLEAVE_WINDUP to STATE_CHOP, because
     * combat() and moveReach test only that range.
     */
    public static final int STATE_CLEAVE = 41;
    public static final int STATE_SLAM_WINDUP = 42;
    public static final int STATE_SLAM = 43;
    public static final int STATE_LEAP_WINDUP = 44;
    public static final int STATE_LEAP = 45;
    /** 密着時: 間合いを詰めず立ち位置から振る雑な追撃（CHOP）。 */
    public static final int STATE_CHOP = 46;

    // 技の長さ（tick）
    public static final int CLEAVE_WINDUP = 11;
    /**
     * These lengths are compared against stateTicks. LEAP_MAX ends a leap after 30 ticks even if
     * the android never lands.
     */
    public static final int CLEAVE = 9;
    public static final int SLAM_WINDUP = 15;
    public static final int SLAM = 12;
    public static final int LEAP_WINDUP = 10;
    public static final int LEAP_MAX = 30;
    public static final int CHOP = 8;

    /**
     * Each reach is also a decision threshold. CLEAVE_REACH is the cleave radius and the distance
     * under which a cleave may start. SHOCKWAVE_LENGTH sets the shockwave's steps and the distance
     * under which a slam may start. LEAP_RADIUS is the landing radius and the distance beyond
     * which the android walks closer, and below which it may chop.
     */
    public static final double CLEAVE_REACH = 3.2;
    public static final double SHOCKWAVE_LENGTH = 7.0;
    public static final double LEAP_RADIUS = 2.6;

    /**
     * When this android is a guard with a module, AndroidWeaponModules scales these base values
     * further.
     */
    static final float CLEAVE_DAMAGE = 8.0F;
    static final float SHOCKWAVE_DAMAGE = 7.0F;
    static final float LEAP_DAMAGE = 7.0F;
    static final float CHOP_DAMAGE = 5.0F;

    // 技の消費コスト
    static final int COST_CLEAVE = 260;
    static final int COST_SLAM = 300;
    static final int COST_LEAP = 280;
    static final int COST_CHOP = 70;

    @Override
    protected double moveReach() {
        int s = state();
        // This returns 8.0 inside the combat range 40 to 46 and 0.0 in any other state.
        return (s < STATE_CLEAVE_WINDUP || s > STATE_CHOP) ? 0.0 : 8.0;
    }

    public AxeAndroid(EntityType<? extends AxeAndroid> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The shared RuinAndroid attributes are built first, and then these axe-specific values
        // are added over them.
        return RuinAndroid.createAttributes()
                .add(Attributes.MAX_HEALTH, 42.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6);
    }

    @Override
    public AndroidKind kind() {
        return AndroidKind.AXE;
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
        // The check is inclusive at both ends, so CLEAVE_WINDUP (40) and CHOP (46) both count.
        return state >= STATE_CLEAVE_WINDUP && state <= STATE_CHOP;
    }

    /** 前方へ地割れを走らせ、地上にいる対象を打ち上げる。命中数を返す。 */
    public int shockwave(ServerLevel level) {
        // The pitch is 0, so the line runs flat along the body yaw whatever the android is looking
        // at.
        Vec3 facing = Vec3.directionFromRotation(0.0F, this.yBodyRot);
        Vec3 base = this.position();
        Set<LivingEntity> hit = new HashSet<>();
        // d runs through 1 to 7, sampling points one to seven blocks ahead.
        for (int d = 1; d <= SHOCKWAVE_LENGTH; d++) {
            Vec3 point = base.add(facing.scale(d));
            // 足元のブロックを削って飛ばす演出
            BlockState ground = level.getBlockState(BlockPos.containing(point).below());
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        point.x, point.y + 0.1, point.z, 8, 0.4, 0.05, 0.4, 0.1);
            }
            sparks(level, point.add(0.0, 0.2, 0.0), 3, 0.3);
            // The box around each point is 2.4 wide, 2 tall and 2.4 deep, filtered by canHit.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(point, point).inflate(1.2, 1.0, 1.2), this::canHit)) {
                // 同一対象はタイルごとに飛ばさず初回のみ
                if (target.onGround() && hit.add(target)
                        && target.hurtOrSimulate(damageSources().mobAttack(this), SHOCKWAVE_DAMAGE)) {
                    // The launch adds 0.6 upward and 0.3 along the facing; hurtMarked makes the
                    // velocity change reach clients.
                    target.setDeltaMovement(target.getDeltaMovement().add(facing.x * 0.3, 0.6, facing.z * 0.3));
                    target.hurtMarked = true;
                }
            }
        }
        // The count includes targets whose hurtOrSimulate returned false, because hit.add runs
        // before the hurt call.
        return hit.size();
    }

    private final class CombatGoal extends Goal {
        /**
         * The first move comes only after nextMove has counted down from 30 in approach, in 15
         * ticks when rapidCooldown doubles the step.
         */
        private int nextMove = 30;
        /** 雑振り（STATE_CHOP）用の短い硬直。距離内に張り付いたまま連打されないようにする。 */
        private int chopCooldown;
        private Vec3 leap = Vec3.ZERO;

        CombatGoal() {
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = AxeAndroid.this.getTarget();
            return AxeAndroid.this.active() && target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // The goal keeps running while a move is under way even if the target is gone, so
            // tick() can end the move or stop it.
            return this.canUse() || AxeAndroid.combat(AxeAndroid.this.state()) && AxeAndroid.this.active();
        }

        @Override
        public void stop() {
            // Only a combat state is reset, so a state outside 40 to 46 set elsewhere is left
            // alone.
            if (AxeAndroid.this.active() && AxeAndroid.combat(AxeAndroid.this.state())) {
                AxeAndroid.this.setState(0);
            }
            AxeAndroid.this.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (!(AxeAndroid.this.level() instanceof ServerLevel level) || !AxeAndroid.this.active()) {
                return;
            }
            LivingEntity target = AxeAndroid.this.getTarget();
            int s = AxeAndroid.this.state();
            if (target == null) {
                // 獲物を見失ったら動きを畳む
                if (AxeAndroid.combat(s) && AxeAndroid.this.stateTicks > 20) {
                    AxeAndroid.this.setState(0);
                }
                return;
            }
            double distance = AxeAndroid.this.distanceTo(target);

            switch (s) {
                case STATE_CLEAVE_WINDUP -> {
                    hold(target);
                    if (AxeAndroid.this.stateTicks % 3 == 0) {
                        AxeAndroid.this.sparks(level, AxeAndroid.this.position().add(0.0, 1.0, 0.0), 2, 0.3);
                    }
                    if (AxeAndroid.this.stateTicks >= CLEAVE_WINDUP) {
                        AxeAndroid.this.setState(STATE_CLEAVE);
                        AxeAndroid.this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.6F);
                    }
                }
                case STATE_CLEAVE -> {
                    AxeAndroid.this.getNavigation().stop();
                    // The hit falls on tick 2 only, so it lands once however long the state lasts.
                    if (AxeAndroid.this.stateTicks == 2) {
                        AxeAndroid.this.sweep(CLEAVE_REACH, 200.0, CLEAVE_DAMAGE, 1.1);
                        level.sendParticles(ParticleTypes.SWEEP_ATTACK, AxeAndroid.this.getX(),
                                AxeAndroid.this.getY() + 1.0, AxeAndroid.this.getZ(), 3, 1.2, 0.1, 1.2, 0.0);
                    }
                    if (AxeAndroid.this.stateTicks >= CLEAVE) {
                        // The next move waits 45 to 69 ticks.
                        finish(45 + AxeAndroid.this.random.nextInt(25));
                    }
                }
                case STATE_SLAM_WINDUP -> {
                    hold(target);
                    if (AxeAndroid.this.stateTicks % 2 == 0) {
                        AxeAndroid.this.sparks(level, AxeAndroid.this.position().add(0.0, 2.4, 0.0), 3, 0.25);
                    }
                    if (AxeAndroid.this.stateTicks >= SLAM_WINDUP) {
                        AxeAndroid.this.setState(STATE_SLAM);
                    }
                }
                case STATE_SLAM -> {
                    AxeAndroid.this.getNavigation().stop();
                    // The shockwave fires while the state is still STATE_SLAM, so a HEAVY module
                    // boosts its damage.
                    if (AxeAndroid.this.stateTicks == 3) {
                        AxeAndroid.this.playSound(SoundEvents.MACE_SMASH_GROUND, 1.0F, 1.2F);
                        AxeAndroid.this.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 1.4F);
                        AxeAndroid.this.shockwave(level);
                    }
                    if (AxeAndroid.this.stateTicks >= SLAM) {
                        // The next move waits 55 to 79 ticks.
                        finish(55 + AxeAndroid.this.random.nextInt(25));
                    }
                }
                case STATE_LEAP_WINDUP -> {
                    hold(target);
                    if (AxeAndroid.this.stateTicks >= LEAP_WINDUP) {
                        // ターゲットへの水平方向へ跳躍（距離に応じて速さを調整）
                        Vec3 to = target.position().subtract(AxeAndroid.this.position()).multiply(1.0, 0.0, 1.0);
                        double planar = to.length();
                        // When the target is within 0.01 horizontally, for example straight above,
                        // the android jumps along its body facing instead.
                        this.leap = planar > 0.01 ? to.scale(1.0 / planar)
                                : Vec3.directionFromRotation(0.0F, AxeAndroid.this.yBodyRot);
                        // The speed scales with distance within 0.45 to 1.05. At 6 blocks it is
                        // 0.66; at 3 blocks, 0.33 is raised to 0.45; at 12 blocks, 1.32 is capped
                        // to 1.05.
                        double speed = Mth.clamp(planar * 0.11, 0.45, 1.05);
                        AxeAndroid.this.setDeltaMovement(this.leap.x * speed, 0.62, this.leap.z * speed);
                        AxeAndroid.this.needsSync = true;
                        AxeAndroid.this.setState(STATE_LEAP);
                        AxeAndroid.this.playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 0.9F, 1.6F);
                    }
                }
                case STATE_LEAP -> {
                    AxeAndroid.this.getNavigation().stop();
                    // Waiting more than 3 ticks skips the takeoff, when the android may still
                    // touch the ground.
                    if (AxeAndroid.this.stateTicks > 3 && (AxeAndroid.this.onGround() || AxeAndroid.this.stateTicks >= LEAP_MAX)) {
                        // The landing hit happens in STATE_LEAP, before finish, so it also counts
                        // as a big move.
                        AxeAndroid.this.sweep(LEAP_RADIUS, 360.0, LEAP_DAMAGE, 0.7);
                        AxeAndroid.this.playSound(SoundEvents.MACE_SMASH_GROUND, 0.9F, 1.3F);
                        level.sendParticles(ParticleTypes.EXPLOSION, AxeAndroid.this.getX(),
                                AxeAndroid.this.getY() + 0.2, AxeAndroid.this.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
                        AxeAndroid.this.sparks(level, AxeAndroid.this.position().add(0.0, 0.2, 0.0), 20, 1.0);
                        finish(45 + AxeAndroid.this.random.nextInt(25));
                    }
                }
                case STATE_CHOP -> {
                    // 密着時の雑振り: 斬り払い（CLEAVE）より狭く浅い横薙ぎ
                    hold(target);
                    // The chop hits on tick 4. It then returns to 0 without finish, so nextMove is
                    // untouched and only chopCooldown is set to 18.
                    if (AxeAndroid.this.stateTicks == 4) {
                        AxeAndroid.this.sweep(2.7, 110.0, CHOP_DAMAGE, 0.5);
                        AxeAndroid.this.playSound(SoundEvents.PLAYER_ATTACK_STRONG, 0.9F, 0.8F);
                    }
                    if (AxeAndroid.this.stateTicks >= CHOP) {
                        AxeAndroid.this.setState(0);
                        this.chopCooldown = 18;
                    }
                }
                // State 0 and any state outside the combat range are handled by approach.
                default -> approach(target, distance);
            }
        }

        private void finish(int nextDelay) {
            AxeAndroid.this.setState(0);
            this.nextMove = nextDelay;
        }

        private void hold(LivingEntity target) {
            AxeAndroid.this.getNavigation().stop();
            AxeAndroid.this.getLookControl().setLookAt(target, 60.0F, 60.0F);
            double dx = target.getX() - AxeAndroid.this.getX();
            // atan2 of dz and dx, in degrees, minus 90 gives the yaw facing the target. A target
            // due +z gives atan2(1, 0) = 90, so the yaw is 0.
            float yaw = (float) (Mth.atan2(target.getZ() - AxeAndroid.this.getZ(), dx) * Mth.RAD_TO_DEG) - 90.0F;
            AxeAndroid.this.setYRot(yaw);
            AxeAndroid.this.yBodyRot = yaw;
            AxeAndroid.this.yHeadRot = yaw;
        }

        private void approach(LivingEntity target, double distance) {
            AxeAndroid.this.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Both counters tick down every approach tick and can go below zero; rapidCooldown
            // doubles the rate.
            this.nextMove--;
            this.chopCooldown--;
            if (AxeAndroid.this.rapidCooldown()) {
                this.nextMove--;
                this.chopCooldown--;
            }
            boolean sighted = AxeAndroid.this.hasLineOfSight(target);
            // 間合いの外か視線が通らなければ詰める
            if (distance > LEAP_RADIUS || !sighted) {
                // Pathing is renewed only every 8 ticks, or when the last path is done, rather
                // than on every tick.
                if (AxeAndroid.this.stateTicks % 8 == 0 || AxeAndroid.this.getNavigation().isDone()) {
                    AxeAndroid.this.getNavigation().moveTo(target, 1.0);
                }
            } else {
                AxeAndroid.this.getNavigation().stop();
            }
            // One roll decides the move. A cleave needs distance < 3.2 and roll < 0.5; a slam
            // needs distance < 7 and roll < 0.8. A leap needs 4 ≤ distance < 10, the android on
            // the ground and not floating, with no roll. If spend refuses a branch, the next one
            // is tried. At distance 2 with roll 0.3, it cleaves, or slams if spend refuses the
            // cleave. If none applies, it retries in 20 ticks.
            if (this.nextMove <= 0 && sighted) {
                float roll = AxeAndroid.this.random.nextFloat();
                if (distance < CLEAVE_REACH && roll < 0.5 && AxeAndroid.this.spend(COST_CLEAVE)) {
                    start(STATE_CLEAVE_WINDUP, SoundEvents.BEACON_POWER_SELECT, 0.8F);
                    return;
                } else if (distance < SHOCKWAVE_LENGTH && roll < 0.8 && AxeAndroid.this.spend(COST_SLAM)) {
                    start(STATE_SLAM_WINDUP, SoundEvents.BEACON_ACTIVATE, 0.7F);
                    return;
                } else if (distance >= 4.0 && distance < 10.0 && AxeAndroid.this.onGround()
                        && !AxeAndroid.this.floating() && AxeAndroid.this.spend(COST_LEAP)) {
                    start(STATE_LEAP_WINDUP, SoundEvents.BEACON_POWER_SELECT, 0.6F);
                    return;
                } else {
                    this.nextMove = 20;
                }
            }
            // 密着の間合い内で硬直が明けていれば雑振りで追撃する
            if (AxeAndroid.this.active() && distance < LEAP_RADIUS && this.chopCooldown <= 0 && sighted
                    && AxeAndroid.this.spend(COST_CHOP)) {
                start(STATE_CHOP, SoundEvents.PLAYER_ATTACK_WEAK, 0.8F);
            }
        }

        private void start(int state, SoundEvent wind, float pitch) {
            // active() is checked again, so a move is never set on an inactive android.
            if (AxeAndroid.this.active()) {
                AxeAndroid.this.setState(state);
                AxeAndroid.this.playSound(wind, 0.9F, pitch);
            }
        }
    }
}
