/*
 * Runs an android mob that is either a hostile ruin unit or a player's guard. It carries a 42-slot
 * cargo inventory, two fluid tanks, two chemical chambers and a battery charge, and can take work
 * from a work console. The server tick drives printing, self-repair, retreat, home-station checks,
 * gestures and work heartbeats. The goals added in registerGoals read shared fields such as the
 * state code, guard, mode and stashTarget: power and charging first, then work, combat, stashing,
 * collecting, idle life and guarding. Synced entity data carries the state, charge, tank levels
 * and decor to clients, which animate thrusters and gestures from them. Everything persistent goes
 * into one compound tag on save, and load restores it in a fixed order.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.work.ChemicalSamples;
import io.github.zensavan.singulo.android.work.Chemicals;
import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.ItemCount;
import io.github.zensavan.singulo.android.work.PathRule;
import io.github.zensavan.singulo.android.work.SupplyPortBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkJob;
import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.compat.ItemResourceView;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.Particles;
import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.gravity.ZeroGravity;
import io.github.zensavan.singulo.item.TeamSharing;
import io.github.zensavan.singulo.registry.PendingMilestones;
import io.github.zensavan.singulo.registry.SinguloDataSerializers;
import io.github.zensavan.singulo.registry.SinguloSounds;
import io.github.zensavan.singulo.ruin.HorizonWarden;
import io.github.zensavan.singulo.ruin.RuinBoss;
import io.github.zensavan.singulo.ruin.RuinGuards;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Subclasses supply the accent colour, the kind and their own combat goals. Guard behaviour
 * switches on through makeGuard or a saved "guard" flag.
 */
public abstract class RuinAndroid extends Monster {

    /**
     * True while the unit has a target and is active. The server tick rewrites it every tick, and
     * showsHeldDecor and activity read it.
     */
    private static final EntityDataAccessor<Boolean> ALERT = SynchedEntityData
            .defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

    /** Number of battery upgrades fitted, 0 to 2. */
    private static final EntityDataAccessor<Integer> BATTERIES = SynchedEntityData
            .defineId(RuinAndroid.class, EntityDataSerializers.INT);

    /** Lying down and resting. */
    private static final EntityDataAccessor<Boolean> NAPPING = SynchedEntityData
            .defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

    /**
     * Mirrors whether inventory slot 3 holds a backpack upgrade. Only the inventory listener
     * writes it, on the server.
     */
    private static final EntityDataAccessor<Boolean> BACKPACK = SynchedEntityData
            .defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);
    /**
     * The android's cargo and upgrade slots: 1 body armour, 2 batteries, 3 backpack,
     * 4 and 34 tools, 35 tank upgrade, 36 to 40 decor, 41 held item.
     */
    private final AndroidCargoInventory inventory = new AndroidCargoInventory();

    /** The android's own liquids, recorded when it took work. */
    private final List<ItemCount> personalLiquids = new ArrayList<>();

    /**
     * Records the tanks' current contents as the android's own when it takes work.
     */
    public void retainTanksForWork() {
        // Clearing first keeps a second call from stacking a new snapshot on top of the old one.
        personalLiquids.clear();
        // One entry per liquid sample, with the amount held at this moment.
        for (var e : liquids()) personalLiquids.add(new ItemCount(e.getKey(), e.getValue()));
    }

    /** True while personal liquids are recorded. */
    public boolean usesPersonalTanks() {
        // Entries are clamped to zero but never removed, so a snapshot whose amounts have all been
        // used up still counts as present.
        return !personalLiquids.isEmpty();
    }

    /**
     * The amount of this liquid that belongs to the android itself, capped by what the tanks hold.
     */
    public long personalLiquid(net.minecraft.world.item.ItemStack liquid) {
        // Capped by what the tanks hold now. If 1000 mB was recorded but only 400 mB is left, the
        // android's own share is 400.
        return Math.min(liquidAmount(liquid), ItemCount.get(personalLiquids, FluidSamples.key(liquid)));
    }

    /** Drains liquid used by work and takes it off the android's own share. */
    public void consumeWorkLiquid(net.minecraft.world.item.ItemStack liquid, long amount) {
        // The drain runs first, so only the amount actually removed is taken off the recorded
        // share below.
        long used = drainLiquid(liquid, amount, false);
        // Without a snapshot, all liquid counts as cargo and there is no share to reduce.
        if (personalLiquids.isEmpty()) return;
        var key = FluidSamples.key(liquid);
        for (var count : personalLiquids) {
            // Floors at zero. Recorded 500, drained 700 leaves 0, not -200.
            if (count.matches(key)) count.count = Math.max(0, count.count - used);
        }
    }

    /**
     * Called through the subclasses' constructors. The Mob constructor runs registerGoals, so
     * workGoal and life exist before any of the work methods can be called.
     */
    protected RuinAndroid(EntityType<? extends RuinAndroid> type, Level level) {
        super(type, level);
        // Base XP for a kill. makeFactoryMade and loading a factory-made unit set it to 0.
        this.xpReward = 8;
        // Persistence keeps the unit from despawning, and removeWhenFarAway also returns false.
        this.setPersistenceRequired();
        // Ground movement goes through AndroidPathing.Move. updateFlight swaps in a flying move
        // control while the unit floats.
        this.moveControl = new AndroidPathing.Move(this);
        // A zero water malus makes the ground pathfinder treat water as ordinary open ground,
        // since the unit switches to flight once it is submerged.
        this.setPathfindingMalus(PathType.WATER, 0f);

        // The chest and main-hand equipment only mirror inventory slots 1 and 41. A zero drop
        // chance keeps them from dropping a second time when releaseInventory spills the slots.
        this.setDropChance(EquipmentSlot.CHEST, 0f);
        this.setDropChance(EquipmentSlot.MAINHAND, 0f);

        // Runs on every inventory change, on both sides. The body-armour slot (1) and held-item
        // slot (41) are copied into equipment so the model and attacks see them.
        inventory.addListener(c -> {
            this.setItemSlot(EquipmentSlot.CHEST, inventory.getItem(1).copy());
            this.setItemSlot(EquipmentSlot.MAINHAND, inventory.getItem(41).copy());
            // Synced data may only be written by the server; clients receive it through entity
            // data.
            if (!level().isClientSide()) {
                ItemStack battery = inventory.getItem(2);
                int previous = batteries();
                // A battery stack of 3 still counts as 2 batteries. Anything other than a battery
                // upgrade in slot 2 counts as 0.
                this.entityData.set(BATTERIES, isBatteryUpgrade(battery) ? Math.min(2, battery.getCount()) : 0);
                this.entityData.set(BACKPACK, isBackpackUpgrade(inventory.getItem(3)));
                syncTanks();
                // Compared first so that unchanged decor is not re-sent to clients on every
                // inventory edit.
                for (int i = 0; i < 5; i++) {
                    ItemStack missed = inventory.getItem(36 + i);
                    if (!ItemStack.matches(missed, entityData.get(DECOR[i]))) {
                        entityData.set(DECOR[i], missed.copy());
                    }
                }
                // Fewer batteries: clamp the charge to the lower maximum.
                if (previous > batteries() && charge() > maxCharge()) setCharge(maxCharge());
            }
        });
    }

    /**
     * Compares the full registry id against the mod's own namespace, so an item with the same path
     * from another namespace does not match.
     */
    private static boolean isItem(ItemStack stack, String path) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Singulo.id(path));
    }

    public static boolean isBatteryUpgrade(ItemStack stack) {
        return isItem(stack, "android_battery_upgrade");
    }

    public static boolean isBackpackUpgrade(ItemStack stack) {
        return backpackSlots(stack) > 0;
    }

    /** Cargo slots a backpack upgrade adds, or 0 if it is no backpack. */
    public static int backpackSlots(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // Unlike isItem, only the path is compared, so a backpack item with one of these paths
        // from any namespace is recognised.
        return switch (BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()) {
            case "android_backpack_upgrade" -> 12;
            case "android_reinforced_backpack_upgrade" -> 18;
            case "android_large_backpack_upgrade" -> 24;
            default -> 0;
        };
    }

    /** Upgrade kinds, told apart by item class. */
    public static boolean isMiningUpgrade(ItemStack stack) {
        // The item class decides the upgrade kind; the item's id plays no part.
        return stack.getItem() instanceof AndroidMiningUpgradeItem;
    }

    public static boolean isFellingUpgrade(ItemStack stack) {
        return stack.getItem() instanceof AndroidFellingUpgradeItem;
    }

    public static boolean isFishingUpgrade(ItemStack stack) {
        return stack.getItem() instanceof AndroidFishingUpgradeItem;
    }

    public static boolean isFarmingUpgrade(ItemStack stack) {
        return stack.getItem() instanceof AndroidFarmingUpgradeItem;
    }

    public static boolean isToolUpgrade(ItemStack stack) {
        // Any of the four work upgrades counts as a tool for the tool slots.
        return isMiningUpgrade(stack) || isFellingUpgrade(stack) || isFishingUpgrade(stack) || isFarmingUpgrade(stack);
    }

    /** Inventory slots that hold tool upgrades, searched in this order. */
    public static final int[] TOOL_SLOTS = {4, 34};

    /** The android's current plan, if any. */
    @Nullable AndroidLife life;

    /**
     * Slot 4 is searched before slot 34. The first stack the predicate accepts wins, and EMPTY
     * means neither slot qualifies.
     */
    public ItemStack tool(Predicate<ItemStack> kind) {
        for (int slot : TOOL_SLOTS) {
            ItemStack stack = inventory.getItem(slot);
            if (kind.test(stack)) return stack;
        }
        return ItemStack.EMPTY;
    }

    /** Whether the held book decor shows: idle and awake, not working, alert or gesturing. */
    public boolean showsHeldDecor() {
        // Pose 0 is plain idle, 90 and 91 are the sitting and tending life poses, and decor slot 2
        // is the hand slot.
        int pose = state();
        boolean quiet = (pose == 0 || pose == 90 || pose == 91) && !napping();
        return printed() && quiet && !isWorking() && !entityData.get(ALERT) && gesture() == 0
                && !decor(2).isEmpty();
    }

    public boolean napping() {
        return entityData.get(NAPPING);
    }

    /** Lie down or stand up. */
    void setNapping(boolean nap) {
        // Writes only on a real change, so a repeated call does not mark the synced value dirty
        // again.
        if (napping() != nap) entityData.set(NAPPING, nap);
    }

    /** Hurries the android's plan along. */
    public void lifeNow() {
        // Does nothing while no plan exists, which is the case until registerGoals has run.
        if (life != null) life.hurry();
    }

    /** Where the android is in its own plan, or "-" without one. */
    public String lifeState() {
        // Used for status display. The plan supplies its own description string.
        return life == null ? "-" : life.describe();
    }

    /** The synced decor item for the given decor slot. */
    public ItemStack decor(int slot) {
        // Index 0 to 4, matching inventory slots 36 to 40. Any other index throws.
        return entityData.get(DECOR[slot]);
    }

    // --- Fluid and chemical tanks ---------------------------------------------------------

    public static boolean isTankUpgrade(ItemStack stack) {
        // The gas tank upgrade counts as a tank but has no fluid capacity, only chemical capacity.
        return isItem(stack, "android_tank_upgrade")
                || isItem(stack, "android_gas_tank_upgrade")
                || isItem(stack, "android_dual_tank_upgrade");
    }

    /** Millibuckets one upgrade can hold, or 0 if it is no fluid tank upgrade. */
    public static int fluidCapacity(ItemStack stack) {
        // Capacities come from server config through PackBalance. A plain tank upgrade has no
        // chemical side.
        if (isItem(stack, "android_tank_upgrade"))
            return PackBalance.value(ServerConfig.ANDROID_TANK_CAPACITY);
        if (isItem(stack, "android_dual_tank_upgrade"))
            return PackBalance.value(ServerConfig.ANDROID_DUAL_TANK_CAPACITY);
        return 0;
    }

    /** Chemical capacity of one upgrade, or 0 if it has none or chemicals are absent. */
    public static int chemCapacity(ItemStack stack) {
        // When the chemical support reports absent, even a dual tank upgrade has no chemical
        // chambers.
        if (!Chemicals.present()) return 0;
        if (isItem(stack, "android_gas_tank_upgrade"))
            return PackBalance.value(ServerConfig.ANDROID_TANK_CAPACITY);
        if (isItem(stack, "android_dual_tank_upgrade"))
            return PackBalance.value(ServerConfig.ANDROID_DUAL_TANK_CAPACITY);
        return 0;
    }

    public int fluidCapacity() {
        // Slot 35 is the tank upgrade slot.
        return fluidCapacity(inventory.getItem(35));
    }

    public int chemCapacity() {
        return chemCapacity(inventory.getItem(35));
    }

    /**
     * Two tanks sized 32000 at first. hasTank resizes both to the fitted upgrade's capacity
     * whenever it is called.
     */
    private final FluidTank[] tanks = new FluidTank[]{new FluidTank(32000), new FluidTank(32000)};

    public boolean hasTank() {
        // Has a side effect: each tank whose capacity differs from the fitted upgrade is resized.
        // With no upgrade (capacity 0) the tanks keep their old size.
        int capacity = fluidCapacity();
        for (var t : tanks) if (t.getCapacity() != capacity && capacity > 0)
            t.setCapacity(capacity);
        return capacity > 0;
    }

    public boolean hasChemTank() {
        return chemCapacity() > 0;
    }

    /** The two chemical chambers, as chemical ids and amounts. */
    private final String[] chemIds = {"", ""};
    /**
     * Pairs by index with chemIds. An empty id marks a free chamber, and drains reset its amount
     * to 0.
     */
    private final long[] chemAmounts = new long[2];
    // Storage modes.
    public static final int STORE_CHEST = 0;
    /**
     * STORE_WORK makes automatic storing prefer supply ports and work consoles over plain
     * containers.
     */
    public static final int STORE_WORK = 1;
    /**
     * Turns automatic storing off. Manual stashing through requestStash still works.
     */
    public static final int STORE_OFF = 2;
    // Item collecting limits.
    static final double COLLECT_RANGE = 8.0;
    /**
     * Ticks to wait after the last pickup before storing, unless every carry slot is already
     * occupied.
     */
    static final int STORE_AFTER = 60;
    /**
     * Ticks spent chasing one drop before giving up on it.
     */
    static final int COLLECT_GIVE_UP = 200;
    /**
     * Ticks a given-up drop stays ignored before it can be collected again.
     */
    static final int COLLECT_IGNORE = 600;

    public long chemAmount(String id) {
        long ret = 0;
        // Both chambers count, so a chemical split across the two is reported as one total.
        for (int i = 0; i < 2; i++) if (chemIds[i].equals(id)) ret += chemAmounts[i];
        return ret;
    }

    public long chemSpace(String id) {
        int cap = chemCapacity();
        // Free chambers and chambers already holding this id both add room. With capacity 8000,
        // chamber A holding 3000 of the id and chamber B empty, the result is 5000 + 8000 = 13000.
        long ret = 0;
        for (int i = 0; cap > 0 && i < 2; i++)
            if (chemIds[i].isEmpty() || chemIds[i].equals(id)) ret += Math.max(0, cap - chemAmounts[i]);
        return ret;
    }

    /** Fills chamber by chamber, preferring the one already holding this chemical. */
    public long fillChem(String id, long amount, boolean simulate) {
        int cap = chemCapacity();
        // Nothing moves with no chamber capacity, an empty id or a non-positive amount.
        if (cap <= 0 || id.isEmpty() || amount <= 0) return 0;
        long left = amount;
        boolean[] used = new boolean[2];
        // Pass 0 tops up chambers already holding the id, and pass 1 opens free chambers. With
        // capacity 1000, A holding 600 of x, B free and 900 of x offered: pass 0 puts 400 into A,
        // pass 1 puts 500 into B, and 900 is returned.
        for (int pass = 0; pass < 2 && left > 0; pass++)
            for (int i = 0; i < 2 && left > 0; i++) {
                boolean same = chemIds[i].equals(id);
                // used marks chambers that took something during this call, so a chamber opened
                // once is not counted as free again.
                boolean empty = chemIds[i].isEmpty() && !used[i];
                if (pass == 0 ? same : empty) {
                    long add = Math.min(cap - chemAmounts[i], left);
                    if (add > 0) {
                        used[i] = true;
                        // A simulated fill leaves ids and amounts untouched, so the same call is
                        // safe to run as a dry run.
                        if (!simulate) { chemIds[i] = id; chemAmounts[i] += add; }
                        left -= add;
                    }
                }
            }
        // Syncs after any real fill, even one that added nothing.
        if (!simulate) syncTanks();
        // The amount accepted, which can be less than the amount asked for when the chambers run
        // out of room.
        return amount - left;
    }

    public long drainChem(String id, long amount, boolean simulate) {
        long taken = 0;
        for (int i = 0; i < 2 && taken < amount; i++)
            if (chemIds[i].equals(id) && !chemIds[i].isEmpty()) {
                long t = Math.min(chemAmounts[i], amount - taken);
                taken += t;
                if (!simulate) {
                    chemAmounts[i] -= t;
                    // A chamber emptied to zero becomes free, so it can later take a different
                    // chemical.
                    if (chemAmounts[i] <= 0) { chemAmounts[i] = 0; chemIds[i] = ""; }
                }
            }
        // Simulated drains and drains that took nothing skip the sync.
        if (!simulate && taken > 0) syncTanks();
        return taken;
    }

    /** Chemical contents, amount per chemical id. */
    public Map<String, Long> chemicals() {
        // The linked map keeps chamber order, and merge sums the two chambers when both hold the
        // same id.
        Map<String, Long> ret = new LinkedHashMap<>();
        for (int i = 0; i < 2; i++)
            if (!chemIds[i].isEmpty() && chemAmounts[i] > 0) ret.merge(chemIds[i], chemAmounts[i], Long::sum);
        return ret;
    }

    // --- Generic liquid access: fluid samples or chemical samples --------------------------

    public long liquidAmount(ItemStack liquid) {
        // Chemical samples go to the chambers; any other stack is read as a fluid sample for the
        // tanks. The same dispatch is used by the three methods below.
        return ChemicalSamples.is(liquid) ? chemAmount(ChemicalSamples.id(liquid)) : totalTankAmount(FluidSamples.fluid(liquid));
    }

    public long liquidSpace(ItemStack liquid) {
        return ChemicalSamples.is(liquid) ? chemSpace(ChemicalSamples.id(liquid)) : totalTankSpace(FluidSamples.fluid(liquid));
    }

    public long fillLiquid(ItemStack liquid, long amount, boolean simulate) {
        return ChemicalSamples.is(liquid)
                ? fillChem(ChemicalSamples.id(liquid), amount, simulate)
                : fillTanks(FluidSamples.fluid(liquid), amount, simulate);
    }

    public long drainLiquid(ItemStack liquid, long amount, boolean simulate) {
        return ChemicalSamples.is(liquid)
                ? drainChem(ChemicalSamples.id(liquid), amount, simulate)
                : drainTankAmount(FluidSamples.fluid(liquid), amount, simulate);
    }

    /** Every liquid the android carries, as sample stacks with amounts. */
    public List<java.util.Map.Entry<ItemStack, Long>> liquids() {
        List<ItemCount> liquids = new ArrayList<>();
        // Each sample is keyed by a copy of the fluid with amount 1, and the real amount is
        // carried separately in the count.
        for (var fluid : tankFluids())
            ItemCount.add(liquids, FluidSamples.of(fluid.copyWithAmount(1)), fluid.getAmount());
        for (var chemical : chemicals().entrySet())
            ItemCount.add(liquids, ChemicalSamples.of(chemical.getKey(), 1L), chemical.getValue());
        // The result is an unmodifiable list. Callers that drain while iterating work on a copy of
        // it.
        return liquids.stream()
                .map(count -> Map.entry(count.item, count.count))
                .toList();
    }

    public boolean tanksEmpty() {
        // A free chamber has an empty id, so checking the ids is enough for the chemical side.
        for (var t : tanks) if (!t.isEmpty()) return false;
        for (var id : chemIds) if (!id.isEmpty()) return false;
        return true;
    }

    /** Copies of the non-empty tanks' contents. */
    public List<FluidStack> tankFluids() {
        List<FluidStack> ret = new ArrayList<>();
        for (var t : tanks) if (!t.isEmpty()) ret.add(t.getFluid().copy());
        return ret;
    }

    /** How much of this fluid the tanks hold. */
    public int tankAmount(FluidStack f) {
        // Clamped because two full tanks can together hold more than an int can express.
        return (int) Math.min(Integer.MAX_VALUE, totalTankAmount(f));
    }

    private long totalTankAmount(FluidStack f) {
        long ret = 0;
        // Matches fluid type and components, so the same fluid with different components does not
        // count.
        for (var t : tanks) if (FluidStack.isSameFluidSameComponents(t.getFluid(), f)) ret += t.getFluidAmount();
        return ret;
    }

    public int tankSpace(FluidStack f) {
        return (int) Math.min(Integer.MAX_VALUE, totalTankSpace(f));
    }

    private long totalTankSpace(FluidStack f) {
        // Without a fitted upgrade there is no room at all, whatever the tanks still hold.
        if (!hasTank()) return 0;
        long ret = 0;
        for (var t : tanks)
            if (t.isEmpty() || FluidStack.isSameFluidSameComponents(t.getFluid(), f))
                ret += Math.max(0, t.getSpace());
        return ret;
    }

    /** Returns the accepted amount; changes the tanks only when not simulating. */
    public int fillTanks(FluidStack resource, boolean simulate) {
        // The requested amount is an int, so the accepted amount always fits back into one.
        return (int) fillTanks(resource, resource.getAmount(), simulate);
    }

    private long fillTanks(FluidStack resource, long amount, boolean simulate) {
        // Refuses when no tank upgrade is fitted, when the fluid is empty or when the amount is
        // not positive.
        if (!hasTank() || resource.isEmpty() || amount <= 0) return 0;
        var action = simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
        long left = amount;
        // under simulation nothing changes, so track what each tank has gained
        int[] gained = new int[2];
        // Two laps: top up the tanks already holding this fluid before opening a fresh one.
        for (int pass = 0; pass < 2 && left > 0; pass++)
            for (int i = 0; i < tanks.length && left > 0; i++) {
                var t = tanks[i];
                boolean holdsIt = FluidStack.isSameFluidSameComponents(t.getFluid(), resource);
                // A tank counts as fresh only if it is empty and has not already received fluid
                // during this simulated call.
                boolean fresh = t.isEmpty() && gained[i] == 0;
                if (pass == 0 ? holdsIt : fresh) {
                    // Room left is capacity minus contents minus what a simulation has already
                    // placed. With capacities of 4000, tank 0 holding 3000 water, tank 1 empty and
                    // 2500 water offered, pass 0 gives tank 0 1000 and pass 1 gives tank 1 the
                    // other 1500.
                    int got = (int) Math.min(t.getCapacity() - t.getFluidAmount() - gained[i], left);
                    if (got > 0) {
                        if (simulate) gained[i] += got;
                        else t.fill(resource.copyWithAmount(got), action);
                        left -= got;
                    }
                }
            }
        // Tank levels are only re-synced after a real fill.
        if (!simulate) syncTanks();
        return amount - left;
    }

    /** Drain the matching fluid across all tanks, up to amount. */
    public FluidStack drainTanks(FluidStack resource, int amount, boolean simulate) {
        long drained = drainTankAmount(resource, amount, simulate);
        // Returns a copy of the requested fluid with the drained amount, or EMPTY when nothing
        // came out.
        return drained == 0 ? FluidStack.EMPTY : resource.copyWithAmount((int) drained);
    }

    private long drainTankAmount(FluidStack resource, long amount, boolean simulate) {
        if (resource.isEmpty() || amount <= 0) return 0;
        var action = simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
        long drained = 0;
        // Tanks are drained in order, each asked only for what is still missing, so the first tank
        // is emptied before the second is touched.
        for (var t : tanks)
            if (drained < amount && FluidStack.isSameFluidSameComponents(t.getFluid(), resource))
                drained += t.drain((int) Math.min(Integer.MAX_VALUE, amount - drained), action).getAmount();
        if (!simulate && drained > 0) syncTanks();
        return drained;
    }

    /**
     * Empties one of the player's carried fluid containers into the given tank, or fills
     * an empty one from it. Returns whether anything moved.
     */
    public boolean useTankContainer(Player player, int tank) {
        // Refused while working, so a player cannot take liquids a job is using, and refused for a
        // tank index other than 0 or 1.
        if (!hasTank() || tank < 0 || tank >= tanks.length || isWorking()) return false;
        ItemStack held = player.containerMenu.getCarried();
        if (held.isEmpty()) return false;
        // Works on a single item copied from the carried stack, so a stack of buckets is handled
        // one at a time.
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(held.copyWithCount(1)).orElse(null);
        if (handler == null) return false;
        var tankHandler = tanks[tank];
        var action = IFluidHandler.FluidAction.EXECUTE;
        boolean emptied = false, filled = false;
        // A simulated drain shows what the container holds without changing it.
        FluidStack inside = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        // A container holding fluid empties into a tank that is empty or holds the same fluid. An
        // empty container fills from a non-empty tank. A container holding a different fluid
        // changes nothing.
        if (!inside.isEmpty() && (tankHandler.isEmpty()
                || FluidStack.isSameFluidSameComponents(tankHandler.getFluid(), inside))) {
            // The drain is limited to the tank's free space, so a part-filled tank takes only what
            // fits.
            FluidStack drained = handler.drain(Math.min(Math.max(0, tankHandler.getSpace()), inside.getAmount()), action);
            if (!drained.isEmpty()) { tankHandler.fill(drained, action); emptied = true; }
        } else if (inside.isEmpty() && !tankHandler.isEmpty()) {
            // The container is offered the whole tank, and the tank is drained by exactly what the
            // container accepted.
            int got = handler.fill(tankHandler.getFluid().copy(), action);
            if (got > 0) { tankHandler.drain(got, action); filled = true; }
        }
        if (!emptied && !filled) return false;
        // The changed container, for example an empty bucket after a water bucket was poured in.
        ItemStack residue = handler.getContainer();
        // A single carried item is swapped in place on the cursor. From a larger stack, one item
        // is removed and the result goes to the inventory, or is dropped when the inventory is
        // full.
        if (held.getCount() == 1) player.containerMenu.setCarried(residue);
        else {
            held.shrink(1);
            if (!player.getInventory().add(residue)) player.drop(residue, false);
        }
        playSound(emptied ? SoundEvents.BUCKET_EMPTY
                : SoundEvents.BUCKET_FILL, 0.6F, 1.0F);
        syncTanks();
        return true;
    }

    /**
     * Packed tank display: -1 means no tank upgrade, 0 an empty tank, otherwise (fluid registry id
     * + 1) shifted left 8 bits, OR'd with a fill percent from 1 to 100. TANK_B holds the second
     * tank in the same form.
     */
    private static final EntityDataAccessor<Integer> TANK_A =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TANK_B =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    /**
     * Per chamber, "-" when there is no chemical capacity, otherwise "id;percent".
     */
    @SuppressWarnings("unchecked")
    private static final EntityDataAccessor<String>[] CHEM = new EntityDataAccessor[] {
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.STRING),
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.STRING)};
    /**
     * Set by assignWork and cleared by clearWork. Clients read it through isWorking.
     */
    private static final EntityDataAccessor<Boolean> WORKING =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);
    /**
     * The current job activity as an index into ACTIVITY_KEYS. activity can override it with 8 or
     * 9.
     */
    private static final EntityDataAccessor<Integer> ACTIVITY =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    /**
     * Stall reason as an index into STALL_KEYS. The server tick resets it to 0 once stallUntil has
     * passed.
     */
    private static final EntityDataAccessor<Integer> STALL =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    /**
     * Tick after which the stall reason is cleared, always 200 ticks after the last setStall.
     */
    private int stallUntil;

    /**
     * Server-side guard flag. GUARD is its synced copy, and isGuard picks whichever suits the
     * side.
     */
    private boolean guard;

    /**
     * Only stored here and saved as "work"; other code reads it through the getter.
     */
    private boolean workEnabled = true;
    /**
     * Whether CollectGoal may pick up drops.
     */
    private boolean collect = true;
   /** 拾得物の自動搬入: 0=コンテナ優先／1=供給ポート・ワークコンソール優先／2=搬入しない。 */
   private int store = 0;
   /** 前回の搬入判定以降にドロップを拾ったか。 */
   private boolean collected;
   /** 実行中ワークのコンソール座標。 */
   private @Nullable BlockPos workConsole;
   /** 実行中ワークの order id。 */
   private int workOrder = -1;
   /** 預かり中の搬送要求の id。 */
   private @Nullable UUID escrowRequest;
    /**
     * Passed to the escrow record when unreturned cargo has to be quarantined.
     */
    @Nullable private UUID escrowOwner;
    /**
     * Dimension id string of the level holding the escrow record, so the record can still be found
     * after the android changes dimension.
     */
    @Nullable private String escrowDimension;

    /** The escrow request this android's cargo belongs to, or null for ordinary work. */
    public @Nullable UUID escrowRequest() {
        return escrowRequest;
    }

    /** Ties this android's work to an escrow request, in the level it is in now. */
    public void bindEscrow(UUID request, UUID owner) {
        // The dimension is recorded at bind time, so escrowLevel keeps pointing at the level that
        // holds the record.
        this.escrowRequest = request;
        this.escrowOwner = owner;
        this.escrowDimension = level().dimension().identifier().toString();
    }

    /** The level that holds the escrow record, or null while it is not loaded (or for ordinary work). */
    public @Nullable ServerLevel escrowLevel() {
        // Null on the client and for ordinary work.
        if (escrowDimension == null || !(level() instanceof ServerLevel here)) return null;
        // A string that does not parse is treated like an unloaded level, so recoverEscrowCargo
        // keeps returning false.
        Identifier id = Identifier.tryParse(escrowDimension);
        return id == null ? null : here.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /**
     * Hands the escrowed cargo (carry slots and non-personal liquids) back to its escrow record
     * and unbinds the android. Cargo the record no longer takes is quarantined there. False while
     * the record's level is away: the cargo stays with the android and the work is kept.
     */
    public boolean recoverEscrowCargo() {
        // Nothing is bound, so there is nothing to hand back and the caller may proceed.
        if (escrowRequest == null) return true;
        ServerLevel level = escrowLevel();
        // The record's level is not loaded; cargo and binding stay untouched so a later call can
        // finish the job.
        if (level == null) return false;
        var data = io.github.zensavan.singulo.android.work.AndroidEscrowData.get(level);
        // The record may be gone. In that case every carried stack becomes stray and is
        // quarantined below.
        var entry = data.find(escrowRequest);
        List<ItemStack> stray = new ArrayList<>();
        // carrySlots leaves out the personal slots, so the android's own items stay with it.
        for (int slot : carrySlots()) {
            ItemStack carried = inventory.getItem(slot);
            if (carried.isEmpty()) continue;
            // returnCargo gives back whatever the record did not take.
            ItemStack left = entry == null ? carried.copy() : data.returnCargo(entry, carried);
            if (!left.isEmpty()) stray.add(left);
            // The slot is emptied either way; what the record refused ends up in the stray list.
            inventory.setItem(slot, ItemStack.EMPTY);
        }
        // Iterates a copy, because draining changes what liquids reports.
        for (var liquid : new ArrayList<>(liquids())) {
            // Only fluid samples go back; the android's own share stays in its tanks.
            long amount = liquid.getValue() - personalLiquid(liquid.getKey());
            // Chemical samples are skipped and stay in the chambers. With 3000 mB of water held
            // and 1000 recorded as the android's own, 2000 goes back.
            if (!FluidSamples.is(liquid.getKey()) || amount <= 0) continue;
            long drained = drainLiquid(liquid.getKey(), amount, false);
            if (drained <= 0) continue;
            // A fluid sample stack carries an int amount, hence the cap.
            ItemStack sample = FluidSamples.withAmount(liquid.getKey(), (int) Math.min(Integer.MAX_VALUE, drained));
            ItemStack left = entry == null ? sample : data.returnCargo(entry, sample);
            if (!left.isEmpty()) stray.add(left);
        }
        // Refused items and liquids are kept under the request, its owner and this unit's UUID.
        if (!stray.isEmpty()) data.quarantineCargo(escrowRequest, escrowOwner, getUUID(), stray);
        // Tells the record this worker has returned, but only when the record still exists.
        if (entry != null) data.workerReturned(entry, getUUID());
        // Unbinding last means a failure earlier in the method leaves the binding in place.
        escrowRequest = null;
        escrowOwner = null;
        escrowDimension = null;
        return true;
    }

    /**
     * Created in registerGoals. assignWork, clearWork and the work-state save and restore all go
     * through it.
     */
    private AndroidWorkGoal workGoal;
    /**
     * The running job. The server tick checks its heartbeat with the console every 20 ticks and
     * drops it when the console refuses.
     */
    @Nullable WorkJob workJob;
   /**
    * 私物扱いの持ち物スロットのビットマスク（{@link #allCarrySlots()} の添字順）。
    * ビットが立ったスロットは運搬用スロットから外れる。
    */
   private int personal;

    public boolean useChemContainer(final Player player, final int slot) {
        // Chamber capacity comes from the fitted upgrade in slot 35, the same for both chambers.
        final int capacity = this.chemCapacity();
        // Refused while working, for chamber indices other than 0 or 1, and with no chemical
        // capacity.
        if (capacity <= 0 || slot < 0 || slot >= 2 || this.isWorking()) {
            return false;
        }
        final ItemStack held = player.containerMenu.getCarried();
        // One item copied from the carried stack. It is changed in place and becomes the residue
        // handed back.
        final ItemStack drainable = held.copyWithCount(1);
        // A null store means the carried item cannot hold chemicals at all.
        final Chemicals.Store store = Chemicals.itemStore(drainable);
        if (store == null) {
            return false;
        }
        final var contained = Chemicals.contained(drainable);
        boolean changed = false;
        // A container holding a chemical that matches the chamber, or any chemical when the
        // chamber is free, is drained into the chamber, limited by the chamber's free room.
        // Otherwise a non-empty chamber is poured into the container.
        if (contained != null && (this.chemIds[slot].isEmpty() || this.chemIds[slot].equals(contained.getKey()))) {
            final long take = store.extract(contained.getKey(),
                    Math.min(Math.max(0L, capacity - this.chemAmounts[slot]), contained.getValue()), false);
            if (take > 0L) {
                this.chemIds[slot] = contained.getKey();
                this.chemAmounts[slot] += take;
                changed = true;
            }
        } else if (!this.chemIds[slot].isEmpty()) {
            // The container is offered the whole chamber. Whatever it accepts leaves the chamber,
            // and a chamber emptied this way becomes free.
            final long accepted = store.insert(this.chemIds[slot], this.chemAmounts[slot], false);
            if (accepted > 0L) {
                this.chemAmounts[slot] -= accepted;
                if (this.chemAmounts[slot] <= 0L) {
                    this.chemAmounts[slot] = 0L;
                    this.chemIds[slot] = "";
                }
                changed = true;
            }
        }
        if (!changed) {
            return false;
        }
        // Same cursor handover as for fluid containers: swap a single item, otherwise shrink the
        // stack and give or drop the changed copy.
        if (held.getCount() == 1) {
            player.containerMenu.setCarried(drainable);
        } else {
            held.shrink(1);
            if (!player.getInventory().add(drainable)) {
                player.drop(drainable, false);
            }
        }
        this.playSound(SoundEvents.BUCKET_FILL_POWDER_SNOW, 0.5F, 1.4F);
        this.syncTanks();
        return true;
    }

    /**
     * Throws away a chamber's contents. Refused while working or when the chamber is already free.
     */
    public boolean clearChem(final int slot) {
        if (this.chemCapacity() <= 0 || slot < 0 || slot >= 2
                || this.isWorking() || this.chemIds[slot].isEmpty()) {
            return false;
        }
        this.chemIds[slot] = "";
        this.chemAmounts[slot] = 0L;
        this.playSound(SoundEvents.FIRE_EXTINGUISH, 0.3F, 1.6F);
        this.syncTanks();
        return true;
    }

    /**
     * Throws away one fluid tank's contents under the same rules as clearChem.
     */
    public boolean clearTank(final int slot) {
        if (!this.hasTank() || slot < 0 || slot >= 2
                || this.isWorking() || this.tanks[slot].isEmpty()) {
            return false;
        }
        this.tanks[slot].setFluid(FluidStack.EMPTY);
        this.playSound(SoundEvents.BUCKET_EMPTY, 0.5F, 0.8F);
        this.syncTanks();
        return true;
    }

    private void syncTanks() {
        // Synced values may only be set on the server.
        if (this.level().isClientSide()) {
            return;
        }
        final boolean hasTank = this.hasTank();
        // At least 1, so the percent division never divides by zero.
        final int capacity = Math.max(1, this.fluidCapacity());
        final int chemCapacity = this.chemCapacity();
        for (int slot = 0; slot < 2; slot++) {
            int fluidData = -1;
            if (hasTank) {
                final FluidStack fluid = this.tanks[slot].getFluid();
                // With a fluid whose registry id is 5 holding 1500 of 4000 mB, the percent is 37
                // and the packed value is (6 << 8) | 37 = 1573. Any non-empty tank shows at least
                // 1 percent, and an overfull tank shows 100.
                fluidData = fluid.isEmpty() ? 0
                        : (BuiltInRegistries.FLUID.getId(fluid.getFluid()) + 1) << 8
                                | Math.clamp(fluid.getAmount() * 100L / capacity, 1, 100);
            }
            this.entityData.set(slot == 0 ? TANK_A : TANK_B, fluidData);
            // A free chamber is written as ";0". An amount above capacity is capped first, so it
            // reads as 100.
            this.entityData.set(CHEM[slot], chemCapacity <= 0 ? "-"
                    : this.chemIds[slot] + ";" + (this.chemIds[slot].isEmpty() ? 0
                            : Math.clamp(Math.min(chemCapacity, this.chemAmounts[slot]) * 100L / chemCapacity, 1, 100)));
        }
    }

    /** -1 without chemical tanks, otherwise the 0..1 fill level read from the synced data. */
    public float chemFill(final int slot) {
        // Parses the string written by syncTanks on the server.
        final String data = this.entityData.get(CHEM[slot]);
        final int separator = data.indexOf(';');
        // "-" has no separator, meaning no chemical tanks.
        if (separator < 0) {
            return -1.0F;
        }
        try {
            return Integer.parseInt(data.substring(separator + 1)) / 100.0F;
        } catch (final NumberFormatException malformed) {
            return 0.0F;
        }
    }

    public String chemId(final int slot) {
        final String data = this.entityData.get(CHEM[slot]);
        final int separator = data.indexOf(';');
        // A free chamber yields the empty string before the separator.
        return separator < 0 ? "" : data.substring(0, separator);
    }

    /**
     * Exact server-side amount, unlike the rounded percent in the synced data.
     */
    int storedFluid(final int slot) {
        return this.tanks[slot].getFluidAmount();
    }

    int storedChemical(final int slot) {
        // Clamped because a chamber holds a long.
        return (int) Math.min(Integer.MAX_VALUE, this.chemAmounts[slot]);
    }

    public int clientFluidCapacity() {
        return this.fluidCapacity();
    }

    public float tankFill(final int slot) {
        final int data = this.entityData.get(slot == 0 ? TANK_A : TANK_B);
        // The low 8 bits are the percent: 1573 reads as 37, giving 0.37.
        return data < 0 ? -1.0F : (data & 0xFF) / 100.0F;
    }

    public @Nullable Fluid tankFluid(final int slot) {
        final int data = this.entityData.get(slot == 0 ? TANK_A : TANK_B);
        // Zero and negative values mean empty or no tank. 1573 >> 8 is 6, so the fluid with
        // registry id 5 is returned.
        return data <= 0 || data >> 8 == 0 ? null
                : BuiltInRegistries.FLUID.byId((data >> 8) - 1);
    }

    public boolean canFell() {
        // Each ability test asks whether either tool slot holds the matching upgrade.
        return !this.tool(RuinAndroid::isFellingUpgrade).isEmpty();
    }

    public boolean canFish() {
        return !this.tool(RuinAndroid::isFishingUpgrade).isEmpty();
    }

    public boolean canFarm() {
        return !this.tool(RuinAndroid::isFarmingUpgrade).isEmpty();
    }

    public int batteries() {
        return this.entityData.get(BATTERIES);
    }

    public boolean hasBackpack() {
        return this.entityData.get(BACKPACK);
    }

    public boolean canMine() {
        return !this.tool(RuinAndroid::isMiningUpgrade).isEmpty();
    }

    public double guardRange() {
        // A fixed 14 blocks here; guardTargets measures from the guard anchor and squares this.
        return 14.0;
    }

    public int workTicks(final int base) {
        // Returns the base duration unchanged here.
        return base;
    }

    public int builtInBatteries() {
        // Batteries built into the unit, 0 here. They count towards maxCharge like fitted
        // batteries.
        return 0;
    }

    public int maxCharge() {
        final int per = PackBalance.value(ServerConfig.ANDROID_BATTERY_CAPACITY);
        // Computed as per * (2 + batteries + built-in) / 2 in long arithmetic. With a per-battery
        // value of 1000, no batteries give 1000, one gives 1500 and two give 2000.
        return (int) Math.min(Integer.MAX_VALUE, (long) per * (2 + this.batteries() + this.builtInBatteries()) / 2);
    }

    public boolean builtInPack() {
        // When true, packSlots is a flat 24 whatever slot 3 holds.
        return false;
    }

    public boolean packOpen() {
        return this.packSlots() > 0;
    }

    public int packSlots() {
        // Decides how many carry slots exist beyond the five base ones, through allCarrySlots.
        return this.builtInPack() ? 24 : backpackSlots(this.inventory.getItem(3));
    }

    public boolean workEnabled() {
        return this.workEnabled;
    }

    public void setWorkEnabled(final boolean enabled) {
        // Stored and saved only; other code reads it through the getter.
        this.workEnabled = enabled;
    }

    public boolean collects() {
        return this.collect;
    }

    public void setCollect(final boolean collect) {
        this.collect = collect;
    }

    public int storeMode() {
        return this.store;
    }

    public void cycleStoreMode() {
        // Cycles 0, 1, 2 and back to 0.
        this.store = (this.store + 1) % 3;
        // A pending automatic pickup stash is dropped so the next maybeStore picks a depot under
        // the new mode. A manual stash is left running.
        if (this.stashPickupsOnly) {
            this.stashTarget = null;
        }
        // Re-arms maybeStore if pickups are still being carried.
        this.collected = this.hasPickups();
    }

    public void assignWork(final BlockPos console, final int order) {
        // While escrow is bound, only a re-assignment of the same console and order gets through,
        // which is what reloading a save does.
        if (this.escrowRequest != null && (!console.equals(this.workConsole) || order != this.workOrder)) {
            return;
        }
        this.workConsole = console.immutable();
        this.workOrder = order;
        this.workJob = null;
        // An empty tag resets the work goal to a fresh job.
        this.workGoal.loadWork(new CompoundTag());
        // Every carry slot already occupied at assignment becomes personal, as one bit per
        // position in allCarrySlots. Slots 5 and 7 filled set bits 0 and 2, giving 5.
        int held = 0;
        final int[] carry = this.allCarrySlots();
        for (int index = 0; index < carry.length; index++) {
            if (!this.inventory.getItem(carry[index]).isEmpty()) {
                held |= 1 << index;
            }
        }
        this.personal = held;
        this.entityData.set(WORKING, true);
        // Drops any combat target so the job can start.
        this.setTarget(null);
    }

    /** Switches to another order; refused while an escrow request is tied to the current one. */
    public void switchOrder(final int order) {
        // While escrow is bound, only the current order is accepted, which makes the call a no-op.
        if (this.escrowRequest != null && order != this.workOrder) {
            return;
        }
        this.workOrder = order;
    }

    public CompoundTag saveWorkState() {
        // The goal's own tag is extended with the personal mask, the liquid snapshot, the escrow
        // binding and the tank contents.
        final CompoundTag work = this.workGoal.saveWork();
        work.putInt("personal", this.personal);
        // The snapshot is only written when one exists, so restoreWorkState reads an empty list
        // otherwise.
        if (this.usesPersonalTanks()) {
            final ListTag liquids = new ListTag();
            for (final ItemCount liquid : this.personalLiquids) {
                liquids.add(liquid.save(this.registryAccess()));
            }
            work.put("personal_liquids", liquids);
        }
        if (this.escrowRequest != null) {
            work.store("escrow_request", UUIDUtil.CODEC, this.escrowRequest);
        }
        if (this.escrowOwner != null) {
            work.store("escrow_owner", UUIDUtil.CODEC, this.escrowOwner);
        }
        if (this.escrowDimension != null) {
            work.putString("escrow_dimension", this.escrowDimension);
        }
        final ListTag tanks = new ListTag();
        for (final FluidTank tank : this.tanks) {
            // Each tank is written through the NbtCompat helper, in tank order.
            tanks.add(NbtCompat.writeTank(tank, this.registryAccess(), new CompoundTag()));
        }
        work.put("tanks", tanks);
        work.put("chem_tanks", this.saveChems());
        return work;
    }

    private ListTag saveChems() {
        final ListTag byContainer = new ListTag();
        // Always two entries, one per chamber, free chambers included.
        for (int slot = 0; slot < 2; slot++) {
            final CompoundTag chem = new CompoundTag();
            chem.putString("id", this.chemIds[slot]);
            chem.putLong("amount", this.chemAmounts[slot]);
            byContainer.add(chem);
        }
        return byContainer;
    }

    private void loadChems(final ListTag byContainer) {
        for (int slot = 0; slot < 2; slot++) {
            // Missing entries load as free chambers.
            final CompoundTag chem = slot < byContainer.size() ? byContainer.getCompoundOrEmpty(slot) : new CompoundTag();
            this.chemIds[slot] = chem.getStringOr("id", "");
            // A free chamber is forced to 0, and a negative saved amount is floored at 0.
            this.chemAmounts[slot] = this.chemIds[slot].isEmpty() ? 0L : Math.max(0L, chem.getLongOr("amount", 0L));
        }
    }

    public void restoreWorkState(final CompoundTag work) {
        // Escrow fields are only overwritten when present, so missing keys leave the current
        // binding as it is.
        if (work.read("escrow_request", UUIDUtil.CODEC).isPresent()) {
            this.escrowRequest = work.read("escrow_request", UUIDUtil.CODEC).orElseThrow();
        }
        if (work.read("escrow_owner", UUIDUtil.CODEC).isPresent()) {
            this.escrowOwner = work.read("escrow_owner", UUIDUtil.CODEC).orElseThrow();
        }
        if (work.contains("escrow_dimension")) {
            this.escrowDimension = work.getStringOr("escrow_dimension", "");
        }
        this.personal = work.getIntOr("personal", 0);
        this.personalLiquids.clear();
        for (final Tag entry : work.getListOrEmpty("personal_liquids")) {
            // Each entry is cast as a compound tag, the form saveWorkState writes.
            final ItemCount liquid = ItemCount.load((CompoundTag) entry, this.registryAccess());
            // Keeps only liquid samples with a non-negative amount.
            if (FluidSamples.liquid(liquid.item) && liquid.count >= 0L) {
                this.personalLiquids.add(liquid);
            }
        }
        // The work goal loads before the tanks; both are independent of each other.
        this.workGoal.loadWork(work);
        final ListTag tanks = work.getListOrEmpty("tanks");
        for (int index = 0; index < this.tanks.length; index++) {
            // Each tank is emptied first, so a saved list shorter than two leaves the rest empty.
            this.tanks[index].setFluid(FluidStack.EMPTY);
            if (index < tanks.size()) {
                NbtCompat.readTank(this.tanks[index], this.registryAccess(), tanks.getCompoundOrEmpty(index));
            }
        }
        this.loadChems(work.getListOrEmpty("chem_tanks"));
        // Pushes the restored levels to clients.
        this.syncTanks();
    }

    public void clearWork() {
        // If escrowed cargo cannot be handed back yet, the work and all its state are kept.
        if (this.escrowRequest != null && !this.recoverEscrowCargo()) {
            return;
        }
        this.workGoal.loadWork(new CompoundTag());
        this.workConsole = null;
        this.workOrder = -1;
        this.workJob = null;
        // Clearing the mask makes every carry slot count as cargo again.
        this.personal = 0;
        this.personalLiquids.clear();
        this.entityData.set(WORKING, false);
        this.entityData.set(ACTIVITY, 0);
        // States 8 and 9 are the work poses, so the unit returns to idle with the job.
        if (this.state() == 8
                || this.state() == 9) {
            this.setState(0);
        }
    }

    public @Nullable BlockPos workConsole() {
        return this.workConsole;
    }

    public int workOrder() {
        return this.workOrder;
    }

    public boolean isWorking() {
        return this.entityData.get(WORKING);
    }

    public void setStall(final int stall) {
        // The reason shows for 200 ticks; the server tick then resets it to 0.
        this.entityData.set(STALL, stall);
        this.stallUntil = this.tickCount + 200;
    }

    public int stall() {
        return this.entityData.get(STALL);
    }

    void setActivity(final int action) {
        // Only written when it changes, to avoid re-sending an unchanged value.
        if (this.entityData.get(ACTIVITY) != action) {
            this.entityData.set(ACTIVITY, action);
        }
    }

    public int activity() {
        // 0 is "idle" in ACTIVITY_KEYS.
        if (!this.isWorking()) {
            return 0;
        }
        final int state = this.state();
        // Powered down, heading home or charging reads as 8, "working", whatever the job last set.
        if (state == 1 || state == 5 || charging(state)) {
            return 8;
        }
        // A target or alert reads as 9, the other "working" entry.
        if (this.getTarget() != null || this.entityData.get(ALERT)) {
            return 9;
        }
        return this.entityData.get(ACTIVITY);
    }

    /** Stable sort the carry slots by item id then display name, gaps last. */
    public boolean sortCarry() {
        // Refused while working, because jobs rely on the current slot layout.
        if (this.isWorking()) {
            return false;
        }
        // Keeps each stack's pickup count with it, so the counts follow the items to their new
        // slots.
        record Cargo(ItemStack stack, int pickups) {
        }
        // Sorts across all carry slots, personal ones included, after merging partial stacks.
        final int[] carry = this.allCarrySlots();
        this.compactCarry(carry);
        final List<Cargo> cargo = new ArrayList<>();
        for (final int slot : carry) {
            final ItemStack stack = this.inventory.getItem(slot);
            if (!stack.isEmpty()) {
                cargo.add(new Cargo(stack, this.inventory.pickups(slot)));
            }
        }
        // List.sort is stable, so stacks with the same id and name keep their earlier order.
        cargo.sort(Comparator.comparing(
                        (Cargo carried) -> BuiltInRegistries.ITEM.getKey(carried.stack().getItem()).toString())
                .thenComparing(carried -> carried.stack().getHoverName().getString()));
        // The first slots get the sorted stacks and the rest are emptied. Each setItem also runs
        // the inventory listener.
        for (int index = 0; index < carry.length; index++) {
            if (index < cargo.size()) {
                final Cargo slid = cargo.get(index);
                this.inventory.setItem(carry[index], slid.stack());
                this.inventory.setPickups(carry[index], slid.pickups());
            } else {
                this.inventory.setItem(carry[index], ItemStack.EMPTY);
            }
        }
        return true;
    }

   /** 拾えなかったアイテムの UUID と、無視を解除する tick。 */
   private final Map<UUID, Integer> ignoredItems = new HashMap<>();

    /**
     * Horizontal half-width of the depot search box. Together with the height this scans a 25 by 9
     * by 25 block region.
     */
    static final int STASH_RANGE = 12;
    static final int STASH_HEIGHT = 4;
    /**
     * Ticks a stash trip may last before StashGoal gives up.
     */
    static final int STASH_TICKS = 600;
    /**
     * Non-null while a stash trip is planned. It starts StashGoal and holds back idleGuard, and so
     * collecting.
     */
    private @Nullable BlockPos stashTarget;
    /**
     * Counts down while StashGoal runs and ends the trip at 0.
     */
    private int stashTicks;
   /** {@code true} 時は拾得物の分だけを搬入する。 */
   private boolean stashPickupsOnly;

    private boolean collectable(final ItemEntity drop) {
        // Drops with a pickup delay, empty drops and drops whose owner is a player are left alone.
        if (!drop.isAlive() || drop.hasPickUpDelay() || drop.getItem().isEmpty()
                || drop.getOwner() instanceof Player) {
            return false;
        }
        final Integer ignoredUntil = this.ignoredItems.get(drop.getUUID());
        if (ignoredUntil != null) {
            if (this.tickCount < ignoredUntil) {
                return false;
            }
            // Expired ignore entries are removed lazily, when the drop is next seen.
            this.ignoredItems.remove(drop.getUUID());
        }
        return this.canCarry(drop.getItem());
    }

    /** Whether the cargo has room for an item. */
    private boolean canCarry(final ItemStack item) {
        // Looks at all carry slots, personal ones included. A partial stack of the same item or
        // any empty slot is enough.
        for (final int slot : this.allCarrySlots()) {
            final ItemStack held = this.inventory.getItem(slot);
            if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, item)
                    && held.getCount() < held.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /** Stuffs what fits into the cargo, returns the remainder. */
    private ItemStack carry(final ItemStack item) {
        // Works on a copy, so the caller's stack stays unchanged and can be compared with the
        // remainder.
        ItemStack left = item.copy();
        final int[] carry = this.allCarrySlots();
        for (final int slot : carry) {
            final ItemStack held = this.inventory.getItem(slot);
            if (!left.isEmpty() && !held.isEmpty() && ItemStack.isSameItemSameComponents(held, left)) {
                final int taken = Math.min(left.getCount(), held.getMaxStackSize() - held.getCount());
                // Grows the stack and its pickup count by the same amount, marking these items as
                // collected from the ground.
                this.inventory.growCargo(slot, taken, taken);
                left.shrink(taken);
            }
        }
        for (final int slot : carry) {
            if (!left.isEmpty() && this.inventory.getItem(slot).isEmpty()) {
                // The whole remainder goes into the first empty slot, and all of it counts as
                // pickups.
                this.inventory.setItem(slot, left);
                this.inventory.setPickups(slot, left.getCount());
                left = ItemStack.EMPTY;
            }
        }
        // One change notification after all slots are updated.
        this.inventory.setChanged();
        return left;
    }

    private boolean idleGuard() {
        // An idle guard is printed, active, without a target, not working, not on a stash trip,
        // not heading home (state 5) and not charging.
        return this.guard && this.printed() && this.active() && this.getTarget() == null
                && !this.isWorking() && this.stashTarget == null
                && this.state() != 5
                && !charging(this.state());
    }

   /**
    * Synced copy of guard, read on the client by isGuard and on both sides by mobInteract.
    */
   private static final EntityDataAccessor<Boolean> GUARD = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

   /** 最後にドロップを拾った tick。 */
   private int lastCollect;

   /** 修理キット使用のクールダウン（tick）。 */
   private int repairCooldown;

   /** 近くのドロップを拾いに行く。 */
   private final class CollectGoal extends Goal {
      /**
       * The drop being chased. Null means nothing is chosen and the goal ends.
       */
      private @Nullable ItemEntity item;
      /**
       * Ticks spent on the current chase, compared against COLLECT_GIVE_UP.
       */
      private int ticks;
      /**
       * Throttles scanning. It starts at 0, so the first call scans at once, and later scans run
       * every fifth call.
       */
      private int scanWait;

      CollectGoal() {
         // MOVE and LOOK stop other goals using the same flags from running at the same time.
         this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
      }

      @Override
      public boolean canUse() {
         if (!collect || !idleGuard()) {
            return false;
         }
         if (--scanWait > 0) {
            return false;
         }
         scanWait = 5;
         item = null;
         double best = Double.MAX_VALUE;
         // Picks the nearest collectable drop within 8 blocks of the bounding box.
         for (ItemEntity e : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(COLLECT_RANGE), RuinAndroid.this::collectable)) {
            double d = e.distanceToSqr(RuinAndroid.this);
            if (d < best) {
               best = d;
               item = e;
            }
         }
         // A new chase starts its give-up timer at zero.
         ticks = 0;
         return item != null;
      }

      @Override
      public boolean canContinueToUse() {
         // 144 is 12 squared, so a drop carried more than 12 blocks away is dropped from the
         // chase.
         return collect && item != null && collectable(item) && idleGuard()
               && ticks < COLLECT_GIVE_UP && item.distanceToSqr(RuinAndroid.this) < 144;
      }

      @Override
      public boolean requiresUpdateEveryTick() {
         return true;
      }

      @Override
      public void stop() {
         // 時間内に拾えなかったアイテムは一定期間無視する
         if (item != null && ticks >= COLLECT_GIVE_UP) {
            // Ignored for 600 ticks, and expired entries are pruned at the same time.
            ignoredItems.put(item.getUUID(), tickCount + COLLECT_IGNORE);
            ignoredItems.values().removeIf(t -> t < tickCount);
         }
         item = null;
         // Stops the path so the unit does not keep walking to an abandoned drop.
         getNavigation().stop();
      }

      @Override
      public void tick() {
         if (item == null) {
            return;
         }
         ticks++;
         getLookControl().setLookAt(item);
         // Picks up within 1.6 blocks. Farther away it re-paths every 10 ticks or when navigation
         // has finished.
         if (item.distanceToSqr(RuinAndroid.this) > 1.6D * 1.6D) {
            if (tickCount % 10 == 0 || getNavigation().isDone()) {
               getNavigation().moveTo(item, 1.0D);
            }
            return;
         }
         ItemStack picked = item.getItem();
         int before = picked.getCount();
         // carry copies its input, so the drop's own stack still holds the original count for the
         // comparison below.
         ItemStack left = carry(picked);
         if (left.getCount() < before) {
            // Plays the pickup animation for the number of items actually moved.
            take(item, before - left.getCount());
            playSound(SoundEvents.ITEM_PICKUP, 0.3F, 1.4F);
            // Marks that maybeStore has new pickups to consider, and when.
            collected = true;
            lastCollect = tickCount;
         }
         // A fully taken drop is removed; otherwise the drop keeps only the remainder.
         if (left.isEmpty()) {
            item.discard();
         } else {
            item.setItem(left);
         }
         // Clearing the drop ends this chase. The next canUse scans again.
         item = null;
      }
   }

   /** 拾得物を持っていれば、近くの搬入先へ運ぶ予定を立てる。 */
   private void maybeStore() {
      // Called from customServerAiStep and runs at most once a second, only for an idle guard with
      // new pickups and storing turned on.
      if (!collected || store == STORE_OFF || !idleGuard() || tickCount % 20 != 0) {
         return;
      }
      // Full here means every carry slot is occupied, not that every stack is full.
      boolean full = true;
      for (int carrySlot : allCarrySlots()) {
         full &= !inventory.getItem(carrySlot).isEmpty();
      }
      // 空きがあるうちは拾い終わるまで少し待つ
      if (!full && tickCount - lastCollect < STORE_AFTER) {
         // Waits at most 60 ticks after the last pickup while room remains.
         return;
      }
      // The flag is cleared even if no depot is found, so the next try waits for the next pickup.
      collected = false;
      if (!hasPickups()) {
         return;
      }
      // STORE_WORK looks for supply ports and consoles first; STORE_CHEST looks for containers
      // first.
      BlockPos depot = findDepot(store == STORE_WORK);
      if (depot != null) {
         stashTarget = depot;
         // Only the picked-up counts are moved, so items the unit already had stay with it.
         stashPickupsOnly = true;
         stashTicks = STASH_TICKS;
      }
   }

   /** 拾得物を持っているか。 */
   private boolean hasPickups() {
      for (int carrySlot : allCarrySlots()) {
         if (inventory.pickups(carrySlot) > 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * 搬入先の種類。0=不可／1=コンテナ／2=供給ポート・ワークコンソール。
    * ルートテーブルが未生成のコンテナは対象外。
    */
   private int depotKind(BlockPos pos) {
      BlockEntity be = level().getBlockEntity(pos);
      if (be == null) {
         return 0;
      } else if (be instanceof SupplyPortBlockEntity || be instanceof WorkConsoleBlockEntity) {
         // Supply ports and work consoles rank as kind 2.
         return 2;
      } else if (be instanceof RandomizableContainerBlockEntity c && c.getLootTable() != null) {
         // A container that still has an ungenerated loot table is excluded.
         return 0;
      }
      // Vanilla chests, barrels and shulker boxes count directly.
      boolean storage = be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity
            || be instanceof ShulkerBoxBlockEntity;
      if (!storage) {
         // Any other block counts when its id path contains "chest", "barrel" or "crate".
         String path = BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).getPath();
         storage = path.contains("chest") || path.contains("barrel") || path.contains("crate");
      }
      return storage ? 1 : 0;
   }

   /** 拾得物を受け入れられる最寄りの搬入先。{@code supplyFirst} なら供給ポート・コンソールを優先する。 */
   private @Nullable BlockPos findDepot(boolean supplyFirst) {
      // Indexed by depot kind, so slot 0 stays unused.
      BlockPos[] best = new BlockPos[3];
      for (BlockPos pos : BlockPos.betweenClosed(blockPosition().offset(-STASH_RANGE, -STASH_HEIGHT, -STASH_RANGE),
            blockPosition().offset(STASH_RANGE, STASH_HEIGHT, STASH_RANGE))) {
         int kind = depotKind(pos);
         if (kind <= 0) {
            continue;
         }
         // The acceptance check, which simulates inserts, runs only for positions nearer than the
         // best found so far.
         if (best[kind] == null || pos.distSqr(blockPosition()) < best[kind].distSqr(blockPosition())) {
            if (accepts(pos, true)) {
               best[kind] = pos.immutable();
            }
         }
      }
      // Falls back to the other kind when the preferred kind has no accepting depot in range.
      int first = supplyFirst ? 2 : 1, second = supplyFirst ? 1 : 2;
      return best[first] != null ? best[first] : best[second];
   }

   /**
    * 持ち物を最寄りの搬入先へしまうよう指示する。
    * @return 受け付けられなかった理由。{@code null} なら受付成功
    */
   @Nullable
   public Component requestStash() {
      // Returns a translatable reason when refused, or null once the trip is set.
      if (isWorking()) {
         return Component.translatable("gui.singulo.android.stash.working");
      }
      boolean any = false;
      // Any item in any carry slot, personal ones included, is enough to start a manual stash.
      for (int s : allCarrySlots()) {
         any |= !inventory.getItem(s).isEmpty();
      }
      if (!any) {
         return Component.translatable("gui.singulo.android.stash.empty");
      }
      BlockPos nearest = null;
      // The nearest depot of either kind that accepts at least part of some whole stack.
      for (BlockPos pos : BlockPos.betweenClosed(blockPosition().offset(-STASH_RANGE, -STASH_HEIGHT, -STASH_RANGE),
            blockPosition().offset(STASH_RANGE, STASH_HEIGHT, STASH_RANGE))) {
         if (stashable(pos) && (nearest == null || pos.distSqr(blockPosition()) < nearest.distSqr(blockPosition()))) {
            nearest = pos.immutable();
         }
      }
      if (nearest == null) {
         return Component.translatable("gui.singulo.android.stash.none");
      }
      stashTarget = nearest;
      // Manual stashing moves whole stacks, not only pickups.
      stashPickupsOnly = false;
      stashTicks = STASH_TICKS;
      return null;
   }

   /** 手動でしまう先として使えるか。 */
   private boolean stashable(BlockPos pos) {
      // The kind must be non-zero and at least one carried stack must fit.
      return depotKind(pos) > 0 && accepts(pos, false);
   }

   /**
    * pos の保管先が持ち物のどれかを受け入れられるか。
    * @param pickupsOnly {@code true} なら拾得物の分だけで判定する
    */
   private boolean accepts(final BlockPos pos, final boolean pickupsOnly) {
      // True as soon as any storage would take at least one item of any offered stack, judged by
      // simulated inserts.
      for (IItemHandler handler : stashStorages(pos)) {
         for (int s : allCarrySlots()) {
            ItemStack stack = stashOffer(s, pickupsOnly);
            if (stack.isEmpty()) {
               continue;
            }
            if (ItemHandlerHelper.insertItemStacked(handler, stack, true).getCount() < stack.getCount()) {
               return true;
            }
         }
      }
      return false;
   }

   /** スロットから搬入に出す分のコピー。 */
   private ItemStack stashOffer(int slot, final boolean pickupsOnly) {
      ItemStack stack = inventory.getItem(slot);
      // With pickups only, the copy holds just the picked-up count; a slot with no pickups gives
      // an empty copy, which callers skip.
      return pickupsOnly ? stack.copyWithCount(inventory.pickups(slot)) : stack.copy();
   }

   /** {@code pos} の搬入先が持つ保管先の一覧。 */
   private List<IItemHandler> stashStorages(BlockPos pos) {
      List<IItemHandler> storages = new ArrayList<>();
      // A supply port adds its storages to the list, starting from a fresh set.
      if (level().getBlockEntity(pos) instanceof SupplyPortBlockEntity port) {
         port.storages(level(), new HashSet<>(), storages);
      } else if (level().getBlockEntity(pos) instanceof WorkConsoleBlockEntity console) {
         storages.addAll(console.storages());
      } else {
         // Any other block uses the item handler found at the position, with no side given.
         IItemHandler h = ItemResourceView.find(level(), pos, null);
         if (h != null) {
            storages.add(h);
         }
      }
      return storages;
   }

   /** 搬入先まで移動して持ち物をしまう。 */
   private final class StashGoal extends Goal {
      StashGoal() {
         setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
      }

      @Override
      public boolean canUse() {
         // Only guards stash. A target or a job interrupts the trip.
         return stashTarget != null && guard && active() && getTarget() == null
               && !isWorking();
      }

      @Override
      public boolean canContinueToUse() {
         // The trip ends when its timer runs out, even if the depot was never reached.
         return canUse() && stashTicks > 0;
      }

      @Override
      public boolean requiresUpdateEveryTick() {
         return true;
      }

      @Override
      public void stop() {
         // Ending the goal for any reason cancels the trip, so it is not resumed.
         stashTarget = null;
         stashPickupsOnly = false;
         getNavigation().stop();
      }

      @Override
      public void tick() {
         BlockPos target = stashTarget;
         if (target == null) {
            return;
         }
         stashTicks--;
         getLookControl().setLookAt(Vec3.atCenterOf(target));
         // Counts as arrived within 2.6 blocks of the depot's centre, measured from half a block
         // above the feet.
         if (Vec3.atCenterOf(target).distanceToSqr(position().add(0, 0.5, 0)) > 2.6D * 2.6D) {
            if (tickCount % 10 == 0 || getNavigation().isDone()) {
               getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.0);
            }
            return;
         }
         getNavigation().stop();
         // Storages are looked up again on arrival, since the depot may have changed while the
         // unit walked.
         List<IItemHandler> storages = stashStorages(target);
         if (!storages.isEmpty()) {
            for (int s : allCarrySlots()) {
               // Each slot's offer is passed through the storages in order until it is used up.
               ItemStack stack = stashOffer(s, stashPickupsOnly);
               int before = stack.getCount();
               for (IItemHandler handler : storages) {
                  if (stack.isEmpty()) {
                     break;
                  }
                  stack = ItemHandlerHelper.insertItemStacked(handler, stack, false);
               }
               int moved = before - stack.getCount();
               if (moved > 0) {
                  // Only the number of items that really moved leaves the slot.
                  inventory.removeItem(s, moved);
               }
            }
            playSound(SoundEvents.CHEST_CLOSE, 0.5F, 1.3F);
            // Gesture 2, the nod, marks a finished stash.
            gesture(2, null);
         }
         // One trip only; it is cleared even when the depot had no storages left.
         stashTarget = null;
      }
   }

   /** 持ち物スロット。最初の 5 つは 5〜9、パック分は 10 以降。 */
   private int[] allCarrySlots() {
      // Five base slots at 5 to 9, then pack slots from 10. A 12-slot backpack gives 5 to 9 and 10
      // to 21; a 24-slot pack runs up to 33, just below tool slot 34.
      int[] slots = new int[5 + packSlots()];
      for (int i = 0; i < slots.length; i++) {
         slots[i] = i < 5 ? 5 + i : 10 + (i - 5);
      }
      return slots;
   }

   /** 私物扱いのスロットを除いた運搬用スロット。 */
   public int[] carrySlots() {
      // Leaves out slots whose bit is set in personal. With personal = 5, slots 5 and 7 are
      // skipped.
      int[] all = allCarrySlots();
      int n = 0;
      for (int i = 0; i < all.length; i++) {
         if ((personal & (1 << i)) == 0) {
            n++;
         }
      }
      int[] slots = new int[n];
      int j = 0;
      for (int i = 0; i < all.length; i++) {
         if ((personal & (1 << i)) == 0) {
            slots[j++] = all[i];
         }
      }
      return slots;
   }

   /** 空いている持ち物スロットの数。 */
   public int freeCarry() {
      // Counts empty slots among all carry slots, personal ones included.
      int n = 0;
      for (int slot : allCarrySlots()) {
         if (inventory.getItem(slot).isEmpty()) {
            n++;
         }
      }
      return n;
   }

   /** 運搬用スロットの数。 */
   public int carryCapacity() {
      // Only the slots usable for cargo, so personal slots reduce the capacity.
      return carrySlots().length;
   }

   /** 運搬用スロットが空で、タンクにも私物分を超える液体がないか。 */
   public boolean carryEmpty() {
      // Personal slots are ignored, since their items belong to the unit.
      for (int slot : carrySlots()) {
         if (!inventory.getItem(slot).isEmpty()) {
            return false;
         }
      }
      // Tanks count as empty of cargo when they are empty, or, with a snapshot, when every liquid
      // is at or below the unit's own share.
      return tanksEmpty()
            || usesPersonalTanks() && liquids().stream().allMatch(e -> e.getValue() <= personalLiquid(e.getKey()));
   }

   /** 運搬用スロットへ入れる。入りきらなかった分を返す。 */
   public ItemStack addToCarry(final ItemStack stack) {
      // Merging first frees slots and lets partial stacks absorb more.
      compactCarry();
      ItemStack left = stack.copy();
      // Pass 0 tops up matching stacks and pass 1 puts the rest into the first empty slot. These
      // items are not counted as pickups.
      for (int pass = 0; pass < 2 && !left.isEmpty(); pass++) {
         for (int slot : carrySlots()) {
            ItemStack cur = inventory.getItem(slot);
            if (pass == 0 && !cur.isEmpty() && ItemStack.isSameItemSameComponents(cur, left)) {
               int move = Math.min(left.getCount(), cur.getMaxStackSize() - cur.getCount());
               cur.grow(move);
               left.shrink(move);
            } else if (pass == 1 && cur.isEmpty()) {
               // Takes the whole remainder, which is never larger than one stack.
               inventory.setItem(slot, left);
               left = ItemStack.EMPTY;
            }
            if (left.isEmpty()) {
               break;
            }
         }
      }
      // One notification after all changes.
      inventory.setChanged();
      return left;
   }

   /** 運搬用スロットから指定アイテムを {@code amount} 個取り出す。足りなければ何もせず false。 */
   public boolean takeFromCarry(final ItemStack key, int amount) {
      // Counts everything first, so a shortfall leaves the cargo untouched.
      int have = 0;
      for (int slot : carrySlots()) {
         if (ItemStack.isSameItemSameComponents(inventory.getItem(slot), key)) {
            have += inventory.getItem(slot).getCount();
         }
      }
      // Not enough: nothing is taken and false is returned.
      if (have < amount) {
         return false;
      }
      int need = amount;
      for (int slot : carrySlots()) {
         ItemStack cur = inventory.getItem(slot);
         // Removes from slots in order, stopping once the amount is met.
         if (need <= 0 || !ItemStack.isSameItemSameComponents(cur, key)) {
            continue;
         }
         int t = Math.min(need, cur.getCount());
         cur.shrink(t);
         need -= t;
      }
      // Refills the gaps left by partly used stacks.
      compactCarry();
      inventory.setChanged();
      return true;
   }

   /** 運搬用スロットの同じアイテムを前のスロットへまとめる。 */
   public void compactCarry() {
      compactCarry(carrySlots());
   }

   private void compactCarry(final int[] slots) {
      boolean moved = false;
      // For each slot that is not full, later stacks of the same item are pulled forward until it
      // is full.
      for (int i = 0; i < slots.length; i++) {
         ItemStack dst = inventory.getItem(slots[i]);
         if (dst.isEmpty() || dst.getCount() >= dst.getMaxStackSize()) {
            continue;
         }
         for (int j = i + 1; j < slots.length && dst.getCount() < dst.getMaxStackSize(); j++) {
            ItemStack src = inventory.getItem(slots[j]);
            if (src.isEmpty() || !ItemStack.isSameItemSameComponents(dst, src)) {
               continue;
            }
            // Only what fits is moved.
            int t = Math.min(src.getCount(), dst.getMaxStackSize() - dst.getCount());
            // 拾得物数も移した分だけ移し替える
            int srcP = inventory.pickups(slots[j]);
            // At most the moved count of pickups follows. With a destination at 40 of 64 and a
            // source of 30 holding 10 pickups, 24 items and 10 pickups move, leaving the source
            // with 6 items and no pickups.
            int pickupMove = Math.min(t, srcP);
            inventory.growCargo(slots[i], t, pickupMove);
            src.shrink(t);
            inventory.setPickups(slots[j], srcP - pickupMove);
            moved = true;
         }
      }
      if (moved) {
         // Notifies only when something moved.
         inventory.setChanged();
      }
   }

   public SimpleContainer inventory() {
      // The live container; changes to it run the listener set up in the constructor.
      return inventory;
   }

   public static boolean isRepairKit(ItemStack stack) {
      return isItem(stack, "android_repair_kit");
   }

   public static boolean isArmorPlate(ItemStack stack) {
      return stack.getItem() instanceof AndroidArmorPlateItem;
   }

   public static boolean isWeaponModule(ItemStack stack) {
      return stack.getItem() instanceof AndroidWeaponModuleItem;
   }

   /** メインハンドの武器モジュールの種類。なければ {@code null}。 */
   public AndroidWeaponModuleItem.@Nullable Kind weaponModule() {
      // The main hand mirrors slot 41, so the module fitted there decides the kind.
      return getMainHandItem().getItem() instanceof AndroidWeaponModuleItem module ? module.kind() : null;
   }

   protected boolean rapidCooldown() {
      // True on every third tick while a rapid module is fitted.
      return tickCount % 3 == 0 && weaponModule() == AndroidWeaponModuleItem.Kind.RAPID;
   }

   /** スロット 0 の修理キットを 1 つ使って最大体力の半分を回復する。 */
   private boolean useRepairKit(ServerLevel level) {
      // Repair kits sit in slot 0. One is used when the 60-tick cooldown has run out, healing half
      // of maximum health.
      if (repairCooldown <= 0 && isRepairKit(inventory.getItem(0))) {
         inventory.removeItem(0, 1);
         heal(getMaxHealth() * 0.5F);
         repairCooldown = 60;
         sparks(level, position().add(0.0, 1.0, 0.0), 14, 0.4);
         level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.2, getZ(), 6, 0.3, 0.4, 0.3, 0.0);
         playSound(SoundEvents.SMITHING_TABLE_USE, 0.8F, 1.5F);
         return true;
      }
      return false;
   }

   @Override
   protected InteractionResult mobInteract(Player player, InteractionHand hand) {
      // A guard opens its menu on a plain right-click. Sneaking falls through to the normal mob
      // interaction.
      if (entityData.get(GUARD) && !player.isShiftKeyDown()) {
         if (player instanceof ServerPlayer serverPlayer && mayOperate(player)) {
            // Only players who may operate the unit get the menu. The entity id written to the
            // buffer lets the client menu find this android.
            serverPlayer.openMenu(new SimpleMenuProvider(
                  (containerId, playerInventory, menuPlayer) -> new AndroidMenu(containerId, playerInventory, this),
                  getDisplayName()), (Consumer<RegistryFriendlyByteBuf>) buf -> buf.writeVarInt(getId()));
         }
         // Reports success on both sides, so the click is consumed even when no menu opens.
         return Interactions.sidedSuccess(level().isClientSide());
      }
      return super.mobInteract(player, hand);
   }

   @Override
   protected void dropEquipment(final ServerLevel level) {
      super.dropEquipment(level);
      // Guards always release their inventory. Other units only release it when loot drops are
      // allowed and the mob-drops rule is on.
      if (guard || shouldDropLoot(level) && level.getGameRules().get(GameRules.MOB_DROPS)) {
         releaseInventory(level);
      }
   }

   /**
    * 持ち物を手放す。転送可能な拠点があれば拠点へ預け、預けられなかった分はドロップする。
    */
   private void releaseInventory(final ServerLevel level) {
      // Escrowed cargo goes back first. If its record's level is away, nothing is released and the
      // items stay with the unit.
      if (escrowRequest != null) {
         if (!recoverEscrowCargo()) {
            return;
         }
         clearWork();
      }
      // A station is used only if it can take transfers; otherwise items are dropped on the
      // ground.
      AndroidStationBlockEntity home = homeStation(level);
      if (home != null && !home.hasTransfer()) {
         home = null;
      }
      boolean kept = false;
      // 進行中のワークは持ち物とは別に拠点へ預ける
      if (home != null && (workConsole != null || !tanksEmpty())) {
         // Work and tank contents are stored at the station apart from the items, keyed by this
         // unit's UUID.
         home.keepWork(getUUID(), workConsole, workOrder, saveWorkState());
      }
      // 拠点がなければコンソール側のワークを取り消す
      if (home == null && workConsole != null && level.isLoaded(workConsole)
            && level.getBlockEntity(workConsole) instanceof WorkConsoleBlockEntity console) {
         // With no station to keep the work, the console's order is cancelled.
         console.cancel(workOrder, null);
      }
      for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
         // Removes without running the change listener for each slot.
         ItemStack item = inventory.removeItemNoUpdate(slot);
         if (item.isEmpty()) {
            continue;
         }
         if (home != null) {
            // The station gives back what it did not keep, and that part is dropped.
            item = home.keep(getUUID(), slot, item);
            kept = true;
         }
         // Leftovers are spawned as drops at the unit.
         if (!item.isEmpty() && level() instanceof ServerLevel sl) {
            spawnAtLocation(sl, item);
         }
      }
      // The teleport effect plays when any item was offered to the station.
      if (kept) {
         level.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
               getX(), getY() + 0.8, getZ(), 20, 0.3, 0.5, 0.3, 0.2);
         playSound(SoundEvents.ENDERMAN_TELEPORT, 0.5F, 1.6F);
      }
   }

    /** Synced state code. */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    /**
     * Synced copy of the server's floating flag, read by the client thruster animation.
     */
    private static final EntityDataAccessor<Boolean> FLOATING =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);
    /** Synced charge, 0..{@link #maxCharge()}. */
    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    /** Print progress in ticks; the unit counts as printed from 60 on. */
    private static final EntityDataAccessor<Integer> PRINT = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    /** Entity id of the linked charger, negative for none. */
    private static final EntityDataAccessor<Integer> CHARGER_LINK = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    /**
     * Synced copy of the patrol log, refreshed by syncPatrolLog.
     */
    private static final EntityDataAccessor<CompoundTag> PATROL_LOG =
            SynchedEntityData.defineId(RuinAndroid.class, SinguloDataSerializers.COMPOUND_TAG);

    /** Gesture code; the client records the tick whenever it changes. */
    private static final EntityDataAccessor<Integer> GESTURE = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    /**
     * Which tool the work pose holds, set through setTool.
     */
    private static final EntityDataAccessor<Integer> TOOL =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    /** The five decor slots (head, back, hand, face, waist), synced so the model can draw them. */
    @SuppressWarnings("unchecked")
    private static final EntityDataAccessor<ItemStack>[] DECOR = new EntityDataAccessor[] {
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.ITEM_STACK),
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.ITEM_STACK),
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.ITEM_STACK),
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.ITEM_STACK),
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.ITEM_STACK)};

    /** Lang suffixes of the stall reasons (gui.singulo.android.stall.*), by stall id; 0 is none. */
    public static final String[] STALL_KEYS = {
            "", "no_power", "unreachable", "missing", "forbidden", "not_grown", "no_room"};

    /**
     * Lang suffixes of the work activities (gui.singulo.work_console.activity.*), by activity id.
     * No job sets 8 or 9; they read as plain work.
     */
    public static final String[] ACTIVITY_KEYS = {
            "idle", "fetching", "crafting", "processing", "mining", "delivering", "returning", "waiting",
            "working", "working", "harvesting", "ranching", "felling", "using", "fishing", "planting"};

    /** Gesture window when no length is given, in ticks; the model fades over the same 30 ticks. */
    private static final int GESTURE_TICKS = 30;

    /** Which tool the work pose holds: 0 pickaxe, 1 axe. */
    public void setTool(int tool) {
        // 0 is the pickaxe and 1 the axe.
        entityData.set(TOOL, tool);
    }

    /** The gesture playing now (1 wave, 2 nod, 3 raised arm, 20+ kind-specific), or 0. */
    public int gesture() {
        return entityData.get(GESTURE);
    }

    /** Plays a gesture for the usual window, looking at {@code lookAt}; code 0 ends the current one. */
    public void gesture(int code, @Nullable Entity lookAt) {
        // Uses the default 30-tick window.
        gesture(code, lookAt, GESTURE_TICKS);
    }

    /** Plays a gesture for {@code ticks} ticks, looking at {@code lookAt}; code 0 ends the current one. */
    public void gesture(int code, @Nullable Entity lookAt, int ticks) {
        // Code 0 also clears the look target and timer. Otherwise the server tick counts the
        // window down and then resets the code to 0.
        entityData.set(GESTURE, code);
        gestureLook = code == 0 ? null : lookAt;
        gestureTicks = code == 0 ? 0 : ticks;
    }

    /** Client ticks since the current gesture began, for the model's keyframes. */
    public float gestureTime(float partialTick) {
        // clientGestureStart is set when the synced code changes, so this counts from the client's
        // first sight of the gesture.
        return tickCount - clientGestureStart + partialTick;
    }

    /** Whether the weapon is put away: while crafting or mining (the hands hold work) and while napping. */
    public boolean weaponStowed() {
        int pose = state();
        // States 8 and 9 are the work poses.
        return pose == 8 || pose == 9 || napping();
    }

    /** Whether a state is one of the idle-life poses (90 sit, 91 tend, 92 chat, 93 shelter/gaze). */
    public static boolean lifeState(int state) {
        // The idle-life poses run from 90 to 93.
        return state >= 90 && state <= 93;
    }

    /**
     * Home as a dimension plus position. home() only returns it within the same dimension.
     */
    @Nullable
    private GlobalPos homeAddress;
    /** Non-negative while a home saved without a dimension is still being looked up. */
    private int legacyHomeCheckAt = -1;

    /** Who set up the guard. */
    @Nullable
    private UUID owner;
    /**
     * Standing order: 0 keeps the dock, 1 roams within 16 blocks, 2 follows the owner player, 3
     * patrols. configure clamps it to 0 through 3.
     */
    private int mode = 0;
    /**
     * Health percent below which a guard heads home, 30 unless configured.
     */
    private int retreatPercent = 30;
    /**
     * In mode 2, guardTargets rejects every target while escort is off.
     */
    private boolean escort = true;
    /** The escort choice still has to be pushed to the station. */
    private boolean escortPending;
    /** Team-mates who may issue commands. */
    private final List<UUID> members = new ArrayList<>();
    /**
     * Preferred player for ownerPlayer, used only while they are also a member.
     */
    @Nullable
    private UUID leader;

    /**
     * Set by dismantle. The server tick then unprints the unit and removes it.
     */
    private boolean dismantling;

    /** Moves each accessory in the decor slots to the slot of its own part, when that slot is free. */
    private void moveDecorToItsPart() {
        // Accessories that declare their own part slot move there, but only into a free slot, so
        // nothing is overwritten.
        for (int i = 0; i < AndroidAccessoryItem.PARTS; i++) {
            ItemStack stack = inventory.getItem(36 + i);
            if (stack.getItem() instanceof AndroidAccessoryItem accessory
                    && accessory.part() != i && inventory.getItem(36 + accessory.part()).isEmpty()) {
                inventory.setItem(36 + accessory.part(), stack);
                inventory.setItem(36 + i, ItemStack.EMPTY);
            }
        }
    }

    private void loadInventory(CompoundTag tag) {
        // Cleared first, so slots missing from the tag load as empty.
        inventory.clearContent();
        if (tag.contains("items")) {
            // The current format stores all 42 slots together.
            NonNullList<ItemStack> items = NonNullList.withSize(42, ItemStack.EMPTY);
            NbtCompat.loadAllItems(tag.getCompoundOrEmpty("items"), items, registryAccess());
            for (int i = 0; i < 42; i++) {
                inventory.setItem(i, items.get(i));
            }
            // Decor saved in the wrong slot is moved to its part's slot on load.
            moveDecorToItsPart();
            return;
        }
        // Otherwise a plain list: armor plates go to slot 1, anything else to slot 0.
        for (Tag entry : tag.getListOrEmpty("inventory")) {
            // The older list form has no slot numbers: armour plates go to slot 1, everything else
            // to slot 0, and later entries replace earlier ones in the same slot.
            NbtCompat.parse(registryAccess(), entry)
                    .ifPresent(stack -> inventory.setItem(isArmorPlate(stack) ? 1 : 0, stack));
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base attributes. makeFactoryMade halves the 30 max health for non-prototypes.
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

    /**
     * Packed RGB colour, read as 0xRRGGBB by the thruster and spark particles.
     */
    public abstract int accent();

    public abstract AndroidKind kind();

    /** Display name, the customised one if there is one, else the kind's default. */
    public net.minecraft.network.chat.Component nickname() {
        // A custom name wins over the kind's translated default.
        return hasCustomName() ? getCustomName()
                : net.minecraft.network.chat.Component.translatable(kind().nicknameKey());
    }

    /** The unit's name, cut to 32 characters. Empty clears a name so the default shows again. */
    public void rename(String name) {
        // Null counts as empty, the text is stripped and then cut to 32 characters, and empty
        // clears the custom name.
        String trimmed = name == null ? "" : name.strip();
        if (trimmed.length() > 32) trimmed = trimmed.substring(0, 32);
        setCustomName(trimmed.isEmpty() ? null : net.minecraft.network.chat.Component.literal(trimmed));
        // The station is told the new name only once the home is known, not while the old-format
        // home is still being looked up.
        if (legacyHomeCheckAt < 0 && level() instanceof ServerLevel sl) {
            var home = homeStation(sl);
            if (home != null) home.rememberName(getUUID(), trimmed);
        }
    }

    public boolean alert() {
        return entityData.get(ALERT);
    }

    public void dismantle() {
        // Only a printed guard can be dismantled, and only once.
        if (dismantling || !guard || !printed()) return;
        dismantling = true;
        // Items go back before the unit starts to unprint.
        if (level() instanceof ServerLevel sl) releaseInventory(sl);
        // The equipment mirrors are emptied so the model stops showing armour and weapon.
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.item.ItemStack.EMPTY);
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);
        setTarget(null);
        getNavigation().stop();
        playSound(SinguloSounds.get("android.power_down"), 0.9f, 1.4f);
    }

    /** The home station was lost; a guard forgets its home. */
    void loseStation() {
        if (guard) {
            // Only guards lose their home this way; setHome(null) also lifts the home restriction.
            setHome(null);
        }
    }

    /** A guard without a station. */
    public boolean orphan() {
        // A guard with no recorded home.
        return guard && homeAddress == null;
    }

    /** Only a living orphan that is not being dismantled, and only for its owner. */
    boolean canReceivePortableRepairs(UUID by) {
        // Only the recorded owner can repair, and only a living, orphaned unit that is not being
        // dismantled.
        return isAlive() && !dismantling && orphan()
                && by.equals(owner);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Every accessor used by this class gets its default here.
        super.defineSynchedData(builder);
        builder.define(STATE, 0);
        // Starts at one battery's worth, which equals maxCharge with no batteries fitted.
        builder.define(CHARGE,
                (int) PackBalance.value(ServerConfig.ANDROID_BATTERY_CAPACITY));
        // Defaults to printed. finalizeSpawn resets it to 0 for spawned units, and loading
        // restores the saved value.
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

    public void makeGuard(@Nullable UUID owner, BlockPos home, int mode, int retreatPercent) {
        // Sets both the server flag and its synced copy, then applies home, order and retreat.
        guard = true;
        entityData.set(GUARD, true);
        this.owner = owner;
        setHome(home);
        configure(mode, retreatPercent);
        setTarget(null);
    }

    /**
     * Crossing rules for work and patrol paths, passed to moveVia by their callers.
     */
    private List<PathRule> workRules = List.of();
    private List<PathRule> patrolRules = List.of();
    /**
     * Owns the route, the patrol log and the patrol mode's kill and engage handling.
     */
    final AndroidPatrol patrol = new AndroidPatrol(this);
    /**
     * A target handed over by assist, honoured within 48 blocks even when it is not hostile.
     */
    @Nullable
    private LivingEntity assistTarget;
    /**
     * The last target reported to the patrol, so each new target is reported only once.
     */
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
    /**
     * Factory-made units give no XP and drop nothing from loot tables.
     */
    private boolean factoryMade;
    private boolean prototype;
    private boolean facilitySpawned;

    /**
     * Walks towards goal, routing through the stand point of the nearest crossing rule. Returns
     * true only on the call where that stand point is reached.
     */
    public boolean moveVia(Vec3 goal, double speed, java.util.List<PathRule> rules, boolean recalc) {
        viaTick = tickCount;
        // A goal more than one block from the last counts as new, and everything is planned again.
        if (viaGoal == null || viaGoal.distanceToSqr(goal) > 1.0) {
            viaGoal = goal;
            viaPassed = false;
            viaRule = null;
            // Among rules whose line from here to the goal crosses, the one with the nearest stand
            // point wins.
            for (PathRule rule : rules) {
                if (rule.crosses(position(), goal)
                        && (viaRule == null || rule.stand().distanceToSqr(position())
                                < viaRule.stand().distanceToSqr(position()))) {
                    viaRule = rule;
                }
            }
            var zones = new java.util.ArrayList<net.minecraft.world.level.levelgen.structure.BoundingBox>();
            // The chosen rule's zones become blocked for pathfinding, except zones containing the
            // start or the goal.
            if (viaRule != null) {
                for (var z : viaRule.zones()) {
                    // zones holding the start or the goal stay walkable
                    if (!PathRule.inside(z, getX(), getY(), getZ())
                            && !PathRule.inside(z, goal.x, goal.y, goal.z)) zones.add(z);
                }
            }
            avoidZones = List.copyOf(zones);
            recalc = true;
        }
        boolean passed = false;
        Vec3 aim = goal;
        // Until the stand point is reached the unit aims there; afterwards it aims at the goal.
        if (viaRule != null && !viaPassed) {
            Vec3 stand = viaRule.stand();
            Vec3 d = stand.subtract(position());
            // Reached within 1.5 blocks horizontally and under 2 vertically, which also forces a
            // new path.
            if (d.horizontalDistance() < 1.5 && Math.abs(d.y) < 2) {
                viaPassed = true;
                passed = true;
                recalc = true;
            } else aim = stand;
        }
        // Only recalculate when the target actually changed or the nav finished.
        if (recalc || getNavigation().isDone()) {
            // Paths are not rebuilt every call, only when forced or when navigation has finished.
            getNavigation().moveTo(aim.x, aim.y, aim.z, speed);
        }
        return passed;
    }

    /** True if the block lies in one of the avoided zones. */
    boolean forbidden(int x, int y, int z) {
        // Checks the block's centre column against each zone.
        List<BoundingBox> zones = avoidZones;
        if (zones == null) return false;
        for (BoundingBox box : zones) {
            if (PathRule.inside(box, x + 0.5, y, z + 0.5)) return true;
        }
        return false;
    }

    @Override
    protected PathNavigation createNavigation(net.minecraft.world.level.Level level) {
        // Ground navigation with a node evaluator that uses AndroidPathing floors and blocks nodes
        // in the avoided zones.
        return new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level) {
            @Override
            protected net.minecraft.world.level.pathfinder.PathFinder createPathFinder(int maxVisitedNodes) {
                nodeEvaluator = new net.minecraft.world.level.pathfinder.WalkNodeEvaluator() {
                    @Override
                    public void prepare(net.minecraft.world.level.PathNavigationRegion region, Mob mob) {
                        super.prepare(region, mob);
                        // Replaces the default context with the one from AndroidPathing.
                        this.currentContext = AndroidPathing.context(region, mob);
                    }

                    @Override
                    protected double getFloorLevel(BlockPos pos) {
                        // NaN means AndroidPathing has no opinion, and the default floor is used.
                        double lifted = AndroidPathing.floorLevel(this.currentContext.level(), pos, this.mob);
                        return Double.isNaN(lifted) ? super.getFloorLevel(pos) : lifted;
                    }

                    @Override
                    public net.minecraft.world.level.pathfinder.PathType getPathTypeOfMob(
                            net.minecraft.world.level.pathfinder.PathfindingContext context,
                            int x, int y, int z, Mob mob) {
                        // Nodes inside the current crossing's avoided zones cannot be used.
                        if (mob instanceof RuinAndroid android && android.forbidden(x, y, z)) {
                            return net.minecraft.world.level.pathfinder.PathType.BLOCKED;
                        }
                        return super.getPathTypeOfMob(context, x, y, z, mob);
                    }
                };
                // The unit paths through doors.
                nodeEvaluator.setCanPassDoors(true);
                return new net.minecraft.world.level.pathfinder.PathFinder(nodeEvaluator, maxVisitedNodes);
            }
        };
    }

    public void setPatrol(List<BlockPos> route, boolean loop, boolean reverse, int pauseTicks) {
        // The patrol keeps the route and its looping, reversing and pause settings.
        patrol.configure(route, loop, reverse, pauseTicks);
    }

    public void assist(LivingEntity target) {
        // Stored as well as targeted, so guardTargets keeps accepting it.
        assistTarget = target;
        setTarget(target);
    }

    /** Writes the patrol log to the synced tag. */
    void syncPatrolLog() {
        // Copies the patrol's log into synced data for clients.
        entityData.set(PATROL_LOG, patrol.logTag());
    }

    /** The patrol log as synced to clients. */
    public List<AndroidPatrol.Entry> patrolLog() {
        return AndroidPatrol.readLog(entityData.get(PATROL_LOG));
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity target, net.minecraft.world.damagesource.DamageSource source) {
        // Guards report kills to the patrol, except in mode 2.
        if (guard && mode != 2 && target != this) {
            patrol.onKill(level, target);
        }
        return super.killedEntity(level, target, source);
    }

    /** Standing order, clamped to 0–3, and retreat percent, clamped to 0–90. */
    public void configure(int newMode, int newRetreatPercent) {
        // Clamped to 0 through 3, and retreat to 0 through 90.
        mode = net.minecraft.util.Mth.clamp(newMode, 0, 3);
        retreatPercent = net.minecraft.util.Mth.clamp(newRetreatPercent, 0, 90);
        // The home restriction follows the order: 16 blocks in mode 1, none in modes 2 and 3, 4
        // blocks in mode 0. This replaces the 18 set by setHomeAddress.
        BlockPos home = home();
        if (home != null) {
            if (mode == 1) setHomeTo(home, 16);
            else if (mode == 2 || mode == 3) clearHome();
            else setHomeTo(home, 4);
        }
    }

    public boolean isGuard() {
        // Clients only know the synced copy.
        return level().isClientSide() ? entityData.get(GUARD) : guard;
    }

    /**
     * Loot table used instead of the normal one for units spawned by a facility.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> FACILITY_LOOT
            = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                    io.github.zensavan.singulo.Singulo.id("entities/facility_android"));

    /**
     * The two navigation and move-control pairs, kept so updateFlight can swap back and forth.
     */
    private @Nullable PathNavigation groundNavigation, flightNavigation;
    private @Nullable MoveControl groundMove, flightMove;
    /**
     * Server-side flight state, mirrored to FLOATING.
     */
    private boolean floating;
    /**
     * Whether the unit counts as submerged. updateFlight changes it with a lag so it does not
     * flicker at the surface.
     */
    private boolean swimming;
    /**
     * Consecutive shallow ticks counted while swimming.
     */
    private int dryTicks;
    /**
     * Client-side thruster and ring animation values with their previous-tick copies for
     * interpolation.
     */
    private float thrusterOpen;
    private float thrusterOpenO;
    private float ringOpen;
    private float ringOpenO;
    /**
     * Keeps the thrusters open for 10 ticks after the unit last moved.
     */
    private int thrusterHold;
    /**
     * An owner carrying a charger within this many blocks draws a powered-down unit towards them.
     */
    static final double CHARGER_NEAR = 24.0;
    @Nullable
    private BlockPos landTarget;
    /**
     * Set when the path to the chosen shore is too winding; the unit then charges in the water.
     */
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
        // Non-prototypes halve their base max health, 30 becoming 15, and are healed to the new
        // maximum.
        factoryMade = true;
        this.prototype = prototype;
        xpReward = 0;
        if (!prototype) {
            AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
            maxHealth.setBaseValue(maxHealth.getBaseValue() * 0.5);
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
        // Facility units always use the facility table.
        return facilitySpawned ? java.util.Optional.of(FACILITY_LOOT) : getLootTable();
    }

    @Override
    protected void dropFromLootTable(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, boolean hitByPlayer) {
        // Factory-made units drop nothing.
        if (factoryMade) {
            // Only the loot table is skipped; inventory release in dropEquipment is separate.
            return;
        }
        if (facilitySpawned) {
            // The facility table is passed explicitly instead of the entity's own one.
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
        // In mode 2 turning escort off also drops the current target.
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
        // Applies the choice at once and marks it for the station. The server tick retries every
        // 20 ticks until a loaded station accepts it.
        setEscort(on);
        escortPending = true;
        pushEscort();
    }

    private void pushEscort() {
        BlockPos home = home();
        // The station must be loaded and list this unit, otherwise the choice stays pending.
        if (!escortPending || home == null || !level().isLoaded(home)) return;
        if (level().getBlockEntity(home) instanceof AndroidStationBlockEntity station
                && station.manages(getUUID())) {
            station.setEscort(escort);
            escortPending = false;
        }
    }

    public void setMembers(List<UUID> team) {
        // Replaces the member list as a whole.
        members.clear();
        members.addAll(team);
    }

    public void setLeader(@Nullable UUID leader) {
        this.leader = leader;
    }

    /** Owner, members and team-mates may operate the unit. One with no owner recorded is open to anyone. */
    public boolean mayOperate(Player player) {
        // An unowned unit can be used by anyone. Team sharing is checked last.
        return owner == null || owner.equals(player.getUUID()) || members.contains(player.getUUID())
                || TeamSharing.sameTeam(level(), owner, player);
    }

    /**
     * The leader if they are a member and not spectating. Else the owner. Else the nearest member not spectating.
     */
    public @Nullable Player ownerPlayer() {
        // The leader counts only when they are also a member and not spectating.
        net.minecraft.world.entity.player.Player leading
                = leader != null && members.contains(leader) ? level().getPlayerByUUID(leader) : null;
        if (leading != null && !leading.isSpectator()) return leading;
        // The owner is returned whenever online, even when spectating.
        net.minecraft.world.entity.player.Player byOwner
                = owner == null ? null : level().getPlayerByUUID(owner);
        if (byOwner != null) return byOwner;
        // Otherwise the nearest member who is online and not spectating.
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
        // Sets the home, then the order, so configure sees the new home.
        setHome(station);
        configure(newMode, newRetreatPercent);
    }

    /** Sends a printed unit home, dropping its current target. */
    public void recall() {
        // Not while printing, already heading home, or charging.
        if (!printed() || state() == 5 || charging(state())) return;
        setTarget(null);
        setState(5);
    }

    /** Where a guard stays: its own position in mode 3, the owner player in mode 2, else above its station. */
    @Nullable
    Vec3 guardAnchor() {
        // Mode 3 anchors on the unit itself, so its guard range moves with it.
        if (mode == 3) {
            return position();
        }
        // Mode 2 follows the owner player, and falls back to the station when no owner is online.
        if (mode == 2) {
            Player owner = ownerPlayer();
            if (owner != null) return owner.position();
        }
        // Null without a home, which makes guardTargets accept hostiles at any distance.
        BlockPos home = home();
        return home == null ? null : Vec3.atBottomCenterOf(home.above());
    }

    /** Render-local: when GESTURE last changed. */
    private int clientGestureStart;

    /**
     * Pending chunk reads for a home saved without a dimension; null before the first read.
     */
    private @Nullable List<CompletableFuture<LegacyHomeRead>> legacyHomeReads;

    /**
     * Ticks in the current state. setState resets it even when the code does not change.
     */
    protected int stateTicks;
    /** Render-local: when STATE last changed. */
    private int clientStateStart, clientPrevState;

    /** Enemies guards attack: any Enemy except guard androids, bosses and tamable animals. */
    static boolean hostileToGuards(LivingEntity e) {
        // Guard androids, bosses and tamable animals are never enemies of guards.
        return e instanceof Enemy
                && (!(e instanceof RuinAndroid android) || !android.isGuard())
                && !isBoss(e) && !(e instanceof TamableAnimal);
    }

    /**
     * A player who is neither the owner nor a member, while this guard has members.
     * Creative and spectator players never count.
     */
    public boolean intruder(LivingEntity e) {
        // Only guards with members have intruders. Creative and spectator players are excluded.
        return guard && !members.isEmpty()
                && e instanceof Player p && !p.isCreative() && !p.isSpectator()
                && !p.getUUID().equals(owner) && !members.contains(p.getUUID());
    }

    /** Anything this unit treats as hostile. */
    boolean hostile(LivingEntity e) {
        // Boss-hunting guards add bosses to ordinary enemies and intruders.
        return hostileToGuards(e) || intruder(e) || bossHunter() && isBoss(e);
    }

    /** Guards with the Warden module also hunt bosses. */
    public boolean bossHunter() {
        // Requires the Warden weapon module in the main hand.
        return guard && weaponModule() == AndroidWeaponModuleItem.Kind.WARDEN;
    }

    /** The attack rule, shared by guard and non-guard units. */
    public static boolean canHit(boolean guard, @Nullable Entity self, LivingEntity target) {
        // Dead targets and the attacker itself are excluded, as are creative and spectator
        // players.
        if (!target.isAlive() || target == self) return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // Guards hit enemies, plus intruders and bosses when the unit's own rules allow.
        if (guard) return hostileToGuards(target)
                || self instanceof RuinAndroid a && (a.intruder(target)
                    || a.bossHunter() && isBoss(target));
        // Non-guards never hit guards, and otherwise spare their allies.
        if (RuinGuards.isGuard(target)) return false;
        return self == null || !self.isAlliedTo(target);
    }

    /**
     * Used as the filter for sweep attacks.
     */
    boolean canHit(LivingEntity e) { return canHit(guard, this, e); }

    /** Runs the same check as live target selection. */
    public boolean guardTargetsForTest(LivingEntity target) {
        return guardTargets(target);
    }

    boolean guardTargets(LivingEntity target) {
        // An assisted target stays valid within 48 blocks (2304 is 48 squared).
        if (target == assistTarget && target.isAlive()
                && target.distanceToSqr(this) < 2304.0)
            return true;
        // While assigned to a console, only a hostile that last hurt the unit within 16 blocks
        // counts.
        if (workConsole != null)
            return hostile(target) && target == getLastHurtByMob()
                    && target.isAlive() && target.distanceToSqr(this) < 256.0;
        // Non-hostiles fail, and in mode 2 everything fails while escort is off.
        if (!hostile(target) || mode == 2 && !escort) return false;
        var anchor = guardAnchor();
        // The target must lie within guard range of the anchor. At 14 blocks that is a squared
        // distance under 196.
        return anchor == null || target.position().distanceToSqr(anchor) < guardRange() * guardRange();
    }

    public static void onChangeTarget(LivingChangeTargetEvent e) {
        // Cancels golems, tamed animals and bosses picking a guard android as their target.
        if (e.getNewAboutToBeSetTarget() instanceof RuinAndroid a && a.isGuard()
                && (e.getEntity() instanceof AbstractGolem
                    || e.getEntity() instanceof TamableAnimal t && t.isTame()
                    || isBoss(e.getEntity())))
            e.setCanceled(true);
    }

    public static boolean isBoss(@Nullable Entity e) {
        // The two ruin boss types.
        return e instanceof RuinBoss
                || e instanceof HorizonWarden;
    }

    /** The linked charger entity, if any. */
    public @Nullable Entity chargerLink() {
        // The entity id is resolved each call; -1 means no charger.
        int id = entityData.get(CHARGER_LINK);
        return id < 0 ? null : level().getEntity(id);
    }

    /** Extra culling reach beyond the bounding box (0 = none). */
    protected double moveReach() { return 0; }

    public AABB getBoundingBoxForCulling() {
        AABB box = getBoundingBox();
        double reach = moveReach();
        // Widens the culling box by moveReach horizontally and 1.5 vertically when the subclass
        // reports a reach.
        return reach > 0 ? box.inflate(reach, 1.5, reach) : box;
    }

    // ---- status bar & states
    public int state() { return entityData.get(STATE); }

    protected void setState(int code) {
        // Writes only on a change but always restarts stateTicks, so setting the same state
        // restarts timers that depend on it.
        if (state() != code) entityData.set(STATE, code);
        stateTicks = 0;
    }

    public int charge() { return entityData.get(CHARGE); }

    /** 0..1: current charge as a share of the maximum. */
    public float chargeFraction() { return Math.min(1f, (float) charge() / maxCharge()); }

    private void addCharge(long amount) {
        // Ignored when non-positive or already full, and clamped to the maximum.
        if (amount > 0 && charge() < maxCharge())
            setCharge((int) Math.min(maxCharge(), charge() + amount));
    }

    /**
     * Charges from a carried charger over the air for {@code ticks} ticks at {@code speed} times
     * the portable rate. Each charge point costs 100 / rate FE, so a full battery costs what the
     * charger's tooltip counts. Returns the charge gained; 0 means nothing moved.
     */
    public int receiveWireless(ItemStack charger, int ticks, int speed) {
        int rate = PackBalance.value(ServerConfig.PORTABLE_CHARGE_PER_TICK);
        // A rate of 0 turns wireless charging off.
        if (rate == 0 || charge() >= maxCharge()) return 0;
        var energy = AndroidChargerItem.energy(charger);
        // The wish is capped by the room in the battery. With rate 5, speed 2 and one tick it is
        // 10 points.
        long want = Math.min((long) maxCharge() - charge(), (long) rate * speed * ticks);
        // What the charger can pay for, at 100 FE for every `rate` points.
        long affordable = (long) energy.getEnergyStored() * rate / 100;
        // The smaller of wish and affordability. With 140 FE stored at rate 5 only 7 points are
        // affordable.
        int gained = (int) Math.min(want, affordable);
        if (gained <= 0) return 0;
        // Charges 100 FE per rate points, rounded up: 7 points at rate 5 cost 140 FE.
        energy.extractEnergy((int) Math.min(Integer.MAX_VALUE, Math.ceilDiv(gained * 100L, rate)), false);
        addCharge(gained);
        return gained;
    }

    protected void setCharge(int value) {
        // Clamped to 0 through the current maximum.
        entityData.set(CHARGE, Mth.clamp(value, 0, maxCharge()));
    }

    /** Drain for activity. Bottoming out powers the unit down. */
    protected boolean spend(int amount) {
        // A shortfall spends nothing; it only powers the unit down if it was active.
        if (charge() < amount) {
            if (active()) powerDown();
            return false;
        }
        entityData.set(CHARGE, charge() - amount);
        // Reaching exactly zero also powers down.
        if (charge() <= 0) powerDown();
        return true;
    }

    protected void powerDown() {
        setCharge(0);
        // State 1 is powered down, which PowerGoal treats as needing a charge.
        setState(1);
        getNavigation().stop();
        // Units with a water surface play the ring inflating when they go down in water.
        if (isInWater() && hasWaterSurface())
            playSound(SinguloSounds.get("android.ring_inflate"), 0.8f, 1f);
        // The ring sound only plays in water with a surface above.
        playSound(SinguloSounds.get("android.power_down"), 0.8f, 1.6f);
    }

    /** Printed, not in state 1, 5 or 7, and not charging. */
    public boolean active() {
        // State 1 is powered down, 5 heading home and 7 the pause after solar charging.
        var s = state();
        return printed() && s != 1 && s != 5 && s != 7 && !charging(s);
    }

    /**
     * 2 is the dock, 3 solar, 4 rest, 6 following a charger, 94 rest in water and 95 resting on
     * the bottom.
     */
    public static boolean charging(int s) { return s == 2 || s == 3 || s == 4 || s == 6 || s == 94 || s == 95; }

    /** Never loses air. */
    protected int decreaseAirSupply(int air) { return air; }

    /** Fluids never push the unit. */
    public boolean isPushedByFluid() { return false; }

    /** In water with gravity off, moves with its own acceleration and drag. */
    @Override
    public void travel(Vec3 move) {
        // Only for the side that controls the entity, in water and with gravity turned off by
        // updateFlight.
        if (isLocalInstanceAuthoritative() && isInWater() && isNoGravity()) {
            // Accelerates by 0.06 per tick, then keeps 85 percent of the speed each tick as drag.
            moveRelative(0.06f, move);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.85f));
            calculateEntityAnimation(false);
        } else
            super.travel(move);
    }

    // ---- print
    public boolean printed() { return entityData.get(PRINT) >= 60; }

    /** 0..1 progress of the print. */
    public float printProgress(float pt) {
        // Interpolates within a tick so the printing effect moves smoothly.
        int p = entityData.get(PRINT);
        return p >= 60 ? 1f : Math.min(1f, (p + pt) / 60f);
    }

    /**
     * The server tick advances the print by one per tick up to 60.
     */
    public void startPrinting() { entityData.set(PRINT, 0); }

    /** Advances the print, stopping one tick short of done. */
    public void skipPrinting(int ticks) { entityData.set(PRINT, Mth.clamp(entityData.get(PRINT) + ticks, 0, 59)); }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Spawned units start unprinted and take 60 ticks to print.
        startPrinting();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    // ---- home
    public @Nullable BlockPos home() {
        // No home while the old-format home is being looked up, or while the home lies in another
        // dimension.
        if (legacyHomeCheckAt >= 0 || homeAddress == null) return null;
        return homeAddress.dimension().equals(level().dimension()) ? homeAddress.pos() : null;
    }

    public void setHome(@Nullable BlockPos pos) {
        // Always uses the unit's current dimension.
        setHomeAddress(pos == null ? null : GlobalPos.of(level().dimension(), pos.immutable()));
    }

    private void setHomeAddress(@Nullable GlobalPos address) {
        // Cancels any old-format lookup in progress, and restricts movement to 18 blocks around a
        // home in this dimension.
        legacyHomeCheckAt = -1;
        legacyHomeReads = null;
        homeAddress = address;
        var local = home();
        if (local != null) setHomeTo(local, 18); else clearHome();
    }

    private void loadHome(CompoundTag tag) {
        // A save without "home" clears the home.
        var pos = NbtCompat.readBlockPos(tag, "home").orElse(null);
        if (pos == null) { setHome(null); return; }
        // A parsable dimension is trusted as saved.
        if (tag.contains("home_dimension")) {
            var dimension = Identifier.tryParse(tag.getStringOr("home_dimension", ""));
            if (dimension != null) {
                setHomeAddress(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dimension), pos));
                return;
            }
        }
        // No dimension: non-guards assume the current one.
        setHome(pos);
        if (!guard) return;
        // Guards start a lookup on the next tick and roam freely until it finishes.
        legacyHomeCheckAt = 0;
        clearHome();
    }

    private boolean resolveLoadedLegacyHome(ServerLevel start) {
        var pos = homeAddress.pos();
        // Tries the current level first, then every other level, but only where the chunk is
        // already loaded.
        if (start.isLoaded(pos) && recognizeLegacyStation(start, pos)) return true;
        for (var level : start.getServer().getAllLevels()) {
            if (level != start && level.isLoaded(pos) && recognizeLegacyStation(level, pos)) return true;
        }
        return false;
    }

    /**
     * Outcome of reading one level's saved chunk: whether the station there lists this unit, or
     * whether the read failed.
     */
    private record LegacyHomeRead(ServerLevel level, boolean registered, boolean failed) {}

    private void resolveLegacyHome(ServerLevel start, boolean wait) {
        var pos = homeAddress.pos();
        // The first call checks loaded chunks and then starts asynchronous reads in every level
        // where the chunk is unloaded and the position is inside the build height.
        if (legacyHomeReads == null) {
            if (resolveLoadedLegacyHome(start)) return;
            // A saved station only counts when it still lists this unit. Unloaded chunks in
            // every dimension are read asynchronously, since the old address had no dimension.
            legacyHomeReads = new ArrayList<>();
            var uuid = getUUID();
            var chunkPos = ChunkPos.containing(pos);
            for (var level : start.getServer().getAllLevels()) {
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
        // Without waiting, nothing is decided until every read has finished.
        if (!wait && legacyHomeReads.stream().anyMatch(read -> !read.isDone())) return;
        // A chunk may have loaded during the reads, so loaded levels are checked again.
        if (resolveLoadedLegacyHome(start)) return;
        var failed = false;
        for (var reading : legacyHomeReads) {
            var read = wait ? reading.join() : reading.getNow(null);
            // Levels loaded by now were already checked above.
            if (read.level().isLoaded(pos)) continue;
            // The first level whose saved station lists the unit becomes its home.
            if (read.registered()) {
                setHomeAddress(GlobalPos.of(read.level().dimension(), pos));
                configure(mode, retreatPercent);
                return;
            }
            failed |= read.failed();
        }
        // After a failed read, everything is read again 200 ticks later plus the entity id mod 20,
        // so units do not retry on the same tick. Id 45 retries after 205 ticks.
        if (failed) {
            legacyHomeReads = null;
            legacyHomeCheckAt = tickCount + 200 + Math.floorMod(getId(), 20);
        } else loseStation();
    }

    private static boolean savedStationManages(CompoundTag chunk, BlockPos pos, UUID uuid) {
        for (var blockEntity : chunk.getListOrEmpty("block_entities")) {
            if (!(blockEntity instanceof CompoundTag tag)) continue;
            // Looks for a station block entity at exactly this position in the raw chunk data.
            if (!"singulo:android_station".equals(tag.getStringOr("id", ""))) continue;
            if (!pos.equals(BlockEntity.getPosFromTag(ChunkPos.containing(pos), tag))) continue;
            // The station's two unit slots are checked for this UUID.
            for (int slot = 0; slot < 2; slot++)
                if (uuid.equals(AndroidStationBlockEntity.savedUnit(tag, slot))) return true;
        }
        return false;
    }

    private boolean recognizeLegacyStation(ServerLevel level, BlockPos pos) {
        // The station must exist and list this unit.
        if (registeredStation(level, pos) == null) return false;
        setHomeAddress(GlobalPos.of(level.dimension(), pos));
        configure(mode, retreatPercent);
        return true;
    }

    private @Nullable AndroidStationBlockEntity registeredStation(ServerLevel level, BlockPos pos) {
        // Accepted only when the station lists this unit's UUID.
        return level.getBlockEntity(pos) instanceof AndroidStationBlockEntity station
                && station.manages(getUUID()) ? station : null;
    }

    private @Nullable AndroidStationBlockEntity homeStation(ServerLevel level) {
        // Non-guards have no station.
        if (!guard || homeAddress == null) return null;
        // An open lookup is finished by blocking on the reads.
        if (legacyHomeCheckAt >= 0) {
            resolveLegacyHome(level, true);
            if (homeAddress == null || legacyHomeCheckAt >= 0) return null;
        }
        // The home's level may be another dimension.
        var target = level.getServer().getLevel(homeAddress.dimension());
        return target == null ? null : registeredStation(target, homeAddress.pos());
    }

    /** Render time in ticks since the last state change. */
    public float stateTime(float partialTick) { return tickCount - clientStateStart + partialTick; }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Client only: records the tick a new gesture arrived.
        if (GESTURE.equals(key) && level().isClientSide()) clientGestureStart = tickCount;
        if (STATE.equals(key) && level().isClientSide()) {
            int now = state();
            // Only a real change of state restarts the client's state timer.
            if (now != clientPrevState) {
                clientPrevState = now;
                clientStateStart = tickCount;
            }
        }
    }

    // ---- goals shared by every variant; each adds its combat goals in registerCombat
    @Override
    protected void registerGoals() {
        // Floats only in lava, since water is handled by the flight switch.
        goalSelector.addGoal(0, new FloatGoal(this) {
            public boolean canUse() { return isInLava() && super.canUse(); }
        });
        // Power comes first, so a powered-down or charging unit does nothing else that needs
        // movement.
        goalSelector.addGoal(1, new PowerGoal());
        workGoal = new AndroidWorkGoal(this);
        goalSelector.addGoal(2, workGoal);
        // Combat goals come after work and before stashing and collecting.
        registerCombat();
        life = new AndroidLife(this);
        goalSelector.addGoal(3, new StashGoal());
        // Stashing and collecting share priority 3 and the same flags, so only one runs at a time.
        goalSelector.addGoal(3, new CollectGoal());
        goalSelector.addGoal(4, life);
        goalSelector.addGoal(5, new GuardGoal());
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            // Wanders only when not a guard, or as a guard in mode 1.
            public boolean canUse() { return (!guard || mode == 1) && super.canUse(); }
        });
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Guards do not strike back at players who are not intruders, nor at other guard androids.
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            public boolean canUse() {
                return super.canUse()
                        && (!guard
                            || (!(getLastHurtByMob() instanceof Player p) || intruder(p))
                            && !(getLastHurtByMob() instanceof RuinAndroid a && a.isGuard()));   // no "friendly fire"
            }
        });
        // Non-guards hunt players; guards only pick players that guardTargets accepts.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, Player.class, 10, true, false, (e, le) -> !guard || guardTargets(e)));
        // Only guards pick mob targets.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, Mob.class, 5, true, false, (e, le) -> guard && guardTargets(e)));
    }

    protected abstract void registerCombat();

    /**
     * Ticks left in the current gesture.
     */
    private int gestureTicks;
    /**
     * Entity to face during the gesture, or null.
     */
    private @Nullable Entity gestureLook;

    /** Whether the owner was close at the last greeting check, so each arrival gets one wave. */
    private boolean ownerNear;

    /**
     * Waves at the owner when they come within 6 blocks of an idle, printed android; they count as
     * gone again beyond 12 blocks.
     */
    private void greetings(ServerLevel level) {
        // An owner who is offline, spectating or beyond 12 blocks resets the greeting.
        Player own = owner == null ? null : level.getPlayerByUUID(owner);
        if (own == null || own.isSpectator() || own.distanceToSqr(this) > 12 * 12) {
            ownerNear = false;
            return;
        }
        // Waves once per arrival, when the owner first comes within 6 blocks.
        if (ownerNear || own.distanceToSqr(this) > 6 * 6) return;
        // Only while idle: printed, active, state 0, no target, not working and not napping.
        if (!printed() || !active() || state() != 0 || getTarget() != null || isWorking() || napping()) return;
        ownerNear = true;
        gesture(1, own);
    }

    private int retreatCooldown;

    @Override
    public void tick() {
        // The old-format home lookup runs before the normal tick once it is due.
        if (legacyHomeCheckAt >= 0 && tickCount >= legacyHomeCheckAt && level() instanceof ServerLevel compatLevel) {
            resolveLegacyHome(compatLevel, false);
        }
        super.tick();
        if (level().isClientSide()) {
            // Clients only animate thrusters and the ring.
            tickThrusters();
            return;
        }
        stateTicks++;
        // Clears the stall reason once its 200 ticks are up.
        if (entityData.get(STALL) != 0 && tickCount > stallUntil) entityData.set(STALL, 0);
        if (dismantling) {
            // Dismantling counts PRINT down from 60 to 0 over 60 ticks, raising the pitch from 1.0
            // at 60 to 1.9 at 6, then tells the station and removes the unit.
            int print = entityData.get(PRINT);
            if (print > 0) {
                entityData.set(PRINT, print - 1);
                if (print % 6 == 0) playSound(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4f, 2f - print / 60f);
                return;
            }
            AndroidStationBlockEntity station = homeStation((ServerLevel) level());
            if (station != null) station.onAndroidDismantled(getUUID());
            discard();
            return;
        }
        // Both cooldowns count down once per tick.
        if (repairCooldown > 0) repairCooldown--;
        if (retreatCooldown > 0) retreatCooldown--;
        // Moving under water costs 1 charge every other tick once the unit moves more than 0.01
        // blocks in a tick.
        if (isUnderWater() && active() && (tickCount & 1) == 0
                && new Vec3(getX() - xo, getY() - yo, getZ() - zo).lengthSqr() > 1.0E-4) spend(1);
        entityData.set(ALERT, getTarget() != null && active());
        // Every 100 ticks a damaged unit spends 15 charge for 1 health, but only while charge
        // stays above 10 percent plus 15. At a maximum of 1000 it needs more than 115.
        if (printed() && state() != 1 && getHealth() < getMaxHealth() && tickCount % 100 == 0
                && charge() > maxCharge() * 0.1f + 15) {
            entityData.set(CHARGE, charge() - 15);
            heal(1);
        }
        // Read once here; it becomes null below if the station has gone.
        BlockPos home = home();
        // Once a second, guards check their station when its level and chunk are loaded.
        if (guard && legacyHomeCheckAt < 0 && homeAddress != null && tickCount % 20 == 0) {
            ServerLevel homeLevel = ((ServerLevel) level()).getServer().getLevel(homeAddress.dimension());
            if (homeLevel != null && homeLevel.isLoaded(homeAddress.pos())) {
                AndroidStationBlockEntity homeStation = registeredStation(homeLevel, homeAddress.pos());
                // A missing station, or one that no longer lists the unit, means the home is lost.
                if (homeStation == null) {
                    loseStation();
                    home = null;
                } else if (home != null) {
                    pushEscort();
                    homeStation.reportHealth(getUUID(), getHealth() / getMaxHealth());
                    homeStation.refill(this);
                }
            }
        }
        // Below the retreat share, a repair kit is tried first, and only when none is used does a
        // guard with a home go back. At 30 max health and 30 percent that means below 9.
        if (guard && printed() && active() && getHealth() < getMaxHealth() * retreatPercent / 100f
                && !useRepairKit((ServerLevel) level()) && home != null && repairCooldown <= 0 && retreatCooldown <= 0) {
            setTarget(null);
            setState(5);
            playSound(SinguloSounds.get("android.power_down"), 0.7f, 1.3f);
        }
        // While charging away from the dock, low health uses a repair kit.
        if (guard && printed() && charging(state()) && state() != 2
                && getHealth() < getMaxHealth() * retreatPercent / 100f) useRepairKit((ServerLevel) level());
        // Once a second, an idle, damaged guard not hurt for 100 ticks goes home to heal.
        if (guard && printed() && active() && mode != 2 && getTarget() == null && !isWorking()
                && home != null && retreatCooldown <= 0 && (tickCount % 20) == 7
                && getHealth() < getMaxHealth() && tickCount - getLastHurtByMobTimestamp() > 100
                && level().getBlockEntity(home) instanceof AndroidStationBlockEntity) setState(5);
        // At a different point in the second, an idle guard within 24 blocks of its station with a
        // charge below maximum goes home to charge.
        if (guard && printed() && active() && mode != 2 && getTarget() == null && !isWorking()
                && home != null && retreatCooldown <= 0 && (tickCount % 20) == 13 && charge() < maxCharge()
                && tickCount - getLastHurtByMobTimestamp() > 100
                && Vec3.atBottomCenterOf(home.above()).distanceToSqr(position()) < 24 * 24
                && level().getBlockEntity(home) instanceof AndroidStationBlockEntity) setState(5);
        // Drops a target the guard rules no longer accept.
        if (guard && getTarget() != null && !guardTargets(getTarget())) setTarget(null);
        // The assist ends with the target.
        if (getTarget() == null) assistTarget = null;
        // Crossing state expires when moveVia has not been called for 40 ticks.
        if (viaGoal != null && tickCount - viaTick > 40) {
            viaGoal = null;
            viaRule = null;
            avoidZones = List.of();
        }
        // In patrol mode each new target is reported once, and the patrol scans once a second.
        if (guard && mode == 3 && printed() && active() && level() instanceof ServerLevel patrolLevel) {
            LivingEntity target = getTarget();
            if (target != null && target != engaged) patrol.engage(patrolLevel, target);
            engaged = target;
            if (tickCount % 20 == 3 && patrol.active(patrolLevel)) patrol.scan(patrolLevel);
        }
        // Faces the gesture's entity while it lives and clears the code when the window ends.
        if (gestureTicks > 0) {
            if (gestureLook != null && gestureLook.isAlive())
                getLookControl().setLookAt(gestureLook, 60f, 60f);
            if (--gestureTicks == 0) {
                entityData.set(GESTURE, 0);
                gestureLook = null;
            }
        } else if (tickCount % 20 == 11) greetings((ServerLevel) level());
        // Once a second the console confirms the job; a refusal drops it.
        if (workJob != null && workJob.jobId() >= 0 && tickCount % 20 == 0 && workConsole != null
                && level().isLoaded(workConsole)
                && level().getBlockEntity(workConsole) instanceof WorkConsoleBlockEntity console
                && !console.heartbeat(this, workJob)) workJob = null;
        // The charger link only holds in state 6.
        if (state() != 6 && entityData.get(CHARGER_LINK) >= 0) entityData.set(CHARGER_LINK, -1);
        int print = entityData.get(PRINT);
        // While printing, the unit cannot move horizontally or rise.
        if (print < 60) {
            entityData.set(PRINT, print + 1);
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            if (print + 1 == 60) {
                // Finishing a guard's print awards the owner's milestone.
                if (guard && owner != null && level() instanceof ServerLevel compatLevel)
                    PendingMilestones.award(
                            compatLevel.getServer(), owner, "android_printed");
                playSound(SinguloSounds.get("android.charged"), 0.8f, 1.8f);
            } else if (print % 6 == 0) playSound(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4f, 1.4f + print / 60f);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Flight switching runs each AI step before any movement.
        updateFlight();
        // Unprinted units never move.
        if (!printed()) getNavigation().stop();
        // Storing runs after the goals, at most once a second.
        maybeStore();
    }

    public float ringOpen(float partialTick) {
        return Mth.lerp(partialTick, ringOpenO, ringOpen);
    }

    public boolean floating() {
        return level().isClientSide() ? entityData.get(FLOATING) : floating;
    }

    public float thrusterOpen(float partialTick) {
        return Mth.lerp(partialTick, thrusterOpenO, thrusterOpen);
    }

    /**
     * Client side: the ring inflates in water while powered down or charging, except at the dock
     * or on the bottom, and only with a surface above.
     */
    private void tickThrusters() {
        ringOpenO = ringOpen;
        int shared = state();
        boolean ring = isInWater() && (shared == 1
                || charging(shared) && shared != 2 && shared != 95)
                && hasWaterSurface();
        // Bubbles rise every 30 ticks at state 95, each unit on its own offset.
        if (shared == 95 && tickCount % 30 == Math.floorMod(getId(), 30)) {
            level().addParticle(ParticleTypes.BUBBLE, getX(), getY() + 0.9, getZ(), 0, 0.08, 0);
        }
        // Opens or closes in 5 ticks.
        ringOpen = Mth.clamp(ringOpen + (ring ? 1f : -1f) / 5, 0, 1);
        // While rising with the ring open, bubbles trail the unit.
        if (ringOpen > 0.5f && getY() - yo > 0.1) {
            for (int i = 0; i < 2; i++)
                level().addParticle(ParticleTypes.BUBBLE,
                        getX() + (random.nextDouble() - 0.5) * 0.8, getY() + 0.5,
                        getZ() + (random.nextDouble() - 0.5) * 0.8, 0, 0.1, 0);
        }

        thrusterOpenO = thrusterOpen;
        // Any speed above 0.015 blocks a tick keeps the thrusters open for 10 more ticks.
        thrusterHold = new Vec3(getX() - xo, getY() - yo, getZ() - zo).lengthSqr() > 2.25e-4
                ? 10 : Math.max(0, thrusterHold - 1);
        // Thrusters open only while floating, and not while charging or powered down.
        boolean open = entityData.get(FLOATING) && thrusterHold > 0
                && !charging(state()) && state() != 1;
        // Opens or closes in 6 ticks.
        thrusterOpen = Mth.clamp(thrusterOpen + (open ? 1f : -1f) / 6, 0, 1);
        if (thrusterOpen >= 1f && tickCount % 3 == 0) {
            // When almost still, two of three puffs are skipped.
            if (new Vec3(getX() - xo, getY() - yo, getZ() - zo).length() < 0.02
                    && random.nextInt(3) != 0) return;
            // Two emitters mirrored across the body, turned with the body yaw.
            float radians = yBodyRot * Mth.DEG_TO_RAD;
            double sideX = Mth.sin(radians) * 0.22;
            double sideZ = -Mth.cos(radians) * 0.22;
            double backX = Mth.cos(radians) * 0.24;
            double backZ = Mth.sin(radians) * 0.24;
            int accent = accent();
            // Splits the accent into red, green and blue.
            DustParticleOptions accentDust = Particles.dust(
                    new Vector3f((accent >> 16 & 255) / 255f, (accent >> 8 & 255) / 255f,
                            (accent & 255) / 255f), 0.45f);
            boolean submerged = isInWater();
            // Under water the emitters make bubbles instead of dust.
            for (int side = -1; side <= 1; side += 2)
                level().addParticle(submerged ? ParticleTypes.BUBBLE : accentDust,
                        getX() + sideX + side * backX,
                        getY() + (this instanceof GunnerAndroid ? 0.95 : 0.7),
                        getZ() + sideZ + side * backZ,
                        sideX * 0.2, submerged ? 0.02 : -0.04, sideZ * 0.2);
        }
    }

    // Swaps between ground and flight navigation when entering or leaving water or zero gravity.
    private void updateFlight() {
        double waterDepth = getFluidHeight(FluidTags.WATER);
        // Swimming starts above 0.6 blocks of water at once, and ends only after 6 ticks in a row
        // below 0.15.
        if (swimming ? waterDepth < 0.15 : waterDepth > 0.6) {
            if (!swimming || ++dryTicks >= 6) {
                swimming = !swimming;
                dryTicks = 0;
            }
        } else dryTicks = 0;
        // Flight covers both zero-gravity zones and swimming.
        boolean flying = ZeroGravity.inZone(level(), getX(), getY(), getZ()) || swimming;
        if (isNoGravity() != flying) setNoGravity(flying);
        // No fall distance builds up while flying.
        if (flying) resetFallDistance();
        // Nothing more to do unless the flight state changed.
        if (flying == floating) return;
        floating = flying;
        entityData.set(FLOATING, flying);
        getNavigation().stop();
        if (flying) {
            // Flight navigation is created once and the ground pair is kept for switching back.
            if (flightNavigation == null) {
                groundNavigation = navigation;
                groundMove = moveControl;
                flightNavigation = createFlightNavigation(level());
                flightMove = new FlyingMoveControl(this, 20, true);
            }
            navigation = flightNavigation;
            moveControl = flightMove;
            // Vertical speed is zeroed when flight starts.
            setDeltaMovement(getDeltaMovement().multiply(1, 0, 1));
        } else if (groundNavigation != null) {
            navigation = groundNavigation;
            moveControl = groundMove;
        }
    }

    private PathNavigation createFlightNavigation(Level navLevel) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, navLevel) {
            @Override
            public void tick() {
                // Within half a block of the end, the path is marked done; with clear lines to the
                // end, the unit aims straight there instead of following nodes.
                super.tick();
                Path path = getPath();
                if (path == null || path.isDone()) return;
                Vec3 target = Vec3.atBottomCenterOf(path.getEndNode().asBlockPos());
                if (mob.position().distanceToSqr(target) < 0.25) {
                    path.setNextNodeIndex(path.getNodeCount());
                } else if (clearTo(target)) {
                    mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
                }
            }
            private boolean clearTo(Vec3 target) {
                float height = mob.getBbHeight();
                // Three rays at 10, 50 and 90 percent of the unit's height must all reach the
                // target.
                for (float fraction : new float[]{0.1F, 0.5F, 0.9F}) {
                    Vec3 origin = mob.position().add(0, height * fraction, 0);
                    Vec3 goal = target.add(0, height * fraction, 0);
                    if (level.clip(new ClipContext(origin, goal, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, mob)).getType() != HitResult.Type.MISS) return false;
                }
                return true;
            }
            @Override
            protected PathFinder createPathFinder(int maxVisitedNodes) {
                nodeEvaluator = new FlyNodeEvaluator() {
                    @Override
                    public void prepare(PathNavigationRegion region, Mob nodeMob) {
                        super.prepare(region, nodeMob);
                        this.currentContext = AndroidPathing.context(region, nodeMob);
                    }

                    @Override
                    protected double getFloorLevel(BlockPos pos) {
                        double floor = AndroidPathing.floorLevel(currentContext.level(), pos, mob);
                        return Double.isNaN(floor) ? super.getFloorLevel(pos) : floor;
                    }

                    @Override
                    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z,
                                                     Mob nodeMob) {
                        // Flight nodes must also be flyable, which keeps the unit near the ground
                        // outside water and zero gravity.
                        if (nodeMob instanceof RuinAndroid android
                                && (android.forbidden(x, y, z) || !android.flyable(x, y, z))) return PathType.BLOCKED;
                        return super.getPathTypeOfMob(context, x, y, z, nodeMob);
                    }
                };
                nodeEvaluator.setCanPassDoors(true);
                return new PathFinder(nodeEvaluator, maxVisitedNodes);
            }
        };
        // The evaluator created by default also passes doors.
        nav.getNodeEvaluator().setCanPassDoors(true);
        // The path may go through water.
        nav.setCanFloat(true);
        return nav;
    }

    public double floatY() {
        BlockPos.MutableBlockPos pos = blockPosition().mutable();
        // Out of water the unit's own height is returned.
        if (!level().getFluidState(pos).is(FluidTags.WATER)) return getY();
        // Climbs to the top water block of the column.
        while (pos.getY() < level().getMaxY() + 1 && level().getFluidState(pos.above()).is(FluidTags.WATER))
            pos.move(Direction.UP);
        // The top water block plus 0.1: top water at y 62 gives 62.1.
        return pos.getY() + 0.9 - 0.8;
    }

    public boolean hasWaterSurface() {
        BlockPos.MutableBlockPos pos = blockPosition().mutable();
        // Looks up to 96 blocks. The first block above that is not water must not block the unit.
        for (int steps = 0; steps < 96 && pos.getY() < level().getMaxY() + 1; steps++) {
            pos.move(Direction.UP);
            if (!level().getFluidState(pos).is(FluidTags.WATER))
                return !AndroidPathing.blocks(level(), pos, this);
        }
        return false;
    }

    void holdAtSurface() {
        // Bobs 0.03 blocks around the surface.
        double surface = floatY() + 0.03 * Math.sin(tickCount * 0.08);
        // Rises or sinks by a fifth of the gap, at most 0.06 per tick, and halves horizontal
        // speed.
        double lift = Mth.clamp((surface - getY()) * 0.2, -0.06, 0.06);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * 0.5, lift, motion.z * 0.5);
    }

    boolean flyable(int x, int y, int z) {
        // Zero gravity and water are always flyable.
        if (ZeroGravity.inZone(level(), x + 0.5, y, z + 0.5)) return true;
        if (level().getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) return true;
        // Otherwise a block counts only when the one below blocks the unit.
        return AndroidPathing.blocks(level(), new BlockPos(x, y - 1, z), this);
    }

    @Override
    protected boolean considersEntityAsAlly(Entity entity) {
        // Guards treat friendly players, guard androids, golems and tamed animals as allies.
        if (guard) return entity instanceof Player p && !intruder(p)
                || entity instanceof RuinAndroid a && a.isGuard()
                || entity instanceof AbstractGolem
                || entity instanceof TamableAnimal t && t.isTame() || super.considersEntityAsAlly(entity);
        // Non-guards ally with ruin guards.
        return RuinGuards.isGuard(entity)
                || super.considersEntityAsAlly(entity);
    }

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource source, float amount) {
        // Damage that bypasses invulnerability always applies.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(serverLevel, source, amount);
        // Unprinted and dismantling units take no damage.
        if (!printed() || dismantling) return false;
        Entity attacker = source.getEntity();
        // Guards ignore friendly players, other guards, golems and bosses unless hunting bosses.
        // Non-guards ignore ruin guards.
        if (guard ? attacker instanceof Player p && !intruder(p)
                || attacker instanceof RuinAndroid a && a.isGuard()
                || (isBoss(attacker) && !bossHunter() || attacker instanceof AbstractGolem)
                : RuinGuards.isGuard(attacker)) return false;
        // Guards take no fall damage while a boss is within 48 blocks, unless they hunt bosses.
        if (guard && !bossHunter() && source.is(DamageTypeTags.IS_FALL) && !level()
                .getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(48), RuinAndroid::isBoss)
                .isEmpty()) return false;
        return super.hurtServer(serverLevel, source, amount);
    }

    @Override
    public void checkDespawn() {
        // Only non-guards vanish on peaceful difficulty.
        if (!this.guard && this.level().getDifficulty() == Difficulty.PEACEFUL) this.discard();
        else super.checkDespawn();
    }

    @Override
    public void die(DamageSource source) {
        // Remembers whether the unit was already dead, so the station hears of a death only once.
        boolean wasDead = this.dead;
        super.die(source);
        if (!wasDead && this.dead && this.level() instanceof ServerLevel server) {
            AndroidStationBlockEntity station = this.homeStation(server);
            if (station != null) station.onAndroidDied(this.getUUID());
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Destruction makes the idle-life plan drop its held item first.
        if (reason.shouldDestroy() && this.level() instanceof ServerLevel && this.life != null) {
            this.life.dropHeld();
        }

        super.remove(reason);
        BlockPos home = this.home();
        // A non-guard with a home belongs to a fabricator, which forgets the unit and learns
        // whether it was killed.
        if (!this.guard && home != null && reason.shouldDestroy() && this.level() instanceof ServerLevel server) {
            if (server.isLoaded(home)
                    && server.getBlockEntity(home) instanceof AndroidFabricatorBlockEntity station)
                station.forget(this.getUUID(), reason == Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public boolean shouldDropExperience() {
        // Guards never give XP.
        return !this.guard && super.shouldDropExperience();
    }

    protected int sweep(double radius, double arcDegrees, float damage, double knockback) {
        if (!(this.level() instanceof ServerLevel)) return 0;

        // The body's facing in the horizontal plane.
        net.minecraft.world.phys.Vec3 facing = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, this.yBodyRot);
        int struck = 0;

        for (LivingEntity target : this.level().getEntitiesOfClass(
                LivingEntity.class, this.getBoundingBox().inflate(radius), this::canHit)) {
            net.minecraft.world.phys.Vec3 offset = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            double distance = offset.length();
            // Targets farther than the radius plus half their width are skipped.
            if (distance > radius + target.getBbWidth() / 2.0F) continue;

            // Outside a full circle, targets beyond 0.6 blocks must lie within half the arc. At a
            // 90-degree arc the dot product must reach about 0.707.
            if (arcDegrees < 360.0 && distance > 0.6
                    && offset.normalize().dot(facing) < Math.cos(Math.toRadians(arcDegrees / 2.0))) continue;

            // Failed hits do not count.
            if (!target.hurtOrSimulate(this.damageSources().mobAttack(this), damage)) continue;

            struck++;
            // Knockback pushes outwards, with lift 0.2 plus 0.2 times the knockback.
            net.minecraft.world.phys.Vec3 launch = (distance > 0.01 ? offset.normalize() : facing).scale(knockback);
            target.setDeltaMovement(target.getDeltaMovement().add(launch.x, 0.2 + knockback * 0.2, launch.z));
            // Sends the new motion to clients.
            target.hurtMarked = true;
        }

        return struck;
    }

    protected void sparks(ServerLevel level, net.minecraft.world.phys.Vec3 at, int count, double spread) {
        // Sparks take the accent colour.
        int tint = this.accent();
        level.sendParticles(Particles.dust(
                        new org.joml.Vector3f(
                                ((tint >> 16) & 0xFF) / 255.0F,
                                ((tint >> 8) & 0xFF) / 255.0F,
                                (tint & 0xFF) / 255.0F),
                        0.8F),
                at.x, at.y, at.z, count, spread, spread, spread, 0.0);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // No ambient sound.
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ALLAY_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ALLAY_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 0.7F;
    }

    @Override
    public float getVoicePitch() {
        return 1.25F;
    }

    @Override
    public boolean removeWhenFarAway(double distanceSq) {
        // Never removed for distance.
        return false;
    }

    /**
     * Stand spots two blocks from the pad in four directions for guards not in mode 0, chosen by
     * UUID hash.
     */
    private static final net.minecraft.world.phys.Vec3[] STAND_OFFSETS = {
            new net.minecraft.world.phys.Vec3(2.0, 0.0, 0.0), new net.minecraft.world.phys.Vec3(-2.0, 0.0, 0.0),
            new net.minecraft.world.phys.Vec3(0.0, 0.0, 2.0), new net.minecraft.world.phys.Vec3(0.0, 0.0, -2.0)
    };

    /** Side spots in guard mode: one block beside the station and one step down from its pad. */
    private static final Vec3[] GUARD_SIDE_OFFSETS = {
            new Vec3(1.0, -1.0, 0.0), new Vec3(-1.0, -1.0, 0.0),
            new Vec3(0.0, -1.0, 1.0), new Vec3(0.0, -1.0, -1.0)
    };

    /**
     * True while the dock keeper is giving up the pad, so the chirp plays once.
     */
    private boolean yielding;

    /**
     * Moves an idle guard to its place: patrol route, owner, pad or side spot.
     */
    private final class GuardGoal extends Goal {
        GuardGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Mode 1 roams with the stroll goal instead.
            return RuinAndroid.this.guard && RuinAndroid.this.active()
                    && RuinAndroid.this.getTarget() == null
                    && RuinAndroid.this.mode != 1;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // In mode 3 the patrol handles movement whenever it returns true.
            if (RuinAndroid.this.mode == 3
                    && RuinAndroid.this.level() instanceof ServerLevel server
                    && RuinAndroid.this.patrol.tick(server)) return;

            BlockPos home = RuinAndroid.this.home();
            if (RuinAndroid.this.mode == 2) {
                net.minecraft.world.entity.player.Player owner = RuinAndroid.this.ownerPlayer();
                if (owner == null) return;

                double gap = RuinAndroid.this.distanceTo(owner);
                boolean watery = RuinAndroid.this.isInWater() || owner.isInWater();
                // More than 24 blocks from an owner standing or swimming, the unit teleports two
                // blocks behind their look.
                if (gap > 24.0 && (owner.onGround() || owner.isInWater())) {
                    net.minecraft.world.phys.Vec3 behind = owner.position().subtract(
                            owner.getLookAngle().multiply(1.0, 0.0, 1.0).normalize().scale(2.0));
                    RuinAndroid.this.teleportTo(behind.x, owner.getY(), behind.z);
                    RuinAndroid.this.getNavigation().stop();
                } else if (gap > 4.0) {
                    if (RuinAndroid.this.getNavigation().isDone()
                            || RuinAndroid.this.tickCount % (watery ? 5 : 10) == 0) {
                        RuinAndroid.this.getNavigation().moveTo(owner, watery
                                ? (gap > 8.0 ? 2.0 : 1.5)
                                : (gap > 10.0 ? 1.2 : 1.0));
                    }
                } else {
                    RuinAndroid.this.getNavigation().stop();
                }
            } else if (home != null && RuinAndroid.this.level() instanceof ServerLevel level) {
                net.minecraft.world.phys.Vec3 pad = Vec3.atBottomCenterOf(home.above());
                // Docked means within 0.8 blocks horizontally and under 1 block vertically of the
                // pad.
                boolean docked = RuinAndroid.this.position().subtract(pad).horizontalDistanceSqr() < 0.8 * 0.8
                        && Math.abs(RuinAndroid.this.getY() - pad.y) < 1.0;

                RuinAndroid waiting = RuinAndroid.this.dockNeeder(level);
                // Only in mode 0 can a unit be the dock keeper.
                boolean keeper = RuinAndroid.this.mode == 0
                        && RuinAndroid.this.dockKeeper(level) == RuinAndroid.this;
                // The pad is crowded when another guard needs it or the station wants the top
                // free.
                boolean crowded = keeper && (waiting != null
                        || level.getBlockEntity(home) instanceof AndroidStationBlockEntity station
                                && station.wantsTop());

                // The dock keeper chirps once when it starts giving up the pad
                if (keeper && crowded && !RuinAndroid.this.yielding) {
                    RuinAndroid.this.setNapping(false);
                    RuinAndroid.this.chirp(level, waiting, 1.7F);
                }
                // Yielding lasts exactly as long as the keeper stays crowded.
                RuinAndroid.this.yielding = keeper && crowded;

                // An uncrowded keeper walks to the pad, nudges into the centre and naps.
                if (keeper && !crowded) {
                    net.minecraft.world.phys.Vec3 turn = pad.subtract(RuinAndroid.this.position()).multiply(1.0, 0.0, 1.0);
                    // More than 0.6 blocks away or 1 block off in height, it paths there.
                    if (turn.length() > 0.6 || Math.abs(RuinAndroid.this.getY() - pad.y) > 1.0) {
                        if (RuinAndroid.this.getNavigation().isDone()
                                || RuinAndroid.this.tickCount % 20 == 0) {
                            RuinAndroid.this.getNavigation().moveTo(pad.x, pad.y, pad.z, 0.9);
                        }
                        RuinAndroid.this.setNapping(false);
                        return;
                    }
                    RuinAndroid.this.getNavigation().stop();
                    // Near the centre it slides the last part directly.
                    if (turn.length() > 0.05) {
                        RuinAndroid.this.setDeltaMovement(
                                turn.x * 0.3, RuinAndroid.this.getDeltaMovement().y, turn.z * 0.3);
                    }
                    this.standNap(level);
                    return;
                }

                // Other mode-0 units, and a yielding keeper, stand at a side spot.
                if (RuinAndroid.this.mode == 0) {
                    // Each unit's rank picks one of the four side spots.
                    net.minecraft.world.phys.Vec3 stand = pad.add(GUARD_SIDE_OFFSETS[
                            this.sideSlot(level) % GUARD_SIDE_OFFSETS.length]);
                    net.minecraft.world.phys.Vec3 pull = stand.subtract(RuinAndroid.this.position()).multiply(1.0, 0.0, 1.0);
                    // Paths there when off by 1.5 blocks, docked or off by half a block in height.
                    if (pull.length() > 1.5 || docked
                            || Math.abs(RuinAndroid.this.getY() - stand.y) > 0.5) {
                        if (RuinAndroid.this.getNavigation().isDone()
                                || RuinAndroid.this.tickCount % 20 == 0) {
                            RuinAndroid.this.getNavigation().moveTo(stand.x, stand.y, stand.z, 0.9);
                        }
                        RuinAndroid.this.setNapping(false);
                        return;
                    }
                    // Close enough: moves straight, or naps within 0.3 blocks.
                    if (pull.length() > 0.3) {
                        RuinAndroid.this.getNavigation().stop();
                        RuinAndroid.this.getMoveControl().setWantedPosition(stand.x, RuinAndroid.this.getY(), stand.z, 0.7);
                        RuinAndroid.this.setNapping(false);
                    } else {
                        RuinAndroid.this.getNavigation().stop();
                        this.standNap(level);
                    }
                    return;
                }

                // Other modes pick one of four stand spots by UUID hash.
                net.minecraft.world.phys.Vec3 stand = pad.add(STAND_OFFSETS[
                        java.lang.Math.floorMod(RuinAndroid.this.getUUID().hashCode(), STAND_OFFSETS.length)]);
                // Walks back when more than 3 blocks away or standing on the pad.
                if (stand.distanceToSqr(RuinAndroid.this.position()) > 9.0 || docked) {
                    if (RuinAndroid.this.getNavigation().isDone() || RuinAndroid.this.tickCount % 20 == 0) {
                        RuinAndroid.this.getNavigation().moveTo(stand.x, stand.y, stand.z, 0.9);
                    }
                }
            }
        }

        @Override
        public void stop() {
            // Leaving the goal wakes the unit.
            RuinAndroid.this.setNapping(false);
        }

        private void standNap(ServerLevel level) {
            // Naps only in mode 0, idle, at night.
            RuinAndroid.this.setNapping(RuinAndroid.this.mode == 0
                    && RuinAndroid.this.state() == 0
                    && level.isDarkOutside());
        }

        private int sideSlot(ServerLevel level) {
            // Ranks idle peers other than the keeper by UUID. An unlisted unit falls back to a
            // hash. Four spots exist, so a fifth peer shares one.
            RuinAndroid keeper = RuinAndroid.this.dockKeeper(level);
            int slot = RuinAndroid.this.idlePeers(level).stream()
                    .filter(other -> other != keeper)
                    .sorted(java.util.Comparator.comparing(Entity::getUUID))
                    .toList()
                    .indexOf(RuinAndroid.this);
            return slot >= 0 ? slot : java.lang.Math.floorMod(
                    RuinAndroid.this.getUUID().hashCode(), GUARD_SIDE_OFFSETS.length);
        }
    }

    private java.util.List<RuinAndroid> idlePeers(ServerLevel level) {
        // Peers are sought within 16 blocks of this home's pad.
        net.minecraft.world.phys.Vec3 pad = Vec3.atBottomCenterOf(this.homeAddress.pos().above());
        // Only idle mode-0 guards of the same home count, which can include this unit.
        return level.getEntitiesOfClass(RuinAndroid.class,
                new net.minecraft.world.phys.AABB(pad, pad).inflate(16.0),
                android -> android.isAlive()
                        && android.guard && this.homeAddress.equals(android.homeAddress)
                        && android.mode == 0 && android.printed()
                        && android.active() && android.getTarget() == null
                        && !android.isWorking() && android.state() == 0);
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        // Fields go into one tag that is stored after the superclass data.
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        tag.putBoolean("facility_spawned", this.facilitySpawned);
        tag.putInt("charge", this.charge());
        tag.putInt("print", this.entityData.get(PRINT));
        if (this.homeAddress != null) {
            tag.put("home", NbtCompat.writeBlockPos(this.homeAddress.pos()));
            // While the old-format lookup is open, the dimension is left out so the lookup
            // restarts on load.
            if (this.legacyHomeCheckAt < 0) {
                tag.putString("home_dimension", this.homeAddress.dimension().identifier().toString());
            }
        }
        if (this.factoryMade) {
            tag.putBoolean("factory_made", true);
            tag.putBoolean("prototype", this.prototype);
        }
        // Saves all 42 slots in order.
        NonNullList<ItemStack> stacks = NonNullList.withSize(42, ItemStack.EMPTY);
        for (int slot = 0; slot < 42; slot++) stacks.set(slot, this.inventory.getItem(slot));
        tag.put("items", NbtCompat.saveAllItems(new CompoundTag(), stacks, this.registryAccess()));
        // Pickup counts only when there are any.
        if (this.hasPickups()) tag.putIntArray("pickups", this.inventory.savePickups());


        ListTag tanks = new ListTag();
        for (FluidTank tank : this.tanks) {
            tanks.add(NbtCompat.writeTank(tank, this.registryAccess(), new CompoundTag()));
        }
        tag.put("tanks", tanks);
        tag.put("chem_tanks", this.saveChems());
        tag.putBoolean("work", this.workEnabled);
        tag.putBoolean("collect", this.collect);
        tag.putInt("store", this.store);
        // With escrow bound, the personal mask is saved even without a console.
        if (this.escrowRequest != null) {
            tag.store("escrow_request", UUIDUtil.CODEC, this.escrowRequest);
            tag.putInt("work_personal", this.personal);
        }
        if (this.escrowOwner != null) {
            tag.store("escrow_owner", UUIDUtil.CODEC, this.escrowOwner);
        }
        if (this.escrowDimension != null) tag.putString("escrow_dimension", this.escrowDimension);
        if (this.workConsole != null) {
            tag.put("work_console", NbtCompat.writeBlockPos(this.workConsole));
            tag.putInt("work_order", this.workOrder);
            tag.putInt("work_personal", this.personal);
            // The work state repeats the personal mask and tanks inside itself.
            tag.put("work_state", this.saveWorkState());
        }
        // Guard-only settings are written only for guards.
        if (this.guard) {
            tag.putBoolean("guard", true);
            tag.putBoolean("dismantling", this.dismantling);
            if (this.owner != null) {
                tag.store("owner", UUIDUtil.CODEC, this.owner);
            }
            tag.putInt("mode", this.mode);
            tag.putInt("retreat", this.retreatPercent);
            tag.put("patrol", this.patrol.save());
            if (this.life != null) tag.put("life", this.life.save());
            tag.putBoolean("escort", this.escort);
            tag.putBoolean("escort_pending", this.escortPending);
            ListTag memberTag = new ListTag();
            for (UUID member : this.members) memberTag.add(NbtCompat.createUUID(member));
            tag.put("members", memberTag);
            if (this.leader != null) tag.store("leader", UUIDUtil.CODEC, this.leader);
        }
        output.store(tag);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        // Read order matters: guard before home, inventory before pickups, tanks before work, and
        // escrow after work.
        CompoundTag tag = ValueIoCompat.read(input);
        super.readAdditionalSaveData(input);
        this.facilitySpawned = tag.getBooleanOr("facility_spawned", false);
        if (tag.contains("print")) {
            // Clamped to 0 through 60.
            this.entityData.set(PRINT, Mth.clamp(tag.getIntOr("print", 0), 0, 60));
        }
        this.guard = tag.getBooleanOr("guard", false);
        // loadHome uses the guard flag set just above.
        this.loadHome(tag);
        this.dismantling = tag.getBooleanOr("dismantling", false);
        this.factoryMade = tag.getBooleanOr("factory_made", false);
        this.prototype = tag.getBooleanOr("prototype", false);
        if (this.factoryMade) this.xpReward = 0;
        this.entityData.set(GUARD, this.guard);
        // Pickup counts are read after the items they belong to.
        this.loadInventory(tag);
        this.inventory.loadPickups(tag.getIntArray("pickups").orElseGet(() -> new int[0]));

        // Remembered pickups re-arm storing, and the wait timer counts from load.
        this.collected = this.hasPickups();
        this.lastCollect = this.tickCount;

        ListTag tanks = tag.getListOrEmpty("tanks");
        for (int index = 0; index < this.tanks.length; index++) {
            this.tanks[index].setFluid(FluidStack.EMPTY);
            if (index < tanks.size()) {
                NbtCompat.readTank(this.tanks[index], this.registryAccess(), tanks.getCompoundOrEmpty(index));
            }
        }
        this.loadChems(tag.getListOrEmpty("chem_tanks"));
        this.syncTanks();
        // Missing flags default to on.
        this.workEnabled = !tag.contains("work") || tag.getBooleanOr("work", false);
        this.collect = !tag.contains("collect") || tag.getBooleanOr("collect", false);
        // Wrapped into 0 through 2.
        this.store = tag.contains("store") ? java.lang.Math.floorMod(tag.getIntOr("store", 0), 3) : 0;
        // assignWork runs before the top-level escrow fields are read, then its occupancy mask is
        // replaced by the saved one.
        NbtCompat.readBlockPos(tag, "work_console").ifPresentOrElse(pos -> {
            this.assignWork(pos, tag.getIntOr("work_order", 0));
            this.personal = tag.getIntOr("work_personal", 0);
            // The nested work state can restore escrow, personal liquids and tanks.
            if (tag.contains("work_state")) this.restoreWorkState(tag.getCompoundOrEmpty("work_state"));
        }, this::clearWork);
        if (tag.read("escrow_request", UUIDUtil.CODEC).isPresent()) {
            this.escrowRequest = tag.read("escrow_request", UUIDUtil.CODEC).orElseThrow();
            this.personal = tag.getIntOr("work_personal", 0);
        }
        if (tag.read("escrow_owner", UUIDUtil.CODEC).isPresent()) {
            this.escrowOwner = tag.read("escrow_owner", UUIDUtil.CODEC).orElseThrow();
        }
        if (tag.contains("escrow_dimension")) this.escrowDimension = tag.getStringOr("escrow_dimension", "");
        // The saved charge is set directly, floored at 0.
        if (tag.contains("charge")) this.entityData.set(CHARGE, Math.max(0, tag.getIntOr("charge", 0)));
        this.owner = tag.read("owner", UUIDUtil.CODEC).isPresent()
                ? tag.read("owner", UUIDUtil.CODEC).orElseThrow()
                : null;

        if (this.guard) {
            // Retreat defaults to 30 when missing.
            this.configure(tag.getIntOr("mode", 0),
                    tag.contains("retreat") ? tag.getIntOr("retreat", 0) : 30);
            // Escort defaults to on.
            this.escort = !tag.contains("escort") || tag.getBooleanOr("escort", false);
            this.escortPending = tag.getBooleanOr("escort_pending", false);
            this.members.clear();
            for (Tag member : tag.getListOrEmpty("members")) {
                this.members.add(NbtCompat.loadUUID(member));
            }
            this.leader = tag.read("leader", UUIDUtil.CODEC).isPresent()
                    ? tag.read("leader", UUIDUtil.CODEC).orElseThrow()
                    : null;
            this.patrol.load(tag.getCompoundOrEmpty("patrol"));
            if (this.life != null) this.life.load(tag.getCompoundOrEmpty("life"));
            this.syncPatrolLog();
        }

        // A flat battery loads powered down.
        if (this.charge() <= 0) this.setState(1);
    }

    /**
     * Handles printing, powering down, going home, charging and the pause after solar charging.
     */
    private final class PowerGoal extends Goal {

        /**
         * Blocks other goals that move, look or jump.
         */
        PowerGoal() { setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }

        /**
         * Runs while unprinted, powered down (1), heading home (5), pausing (7) or charging.
         */
        @Override public boolean canUse() {
            return !printed() || state() == 1 || state() == 5
                    || state() == 7
                    || charging(state()); }

        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override public void tick() {
        // Nothing happens while printing.
        if (!printed() || !(level() instanceof ServerLevel level)) return;
        var pos = home();
        // 拿着充电器的主人比坞更近（或坞太远）时改去跟主人充电
        if (state() == 1) {
            Player own = chargerOwner();
            double dist = pos == null ? Double.MAX_VALUE
                    : Math.sqrt(Vec3.atBottomCenterOf(pos.above()).distanceToSqr(position()));
            // In mode 2 a guard always goes for the owner's charger. Other units need the owner
            // within 24 blocks. With the dock 40 blocks away and the owner 10, the unit follows
            // the owner.
            boolean targeted = (guard && mode == 2)
                    || (own != null && distanceTo(own) < CHARGER_NEAR);
            if (own != null && targeted && (dist > 32 || distanceTo(own) < dist)) {
                setState(6);
                return;                                       // 改道，这一拍不回坞
            }
        }
        // State 6 follows the owner's charger.
        if (state() == 6) { followCharge(level); return; }
        if (state() == 7) {
            getNavigation().stop();
            // State 7 pauses for 20 ticks, then goes idle.
            if (stateTicks >= 20) setState(0);
            return;
        }
        // 水下且头顶有水面：先往上浮
        if (state() == 1 && isInWater()
                && getY() < floatY() - 0.6 && hasWaterSurface()) {
            getNavigation().stop();
            Vec3 ddm = getDeltaMovement();
            // Rises at 0.3 per tick, with halved horizontal speed.
            setDeltaMovement(ddm.x * 0.5, 0.3, ddm.z * 0.5);
            return;
        }
        if (state() == 1 || state() == 5) {
            Vec3 home2 = pos == null ? null : Vec3.atBottomCenterOf(pos.above());
            // A unit sent home from over 96 blocks away gives up and may not retreat again for 600
            // ticks.
            if (state() == 5 && home2 != null && home2.distanceToSqr(position()) > 96.0 * 96.0) {
                retreatCooldown = 600;
                setState(0);
                return;
            }

            // The dock counts within 96 blocks when heading home and 32 when powered down.
            double K = state() == 5 ? 96 : 32;
            // Jammed means another charging or unprinted unit is on the pad.
            boolean jammed = guard && pos != null && dockTaken(level, pos);
            // Charges where it stands without a home, with dock charging off while powered down,
            // when out of range, or after 1200 ticks (guards) or 400 (others) unless waiting at a
            // jammed dock.
            if (
                    home2 == null
                    ||   (PackBalance.value(ServerConfig.DOCK_CHARGE_PER_TICK) == 0 && state() == 1)
                    || home2.distanceToSqr(position()) > K * K
                    ||   stateTicks > (guard ? 1200 : 400) && !jammed                // 找不到坞就原地充电
            ) {
                // In water it seeks a shore or the surface.
                if (isInWater()) { chargeFromWater(level); return; }
                getNavigation().stop();
                // Solar charging in sunlight, rest charging otherwise.
                setState(sunlit(level) ? 3 : 4);
                playSound(SinguloSounds.get("android.charge_start"), 0.6f, 1.2f);
                return;
            }
            // Waits within 2.6 blocks of a jammed dock.
            if (jammed && home2.distanceToSqr(position()) < 2.6 * 2.6) {          // 坞被占着：站住，
                getNavigation().stop();                                           // 不在门口来回踱步
                getLookControl().setLookAt(home2.x, home2.y + 1, home2.z);
                return;
            }
            // Docks within 1.6 blocks of a free pad.
            if (!jammed && home2.distanceToSqr(position()) < 1.6 * 1.6) {
                getNavigation().stop();
                setState(2);
                playSound(SinguloSounds.get("android.charge_start"), 0.6f, 1.4f);
                // 入坞的向一个正在让路的同坞守卫报到
                if (guard) {
                    // Chirps to one yielding guard of the same home within 4 blocks.
                    for (RuinAndroid runner : level.getEntitiesOfClass(RuinAndroid.class,
                            getBoundingBox().inflate(4),
                            o -> o != RuinAndroid.this && o.isAlive() && o.guard
                                    && pos.equals(o.home()) && o.yielding)) {
                        chirp(level, runner, 1.3f);       // 上行音：到了
                        break;
                    }
                }
                return;
            }
            // Re-paths every 10 ticks.
            if (stateTicks % 10 == 1) {
                getNavigation().moveTo(home2.x, home2.y, home2.z, 0.75);
            }
            return;
        }
        // Anything else that is not charging ends here.
        if (!charging(state())) return;
        // ── 充电中 ──
        getNavigation().stop();
        int state = state();
        // State 95 sinks slowly along the bottom.
        if (state == 95) {
            Vec3 ddm = getDeltaMovement();
            setDeltaMovement(ddm.x * 0.5, -0.05, ddm.z * 0.5);
        } else if (isInWater() && state != 6) {
            holdAtSurface();
        }
        // 在坞里：水平方向拉到坞格中心
        if (state == 2 && pos != null) {
            // Pulls the unit to the pad's centre and snaps it there within 0.04 blocks.
            Vec3 dock = Vec3.atBottomCenterOf(pos.above());
            Vec3 pull = dock.subtract(position()).multiply(1, 0, 1);
            if (pull.length() > 0.04) {
                setDeltaMovement(pull.x * 0.3, getDeltaMovement().y, pull.z * 0.3);
            } else {
                setPos(dock.x, getY(), dock.z);
            }
        }
        // 每两秒按日照在太阳能与休眠充电之间切换
        if (state != 2 && state != 6 && stateTicks % 40 == 0) {
            // Every 40 ticks outside the dock and charger states, solar and rest charging swap
            // with the light.
            boolean sunlit = sunlit(level);
            if (state == 3 && !sunlit) {
                // Rest charging in water uses state 94.
                state = isInWater() ? 94 : 4;
                setState(state);
            } else if ((state == 4 || state == 94) && sunlit) {
                setState(3);
                state = 3;
            }
        }
        // The rate comes from config by state; states 94 and 95 use the rest rate.
        int perTick = PackBalance.value(state == 2 ? ServerConfig.DOCK_CHARGE_PER_TICK
                : state == 3 ? ServerConfig.SOLAR_CHARGE_PER_TICK
                : ServerConfig.REST_CHARGE_PER_TICK);
        // Every 10 ticks a guard at the dock is refilled.
        if (state == 2 && guard && stateTicks % 10 == 0 && pos != null
                && level.getBlockEntity(pos) instanceof AndroidStationBlockEntity station) {
            station.refill(RuinAndroid.this);
        }
        // With dock charging off and the battery not full, the unit leaves the dock, unless it is
        // a damaged guard still healing.
        if (state == 2 && perTick == 0 && charge() < maxCharge()
                && (!guard || getHealth() >= getMaxHealth())) {
            setState(1);
            return;
        }
        // A guard whose station is gone charges by solar or rest instead.
        if (state == 2 && guard
                && (pos == null || !(level.getBlockEntity(pos) instanceof AndroidStationBlockEntity))) {
            setState(sunlit(level) ? 3 : 4);
            return;
        }
        // 守卫在坞里从桩取电，顺带回血；桩没电就停摆
        if (state == 2 && guard && (perTick > 0 || getHealth() < getMaxHealth())) {
            // Each tick draws 100 from the station. Healing comes every 2 ticks with a print unit,
            // otherwise every 4.
            if (level.getBlockEntity(pos) instanceof AndroidStationBlockEntity station && station.drawCharge(100)) {
                if (stateTicks % (station.hasPrintUnit() ? 2 : 4) == 0 && getHealth() < getMaxHealth()) {
                    heal(1.0f);
                }
            } else {
                // A station without power gives no charge and reports stall reason 1.
                perTick = 0;
                setStall(1);
            }
        }
        // The charge rises by the per-tick rate, capped at the maximum.
        addCharge(perTick);
        // Sparks every 8 ticks, high above for solar.
        if (stateTicks % 8 == 0) sparks(level, position().add(0, state == 3 ? 2.2 : 0.2, 0), 2, 0.3);
        // A docked guard must also be at full health.
        boolean healed = !(guard && state == 2 && !(getHealth() >= getMaxHealth()));
        if (charge() >= maxCharge() && healed) {
            // Solar charging ends in the pause state; the others end in idle.
            setState(state == 3 ? 7 : 0);
            playSound(SinguloSounds.get("android.charged"), 0.7f, 1.9f);
        }
        }

        /** 水里：往最近的站得住的岸上走，上岸再充；没岸就浮到水面充 */
        private void chargeFromWater(ServerLevel level) {
                // With no surface above, it sinks and rests on the bottom in state 95.
                if (!hasWaterSurface()) {                       // 头顶没有水面：沉到底再充
                    getNavigation().stop();
                    if (!onGround()) {
                        Vec3 ddm = getDeltaMovement();
                        setDeltaMovement(ddm.x * 0.5, -0.15, ddm.z * 0.5);
                        return;
                    }
                    setState(95);
                    playSound(SinguloSounds.get("android.charge_start"), 0.6f, 1);
                    return;
                }
                // The give-up flag resets at the start of each charge attempt.
                if (stateTicks <= 1) { landGaveUp = false; }
                if (stateTicks > 100 || landGaveUp) landTarget = null;     // 找岸超时或放弃：原地充
                else {
                    // The shore is searched again every 40 ticks.
                    if ( landTarget == null || stateTicks % 40 == 1) {
                        landTarget = findLand(level);
                        // A shore whose path is too winding is abandoned for good.
                        if (landTarget != null && !nearlyStraight(landTarget)) {
                            landTarget = null;          // 路太绕，放弃上岸
                            landGaveUp = true;
                        }

                    }
                }
                // Re-paths to the shore every 10 ticks.
                if (landTarget != null) {
                    if (stateTicks % 10 == 1)

                        getNavigation().moveTo(landTarget.getX() + 0.5, landTarget.getY(),
                                landTarget.getZ() + 0.5, 0.75);
                    return;
                }
                getNavigation().stop();
                if (getY() < floatY() - 0.15) {                   // 还没浮到水面：往上浮
                    setDeltaMovement(getDeltaMovement().multiply(0.5, 0, 0.5).add(0, 0.12, 0));
                    return;
                }
                // Solar charging at the surface in light, otherwise rest charging in water.
                setState(sunlit(level) ? 3 : 94);
                playSound(SinguloSounds.get("android.charge_start"), 0.6f, 1.2f);
        }

        /** 能走到且路程不超过直线距离的 1.5 倍加 2 */
        private boolean nearlyStraight(BlockPos land) {
            var path = getNavigation().createPath(land, 0);
            // Unreachable shores are rejected.
            if (path == null || !path.canReach()) return false;
            double length = 0;
            for (int i = 1; i < path.getNodeCount(); i++)
                length += Math.sqrt(path.getNode(i).distanceToSqr(path.getNode(i - 1)));
            // A path to a shore 10 blocks away may be up to 17 blocks long.
            return length <= 1.5 * Math.sqrt(land.distToCenterSqr(position())) + 2;
        }

        /** 岸：水平 12 格内、水面上下 2 层里最近的站得住点，每列取最高的一层 */
        private @Nullable BlockPos findLand(ServerLevel level) {
            // One block above the top water block.
            int top = (int) Math.floor(floatY()) + 1;
            BlockPos landTarget = null;
            double landDistance = Double.MAX_VALUE;
            var probePos = new BlockPos.MutableBlockPos();
            // Searches a 25 by 25 column area.
            for (int dxWorld = -12; dxWorld <= 12; dxWorld++) for (int dzWorld = -12; dzWorld <= 12; dzWorld++) {
                // Scans each column from top + 2 down to top - 2 and takes its highest standable
                // spot.
                for (int y = top + 2; y >= top - 2; y--) {
                    probePos.set(getBlockX() + dxWorld, y, getBlockZ() + dzWorld);
                    // Only standable spots count.
                    if (!standable(level, probePos)) continue;
                    double distance = probePos.distToCenterSqr(position());
                    if (distance < landDistance) {
                        landDistance = distance;
                        landTarget = probePos.immutable();
                    }
                    // Skips lower layers once a column has its spot.
                    break;
                }
            }
            return landTarget;
        }
        /** 站得住的地面：脚位、头顶通且无液体，脚下是实心方块 */
        private boolean standable(ServerLevel level, BlockPos pos) {
            BlockPos pos2 = pos.below();
            // Feet and head blocks must be free of fluid and passable; the block below must be
            // solid and dry.
            return level.getFluidState(pos).isEmpty()
                    && !AndroidPathing.blocks(level, pos,RuinAndroid.this)
                    && !AndroidPathing.blocks(level, pos.above(),RuinAndroid.this)
                    && level.getFluidState(pos2).isEmpty() && AndroidPathing.blocks(level, pos2,RuinAndroid.this);
        }

        /** 坞格里已有别的在充电或未出土的机体 */
        private boolean dockTaken(ServerLevel level, BlockPos home) {
            Vec3 dock = Vec3.atBottomCenterOf(home.above());
            // Another living unit near the pad that is charging or unprinted occupies it.
            return !level.getEntitiesOfClass(RuinAndroid.class,
                    new AABB(dock.x, dock.y, dock.z, dock.x, dock.y, dock.z).inflate(0.9, 1, 0.9),
                    o -> o != RuinAndroid.this && o.isAlive()
                            && (charging(o.state()) || !o.printed())).isEmpty();
        }

        /** 64 格内、活着且带着充电器的主人 */
        private @Nullable Player chargerOwner() {
            Player own = ownerPlayer();
            // The owner must be alive and within 64 blocks.
            if (own == null || !own.isAlive() || own.distanceToSqr(RuinAndroid.this) >= 64 * 64) return null;
            // The owner must carry a charger.
            if (AndroidChargerItem.find(own).isEmpty()) return null;
            return own;
        }

        /** 跟主人充电：走进充电器的范围内，充满就停 */
        private void followCharge(ServerLevel level) {
            Player own = chargerOwner();
            // Without such an owner the unit goes back to state 1.
            if (own == null) { setState(1); return; }
            // Links the charger for the client.
            entityData.set(CHARGER_LINK, own.getId());
            double d = distanceTo(own);
            var charger = AndroidChargerItem.find(own);
            var tier = AndroidChargerItem.tierOf(charger);
            // Keeps 1.5 blocks inside the charger's range, at least 2.5. A range of 6 keeps 4.5.
            double keep = Math.max(2.5, tier.range - 1.5);
            // Re-paths every 5 ticks.
            if (d > keep) {
                if (stateTicks % 5 == 0) getNavigation().moveTo(own, 1.15);
            } else {
                getNavigation().stop();
                getLookControl().setLookAt(own, 30f, 30f);
            }
            if (d < tier.range) {     // 只在充电器范围内走电
                receiveWireless(charger, 1, tier.speed);
                if (stateTicks % 8 == 0) sparks(level, position().add(0, 1, 0), 2, 0.25);
            }
            // A full battery ends the trip.
            if (charge() >= maxCharge()) {
                setState(0);
                playSound(SinguloSounds.get("android.charged"), 0.7f, 1.9f);
            }
        }

        private boolean sunlit(ServerLevel level) {
            // Solar needs a positive rate, daylight, no rain and sky above the head.
            return PackBalance.value(ServerConfig.SOLAR_CHARGE_PER_TICK) > 0
                && level.isBrightOutside() && !level.isRaining()
                && level.canSeeSky(blockPosition().above());
        }
    }

    /**
     * A peer standing on the pad wins; otherwise the lowest UUID among idle peers.
     */
    private @Nullable RuinAndroid dockKeeper(ServerLevel level) {
        Vec3 pad = Vec3.atBottomCenterOf(homeAddress.pos().above());
        RuinAndroid ch = null;
        for (RuinAndroid o : idlePeers(level)) {
            boolean docked = o.position().subtract(pad).horizontalDistanceSqr() < 0.8 * 0.8 && Math.abs(o.getY() - pad.y) < 1;
            if (docked) return o;                  // 真占着坞格的优先
            if (ch == null || o.getUUID().compareTo(ch.getUUID()) < 0) ch = o;
        }                                          // 否则取 UUID 最小的
        return ch;
    }

    private @Nullable RuinAndroid dockNeeder(ServerLevel level) {
        var dockCell = homeAddress.pos().above();
        var pad = Vec3.atBottomCenterOf(dockCell);
        // Guards of the same home within 32 blocks.
        for (RuinAndroid o : level.getEntitiesOfClass(RuinAndroid.class, new AABB(pad, pad).inflate(32),
                    o -> o != this && o.isAlive() && o.guard
                            && homeAddress.equals(o.homeAddress))) {
            var st = o.state();               // 未出土或正要去坞、在坞里的
            // Unprinted, powered-down, home-bound or docked units need the dock.
            if (o.printed() && st != 1 && st != 5
                    && st != 2) continue;
            return o;
        }
        return null;
    }

    /**
     * Chimes and shows a note; a pitch of 1.7 marks yielding and 1.3 arrival.
     */
    void chirp(ServerLevel level, @Nullable RuinAndroid other, float pitch) {
        playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, pitch);
        // The note's colour value comes from half the pitch.
        level.sendParticles(ParticleTypes.NOTE, getX(), getY() + getBbHeight() + 0.4, getZ(), 1, 0, 0, 0,
                pitch / 2.0f);
        // The two units face each other.
        if (other != null) {                  // 两个互相看一眼
            getLookControl().setLookAt(other, 60f, 60f);
            other.getLookControl().setLookAt(this, 60f, 60f);
        }
    }
}
