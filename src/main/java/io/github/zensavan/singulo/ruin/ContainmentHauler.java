/*
 * Drives a boss entity through a tick-counted state machine. customServerAiStep advances
 * stateTicks, ages the ring and field lists, then calls one handler for the current synced state,
 * and each handler returns to STATE_IDLE through setState, which also zeroes the counter. In idle,
 * approach starts a clamp at close range, or, when moveCooldown runs out, chooseMove starts a ram,
 * a stomp ring or a set of slowing fields. Rings and fields live in lists the entity owns and keep
 * acting in every state until they expire or the entity dies. Clients receive only the state
 * number and rebuild the elapsed time locally for animation.
 */
package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.compat.ValueIoCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Containment Haulerの状態機械。
 * <p>地表から0.5ブロックの高さに出現する。{@link RuinBoss}直属のボス。</p>
 * <ul>
 *   <li>{@code STATE_IDLE}: ターゲットへ歩み寄る。近接距離ではクランプ{@code STATE_CLAMP}、
 *       それ以外は突進・衝撃波環・封じ込め力場から次の手を抽選する。
 *       封じ込め力場はプレイヤー足元とその左右へ低速地帯を設置し、乗った対象を鈍足にする。</li>
 *   <li>{@code STATE_RAM_WINDUP}: プレイヤーへ向きを合わせ、前方線を赤い点で予告する
 *       (RAM_AIM_TICKSまでは向きを追従)。激昂中の連鎖では予告を短縮する({@link #chained})。</li>
 *   <li>{@code STATE_RAM}: 予告方向へ直進し、触れた生存体にRAM_DAMAGE+弾き飛ばし。
 *       壁にぶつかればSTATE_STUNNEDで停止。1体1回(ramHit)。
 *       激昂中は突進終了時に次の突進へ1回だけ連鎖する。</li>
 *   <li>{@code STATE_STUNNED}: 衝突後の停止STUN_TICKS。この間の被ダメージは1.5倍。</li>
 *   <li>{@code STATE_STOMP_WINDUP}: 溜めSTOMP_WINDUP。終端で衝撃波環を生成。</li>
 *   <li>{@code STATE_CLAMP}: 挟み込み(溜めCLAMP_WINDUP、後隙40)。近接の重攻撃。</li>
 * </ul>
 */
public class ContainmentHauler extends RuinBoss {

    /**
     * The state number is the only Hauler value synced to clients; stateTicks, the cooldowns and
     * the ring and field lists stay on the server.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(ContainmentHauler.class, EntityDataSerializers.INT);

    /** 自律の大枠状態。 */
    public static final int STATE_IDLE = 0;
    /**
     * Values 0 to 5 are dispatched in customServerAiStep; any other value falls into the idle
     * branch there.
     */
    public static final int STATE_RAM_WINDUP = 1;
    public static final int STATE_RAM = 2;
    public static final int STATE_STUNNED = 3;
    /** 衝撃波環の溜め→終端で環を生成。 */
    public static final int STATE_STOMP_WINDUP = 4;
    /** クランプの溜め→終端で挟み込み。 */
    public static final int STATE_CLAMP = 5;

    /** 高難度の基礎HP。 */
    public static final float HEALTH = 340f;
    /** 通常難度の基礎HP。 */
    public static final float HEALTH_NORMAL = 280f;

    /**
     * Handed to the base class through arenaRadius, emergeDuration and deathDuration.
     */
    public static final int ARENA = 14;
    public static final int EMERGE_TICKS = 60;
    public static final int DEATH_TICKS = 40;

    /** 突進ダメージ。 */
    public static final float RAM_DAMAGE = 11f;
    /** 衝撃波環ダメージ。 */
    public static final float STOMP_DAMAGE = 8f;
    /** クランプダメージ。 */
    public static final float CLAMP_DAMAGE = 9f;
    /** 突進の予告。 */
    public static final int RAM_WINDUP = 30;
    /** 連鎖突進の予告。 */
    public static final int RAM_CHAIN_WINDUP = 16;
    /** 突進の持続。 */
    public static final int RAM_TICKS = 26;
    /** 衝突後の停止時間。 */
    public static final int STUN_TICKS = 60;
    /** 突進速度。 */
    public static final double RAM_SPEED = 0.8;
    /** 停止中の被ダメージ倍率。 */
    public static final float STUNNED_DAMAGE = 1.5f;

    /** 衝撃波環の溜め。 */
    public static final int STOMP_WINDUP = 20;
    /**
     * A ring grows RING_SPEED per tick from radius 1.0 and is dropped at RING_RADIUS, so it lives
     * about 19 ticks: (11 - 1) / 0.55 ≈ 18.2, rounded up.
     */
    public static final double RING_SPEED = 0.55;
    public static final double RING_RADIUS = 11.0;
    /** 環の当たり判定幅(半径からの距離)。 */
    public static final double RING_WIDTH = 0.7;
    /**
     * Fields last FIELD_TICKS and slow within FIELD_RADIUS horizontally; CLAMP_REACH starts a
     * clamp, and the hit itself allows CLAMP_REACH + 0.4.
     */
    public static final int FIELD_TICKS = 120;
    public static final double FIELD_RADIUS = 2.0;
    public static final int CLAMP_WINDUP = 10;
    public static final double CLAMP_REACH = 3.4;

    /** グロウ色(glowColor()と同じシアン)。 */
    static final int GLOW_COLOR = 0x78DCFF;

    /** Hauler固有状態。 */
    private int moveCooldown = 40;
    /**
     * Server-only counter, incremented once per AI step and zeroed by setState; each handler
     * compares it against its windup or duration constant.
     */
    private int stateTicks;
    /** クライアント側のステート経過。 */
    private int clientState = -1;
    /**
     * Client ticks since STATE last changed; clientState starts at -1, so the first client tick
     * always resets this to 0.
     */
    private int clientStateTicks;
    /** クランプの再使用待ち。 */
    private int clampCooldown;
    /** 直前に選んだ手(連続で同じ手を避ける)。 */
    private int lastMove = -1;
    /** 連鎖突進中フラグ(連鎖は1回まで)。 */
    private boolean chained;
    /** 突進方向(水平・単位)。 */
    private Vec3 ramDir = Vec3.ZERO;

    /** 突進で既に弾いた対象。 */
    private final Set<UUID> ramHit = new HashSet<>();

    // --- 設置物 ---
    private final List<Ring> rings = new ArrayList<>();
    /**
     * Active fields; chooseMove offers a new field drop only while this list is empty.
     */
    private final List<Field> fields = new ArrayList<>();

    public ContainmentHauler(EntityType<? extends ContainmentHauler> type, Level level) {
        super(type, level, BossEvent.BossBarColor.BLUE);
        this.xpReward = 300;
        // サーバー側で難度に応じたHPを設定
        if (!level.isClientSide()) {
            // MAX_HEALTH is registered as 340, and here the server replaces it with health(),
            // which uses 280 as the base on normal difficulty.
            setEffectiveHealth(health());
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Knockback resistance 1.0 and isPushable returning false keep hits and collisions from
        // shoving the boss. ATTACK_DAMAGE mirrors CLAMP_DAMAGE, but doHurtTarget returns false and
        // the clamp computes its own amount.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ATTACK_DAMAGE, CLAMP_DAMAGE)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** 難度に応じた開幕HP。 */
    public static float health() {
        // Uses 340 in hard mode and 280 otherwise, then passes that base through
        // BossScaling.baseHealth.
        return (float) BossScaling.baseHealth(BossScaling.hardMode() ? HEALTH : HEALTH_NORMAL);
    }

    // --- Hauler固有ステートの同期 ---

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, STATE_IDLE);
    }

    @Override
    protected void registerGoals() {
        // No movement goals are registered, because walking and attacks come from
        // customServerAiStep. These two goals only set getTarget, and whoever last hurt the boss
        // wins over the nearest player.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    public int state() {
        return entityData.get(STATE);
    }

    private void setState(int s) {
        entityData.set(STATE, s);
        // Every state change goes through here so the counter restarts at 0; startRam relies on
        // this and overwrites stateTicks right after.
        stateTicks = 0;
    }

    /** ステートに入ってからの経過(クライアントではpartialTickで補間)。 */
    public float stateTime(float partialTick) {
        // Adding partialTick on the client smooths animation between ticks: 5 ticks into a state
        // at partialTick 0.5 gives 5.5. The server returns whole ticks.
        return level().isClientSide() ? clientStateTicks + partialTick : stateTicks;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            int s = state();
            // Only the state number is synced, so a change seen here is the client's signal to
            // restart its own count.
            if (s != clientState) {
                clientState = s;
                clientStateTicks = 0;
            } else {
                clientStateTicks++;
            }
        }
    }

    /** 現在の環/力場の数。 */
    public int rings() {
        return rings.size();
    }

    public int fields() {
        return fields.size();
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
        return 0.5;
    }

    @Override
    public int arenaRadius() {
        return ARENA;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** 通常難度ではダメージ0.8倍。 */
    float damageFactor() {
        // Applied to every hit amount: on normal difficulty a ram deals 11 × 0.8 = 8.8.
        return BossScaling.hardMode() ? 1.0f : 0.8f;
    }

    /** 激昂(HPが最大HP×enrageFraction未満)。 */
    private boolean enraged() {
        // Evaluated fresh on each call, so health rising back above the threshold stops the chain
        // ram and the second ring layer.
        return getHealth() < getMaxHealth() * enrageFraction();
    }

    // --- 出現/死亡演出 ---

    @Override
    protected void onEmergeTick(ServerLevel level, int emergeTick) {
        if (emergeTick == 1) {
            playSound(SoundEvents.PISTON_EXTEND, 2.0f, 0.5f);
        }
        if (emergeTick % 12 == 0) {
            // Pitch rises with progress: 0.6 at tick 12 and 1.0 at tick 60 (EMERGE_TICKS).
            playSound(SoundEvents.NETHERITE_BLOCK_PLACE, 1.6f, 0.5f + emergeTick / 120.0f);
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.1, getZ(), 6, 1.0, 0.05, 1.0, 0.02);
        }
        if (emergeTick % 4 == 0) {
            level.sendParticles(new DustParticleOptions(ARGB.colorFromFloat(1, glowColor().x(), glowColor().y(), glowColor().z()), 1.0f),
                    getX(), getY() + 1.6, getZ(), 3, 0.3, 0.3, 0.3, 0.0);
        }
    }

    @Override
    protected void onEmerged(ServerLevel level) {
        playSound(SoundEvents.BEACON_ACTIVATE, 2.0f, 0.6f);
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.1, getZ(), 20, 1.4, 0.05, 1.4, 0.05);
    }

    private static Vector3f glowColor() { return new Vector3f(0.47058824f, 0.8627451f, 1.0f);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);

        // Counting happens before dispatch, so a handler sees 1 on the first tick after setState.
        stateTicks++;
        if (clampCooldown > 0) {
            clampCooldown--;
        }

        // 環と力場は状態に関係なく毎tick進める。
        tickRings(level);
        // Running these before the state switch keeps rings expanding and fields slowing while the
        // boss is stunned, winding up or without a target.
        tickFields(level);

        LivingEntity target = getTarget();
        switch (state()) {
            case STATE_RAM_WINDUP -> tickRamWindup(level, target);
            case STATE_RAM -> tickRam(level);
            case STATE_STUNNED -> tickStunned(level);
            case STATE_STOMP_WINDUP -> tickStompWindup(level);
            case STATE_CLAMP -> tickClamp(level, target);
            default -> {
                if (target != null && target.isAlive()) {
                    approach(level, target);
                } else {
                    // With no living target the boss only stops. moveCooldown does not count down
                    // here, so no move starts.
                    getNavigation().stop();
                }
            }
        }
    }

    private void approach(ServerLevel level, LivingEntity target) {
        getLookControl().setLookAt(target, 20.0f, 20.0f);

        double d = horizontalDistance(target);
        // クランプの間合いかつ後隙明けならクランプ。
        if (d < CLAMP_REACH && clampCooldown <= 0) {
            startClamp();
            return;
        }

        // Within 3 blocks the boss halts and waits for the clamp cooldown or the next move.
        // Between 3.0 and 3.4 with the clamp cooling down it keeps walking in.
        if (d > 3.0) {
            getNavigation().moveTo(target, 1.0);
        } else {
            getNavigation().stop();
        }

        // moveCooldown drops only on idle ticks with a living target; each start method sets it
        // again through pace.
        if (--moveCooldown <= 0) {
            chooseMove(level, target, d);
        }
    }

    private double horizontalDistance(Entity target) {
        return Math.sqrt(Mth.square(target.getX() - getX()) + Mth.square(target.getZ() - getZ()));
    }

    /**
     * 次の一手の抽選(0=突進、1=衝撃波環、2=封じ込め力場)。
     * 突進は距離4以上でのみ候補になり、力場は設置中の力場が無い時のみ候補になる。
     * 直前と別の手が残るなら直前の手は除く。
     */
    private void chooseMove(ServerLevel level, LivingEntity target, double distance) {
        // Stomp (1) is always a candidate. Ram (0) is added twice, so from distance 4 it has
        // double weight.
        List<Integer> pool = new ArrayList<>(List.of(1));
        if (distance >= 4) {
            pool.add(0);
            pool.add(0);
        }
        if (fields.isEmpty()) {
            pool.add(2);
        }
        // With distance 5, no fields and lastMove 0, the pool [1, 0, 0, 2] loses both 0s, leaving
        // stomp and fields at even odds. At distance 2 with a field active and lastMove 1, the
        // pool is just [1], so the stomp repeats.
        if (pool.stream().anyMatch(p -> p != lastMove)) {
            pool.removeIf(p -> p == lastMove);
        }

        int pick = pool.get(random.nextInt(pool.size()));
        // Recorded before the move starts; a chained ram started from tickRam does not change it.
        lastMove = pick;
        switch (pick) {
            case 0 -> startRam(target, false);
            case 1 -> startStomp();
            default -> dropFields(level, target);
        }
    }

    // --- 突進 ---

    /** 予告中に向きを追従するtick数。 */
    static final int RAM_AIM_TICKS = 20;

    public void startRam(LivingEntity target, boolean chain) {
        // Every non-chain start clears the flag, which lets a later enraged ram chain again.
        chained = chain;
        moveCooldown = pace(50);
        getNavigation().stop();
        ramDir = flatDirection(target.position().subtract(position()));
        setState(STATE_RAM_WINDUP);
        // setState just zeroed stateTicks. A chain pre-advances it by 30 - 16 = 14, so RAM_WINDUP
        // is reached after 16 ticks, and only ticks 15 to 19 still track the target.
        if (chain) {
            // 連鎖時は予告をRAM_CHAIN_WINDUPに短縮
            stateTicks = RAM_WINDUP - RAM_CHAIN_WINDUP;
        }
        playSound(SoundEvents.RAVAGER_ROAR, 1.4f, 0.6f);
    }

    private static Vec3 flatDirection(Vec3 v) {
        Vec3 flat = new Vec3(v.x, 0, v.z);
        // Below 0.0001 squared length the boss and target share a column and normalizing has no
        // useful direction, so +Z is used.
        return flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    private void tickRamWindup(ServerLevel level, @Nullable LivingEntity target) {
        getNavigation().stop();
        // Horizontal velocity keeps 30% each tick and vertical motion stays untouched, so the boss
        // settles but can still fall.
        setDeltaMovement(getDeltaMovement().multiply(0.3, 1.0, 0.3));
        // 序盤だけ向きを追従。
        if (target != null && target.isAlive() && stateTicks < RAM_AIM_TICKS) {
            ramDir = flatDirection(target.position().subtract(position()));
        }
        faceAlong(ramDir);

        // 予告線(前方2〜16ブロック)。
        if (stateTicks % 2 == 0) {
            DustParticleOptions guide = new DustParticleOptions(0xFFFF4033, 1.4f);
            // Eight points at 2, 4, … 16 blocks along ramDir are drawn every other tick; they
            // follow ramDir, so they stop turning once aiming ends.
            for (int i = 2; i <= 16; i += 2) {
                Vec3 gp = position().add(ramDir.scale(i));
                level.sendParticles(guide, gp.x, getY() + 0.15, gp.z, 1, 0.15, 0.0, 0.15, 0.0);
            }
        }

        if (stateTicks >= RAM_WINDUP) {
            // The charge uses ramDir as last aimed, frozen since tick 19.
            charge(ramDir);
        }
    }

    public void charge(Vec3 dir) {
        // Normalized again because callers may pass any vector. ramHit is cleared so each entity
        // can be struck once per charge, chained charges included.
        ramDir = flatDirection(dir);
        ramHit.clear();
        faceAlong(ramDir);
        setState(STATE_RAM);
        playSound(SoundEvents.RAVAGER_STEP, 2.0f, 0.6f);
    }

    private void faceAlong(Vec3 dir) {
        // Converts a horizontal vector to yaw: (0, 0, 1) gives atan2(1, 0) = 90°, minus 90 = 0,
        // facing +Z; (1, 0, 0) gives -90.
        float yRot = (float) (Mth.atan2(dir.z, dir.x) * (180f / (float) Math.PI)) - 90f;
        setYRot(yRot);
        yBodyRot = yRot;
        yHeadRot = yRot;
    }

    private void tickRam(ServerLevel level) {
        getNavigation().stop();

        // 開始2tick以降の壁衝突でクラッシュ。
        if (stateTicks > 2 && horizontalCollision) {
            // Reached only after tick 2, so a charge that begins touching a wall is not stunned at
            // once; after that any horizontal collision ends it.
            crash(level);
            return;
        }

        faceAlong(ramDir);
        // Speed is reset every tick while vertical motion is kept; an unblocked 26-tick ram at 0.8
        // covers about 20.8 blocks.
        setDeltaMovement(ramDir.x * RAM_SPEED, getDeltaMovement().y, ramDir.z * RAM_SPEED);

        if (stateTicks % 2 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.1, getZ(), 2, 0.6, 0.05, 0.6, 0.01);
        }

        // The search box is the hitbox grown 0.4 on every side. Guards, dead entities and anything
        // already in ramHit are skipped.
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(0.4),
                e -> e != this && e.isAlive() && !RuinGuards.isGuard(e) && !ramHit.contains(e.getUUID()))) {
            // The UUID is stored before damage, so a target whose hurt is refused is not tried
            // again during this charge.
            ramHit.add(hit.getUUID());
            if (hurtWith("ram", hit, damageSources().mobAttack(this), RAM_DAMAGE * damageFactor())) {
                // The push of 1.4 along ramDir and 0.5 upward happens only when damage landed;
                // hurtMarked makes the server send the new velocity to clients.
                hit.push(ramDir.x * 1.4, 0.5, ramDir.z * 1.4);
                hit.hurtMarked = true;
                playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.6f, 0.6f);
            }
        }

        if (stateTicks >= RAM_TICKS) {
            setDeltaMovement(Vec3.ZERO);
            LivingEntity target = getTarget();
            // 激昂中は1回だけ次の突進へ連鎖。
            if (enraged() && !chained && target != null && target.isAlive()) {
                // chained is now true, so this second ram ends in idle or a crash, capping one
                // pick at two rams.
                startRam(target, true);
            } else {
                setState(STATE_IDLE);
                moveCooldown = pace(30);
            }
        }
    }

    /** 壁へ衝突=停止状態へ。 */
    private void crash(ServerLevel level) {
        setDeltaMovement(Vec3.ZERO);
        // Effects are placed 1.2 blocks ahead along ramDir, in front of the boss rather than at
        // its center.
        Vec3 p = position().add(ramDir.scale(1.2));
        level.sendParticles(ParticleTypes.EXPLOSION, p.x, getY() + 0.8, p.z, 2, 0.3, 0.3, 0.3, 0.0);
        level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, getSoundSource(), 2.0f, 0.5f);
        playSound(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 1.6f, 0.6f);
        // Stunning also ends any chain, since tickStunned returns to idle.
        setState(STATE_STUNNED);
    }

    private void tickStunned(ServerLevel level) {
        getNavigation().stop();
        // Horizontal velocity is zeroed each tick while vertical motion is kept, so the boss stays
        // put but can fall.
        setDeltaMovement(getDeltaMovement().multiply(0.0, 1.0, 0.0));

        if (stateTicks % 5 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.7, getZ(), 5, 0.4, 0.3, 0.4, 0.15);
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 1.5, getZ(), 3, 0.5, 0.2, 0.5, 0.01);
        }

        if (stateTicks >= STUN_TICKS) {
            playSound(SoundEvents.PISTON_CONTRACT, 1.6f, 0.6f);
            setState(STATE_IDLE);
            // The stun ends with a pace(20) delay before the next pick, shorter than the pace(30)
            // after an ordinary ram.
            moveCooldown = pace(20);
        }
    }

    /** 停止中は被ダメージ1.5倍。 */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (state() == STATE_STUNNED) {
            // Scaling happens before the base class sees the amount, so 10 damage taken while
            // stunned arrives as 15.
            amount *= STUNNED_DAMAGE;
        }
        return super.hurtServer(level, source, amount);
    }

    // --- 衝撃波環 ---

    public void startStomp() {
        // Set at the start, but counted down only after the return to idle.
        moveCooldown = pace(55);
        getNavigation().stop();
        setState(STATE_STOMP_WINDUP);
        playSound(SoundEvents.PISTON_EXTEND, 1.6f, 0.4f);
    }

    private void tickStompWindup(ServerLevel level) {
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0.0, 1.0, 0.0));

        if (stateTicks >= STOMP_WINDUP) {
            // The ring is made on the tick stateTicks reaches STOMP_WINDUP, and idle resumes in
            // that same tick.
            stomp(level);
            setState(STATE_IDLE);
        }
    }

    /** 足元に環を生成。 */
    private void stomp(ServerLevel level) {
        // position() is captured once, so the ring keeps expanding from this point while the boss
        // moves on.
        rings.add(new Ring(position()));
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                getSoundSource(), 1.4f, 0.6f);
        level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.2, getZ(), 3, 1.0, 0.1, 1.0, 0.0);
    }

    private void tickRings(ServerLevel level) {
        // 激昂中、唯一の環が半径6.5付近(1ステップ幅内)を通過した時に同じ中心から2層目を追加。
        if (rings.size() == 1 && enraged() && !rings.getFirst().layer && rings.getFirst().radius >= 6.5
                && rings.getFirst().radius < 7.050000000000001) {
            // The radius checked is last tick's. The window 6.5 to 7.05 is one RING_SPEED wide, so
            // a growing ring sits in it for one step. The single-ring test and the layer flag
            // allow only one extra ring, because once the first ring expires the survivor is the
            // layered one.
            Ring second = new Ring(rings.getFirst().center);
            second.layer = true;
            rings.add(second);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 0.7f);
        }

        rings.removeIf(ring -> {
            ring.radius += RING_SPEED;

            // 環の輪郭描画。
            int count = (int) (ring.radius * 5);
            for (int i = 0; i < count; i++) {
                double a = Math.PI * 2 * i / count;
                level.sendParticles(ParticleTypes.CLOUD,
                        ring.center.x + Math.cos(a) * ring.radius, ring.center.y + 0.15,
                        ring.center.z + Math.sin(a) * ring.radius, 1, 0.0, 0.0, 0.0, 0.0);
            }

            // 接地した帯内の標的に1回ずつ当てる(ジャンプ中は当たらない)。
            AABB scan = new AABB(ring.center, ring.center).inflate(ring.radius + 1.0, 1.5, ring.radius + 1.0);
            // The box reaches radius + 1 horizontally and 1.5 vertically, and the exact horizontal
            // distance then decides. Only grounded entities count, so jumping over the band avoids
            // it.
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, scan,
                    e -> e != this && e.isAlive() && e.onGround()
                            && !RuinGuards.isGuard(e) && !ring.hit.contains(e.getUUID()))) {
                double dist = Math.sqrt(Mth.square(t.getX() - ring.center.x)
                        + Mth.square(t.getZ() - ring.center.z));
                // At radius 5.0 the band covers 4.3 to 5.7 blocks. A target at 6.0 is missed now
                // but hit next tick at radius 5.55, because a band 1.4 wide moving 0.55 per tick
                // cannot skip a standing target.
                if (Math.abs(dist - ring.radius) <= RING_WIDTH) {
                    // Stored only inside the band, so each ring hurts a target at most once; a
                    // layer ring has its own set and can hit it again.
                    ring.hit.add(t.getUUID());
                    if (hurtWith("stomp", t, damageSources().mobAttack(this), STOMP_DAMAGE * damageFactor())) {
                        t.push(0.0, 0.55, 0.0); // 打ち上げ
                        t.hurtMarked = true;
                    }
                }
            }

            // Radius grows before drawing and hitting, so the tick that first reaches RING_RADIUS
            // still strikes before removal.
            return ring.radius >= RING_RADIUS;
        });
    }

    // --- 封じ込め力場 ---

    /** 標的の位置と、その左右3.5ブロックに力場を3つ設置。 */
    public void dropFields(ServerLevel level, LivingEntity target) {
        moveCooldown = pace(40);
        Vec3 base = target.position();
        // The boss-to-target direction turned a quarter circle about Y: boss at the origin and
        // target at (0, 0, 10) give (1, 0, 0), so fields land at (0, 0, 10), (3.5, 0, 10) and
        // (-3.5, 0, 10).
        Vec3 perp = flatDirection(base.subtract(position())).yRot((float) (Math.PI / 2)).scale(3.5);
        for (Vec3 drop : List.of(base, base.add(perp), base.subtract(perp))) {
            // Three fields are added whatever the list holds; chooseMove alone keeps this to one
            // batch at a time.
            fields.add(new Field(drop));
        }
        playSound(SoundEvents.BEACON_POWER_SELECT, 1.6f, 0.6f);
    }

    private void tickFields(ServerLevel level) {
        fields.removeIf(field -> {
            // Decrementing first means a fresh field pulses at 116, 112, … 4 and 0, 30 pulses in
            // all, the last on its removal tick.
            field.ticks--;

            if (field.ticks % 4 == 0) {
                DustParticleOptions dot = new DustParticleOptions(
                        ARGB.colorFromFloat(1, glowColor().x(), glowColor().y(), glowColor().z()), 1.0f);
                for (int i = 0; i < 12; i++) {
                    // field.ticks * 0.05 shifts the angle each pulse, so the 12 dots turn slowly.
                    double a = Math.PI * 2 * i / 12 + field.ticks * 0.05;
                    level.sendParticles(dot,
                            field.center.x + Math.cos(a) * FIELD_RADIUS, field.center.y + 0.1,
                            field.center.z + Math.sin(a) * FIELD_RADIUS, 1, 0.0, 0.0, 0.0, 0.0);
                }
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        field.center.x, field.center.y + 0.3, field.center.z, 2, 0.8, 0.1, 0.8, 0.0);

                // 範囲内の対象へ4tickごとに鈍足を付け直す。
                AABB zone = new AABB(field.center, field.center).inflate(FIELD_RADIUS, 1.5, FIELD_RADIUS);
                // The box is ±2 horizontally and ±1.5 vertically; the distance test uses the
                // entity's own Y, making the area a horizontal circle within that height.
                for (LivingEntity inside : level.getEntitiesOfClass(LivingEntity.class, zone,
                        e -> e.isAlive() && !RuinGuards.isGuard(e)
                                && e.distanceToSqr(field.center.x, e.getY(), field.center.z) <= FIELD_RADIUS * FIELD_RADIUS)) {
                    // Slowness lasts 10 ticks at amplifier 2 and is renewed every 4 ticks, so it
                    // holds while inside and fades within 10 ticks after leaving. The flags hide
                    // particles but show the icon.
                    inside.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                            10, 2, false, false, true), this);
                }
            }

            return field.ticks <= 0;
        });
    }

    // --- クランプ(近接重攻撃) ---

    private void startClamp() {
        // The 40 ticks also run during the 10-tick windup, leaving about 30 idle ticks before the
        // next clamp.
        clampCooldown = 40;
        getNavigation().stop();
        setState(STATE_CLAMP);
        playSound(SoundEvents.IRON_DOOR_OPEN, 1.4f, 0.6f);
    }

    private void tickClamp(ServerLevel level, @Nullable LivingEntity target) {
        getNavigation().stop();
        if (target != null) {
            // Turns faster here (30) than in approach (20) to stay on the target during the
            // windup.
            getLookControl().setLookAt(target, 30.0f, 30.0f);
        }

        if (stateTicks >= CLAMP_WINDUP) {
            // On the tick stateTicks reaches CLAMP_WINDUP, the target must be alive and within 3.8
            // blocks horizontally. Hit or miss, the clamp then returns to idle, and moveCooldown
            // is left as it was.
            if (target != null && target.isAlive() && horizontalDistance(target) <= CLAMP_REACH + 0.4
                    && hurtWith("clamp", target, damageSources().mobAttack(this), CLAMP_DAMAGE * damageFactor())) {
                // 押し返す。
                Vec3 back = flatDirection(target.position().subtract(position()));
                // The push is 0.6 directly away from the boss, plus 0.25 upward.
                target.push(back.x * 0.6, 0.25, back.z * 0.6);
                target.hurtMarked = true;
            }
            playSound(SoundEvents.IRON_DOOR_CLOSE, 1.6f, 0.5f);
            setState(STATE_IDLE);
        }
    }

    /**
     * With vanilla melee off, this class deals damage only through hurtWith in ram, stomp and
     * clamp.
     */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return false; // 通常の近接攻撃は行わない
    }

    @Override
    public void die(DamageSource cause) {
        super.die(cause);
        // Pending rings and fields are dropped so none keeps hurting or slowing after death.
        rings.clear();
        fields.clear();
        if (level() instanceof ServerLevel relayLevel) {
            // Death reports true for home(); onAbandoned reports false for the same position.
            RuinRelayBlockEntity.notifyGuard(relayLevel, home(), true);
        }
    }

    @Override
    protected void onAbandoned(ServerLevel level) {
        super.onAbandoned(level);
        RuinRelayBlockEntity.notifyGuard(level, home(), false);
    }

    @Override
    protected void onDeathTick(ServerLevel level, int deathTick) {
        // Explosions fire on death ticks 1, 9, 17 and so on, up to 0.75 blocks off-center.
        if (deathTick % 8 == 1) {
            level.sendParticles(ParticleTypes.EXPLOSION,
                    getX() + (random.nextDouble() - 0.5) * 1.5, getY() + 1.0,
                    getZ() + (random.nextDouble() - 0.5) * 1.5, 1, 0.0, 0.0, 0.0, 0.0);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.2f);
        }
        level.sendParticles(new DustParticleOptions(
                ARGB.colorFromFloat(1, glowColor().x(), glowColor().y(), glowColor().z()), 1.2f),
                getX(), getY() + 1.6, getZ(), 3, 0.4, 0.4, 0.4, 0.0);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // This class writes only clamp_cooldown; state, stateTicks, rings and fields are not
        // written here.
        ValueIoCompat.write(output, (tag, provider) -> saveEncounter(tag));
    }

    private void saveEncounter(CompoundTag tag) { tag.putInt("clamp_cooldown", clampCooldown); }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key reads as 0, so the clamp is ready at once.
        clampCooldown = ValueIoCompat.read(input).getIntOr("clamp_cooldown", 0);
    }

    /**
     * 衝撃波環。中心から広がり、帯に触れた接地中の対象に1回ずつ当たる。
     */
    private static final class Ring {
        /**
         * The center is fixed at creation; radius starts at 1.0 and grows in tickRings.
         */
        final Vec3 center;
        double radius = 1.0;
        /** 激昂で追加された2層目(これ以上は追加しない)。 */
        boolean layer;
        /**
         * Each ring keeps its own hit set, so an entity hit by one ring can still be hit by
         * another.
         */
        final Set<UUID> hit = new HashSet<>();

        Ring(Vec3 center) {
            this.center = center;
        }
    }

    /** 封じ込め力場。FIELD_TICKSの間、範囲内の対象を鈍足にする。 */
    private static final class Field {
        final Vec3 center;
        /**
         * Counted down by tickFields; the field is removed on the tick this reaches 0.
         */
        int ticks = FIELD_TICKS;

        Field(Vec3 center) {
            this.center = center;
        }
    }
}
