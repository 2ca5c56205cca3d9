package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * The shared body of the ruin bosses: an emerge timeline, a death timeline, a boss bar, an arena
 * around a home block, party scaling of health, pace and rewards, per-player hit windows and the
 * awakened variant. Subclasses only write their moves and the hooks of the two timelines.
 * <p>Health above the float range of the max-health attribute is kept as an effective health:
 * the attribute holds at most {@link #HEALTH_CAP} and incoming damage is scaled by the ratio, so
 * a boss with 10 000 000 effective health still loses its bar in proportion.</p>
 */
public abstract class RuinBoss extends Monster {
    /** Largest value the max-health attribute takes; more health is expressed by scaling damage. */
    public static final double HEALTH_CAP = 1024.0;
    /** Challenger checks run this often (ticks). */
    static final int CHECK_INTERVAL = 20;

    private static final EntityDataAccessor<Integer> EMERGE =
            SynchedEntityData.defineId(RuinBoss.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> AWAKENED =
            SynchedEntityData.defineId(RuinBoss.class, EntityDataSerializers.BOOLEAN);

    /** The block that summoned the boss (guardian core, seal console, relay); its arena centre. */
    protected @Nullable BlockPos home;
    /** The bar shown to the players that see the boss. */
    protected final ServerBossEvent bossBar;

    private final HurtWindows windows = new HurtWindows();
    /** Health for one player before party and awakened scaling. */
    private double effectiveHealth;
    private int participants = 1;
    /** Party size fixed when the fight started; 0 until locked. */
    private int rewardParticipants;
    private int emptyChecks;
    private boolean minion;
    private @Nullable Component barBase;
    private @Nullable String combatAttack;

    protected RuinBoss(EntityType<? extends RuinBoss> type, Level level, BossEvent.BossBarColor color) {
        super(type, level);
        this.bossBar = new ServerBossEvent(type.getDescription(), color, BossEvent.BossBarOverlay.PROGRESS);
        this.effectiveHealth = getMaxHealth();
        setPersistenceRequired();
    }

    /** A boss fights back at whoever hurts it and hunts the players near it. */
    @Override
    protected void registerGoals() {
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(EMERGE, 0);
        builder.define(AWAKENED, false);
    }

    // ── Hooks ────────────────────────────────────────────────────────────────

    /** Length of the emerge timeline in ticks. */
    public int emergeDuration() {
        return 60;
    }

    /** Length of the death timeline in ticks. */
    public int deathDuration() {
        return 40;
    }

    /** Height above the arena floor at which the boss appears. */
    public double spawnHeight() {
        return 0.0;
    }

    /** Radius around home within which players take part in the fight. */
    public int arenaRadius() {
        return 16;
    }

    /** Called on each emerge tick, counting from 1. */
    protected void onEmergeTick(ServerLevel level, int tick) {
    }

    /** Called once the emerge timeline ends and the fight starts. */
    protected void onEmerged(ServerLevel level) {
    }

    /** Called on each death tick, counting from 1. */
    protected void onDeathTick(ServerLevel level, int tick) {
    }

    /** Called when nobody has challenged the boss for long enough; the boss is then removed. */
    protected void onAbandoned(ServerLevel level) {
    }

    /** Bar colour of the awakened variant. */
    protected BossEvent.BossBarColor awakenedColor() {
        return BossEvent.BossBarColor.RED;
    }

    /** Extra stacks ({item path, count}) an awakened boss drops once per loot roll. */
    protected String[][] awakenedRewards() {
        return new String[0][];
    }

    /** A chance drop of the awakened variant, rolled once per kill. */
    protected void dropAwakenedBonus(ServerLevel level) {
    }

    /** Checks with nobody in the arena before the fight is abandoned: a grace of three minutes. */
    protected int resetChecks() {
        return 3 * 60 * 20 / CHECK_INTERVAL;
    }

    /** Challengers taking part in the fight now. */
    protected int countChallengers(ServerLevel level) {
        return rewardPlayers(level).size();
    }

    // ── Health ───────────────────────────────────────────────────────────────

    /** Sets the one-player health and refills the boss to its scaled maximum. */
    public void setEffectiveHealth(double health) {
        this.effectiveHealth = health;
        applyMaxHealth();
        setHealth(getMaxHealth());
    }

    /** Health the boss really has at full: one-player health scaled by party and awakening. */
    public double effectiveMaxHealth() {
        return effectiveHealth * BossScaling.healthFactor(participants)
                * (awakened() ? awakenedHealthMultiplier() : 1D);
    }

    /** Health multiplier of the awakened variant. */
    public static double awakenedHealthMultiplier() {
        return ServerConfig.SPEC.isLoaded() ? ServerConfig.AWAKENED_GUARDIAN_HEALTH_MULTIPLIER.get() : 2.5D;
    }

    /** Damage multiplier of the awakened variant. */
    protected double awakenedDamageMultiplier() {
        return ServerConfig.SPEC.isLoaded() ? ServerConfig.AWAKENED_GUARDIAN_DAMAGE_MULTIPLIER.get() : 1.5D;
    }

    private void applyMaxHealth() {
        var attribute = getAttribute(Attributes.MAX_HEALTH);
        if (attribute != null) attribute.setBaseValue(Math.min(HEALTH_CAP, effectiveMaxHealth()));
    }

    /** Keeps the health fraction while the scaled maximum changes. */
    private void rescale() {
        float fraction = getMaxHealth() > 0 ? getHealth() / getMaxHealth() : 1F;
        applyMaxHealth();
        setHealth(fraction * getMaxHealth());
    }

    /** Below this fraction of its health the boss fights enraged. */
    public float enrageFraction() {
        return 0.5F;
    }

    /**
     * Scales damage to a ruin boss by attribute health over effective health, so a boss whose
     * effective health passes the attribute cap still takes its share.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof RuinBoss boss && !(boss instanceof HorizonWarden)) boss.scaleIncoming(event);
    }

    /** Scales one incoming hit by max health over effective max health. */
    void scaleIncoming(LivingIncomingDamageEvent event) {
        double effective = effectiveMaxHealth();
        if (effective > getMaxHealth()) event.setAmount((float) (event.getAmount() * getMaxHealth() / effective));
    }

    // ── Party ────────────────────────────────────────────────────────────────

    /** Players counted for strength. */
    public int participants() {
        return participants;
    }

    /** Sets the party size, keeping the health fraction and renaming the bar. */
    public void setParticipants(int count) {
        this.participants = Math.max(1, count);
        rescale();
        refreshBarName();
    }

    /** Fixes the reward party at the current party size; later joiners add health, not rewards. */
    public void lockRewardParticipants() {
        this.rewardParticipants = participants;
    }

    /** Players counted for rewards: the locked party, or the current one before the lock. */
    public int rewardParticipants() {
        return rewardParticipants > 0 ? rewardParticipants : participants;
    }

    /** Whether the entity can challenge a boss: a living player in survival or adventure. */
    public static boolean challenger(LivingEntity entity) {
        return entity instanceof Player player && BossLoot.recipient(player) && !ArenaShield.exempt(player);
    }

    /** Challengers within the arena, who share the rewards. */
    public List<Player> rewardPlayers(ServerLevel level) {
        Vec3 center = home == null ? position() : Vec3.atCenterOf(home);
        double radius = arenaRadius() + 2;
        return level.getEntitiesOfClass(Player.class, new net.minecraft.world.phys.AABB(center, center).inflate(radius),
                p -> challenger(p) && p.position().distanceToSqr(center) <= radius * radius);
    }

    /**
     * Counts the challengers; an empty arena for more than resetChecks checks ends the fight,
     * unless the config keeps the boss when its challengers leave.
     */
    private void checkChallengers(ServerLevel level) {
        int count = countChallengers(level);
        if (count > 0) {
            emptyChecks = 0;
            if (count != participants) setParticipants(count);
            return;
        }
        if (++emptyChecks > resetChecks() && PackBalance.value(ServerConfig.WARDEN_RESET_ON_LEAVE)) {
            onAbandoned(level);
            discard();
        }
    }

    /** Pace of a move for the party: a solo gap shortened by the party's pace factor. */
    public int pace(int solo) {
        return Math.max(1, Math.round(solo * BossScaling.paceFactor(participants)));
    }

    // ── Home, emerging and awakening ─────────────────────────────────────────

    /** The arena anchor, or the boss's own block without one. */
    public BlockPos home() {
        return home == null ? blockPosition() : home;
    }

    /** Where a boss anchored at home appears: two blocks above the centre of the home block. */
    public static Vec3 spawnAt(BlockPos home) {
        return Vec3.atCenterOf(home).add(0, 2.0, 0);
    }

    /** Anchors the boss to its arena and starts the emerge timeline. */
    public void awaken(BlockPos home) {
        this.home = home.immutable();
        startEmerging();
    }

    /** Starts the emerge timeline; the boss is untouchable until it ends. */
    public void startEmerging() {
        entityData.set(EMERGE, emergeDuration());
    }

    /** Ends the emerge timeline at once, without its show. */
    public void skipEmerging() {
        entityData.set(EMERGE, 0);
    }

    /** Emerge ticks left; above 0 while emerging. */
    public int emergeTicks() {
        return entityData.get(EMERGE);
    }

    /** Emerge progress from 0 to 1, interpolated for rendering. */
    public float emergeProgress(float partialTick) {
        int duration = emergeDuration();
        if (duration <= 0 || emergeTicks() <= 0) return 1F;
        return Math.clamp(1F - (emergeTicks() - partialTick) / duration, 0F, 1F);
    }

    /** Death progress from 0 to 1, interpolated for rendering. */
    public float deathProgress(float partialTick) {
        if (deathTime <= 0 || deathDuration() <= 0) return 0F;
        return Math.min(1F, (deathTime + partialTick) / deathDuration());
    }

    /** Whether this is the stronger variant summoned with an awakening core. */
    public boolean awakened() {
        return entityData.get(AWAKENED);
    }

    /** Turns the boss into its awakened variant: more health and damage, extra rewards. */
    public void makeAwakened() {
        entityData.set(AWAKENED, true);
        bossBar.setColor(awakenedColor());
        applyMaxHealth();
        setHealth(getMaxHealth());
    }

    /** Marks the boss as a summoned copy that drops no rewards. */
    public void makeMinion() {
        this.minion = true;
    }

    public boolean isMinion() {
        return minion;
    }

    /** The guardian core at home, if the boss was summoned by one. */
    public @Nullable GuardianCoreBlockEntity core(ServerLevel level) {
        return home != null && level.getBlockEntity(home) instanceof GuardianCoreBlockEntity core ? core : null;
    }

    // ── Boss bar ─────────────────────────────────────────────────────────────

    /** Sets the base bar name, which the party size decorates. */
    public void setBarName(Component name) {
        this.barBase = name;
        refreshBarName();
    }

    /** Rewrites the bar name with the current party size. */
    public void refreshBarName() {
        bossBar.setName(BossScaling.barName(barBase != null ? barBase : getDisplayName(), participants));
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    // ── Combat ───────────────────────────────────────────────────────────────

    /**
     * Hits a target with a named attack, scaled by the damage config and the awakened variant.
     * Returns whether the hit landed; the name is what the combat log reports.
     */
    public boolean hurtWith(String attack, LivingEntity target, DamageSource source, float amount) {
        if (!(level() instanceof ServerLevel level) || RuinGuards.isGuard(target)) return false;
        this.combatAttack = attack;
        return target.hurtServer(level, source,
                BossScaling.attack(amount, awakened() ? awakenedDamageMultiplier() : 1D));
    }

    /** The attack being made, for the combat log. */
    public @Nullable String combatAttack() {
        return combatAttack;
    }

    /** The boss's state, for the combat log. */
    public String combatState() {
        String state = isDeadOrDying() ? "dying" : emergeTicks() > 0 ? "emerging" : "fighting";
        return awakened() ? state + " awakened" : state;
    }

    /** Untouchable while emerging; player hits get their own invulnerability window. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (emergeTicks() > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (RuinGuards.friendlyFire(source)) return false;
        return windows.hurt(this, source, amount, (s, a) -> super.hurtServer(level, s, a),
                () -> lastHurt, value -> lastHurt = value);
    }

    /** Ordinary harmful statuses do not take hold of a boss ({@link BossEffects#accepts}). */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return BossEffects.accepts(effect) && super.canBeAffected(effect);
    }

    /** Whether a hit from this source would fall inside an open invulnerability window. */
    boolean withinHurtWindow(DamageSource source) {
        return windows.within(this, source);
    }

    // ── Ticking ──────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        windows.tick();
        super.tick();
        if (level() instanceof ServerLevel level && !isDeadOrDying() && emergeTicks() <= 0) {
            bossBar.setProgress(getHealth() / getMaxHealth());
            if (tickCount % CHECK_INTERVAL == 0) checkChallengers(level);
        }
    }

    /** While emerging only the emerge timeline runs; the moves start after it. */
    @Override
    public void aiStep() {
        int left = emergeTicks();
        if (left <= 0) {
            super.aiStep();
            return;
        }
        if (level() instanceof ServerLevel level) {
            onEmergeTick(level, emergeDuration() - left + 1);
            entityData.set(EMERGE, left - 1);
            if (left == 1) {
                lockRewardParticipants();
                onEmerged(level);
            }
        }
    }

    /** Runs the death timeline, then removes the boss. */
    @Override
    protected void tickDeath() {
        deathTime++;
        if (level() instanceof ServerLevel level) {
            onDeathTick(level, deathTime);
            if (deathTime >= deathDuration() && !isRemoved()) remove(RemovalReason.KILLED);
        }
    }

    // ── Death and rewards ────────────────────────────────────────────────────

    /**
     * Rewards go to the challengers: experience straight to them, and the awakened extras. The
     * guardian core or seal console at home is told of the defeat.
     */
    @Override
    public void die(DamageSource source) {
        boolean first = !dead;
        super.die(source);
        bossBar.setProgress(0F);
        if (first && level() instanceof ServerLevel level && !minion) {
            List<Player> players = rewardPlayers(level);
            BossLoot.experience(level, position(), BossScaling.xp(xpReward, rewardParticipants()), players);
            if (awakened()) dropAwakenedRewards(level);
            // The block that woke the guardian hears of its fall at once, so the vault opens.
            if (home != null && level.getBlockEntity(home) instanceof GuardianCoreBlockEntity core) {
                core.onGuardianDefeated(level);
            } else if (this instanceof HorizonWarden && home != null
                    && level.getBlockEntity(home) instanceof SealConsoleBlockEntity console) {
                console.onWardenDefeated(level);
            }
        }
    }

    /** Experience is handed out by {@link #die} instead of as orbs. */
    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    /** Drops the awakened stacks once per loot roll, then rolls the bonus once. */
    private void dropAwakenedRewards(ServerLevel level) {
        for (int roll = 0; roll < BossScaling.lootRolls(rewardParticipants()); roll++) {
            for (String[] entry : awakenedRewards()) {
                spawnAtLocation(level, new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(entry[0])),
                        Integer.parseInt(entry[1])), 1.0F);
            }
        }
        dropAwakenedBonus(level);
    }

    /** Boss drops never despawn and never merge, so they can always be recovered. */
    @Override
    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        return BossLoot.drop(this, position().add(0, yOffset, 0), stack);
    }

    @Override
    public void remove(RemovalReason reason) {
        bossBar.removeAllPlayers();
        super.remove(reason);
    }

    // ── Saving ───────────────────────────────────────────────────────────────

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putDouble("effective_health", effectiveHealth);
        output.putInt("participants", participants);
        output.putInt("reward_participants", rewardParticipants);
        output.putInt("emerge", emergeTicks());
        output.putBoolean("awakened", awakened());
        output.putBoolean("minion", minion);
        output.storeNullable("home", BlockPos.CODEC, home);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        float health = getHealth();
        effectiveHealth = input.getDoubleOr("effective_health", effectiveHealth);
        participants = Math.max(1, input.getIntOr("participants", 1));
        rewardParticipants = input.getIntOr("reward_participants", 0);
        entityData.set(EMERGE, input.getIntOr("emerge", 0));
        entityData.set(AWAKENED, input.getBooleanOr("awakened", false));
        minion = input.getBooleanOr("minion", false);
        home = input.read("home", BlockPos.CODEC).orElse(null);
        if (awakened()) bossBar.setColor(awakenedColor());
        applyMaxHealth();
        setHealth(health);
        refreshBarName();
    }
}
