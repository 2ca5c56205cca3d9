package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.registry.SinguloSounds;
import io.github.zensavan.singulo.ruin.HorizonWarden;
import io.github.zensavan.singulo.ruin.RuinBoss;
import io.github.zensavan.singulo.ruin.RuinGuards;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import org.jspecify.annotations.Nullable;

/**
 * Base class of the ruin androids: synced state, charge and print progress, home station
 * tracking and the shared goals. Subclasses add their own combat goals.
 */
public abstract class RuinAndroid extends Monster {
    /** Synced state code. */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    /** Synced charge, 0..{@link #maxCharge()}. */
    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    /** Print progress in ticks; the unit counts as printed from 60 on. */
    private static final EntityDataAccessor<Integer> PRINT = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    /** Render-local: when GESTURE last changed. */
    private int clientGestureStart;

    /** Entity id of the linked charger, negative for none. */
    private static final EntityDataAccessor<Integer> CHARGER_LINK = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    /** Gesture code; the client records the tick whenever it changes. */
    private static final EntityDataAccessor<Integer> GESTURE = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    private @Nullable GlobalPos homeAddress;
    /** Non-negative while a home saved without a dimension is still being looked up. */
    private int legacyHomeCheckAt = -1;
    private @Nullable List<CompletableFuture<LegacyHomeRead>> legacyHomeReads;
    private boolean guard;
    private @Nullable UUID owner;
    private int mode = 0;
    private int retreatPercent = 30;
    private boolean escort = true;
    private final List<UUID> members = new ArrayList<>();
    private @Nullable BlockPos workConsole;

    private AndroidWorkGoal workGoal;
    protected int stateTicks;
    /** Render-local: when STATE last changed. */
    private int clientStateStart, clientPrevState;
    @Nullable AndroidLife life;
    private @Nullable LivingEntity assistTarget;

    /** Enemies guards attack: any Enemy except guard androids, bosses and tamable animals. */
    static boolean hostileToGuards(LivingEntity e) {
        // Bosses are left out here; only bossHunter() adds them back.
        return e instanceof Enemy
                && (!(e instanceof RuinAndroid android) || !android.isGuard())
                && !isBoss(e) && !(e instanceof TamableAnimal);
    }

    /**
     * A player who is neither the owner nor a member, while this guard has members.
     * Creative and spectator players never count.
     */
    public boolean intruder(LivingEntity e) {
        // With no members, no player counts as an intruder.
        return guard && !members.isEmpty()
                && e instanceof Player p && !p.isCreative() && !p.isSpectator()
                && !p.getUUID().equals(owner) && !members.contains(p.getUUID());
    }

    /** Anything this unit treats as hostile. */
    boolean hostile(LivingEntity e) {
        return hostileToGuards(e) || intruder(e) || bossHunter() && isBoss(e);
    }

    /** Guards with the Warden module also hunt bosses. */
    public boolean bossHunter() {
        return guard && weaponModule() == AndroidWeaponModuleItem.Kind.WARDEN;
    }

    /** The attack rule, shared by guard and non-guard units. */
    public static boolean canHit(boolean guard, @Nullable Entity self, LivingEntity target) {
        if (!target.isAlive() || target == self) return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (guard) return hostileToGuards(target)
                || self instanceof RuinAndroid a && (a.intruder(target)
                    || a.bossHunter() && isBoss(target));
        // Non-guard units never attack guards.
        if (RuinGuards.isGuard(target)) return false;
        // With no self there is no alliance to check, so the target may be hit.
        return self == null || !self.isAlliedTo(target);
    }

    boolean canHit(LivingEntity e) { return canHit(guard, this, e); }

    /** Runs the same check as live target selection. */
    public boolean guardTargetsForTest(LivingEntity target) {
        return guardTargets(target);
    }

    boolean guardTargets(LivingEntity target) {
        // 2304 is 48 squared, so an assist target is kept out to 48 blocks, ahead of every other
        // rule.
        if (target == assistTarget && target.isAlive()
                && target.distanceToSqr(this) < 2304.0)
            return true;
        // At a work console only the mob that last hurt the unit is fought, and only within 16
        // blocks (256 = 16 squared).
        if (workConsole != null)
            return hostile(target) && target == getLastHurtByMob()
                    && target.isAlive() && target.distanceToSqr(this) < 256.0;
        // Mode 2 with escort off targets nothing.
        if (!hostile(target) || mode == 2 && !escort) return false;
        var anchor = guardAnchor();
        // Squared distances are compared, so guardRange() is squared as well; without an anchor
        // the range does not apply.
        return anchor == null || target.position().distanceToSqr(anchor) < guardRange() * guardRange();
    }

    public static void onChangeTarget(LivingChangeTargetEvent e) {
        // Golems, tame animals and bosses are never allowed to target a guard android.
        if (e.getNewAboutToBeSetTarget() instanceof RuinAndroid a && a.isGuard()
                && (e.getEntity() instanceof AbstractGolem
                    || e.getEntity() instanceof TamableAnimal t && t.isTame()
                    || isBoss(e.getEntity())))
            e.setCanceled(true);
    }

    public static boolean isBoss(@Nullable Entity e) {
        return e instanceof RuinBoss
                || e instanceof HorizonWarden;
    }

    /** The linked charger entity, if any. */
    public @Nullable Entity chargerLink() {
        int id = entityData.get(CHARGER_LINK);
        // The id may also name an entity that no longer exists, which gives null too.
        return id < 0 ? null : level().getEntity(id);
    }

    /** Extra culling reach beyond the bounding box (0 = none). */
    protected double moveReach() { return 0; }

    public AABB getBoundingBoxForCulling() {
        AABB box = getBoundingBox();
        double reach = moveReach();
        // The vertical inflation is fixed at 1.5 whatever the reach.
        return reach > 0 ? box.inflate(reach, 1.5, reach) : box;
    }

    // ---- status bar & states
    public int state() { return entityData.get(STATE); }

    protected void setState(int code) {
        // Writing only on change keeps the synced value quiet, but stateTicks restarts even when
        // the code is unchanged.
        if (state() != code) entityData.set(STATE, code);
        stateTicks = 0;
    }

    public int charge() { return entityData.get(CHARGE); }

    /** 0..1: current charge as a share of the maximum. */
    public float chargeFraction() { return Math.min(1f, (float) charge() / maxCharge()); }

    private void addCharge(long amount) {
        // The sum is capped in long before the cast, so a huge amount cannot overflow, e.g. charge
        // 90, amount 50, max 100 gives 100.
        if (amount > 0 && charge() < maxCharge())
            setCharge((int) Math.min(maxCharge(), charge() + amount));
    }

    protected void setCharge(int value) {
        entityData.set(CHARGE, Mth.clamp(value, 0, maxCharge()));
    }

    /** Drain for activity. Bottoming out powers the unit down. */
    protected boolean spend(int amount) {
        // Nothing is drained when the charge falls short, and only an active unit powers down, so
        // an inactive one does not play the power-down sounds again.
        if (charge() < amount) {
            if (active()) powerDown();
            return false;
        }
        entityData.set(CHARGE, charge() - amount);
        // Spending exactly the remaining charge also powers the unit down.
        if (charge() <= 0) powerDown();
        return true;
    }

    protected void powerDown() {
        setCharge(0);
        setState(1);
        getNavigation().stop();
        // Units with a water surface play the ring inflating when they go down in water.
        if (isInWater() && hasWaterSurface())
            playSound(SinguloSounds.get("android.ring_inflate"), 0.8f, 1f);
        playSound(SinguloSounds.get("android.power_down"), 0.8f, 1.6f);
    }

    /** Printed, not in state 1, 5 or 7, and not charging. */
    public boolean active() {
        var s = state();
        return printed() && s != 1 && s != 5 && s != 7 && !charging(s);
    }

    public static boolean charging(int s) { return s == 2 || s == 3 || s == 4 || s == 6 || s == 94 || s == 95; }

    /** Never loses air. */
    protected int decreaseAirSupply(int air) { return air; }

    /** Fluids never push the unit. */
    public boolean isPushedByFluid() { return false; }

    /** In water with gravity off, moves with its own acceleration and drag. */
    @Override
    public void travel(Vec3 move) {
        if (isLocalInstanceAuthoritative() && isInWater() && isNoGravity()) {
            moveRelative(0.06f, move);
            move(MoverType.SELF, getDeltaMovement());
            // Drag of 0.85 per tick leaves about 0.197 of the speed after 10 ticks without input.
            setDeltaMovement(getDeltaMovement().scale(0.85f));
            calculateEntityAnimation(false);
        } else
            super.travel(move);
    }

    // ---- print
    public boolean printed() { return entityData.get(PRINT) >= 60; }

    /** 0..1 progress of the print. */
    public float printProgress(float pt) {
        int p = entityData.get(PRINT);
        // Partial ticks smooth the bar between updates, e.g. p = 30 and pt = 0.5 gives 0.508.
        return p >= 60 ? 1f : Math.min(1f, (p + pt) / 60f);
    }

    public void startPrinting() { entityData.set(PRINT, 0); }

    /** Advances the print, stopping one tick short of done. */
    public void skipPrinting(int ticks) { entityData.set(PRINT, Mth.clamp(entityData.get(PRINT) + ticks, 0, 59)); }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Spawned units start unprinted, so they print before becoming active.
        startPrinting();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    // ---- home
    public @Nullable BlockPos home() {
        // A home in another dimension reads as no home here.
        if (legacyHomeCheckAt >= 0 || homeAddress == null) return null;
        return homeAddress.dimension().equals(level().dimension()) ? homeAddress.pos() : null;
    }

    public void setHome(@Nullable BlockPos pos) {
        setHomeAddress(pos == null ? null : GlobalPos.of(level().dimension(), pos.immutable()));
    }

    private void setHomeAddress(@Nullable GlobalPos address) {
        // A newly set address always cancels a pending legacy lookup and drops its reads.
        legacyHomeCheckAt = -1;
        legacyHomeReads = null;
        homeAddress = address;
        var local = home();
        // The home restriction applies only while the address lies in this dimension.
        if (local != null) setHomeTo(local, 18); else clearHome();
    }

    private void loadHome(CompoundTag tag) {
        var pos = NbtCompat.readBlockPos(tag, "home").orElse(null);
        if (pos == null) { setHome(null); return; }
        if (tag.contains("home_dimension")) {
            var dimension = Identifier.tryParse(tag.getStringOr("home_dimension", ""));
            if (dimension != null) {
                setHomeAddress(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dimension), pos));
                return;
            }
        }
        // Without a saved dimension the position is first taken to be in the current level.
        setHome(pos);
        if (!guard) return;
        // Only guards look further; any value from 0 up marks the lookup as pending, and home()
        // returns null until it resolves.
        legacyHomeCheckAt = 0;
        clearHome();
    }

    private boolean resolveLoadedLegacyHome(ServerLevel start) {
        // Precondition: homeAddress is non-null, as set by loadHome before legacyHomeCheckAt
        // became non-negative.
        var pos = homeAddress.pos();
        if (start.isLoaded(pos) && recognizeLegacyStation(start, pos)) return true;
        for (var level : start.getServer().getAllLevels()) {
            if (level != start && level.isLoaded(pos) && recognizeLegacyStation(level, pos)) return true;
        }
        return false;
    }

    private record LegacyHomeRead(ServerLevel level, boolean registered, boolean failed) {}

    private void resolveLegacyHome(ServerLevel start, boolean wait) {
        var pos = homeAddress.pos();
        if (legacyHomeReads == null) {
            // Loaded chunks are checked live first, so disk reads start only when that finds
            // nothing.
            if (resolveLoadedLegacyHome(start)) return;
            // A saved station only counts when it still lists this unit. Unloaded chunks in
            // every dimension are read asynchronously, since the old address had no dimension.
            legacyHomeReads = new ArrayList<>();
            var uuid = getUUID();
            var chunkPos = ChunkPos.containing(pos);
            for (var level : start.getServer().getAllLevels()) {
                // Loaded chunks are left to the live check, and positions outside a level's height
                // are skipped there.
                if (level.isOutsideBuildHeight(pos) || level.isLoaded(pos)) continue;
                legacyHomeReads.add(level.getChunkSource().chunkMap.read(chunkPos)
                        .thenApply(tag -> new LegacyHomeRead(level,
                                tag.isPresent() && savedStationManages(tag.get(), pos, uuid), false))
                        .exceptionally(failed -> {
                            Singulo.LOGGER.warn("Could not read legacy android station at {} in {}",
                                    pos, level.dimension(), failed);
                            return new LegacyHomeRead(level, false, true);
                        }));
            }
        }
        // Without waiting, nothing is decided until every read has finished. With wait set, join
        // blocks the calling thread until each read completes.
        if (!wait && legacyHomeReads.stream().anyMatch(read -> !read.isDone())) return;
        if (resolveLoadedLegacyHome(start)) return;
        var failed = false;
        for (var reading : legacyHomeReads) {
            var read = wait ? reading.join() : reading.getNow(null);
            // A chunk that loaded after its read began is skipped here; the live check just above
            // already covered it with current data.
            if (read.level().isLoaded(pos)) continue;
            if (read.registered()) {
                setHomeAddress(GlobalPos.of(read.level().dimension(), pos));
                // Reapplies the current mode and retreat percent now that the home is known.
                configure(mode, retreatPercent);
                return;
            }
            failed |= read.failed();
        }
        // Only when no level registered the unit and a read failed does it retry, 200 ticks plus
        // an id-based spread of 0..19 later, e.g. id 45 waits 205 ticks. Otherwise the station
        // counts as lost.
        if (failed)
            legacyHomeCheckAt = tickCount + 200 + Math.floorMod(getId(), 20);
        else loseStation();
    }

    private static boolean savedStationManages(CompoundTag level, BlockPos pos, UUID uuid) {
        for (var blockEntity : level.getListOrEmpty("block_entities")) {
            if (!(blockEntity instanceof CompoundTag tag)) continue;
            if (!"singulo:android_station".equals(tag.getStringOr("id", ""))) continue;
            // The block entity must sit exactly at the saved home position, not just somewhere in
            // that chunk.
            if (!pos.equals(BlockEntity.getPosFromTag(ChunkPos.containing(pos), tag))) continue;
            // A station stores up to two units; either slot may hold this one.
            for (int slot = 0; slot < 2; slot++)
                if (uuid.equals(AndroidStationBlockEntity.savedUnit(tag, slot))) return true;
        }
        return false;
    }

    private boolean recognizeLegacyStation(ServerLevel level, BlockPos pos) {
        if (registeredStation(level, pos) == null) return false;
        setHomeAddress(GlobalPos.of(level.dimension(), pos));
        configure(mode, retreatPercent);
        return true;
    }

    private @Nullable AndroidStationBlockEntity registeredStation(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof AndroidStationBlockEntity station
                && station.manages(getUUID()) ? station : null;
    }

    private @Nullable AndroidStationBlockEntity homeStation(ServerLevel level) {
        if (!guard || homeAddress == null) return null;
        if (legacyHomeCheckAt >= 0) {
            resolveLegacyHome(level, true);
            // The lookup may have lost the station or scheduled a retry; in both cases there is no
            // home this tick.
            if (homeAddress == null || legacyHomeCheckAt >= 0) return null;
        }
        var target = level.getServer().getLevel(homeAddress.dimension());
        return target == null ? null : registeredStation(target, homeAddress.pos());
    }

    /** Render time in ticks since the last state change. */
    public float stateTime(float partialTick) { return tickCount - clientStateStart + partialTick; }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only clients record these ticks; they drive rendering.
        if (GESTURE.equals(key) && level().isClientSide()) clientGestureStart = tickCount;
        if (STATE.equals(key) && level().isClientSide()) {
            int now = state();
            if (now != clientPrevState) {
                clientPrevState = now;
                clientStateStart = tickCount;
            }
        }
    }

    // ---- goals shared by every variant; each adds its combat goals in registerCombat
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this) {
            // Floating is only for lava; water movement is handled in travel.
            public boolean canUse() { return isInLava() && super.canUse(); }
        });
        goalSelector.addGoal(1, new PowerGoal());
        workGoal = new AndroidWorkGoal(this);
        goalSelector.addGoal(2, workGoal);
        // Combat goals go in between work and the priority 3 goals. life is still null while
        // registerCombat runs, since it is assigned afterwards.
        registerCombat();
        life = new AndroidLife(this);
        goalSelector.addGoal(3, new StashGoal());
        goalSelector.addGoal(3, new CollectGoal());
        goalSelector.addGoal(4, life);
        goalSelector.addGoal(5, new GuardGoal());
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            // Guards stroll only in mode 1; other units always may.
            public boolean canUse() { return (!guard || mode == 1) && super.canUse(); }
        });
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            public boolean canUse() {
                // Guards ignore being hurt by players who are not intruders, and by other guard
                // androids.
                return super.canUse()
                        && (!guard
                            || (!(getLastHurtByMob() instanceof Player p) || intruder(p))
                            && !(getLastHurtByMob() instanceof RuinAndroid a && a.isGuard()));   // no "friendly fire"
            }
        });
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, Player.class, 10, true, false, (e, le) -> !guard || guardTargets(e)));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, Mob.class, 5, true, false, (e, le) -> guard && guardTargets(e)));
    }

    protected abstract void registerCombat();

}
