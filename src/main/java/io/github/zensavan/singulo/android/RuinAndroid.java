package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.work.ChemicalSamples;
import io.github.zensavan.singulo.android.work.Chemicals;
import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.ItemCount;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import org.jspecify.annotations.Nullable;

public abstract class RuinAndroid extends Monster {

    private static final EntityDataAccessor<Boolean> ALERT = SynchedEntityData
            .defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

    /** Number of battery upgrades fitted, 0 to 2. */
    private static final EntityDataAccessor<Integer> BATTERIES = SynchedEntityData
            .defineId(RuinAndroid.class, EntityDataSerializers.INT);

    /** Lying down and resting. */
    private static final EntityDataAccessor<Boolean> NAPPING = SynchedEntityData
            .defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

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
        // Replaces the old record. If the tanks are empty, the list stays empty and personal tanks
        // are off.
        personalLiquids.clear();
        for (var e : liquids()) personalLiquids.add(new ItemCount(e.getKey(), e.getValue()));
    }

    /** True while personal liquids are recorded. */
    public boolean usesPersonalTanks() {
        return !personalLiquids.isEmpty();
    }

    /**
     * The amount of this liquid that belongs to the android itself, capped by what the tanks hold.
     */
    public long personalLiquid(net.minecraft.world.item.ItemStack liquid) {
        // The recorded share is capped by what the tanks hold now.
        return Math.min(liquidAmount(liquid), ItemCount.get(personalLiquids, FluidSamples.key(liquid)));
    }

    /** Drains liquid used by work and takes it off the android's own share. */
    public void consumeWorkLiquid(net.minecraft.world.item.ItemStack liquid, long amount) {
        long used = drainLiquid(liquid, amount, false);
        // With nothing recorded, work liquid is simply drained.
        if (personalLiquids.isEmpty()) return;
        var key = FluidSamples.key(liquid);
        for (var count : personalLiquids) {
            // Subtracts only what was really drained, floored at 0. Entries are kept at 0, so
            // usesPersonalTanks() stays true until the next retain.
            if (count.matches(key)) count.count = Math.max(0, count.count - used);
        }
    }

    protected RuinAndroid(EntityType<? extends RuinAndroid> type, Level level) {
        super(type, level);
        this.xpReward = 8;
        // Keeps the android from despawning.
        this.setPersistenceRequired();
        this.moveControl = new AndroidPathing.Move(this);
        // Water costs no more than dry ground when pathing.
        this.setPathfindingMalus(PathType.WATER, 0f);

        // Chest and main hand only mirror copies of inventory slots 1 and 41, so they never drop.
        this.setDropChance(EquipmentSlot.CHEST, 0f);
        this.setDropChance(EquipmentSlot.MAINHAND, 0f);

        inventory.addListener(c -> {
            this.setItemSlot(EquipmentSlot.CHEST, inventory.getItem(1).copy());
            this.setItemSlot(EquipmentSlot.MAINHAND, inventory.getItem(41).copy());
            // Synced data is only written on the server side.
            if (!level().isClientSide()) {
                ItemStack battery = inventory.getItem(2);
                // Read before BATTERIES is updated, so the clamp below can see a drop in battery
                // count.
                int previous = batteries();
                // Stack count, capped at 2. Any other item counts as no batteries.
                this.entityData.set(BATTERIES, isBatteryUpgrade(battery) ? Math.min(2, battery.getCount()) : 0);
                this.entityData.set(BACKPACK, isBackpackUpgrade(inventory.getItem(3)));
                syncTanks();
                for (int i = 0; i < 5; i++) {
                    ItemStack missed = inventory.getItem(36 + i);
                    // Compares contents first, so an unchanged decor stack is not replaced by a
                    // new copy on every inventory change.
                    if (!ItemStack.matches(missed, entityData.get(DECOR[i]))) {
                        entityData.set(DECOR[i], missed.copy());
                    }
                }
                // Fewer batteries: clamp the charge to the lower maximum.
                if (previous > batteries() && charge() > maxCharge()) setCharge(maxCharge());
            }
        });
    }

    private static boolean isItem(ItemStack stack, String path) {
        // Needs the exact Singulo id. An empty stack never matches.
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
        // Matches the registry path only, in any namespace, unlike isItem, which needs the full
        // Singulo id. Sizes are 12, 18 and 24 slots.
        return switch (BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()) {
            case "android_backpack_upgrade" -> 12;
            case "android_reinforced_backpack_upgrade" -> 18;
            case "android_large_backpack_upgrade" -> 24;
            default -> 0;
        };
    }

    /** Upgrade kinds, told apart by item class. */
    public static boolean isMiningUpgrade(ItemStack stack) {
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
        return isMiningUpgrade(stack) || isFellingUpgrade(stack) || isFishingUpgrade(stack) || isFarmingUpgrade(stack);
    }

    /** Inventory slots that hold tool upgrades, searched in this order. */
    public static final int[] TOOL_SLOTS = {4, 34};

    /** The android's current plan, if any. */
    @Nullable AndroidLife life;

    public ItemStack tool(Predicate<ItemStack> kind) {
        for (int slot : TOOL_SLOTS) {
            ItemStack stack = inventory.getItem(slot);
            // Slot 4 is checked before slot 34, so the first match wins.
            if (kind.test(stack)) return stack;
        }
        return ItemStack.EMPTY;
    }

    /** Whether the held book decor shows: idle and awake, not working, alert or gesturing. */
    public boolean showsHeldDecor() {
        int pose = state();
        // Only poses 0, 90 and 91 count as idle, and only while not napping.
        boolean quiet = (pose == 0 || pose == 90 || pose == 91) && !napping();
        return printed() && quiet && !isWorking() && !entityData.get(ALERT) && gesture() == 0
                && !decor(2).isEmpty();
    }

    public boolean napping() {
        return entityData.get(NAPPING);
    }

    /** Lie down or stand up. */
    void setNapping(boolean nap) {
        // Writes only on change.
        if (napping() != nap) entityData.set(NAPPING, nap);
    }

    /** Hurries the android's plan along. */
    public void lifeNow() {
        if (life != null) life.hurry();
    }

    /** Where the android is in its own plan, or "-" without one. */
    public String lifeState() {
        return life == null ? "-" : life.describe();
    }

    /** The synced decor item for the given decor slot. */
    public ItemStack decor(int slot) {
        return entityData.get(DECOR[slot]);
    }

    // --- Fluid and chemical tanks ---------------------------------------------------------

    public static boolean isTankUpgrade(ItemStack stack) {
        return isItem(stack, "android_tank_upgrade")
                || isItem(stack, "android_gas_tank_upgrade")
                || isItem(stack, "android_dual_tank_upgrade");
    }

    /** Millibuckets one upgrade can hold, or 0 if it is no fluid tank upgrade. */
    public static int fluidCapacity(ItemStack stack) {
        // The gas tank upgrade gives no fluid capacity. The dual upgrade gives both fluid and
        // chemical capacity.
        if (isItem(stack, "android_tank_upgrade"))
            return PackBalance.value(ServerConfig.ANDROID_TANK_CAPACITY);
        if (isItem(stack, "android_dual_tank_upgrade"))
            return PackBalance.value(ServerConfig.ANDROID_DUAL_TANK_CAPACITY);
        return 0;
    }

    /** Chemical capacity of one upgrade, or 0 if it has none or chemicals are absent. */
    public static int chemCapacity(ItemStack stack) {
        // Without chemicals present, even a gas or dual upgrade gives 0.
        if (!Chemicals.present()) return 0;
        if (isItem(stack, "android_gas_tank_upgrade"))
            return PackBalance.value(ServerConfig.ANDROID_TANK_CAPACITY);
        if (isItem(stack, "android_dual_tank_upgrade"))
            return PackBalance.value(ServerConfig.ANDROID_DUAL_TANK_CAPACITY);
        return 0;
    }

    public int fluidCapacity() {
        return fluidCapacity(inventory.getItem(35));
    }

    public int chemCapacity() {
        return chemCapacity(inventory.getItem(35));
    }

    /**
     * The two fluid tanks; {@link #hasTank()} resizes them to the fitted upgrade's capacity.
     */
    private final FluidTank[] tanks = {
            new FluidTank(32000),
            new FluidTank(32000)};

    public boolean hasTank() {
        int capacity = fluidCapacity();
        // Tanks are only resized while an upgrade is fitted. Removing it leaves the old capacity
        // and contents in place, and this returns false.
        for (var t : tanks) if (t.getCapacity() != capacity && capacity > 0)
            t.setCapacity(capacity);
        return capacity > 0;
    }

    public boolean hasChemTank() {
        return chemCapacity() > 0;
    }

    /** The two chemical chambers, as chemical ids and amounts. */
    private final String[] chemIds = {"", ""};
    private final long[] chemAmounts = new long[2];
    // Storage modes.
    public static final int STORE_CHEST = 0;
    public static final int STORE_WORK = 1;
    public static final int STORE_OFF = 2;
    // Item collecting limits.
    static final double COLLECT_RANGE = 8.0;
    static final int STORE_AFTER = 60;
    static final int COLLECT_GIVE_UP = 200;
    static final int COLLECT_IGNORE = 600;

    public long chemAmount(String id) {
        long ret = 0;
        for (int i = 0; i < 2; i++) if (chemIds[i].equals(id)) ret += chemAmounts[i];
        return ret;
    }

    public long chemSpace(String id) {
        int cap = chemCapacity();
        long ret = 0;
        for (int i = 0; cap > 0 && i < 2; i++)
            if (chemIds[i].isEmpty() || chemIds[i].equals(id)) ret += Math.max(0, cap - chemAmounts[i]);
        return ret;
    }

    /** Fills chamber by chamber, preferring the one already holding this chemical. */
    public long fillChem(String id, long amount, boolean simulate) {
        int cap = chemCapacity();
        // No capacity, an empty id or a non-positive amount accepts nothing and syncs nothing.
        if (cap <= 0 || id.isEmpty() || amount <= 0) return 0;
        long left = amount;
        boolean[] used = new boolean[2];
        for (int pass = 0; pass < 2 && left > 0; pass++)
            for (int i = 0; i < 2 && left > 0; i++) {
                boolean thesame = chemIds[i].equals(id);
                // used[i] keeps an empty chamber from taking a second share within one call.
                boolean foreign = chemIds[i].isEmpty() && !used[i];
                if (pass == 0 ? thesame : foreign) {
                    // Example: cap 1000, chamber 0 holds 600 of this id, fill 700: pass 0 adds 400
                    // to chamber 0, and pass 1 puts 300 into empty chamber 1. In simulation
                    // chemIds stays unchanged, so chamber 1 still counts as empty in pass 1.
                    long add = Math.min(cap - chemAmounts[i], left);
                    if (add > 0) {
                        used[i] = true;
                        if (!simulate) { chemIds[i] = id; chemAmounts[i] += add; }
                        left -= add;
                    }
                }
            }
        // When not simulating, this syncs even if nothing went in.
        if (!simulate) syncTanks();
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
                    // A drained chamber gives up its id, so any chemical may fill it next.
                    if (chemAmounts[i] <= 0) { chemAmounts[i] = 0; chemIds[i] = ""; }
                }
            }
        if (!simulate && taken > 0) syncTanks();
        return taken;
    }

    /** Chemical contents, amount per chemical id. */
    public Map<String, Long> chemicals() {
        Map<String, Long> ret = new LinkedHashMap<>();
        for (int i = 0; i < 2; i++)
            if (!chemIds[i].isEmpty() && chemAmounts[i] > 0) ret.merge(chemIds[i], chemAmounts[i], Long::sum);
        return ret;
    }

    // --- Generic liquid access: fluid samples or chemical samples --------------------------

    public long liquidAmount(ItemStack liquid) {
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
        for (var fluid : tankFluids())
            ItemCount.add(liquids, FluidSamples.of(fluid.copyWithAmount(1)), fluid.getAmount());
        for (var chemical : chemicals().entrySet())
            ItemCount.add(liquids, ChemicalSamples.of(chemical.getKey(), 1L), chemical.getValue());
        return liquids.stream()
                .map(count -> Map.entry(count.item, count.count))
                .toList();
    }

    public boolean tanksEmpty() {
        for (var t : tanks) if (!t.isEmpty()) return false;
        // An empty id marks an empty chamber.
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
        // Clamps the long total to the int range.
        return (int) Math.min(Integer.MAX_VALUE, totalTankAmount(f));
    }

    private long totalTankAmount(FluidStack f) {
        long ret = 0;
        // Counts contents even when no tank upgrade is fitted.
        for (var t : tanks) if (FluidStack.isSameFluidSameComponents(t.getFluid(), f)) ret += t.getFluidAmount();
        return ret;
    }

    public int tankSpace(FluidStack f) {
        return (int) Math.min(Integer.MAX_VALUE, totalTankSpace(f));
    }

    private long totalTankSpace(FluidStack f) {
        // hasTank() also resizes the tanks, so it must run before their space is read.
        if (!hasTank()) return 0;
        long ret = 0;
        for (var t : tanks)
            if (t.isEmpty() || FluidStack.isSameFluidSameComponents(t.getFluid(), f))
                ret += Math.max(0, t.getSpace());
        return ret;
    }

    /** Returns the accepted amount; changes the tanks only when not simulating. */
    public int fillTanks(FluidStack resource, boolean simulate) {
        return (int) fillTanks(resource, resource.getAmount(), simulate);
    }

    private long fillTanks(FluidStack resource, long amount, boolean simulate) {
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
                boolean fresh = t.isEmpty() && gained[i] == 0;
                if (pass == 0 ? holdsIt : fresh) {
                    // The room left is capacity minus contents minus what this call already put
                    // in. In simulation the tank never changes, so gained[i] is what stops the
                    // same room from being counted twice. Example: capacity 32000 holding 30000
                    // water, fill 5000: pass 0 puts 2000 here, and pass 1 puts the other 3000 into
                    // the empty tank.
                    int got = (int) Math.min(t.getCapacity() - t.getFluidAmount() - gained[i], left);
                    if (got > 0) {
                        if (simulate) gained[i] += got;
                        else t.fill(resource.copyWithAmount(got), action);
                        left -= got;
                    }
                }
            }
        if (!simulate) syncTanks();
        return amount - left;
    }

    /** Drain the matching fluid across all tanks, up to amount. */
    public FluidStack drainTanks(FluidStack resource, int amount, boolean simulate) {
        long drained = drainTankAmount(resource, amount, simulate);
        // drainTankAmount never takes more than the int amount asked for, so the cast cannot
        // overflow.
        return drained == 0 ? FluidStack.EMPTY : resource.copyWithAmount((int) drained);
    }

    private long drainTankAmount(FluidStack resource, long amount, boolean simulate) {
        if (resource.isEmpty() || amount <= 0) return 0;
        var action = simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
        long drained = 0;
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
        // Refuses while working, with no tank upgrade, or for a tank index outside 0 to 1.
        if (!hasTank() || tank < 0 || tank >= tanks.length || isWorking()) return false;
        ItemStack held = player.containerMenu.getCarried();
        if (held.isEmpty()) return false;
        // Works on a one-item copy. The carried stack is only changed below, once something has
        // moved.
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(held.copyWithCount(1)).orElse(null);
        if (handler == null) return false;
        var tankHandler = tanks[tank];
        var action = IFluidHandler.FluidAction.EXECUTE;
        boolean emptied = false, filled = false;
        // A simulated drain reads the container's contents without changing them.
        FluidStack inside = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (!inside.isEmpty() && (tankHandler.isEmpty()
                || FluidStack.isSameFluidSameComponents(tankHandler.getFluid(), inside))) {
            // Takes no more than the tank's room and the container's contents. Negative space is
            // treated as 0.
            FluidStack drained = handler.drain(Math.min(Math.max(0, tankHandler.getSpace()), inside.getAmount()), action);
            if (!drained.isEmpty()) { tankHandler.fill(drained, action); emptied = true; }
        } else if (inside.isEmpty() && !tankHandler.isEmpty()) {
            int got = handler.fill(tankHandler.getFluid().copy(), action);
            if (got > 0) { tankHandler.drain(got, action); filled = true; }
        }
        if (!emptied && !filled) return false;
        ItemStack residue = handler.getContainer();
        // A single container is replaced by its residue. From a larger stack, one is removed and
        // the residue goes to the inventory, or is dropped if the inventory is full.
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

}
