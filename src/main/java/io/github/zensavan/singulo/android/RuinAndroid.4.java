package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.android.work.PathRule;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.TeamSharing;
import io.github.zensavan.singulo.registry.SinguloDataSerializers;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class RuinAndroid extends Monster {

    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FLOATING =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> CHARGE =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PRINT =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHARGER_LINK =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> GUARD =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ALERT =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> BATTERIES =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TANK_A =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TANK_B =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    @SuppressWarnings("unchecked")
    private static final EntityDataAccessor<String>[] CHEM = new EntityDataAccessor[] {
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.STRING),
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.STRING)};
    private static final EntityDataAccessor<CompoundTag> PATROL_LOG =
            SynchedEntityData.defineId(RuinAndroid.class, SinguloDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Boolean> WORKING =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> GESTURE =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> NAPPING =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> TOOL =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> ACTIVITY =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> STALL =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> BACKPACK =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

    @Nullable
    private GlobalPos homeAddress;
    private int legacyHomeCheckAt = -1;
    private boolean guard;
    /** Who set up the guard. */
    @Nullable
    private UUID owner;
    private int mode = 0;
    private int retreatPercent = 30;
    private boolean escort = true;
    /** The escort choice still has to be pushed to the station. */
    private boolean escortPending;
    /** Team-mates who may issue commands. */
    private final List<UUID> members = new ArrayList<>();
    @Nullable
    private UUID leader;
    private final AndroidCargoInventory inventory = new AndroidCargoInventory();
    private boolean dismantling;

    /** Moves each accessory in the decor slots to the slot of its own part, when that slot is free. */
    private void moveDecorToItsPart() {
        // Slots 36 to 40 are the five decor slots, and an accessory belongs in slot 36 + part().
        // An accessory is never moved onto an occupied slot, so it stays where it is when its own
        // slot is taken.
        for (int i = 0; i < 5; i++) {
            ItemStack stack = inventory.getItem(36 + i);
            if (stack.getItem() instanceof AndroidAccessoryItem accessory
                    && accessory.part() != i && inventory.getItem(36 + accessory.part()).isEmpty()) {
                inventory.setItem(36 + accessory.part(), stack);
                inventory.setItem(36 + i, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Any previous contents are cleared first, so a tag with neither key leaves the inventory
     * empty.
     */
    private void loadInventory(CompoundTag tag) {
        inventory.clearContent();
        if (tag.contains("items")) {
            // Slot-indexed format of 42 slots. Decor is re-sorted afterwards because stored
            // accessories may sit in another part's slot.
            NonNullList<ItemStack> items = NonNullList.withSize(42, ItemStack.EMPTY);
            NbtCompat.loadAllItems(tag.getCompoundOrEmpty("items"), items, registryAccess());
            for (int i = 0; i < 42; i++) {
                inventory.setItem(i, items.get(i));
            }
            moveDecorToItsPart();
            return;
        }
        // Otherwise a plain list: armor plates go to slot 1, anything else to slot 0.
        for (Tag entry : tag.getListOrEmpty("inventory")) {
            NbtCompat.parse(registryAccess(), entry)
                    .ifPresent(stack -> inventory.setItem(isArmorPlate(stack) ? 1 : 0, stack));
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.4)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }


    public abstract int accent();

    public abstract AndroidKind kind();

    /** Display name, the customised one if there is one, else the kind's default. */
    public net.minecraft.network.chat.Component nickname() {
        return hasCustomName() ? getCustomName()
                : net.minecraft.network.chat.Component.translatable(kind().nicknameKey());
    }

    /** The unit's name, cut to 32 characters. Empty clears a name so the default shows again. */
    public void rename(String name) {
        String trimmed = name == null ? "" : name.strip();
        // Cut after stripping whitespace, so the 32 characters exclude leading and trailing
        // blanks.
        if (trimmed.length() > 32) trimmed = trimmed.substring(0, 32);
        setCustomName(trimmed.isEmpty() ? null : net.minecraft.network.chat.Component.literal(trimmed));
        // The station is told of the new name only while legacyHomeCheckAt is negative. Its
        // initial value is -1.
        if (legacyHomeCheckAt < 0 && level() instanceof ServerLevel sl) {
            var home = homeStation(sl);
            if (home != null) home.rememberName(getUUID(), trimmed);
        }
    }

    public boolean alert() {
        return entityData.get(ALERT);
    }

    public void dismantle() {
        // Runs at most once per unit, and only for printed guards.
        if (dismantling || !guard || !printed()) return;
        dismantling = true;
        // Inventory is released on the server before the chest and hand slots are emptied.
        if (level() instanceof ServerLevel sl) releaseInventory(sl);
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.item.ItemStack.EMPTY);
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);
        setTarget(null);
        getNavigation().stop();
        playSound(SinguloSounds.get("android.power_down"), 0.9f, 1.4f);
    }

    /** The home station was lost; a guard forgets its home. */
    void loseStation() {
        if (guard) {
            setHome(null);
        }
    }

    /** A guard without a station. */
    public boolean orphan() {
        return guard && homeAddress == null;
    }

    /** Only a living orphan that is not being dismantled, and only for its owner. */
    boolean canReceivePortableRepairs(UUID by) {
        // by must not be null. A unit with no owner recorded never qualifies.
        return isAlive() && !dismantling && orphan()
                && by.equals(owner);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, 0);
        // Charge starts at the configured battery capacity.
        builder.define(CHARGE,
                (int) PackBalance.value(ServerConfig.ANDROID_BATTERY_CAPACITY));
        builder.define(PRINT, 60);
        builder.define(CHARGER_LINK, -1);
        builder.define(GUARD, false);
        builder.define(ALERT, false);
        builder.define(BATTERIES, 0);
        builder.define(TANK_A, -1);
        for (var slot : DECOR) builder.define(slot, ItemStack.EMPTY);
        builder.define(TANK_B, -1);
        for (var chem : CHEM) builder.define(chem, "-");
        builder.define(PATROL_LOG, new CompoundTag());
        builder.define(BACKPACK, false);
        builder.define(FLOATING, false);
        builder.define(WORKING, false);
        builder.define(ACTIVITY, 0);
        builder.define(STALL, 0);
        builder.define(GESTURE, 0);
        builder.define(NAPPING, false);
        builder.define(TOOL, 0);
    }

    /**
     * setHome runs before configure so the mode's home radius applies to the new station.
     */
    public void makeGuard(@Nullable UUID owner, BlockPos home, int mode, int retreatPercent) {
        guard = true;
        entityData.set(GUARD, true);
        this.owner = owner;
        setHome(home);
        configure(mode, retreatPercent);
        setTarget(null);
    }

    private List<PathRule> workRules = List.of();
    private List<PathRule> patrolRules = List.of();
    final AndroidPatrol patrol = new AndroidPatrol(this);
    @Nullable
    private LivingEntity assistTarget;
    @Nullable
    private LivingEntity engaged;

    public void setWorkRules(List<PathRule> rules) {
        workRules = rules;
    }

    public void setPatrolRules(List<PathRule> rules) {
        patrolRules = rules;
    }

    public List<PathRule> workRules() {
        return workRules;
    }

    public List<PathRule> patrolRules() {
        return patrolRules;
    }

    /** Goal of the current crossing. */
    @Nullable
    private Vec3 viaGoal;
    /**
     * The rule crossed on the way to viaGoal, null when no rule lies between start and goal.
     */
    @Nullable
    private PathRule viaRule;
    /** True once the rule's stand point has been reached. */
    private boolean viaPassed;
    /** Tick count of the last moveVia call. */
    private int viaTick;
    /** Zones of the crossed rule that pathfinding treats as blocked. */
    private List<net.minecraft.world.level.levelgen.structure.BoundingBox> avoidZones = List.of();
    private boolean factoryMade;
    private boolean prototype;
    private boolean facilitySpawned;

    /**
     * Steers toward a goal, detouring through the stand point of the one path rule that lies
     * across the way. Returns true only on the tick the stand point is reached, so callers can
     * react to the crossing once.
     */
    public boolean moveVia(Vec3 goal, double speed, java.util.List<PathRule> rules, boolean recalc) {
        viaTick = tickCount;
        // A goal within 1 block (squared distance 1.0) of the previous one counts as the same
        // crossing. Only a real change re-picks the rule and rebuilds the avoided zones.
        if (viaGoal == null || viaGoal.distanceToSqr(goal) > 1.0) {
            viaGoal = goal;
            viaPassed = false;
            viaRule = null;
            // Among all rules crossing the straight line from here to the goal, the one whose
            // stand point is nearest this unit wins.
            for (PathRule rule : rules) {
                if (rule.crosses(position(), goal)
                        && (viaRule == null || rule.stand().distanceToSqr(position())
                                < viaRule.stand().distanceToSqr(position()))) {
                    viaRule = rule;
                }
            }
            var zones = new java.util.ArrayList<net.minecraft.world.level.levelgen.structure.BoundingBox>();
            if (viaRule != null) {
                for (var z : viaRule.zones()) {
                    // zones holding the start or the goal stay walkable
                    if (!PathRule.inside(z, getX(), getY(), getZ())
                            && !PathRule.inside(z, goal.x, goal.y, goal.z)) zones.add(z);
                }
            }
            // Stored as an immutable copy because forbidden() reads this list from the pathfinder
            // on every node.
            avoidZones = List.copyOf(zones);
            // A new crossing always forces a fresh path, whatever the caller passed.
            recalc = true;
        }
        boolean passed = false;
        Vec3 aim = goal;
        if (viaRule != null && !viaPassed) {
            Vec3 stand = viaRule.stand();
            Vec3 d = stand.subtract(position());
            // Reached means within 1.5 blocks horizontally and under 2 blocks vertically. Until
            // then the stand point is aimed at instead of the goal.
            if (d.horizontalDistance() < 1.5 && Math.abs(d.y) < 2) {
                viaPassed = true;
                passed = true;
                // Once through, the path must be rebuilt toward the real goal.
                recalc = true;
            } else aim = stand;
        }
        // Only recalculate when the target actually changed or the nav finished.
        if (recalc || getNavigation().isDone()) {
            getNavigation().moveTo(aim.x, aim.y, aim.z, speed);
        }
        return passed;
    }

    /** True if the block lies in one of the avoided zones. */
    boolean forbidden(int x, int y, int z) {
        // Tests the centre of the block column (x + 0.5, z + 0.5) at its bottom y, so a zone edge
        // on a block boundary is decided consistently.
        List<BoundingBox> zones = avoidZones;
        if (zones == null) return false;
        for (BoundingBox box : zones) {
            if (PathRule.inside(box, x + 0.5, y, z + 0.5)) return true;
        }
        return false;
    }

    @Override
    protected PathNavigation createNavigation(net.minecraft.world.level.Level level) {
        return new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level) {
            @Override
            protected net.minecraft.world.level.pathfinder.PathFinder createPathFinder(int maxVisitedNodes) {
                // The walker is swapped so that avoided zones and a custom floor height take part
                // in path search, not just in steering.
                nodeEvaluator = new net.minecraft.world.level.pathfinder.WalkNodeEvaluator() {
                    @Override
                    public void prepare(net.minecraft.world.level.PathNavigationRegion region, Mob mob) {
                        super.prepare(region, mob);
                        // Replaces the context set by super.prepare, so prepare must stay in this
                        // order.
                        this.currentContext = AndroidPathing.context(region, mob);
                    }

                    @Override
                    protected double getFloorLevel(BlockPos pos) {
                        double lifted = AndroidPathing.floorLevel(this.currentContext.level(), pos, this.mob);
                        // NaN from AndroidPathing means no adjusted floor here, so the vanilla
                        // floor level is used.
                        return Double.isNaN(lifted) ? super.getFloorLevel(pos) : lifted;
                    }

                    @Override
                    public net.minecraft.world.level.pathfinder.PathType getPathTypeOfMob(
                            net.minecraft.world.level.pathfinder.PathfindingContext context,
                            int x, int y, int z, Mob mob) {
                        // Any other mob sharing this evaluator falls through to vanilla rules.
                        if (mob instanceof RuinAndroid android && android.forbidden(x, y, z)) {
                            return net.minecraft.world.level.pathfinder.PathType.BLOCKED;
                        }
                        return super.getPathTypeOfMob(context, x, y, z, mob);
                    }
                };
                // Without this, closed doors would be treated as impassable.
                nodeEvaluator.setCanPassDoors(true);
                return new net.minecraft.world.level.pathfinder.PathFinder(nodeEvaluator, maxVisitedNodes);
            }
        };
    }

    public void setPatrol(List<BlockPos> route, boolean loop, boolean reverse, int pauseTicks) {
        patrol.configure(route, loop, reverse, pauseTicks);
    }

    public void assist(LivingEntity target) {
        assistTarget = target;
        setTarget(target);
    }

    /** Writes the patrol log to the synced tag. */
    void syncPatrolLog() {
        entityData.set(PATROL_LOG, patrol.logTag());
    }

    /** The patrol log as synced to clients. */
    public List<AndroidPatrol.Entry> patrolLog() {
        return AndroidPatrol.readLog(entityData.get(PATROL_LOG));
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity target, net.minecraft.world.damagesource.DamageSource source) {
        // Kills are logged only by guards outside mode 2, and never the unit's own death.
        if (guard && mode != 2 && target != this) {
            patrol.onKill(level, target);
        }
        return super.killedEntity(level, target, source);
    }

    /** Standing order, clamped to 0–3, and retreat percent, clamped to 0–90. */
    public void configure(int newMode, int newRetreatPercent) {
        mode = net.minecraft.util.Mth.clamp(newMode, 0, 3);
        retreatPercent = net.minecraft.util.Mth.clamp(newRetreatPercent, 0, 90);
        BlockPos home = home();
        if (home != null) {
            if (mode == 1) setHomeTo(home, 16);
            else if (mode == 2 || mode == 3) clearHome();
            else setHomeTo(home, 4);
        }
    }

    public boolean isGuard() {
        // Clients see only the synced flag, while the server uses the field, so both must be set
        // together as makeGuard does.
        return level().isClientSide() ? entityData.get(GUARD) : guard;
    }

    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> FACILITY_LOOT
            = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                    io.github.zensavan.singulo.Singulo.id("entities/facility_android"));

    private @Nullable PathNavigation groundNavigation, flightNavigation;
    private @Nullable MoveControl groundMove, flightMove;
    private boolean floating;
    private boolean swimming;
    private int dryTicks;
    private float thrusterOpen;
    private float thrusterOpenO;
    private float ringOpen;
    private float ringOpenO;
    private int thrusterHold;
    static final double CHARGER_NEAR = 24.0;
    @Nullable
    private BlockPos landTarget;
    private boolean landGaveUp;

    public void markFacilitySpawned() {
        facilitySpawned = true;
    }

    public boolean facilitySpawned() {
        return facilitySpawned;
    }

    /**
     * Marks the unit as factory-made. It gives no XP, and unless it is a prototype its base max health is halved.
     */
    public void makeFactoryMade(boolean prototype) {
        // Halving is applied to the current base, so each further call halves again. For example,
        // 30 becomes 15, then 7.5.
        factoryMade = true;
        this.prototype = prototype;
        xpReward = 0;
        if (!prototype) {
            AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
            maxHealth.setBaseValue(maxHealth.getBaseValue() * 0.5);
            // Current health is raised or lowered to match the new maximum.
            setHealth(getMaxHealth());
        }
    }

    public boolean factoryMade() {
        return factoryMade;
    }

    public boolean prototype() {
        return prototype;
    }

    /** The facility loot table for facility spawns, else the usual one. */
    public java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> effectiveLootTable() {
        return facilitySpawned ? java.util.Optional.of(FACILITY_LOOT) : getLootTable();
    }

    @Override
    protected void dropFromLootTable(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, boolean hitByPlayer) {
        // Factory-made units drop nothing.
        if (factoryMade) {
            return;
        }
        // orElseThrow cannot fail here, since effectiveLootTable returns the facility table
        // whenever facilitySpawned is set.
        if (facilitySpawned) {
            super.dropFromLootTable(level, source, hitByPlayer,
                    effectiveLootTable().orElseThrow());
        } else {
            super.dropFromLootTable(level, source, hitByPlayer);
        }
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public int mode() {
        return mode;
    }

    public void setEscort(boolean on) {
        escort = on;
        // Turning escort off in mode 2 drops the target.
        if (!on && mode == 2) setTarget(null);
    }

    public boolean escort() {
        return escort;
    }

    public boolean escortPending() {
        return escortPending;
    }

    /** Stash the choice and push it to the station once it is loaded. */
    public void chooseEscort(boolean on) {
        setEscort(on);
        escortPending = true;
        pushEscort();
    }

    /**
     * The pending flag stays set until the station is loaded and confirms it manages this unit, so
     * later calls can retry.
     */
    private void pushEscort() {
        BlockPos home = home();
        if (!escortPending || home == null || !level().isLoaded(home)) return;
        if (level().getBlockEntity(home) instanceof AndroidStationBlockEntity station
                && station.manages(getUUID())) {
            station.setEscort(escort);
            escortPending = false;
        }
    }

    public void setMembers(List<UUID> team) {
        members.clear();
        members.addAll(team);
    }

    public void setLeader(@Nullable UUID leader) {
        this.leader = leader;
    }

    /** Owner, members and team-mates may operate the unit. One with no owner recorded is open to anyone. */
    public boolean mayOperate(Player player) {
        // sameTeam is reached only with a non-null owner, because of the first check.
        return owner == null || owner.equals(player.getUUID()) || members.contains(player.getUUID())
                || TeamSharing.sameTeam(level(), owner, player);
    }

    /**
     * The leader if they are a member and not spectating. Else the owner. Else the nearest member not spectating.
     */
    public @Nullable Player ownerPlayer() {
        // The leader counts only while still in the members list.
        net.minecraft.world.entity.player.Player leading
                = leader != null && members.contains(leader) ? level().getPlayerByUUID(leader) : null;
        if (leading != null && !leading.isSpectator()) return leading;
        net.minecraft.world.entity.player.Player byOwner
                = owner == null ? null : level().getPlayerByUUID(owner);
        // Unlike leader and members, the owner is returned even when spectating.
        if (byOwner != null) return byOwner;
        net.minecraft.world.entity.player.Player nearest = null;
        for (UUID member : members) {
            net.minecraft.world.entity.player.Player candidate = level().getPlayerByUUID(member);
            if (candidate != null && !candidate.isSpectator()
                    && (nearest == null || candidate.distanceToSqr(this) < nearest.distanceToSqr(this))) {
                nearest = candidate;
            }
        }
        return nearest;
    }

    /** Pair to the station. */
    public void link(BlockPos station, int newMode, int newRetreatPercent) {
        setHome(station);
        configure(newMode, newRetreatPercent);
    }

    /** Sends a printed unit home, dropping its current target. */
    public void recall() {
        // Does nothing for an unprinted unit, one already in state 5, or one charging.
        if (!printed() || state() == 5 || charging(state())) return;
        setTarget(null);
        setState(5);
    }

    /** Where a guard stays: its own position in mode 3, the owner player in mode 2, else above its station. */
    @Nullable
    Vec3 guardAnchor() {
        if (mode == 3) {
            return position();
        }
        // If the owner player is not found, mode 2 falls back to the station. With no home either,
        // the result is null.
        if (mode == 2) {
            Player owner = ownerPlayer();
            if (owner != null) return owner.position();
        }
        BlockPos home = home();
        return home == null ? null : Vec3.atBottomCenterOf(home.above());
    }

}
