package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.android.work.Chemicals;
import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.ItemCount;
import io.github.zensavan.singulo.android.work.WorkJob;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import org.jspecify.annotations.Nullable;

public abstract class RuinAndroid extends Monster {
    private static final EntityDataAccessor<Boolean> ALERT =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> BATTERIES =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TANK_A =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TANK_B =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String>[] CHEM = new EntityDataAccessor[]{
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.STRING),
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.STRING)};
    private static final EntityDataAccessor<Boolean> WORKING =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ACTIVITY =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STALL =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private int stallUntil;
    private static final EntityDataAccessor<Boolean> BACKPACK =
            SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);
    private boolean guard;

    private final AndroidCargoInventory inventory = new AndroidCargoInventory();
    private boolean workEnabled = true;
    private boolean collect = true;
    private int store = 0;
    private boolean collected;
    @Nullable private BlockPos workConsole;
    private int workOrder = -1;
    @Nullable private UUID escrowRequest;
    @Nullable private UUID escrowOwner;
    @Nullable private String escrowDimension;
    private AndroidWorkGoal workGoal;
    @Nullable WorkJob workJob;
    private int personal;
    private final List<ItemCount> personalLiquids = new ArrayList<>();
    /**
     * Storage holds up to 32000 per tank. The synced percent is measured against fluidCapacity()
     * instead.
     */
    private final FluidTank[] tanks = new FluidTank[]{new FluidTank(32000), new FluidTank(32000)};
    private final String[] chemIds = new String[]{"", ""};
    private final long[] chemAmounts = new long[2];

    public boolean useChemContainer(final Player player, final int slot) {
        final int capacity = this.chemCapacity();
        // Only slots 0 and 1 exist, and chemicals can't be moved while a job runs.
        if (capacity <= 0 || slot < 0 || slot >= 2 || this.isWorking()) {
            return false;
        }
        final ItemStack held = player.containerMenu.getCarried();
        // Works on one item split off the carried stack, so a stack of containers is handled one
        // at a time.
        final ItemStack drainable = held.copyWithCount(1);
        final Chemicals.Store store = Chemicals.itemStore(drainable);
        if (store == null) {
            return false;
        }
        final var contained = Chemicals.contained(drainable);
        boolean changed = false;
        // Fills the slot when the container holds a chemical the slot can accept. Otherwise it
        // pours the slot back into the container.
        if (contained != null && (this.chemIds[slot].isEmpty() || this.chemIds[slot].equals(contained.getKey()))) {
            // Takes no more than the free space. The Math.max stops a negative request when the
            // stored amount is above capacity. For example, capacity 1000, stored 700 and a
            // container holding 500 asks for 300.
            final long take = store.extract(contained.getKey(),
                    Math.min(Math.max(0L, capacity - this.chemAmounts[slot]), contained.getValue()), false);
            if (take > 0L) {
                this.chemIds[slot] = contained.getKey();
                this.chemAmounts[slot] += take;
                changed = true;
            }
        } else if (!this.chemIds[slot].isEmpty()) {
            final long accepted = store.insert(this.chemIds[slot], this.chemAmounts[slot], false);
            if (accepted > 0L) {
                this.chemAmounts[slot] -= accepted;
                // A drained slot also drops its id, so any chemical can fill it next.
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
        // A single carried container is swapped for the changed copy. From a larger stack, the
        // copy goes to the inventory or is dropped when the inventory is full.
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
                // Packs the tank for clients as (registry id + 1) << 8 | fill percent. Empty gives
                // 0 and no tank gives -1. For example, fluid id 3 at 16000 of a 32000 capacity
                // gives (4 << 8) | 50 = 1074. The clamp to 1 keeps a nearly empty tank from
                // reading as empty.
                fluidData = fluid.isEmpty() ? 0
                        : (BuiltInRegistries.FLUID.getId(fluid.getFluid()) + 1) << 8
                                | Math.clamp(fluid.getAmount() * 100L / capacity, 1, 100);
            }
            this.entityData.set(slot == 0 ? TANK_A : TANK_B, fluidData);
            // Sent as "id;percent", or as "-" when there are no chemical tanks, which chemFill
            // reads as -1. An empty slot sends ";0". For example, 250 of a capacity of 1000 sends
            // "id;25". The amount is capped at capacity first, so the percent never passes 100.
            this.entityData.set(CHEM[slot], chemCapacity <= 0 ? "-"
                    : this.chemIds[slot] + ";" + (this.chemIds[slot].isEmpty() ? 0
                            : Math.clamp(Math.min(chemCapacity, this.chemAmounts[slot]) * 100L / chemCapacity, 1, 100)));
        }
    }

    /** -1 without chemical tanks, otherwise the 0..1 fill level read from the synced data. */
    public float chemFill(final int slot) {
        // No separator means the "-" marker for no chemical tanks. A malformed number reads as
        // empty.
        final String data = this.entityData.get(CHEM[slot]);
        final int separator = data.indexOf(';');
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
        return separator < 0 ? "" : data.substring(0, separator);
    }

    int storedFluid(final int slot) {
        return this.tanks[slot].getFluidAmount();
    }

    int storedChemical(final int slot) {
        // Capped so amounts above Integer.MAX_VALUE don't wrap when narrowed.
        return (int) Math.min(Integer.MAX_VALUE, this.chemAmounts[slot]);
    }

    public int clientFluidCapacity() {
        return this.fluidCapacity();
    }

    public float tankFill(final int slot) {
        final int data = this.entityData.get(slot == 0 ? TANK_A : TANK_B);
        // The low byte holds the 0..100 percent written by syncTanks.
        return data < 0 ? -1.0F : (data & 0xFF) / 100.0F;
    }

    public @Nullable Fluid tankFluid(final int slot) {
        final int data = this.entityData.get(slot == 0 ? TANK_A : TANK_B);
        // The id is stored shifted up by one, so 0 in the upper bits means no fluid rather than
        // registry id 0.
        return data <= 0 || data >> 8 == 0 ? null
                : BuiltInRegistries.FLUID.byId((data >> 8) - 1);
    }

    public boolean canFell() {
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
        return 14.0;
    }

    public int workTicks(final int base) {
        return base;
    }

    public int builtInBatteries() {
        return 0;
    }

    public int maxCharge() {
        final int per = PackBalance.value(ServerConfig.ANDROID_BATTERY_CAPACITY);
        // The base charge counts as two half-steps and each battery adds one more. For example,
        // 10000 per battery with 2 batteries gives 10000 * 4 / 2 = 20000. The long math avoids
        // overflow, and the result is capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (long) per * (2 + this.batteries() + this.builtInBatteries()) / 2);
    }

    public boolean builtInPack() {
        return false;
    }

    public boolean packOpen() {
        return this.packSlots() > 0;
    }

    public int packSlots() {
        // A built-in pack always gives 24 slots. Otherwise the item in inventory slot 3 decides.
        return this.builtInPack() ? 24 : backpackSlots(this.inventory.getItem(3));
    }

    public boolean workEnabled() {
        return this.workEnabled;
    }

    public void setWorkEnabled(final boolean enabled) {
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
        // Cycles through modes 0, 1 and 2.
        this.store = (this.store + 1) % 3;
        // A stash target chosen only for pickups is dropped when the mode changes.
        if (this.stashPickupsOnly) {
            this.stashTarget = null;
        }
        // Recomputes whether there are pickups to stash under the new mode.
        this.collected = this.hasPickups();
    }

    public void assignWork(final BlockPos console, final int order) {
        // While an escrow request is open, only the same console and order may be reassigned.
        if (this.escrowRequest != null && (!console.equals(this.workConsole) || order != this.workOrder)) {
            return;
        }
        this.workConsole = console.immutable();
        this.workOrder = order;
        this.workJob = null;
        // An empty tag resets the work goal to a fresh job.
        this.workGoal.loadWork(new CompoundTag());
        // Bit i is set when the i-th carry slot already holds items at assignment.
        int held = 0;
        final int[] carry = this.allCarrySlots();
        for (int index = 0; index < carry.length; index++) {
            if (!this.inventory.getItem(carry[index]).isEmpty()) {
                held |= 1 << index;
            }
        }
        this.personal = held;
        this.entityData.set(WORKING, true);
        // Drops any combat target so the job starts at once.
        this.setTarget(null);
    }

    /** Switches to another order; refused while an escrow request is tied to the current one. */
    public void switchOrder(final int order) {
        // While an escrow request is open, only the current order is accepted.
        if (this.escrowRequest != null && order != this.workOrder) {
            return;
        }
        this.workOrder = order;
    }

    public CompoundTag saveWorkState() {
        final CompoundTag work = this.workGoal.saveWork();
        work.putInt("personal", this.personal);
        // Personal liquids are only written when personal tanks are used. Tanks and chemicals are
        // always written.
        if (this.usesPersonalTanks()) {
            final ListTag liquids = new ListTag();
            for (final ItemCount liquid : this.personalLiquids) {
                liquids.add(liquid.save(this.registryAccess()));
            }
            work.put("personal_liquids", liquids);
        }
        // Escrow keys are written only when set, and restoreWorkState keeps current values when
        // they are absent.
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
            tanks.add(NbtCompat.writeTank(tank, this.registryAccess(), new CompoundTag()));
        }
        work.put("tanks", tanks);
        work.put("chem_tanks", this.saveChems());
        return work;
    }

    private ListTag saveChems() {
        final ListTag byContainer = new ListTag();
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
            // Missing entries load as empty slots.
            final CompoundTag chem = slot < byContainer.size() ? byContainer.getCompoundOrEmpty(slot) : new CompoundTag();
            this.chemIds[slot] = chem.getStringOr("id", "");
            // An empty id forces amount 0, and negative amounts are raised to 0.
            this.chemAmounts[slot] = this.chemIds[slot].isEmpty() ? 0L : Math.max(0L, chem.getLongOr("amount", 0L));
        }
    }

    public void restoreWorkState(final CompoundTag work) {
        // Escrow fields are only overwritten when present. Missing keys leave the current values
        // in place.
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
            final ItemCount liquid = ItemCount.load((CompoundTag) entry, this.registryAccess());
            // Non-liquid entries and negative counts are dropped on load.
            if (FluidSamples.liquid(liquid.item) && liquid.count >= 0L) {
                this.personalLiquids.add(liquid);
            }
        }
        this.workGoal.loadWork(work);
        final ListTag tanks = work.getListOrEmpty("tanks");
        for (int index = 0; index < this.tanks.length; index++) {
            // Each tank is emptied first, so entries missing from the list load as empty tanks.
            this.tanks[index].setFluid(FluidStack.EMPTY);
            if (index < tanks.size()) {
                NbtCompat.readTank(this.tanks[index], this.registryAccess(), tanks.getCompoundOrEmpty(index));
            }
        }
        this.loadChems(work.getListOrEmpty("chem_tanks"));
        // Pushes the restored tanks to clients right away.
        this.syncTanks();
    }

    public void clearWork() {
        // While escrow cargo can't be recovered, the job is kept as it is.
        if (this.escrowRequest != null && !this.recoverEscrowCargo()) {
            return;
        }
        this.workGoal.loadWork(new CompoundTag());
        this.workConsole = null;
        this.workOrder = -1;
        this.workJob = null;
        this.personal = 0;
        this.personalLiquids.clear();
        this.entityData.set(WORKING, false);
        this.entityData.set(ACTIVITY, 0);
        // Only states 8 and 9 are reset. Other states survive the end of a job.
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
        this.entityData.set(STALL, stall);
        // The stall expires 200 ticks after it was last set.
        this.stallUntil = this.tickCount + 200;
    }

    public int stall() {
        return this.entityData.get(STALL);
    }

    void setActivity(final int action) {
        if (this.entityData.get(ACTIVITY) != action) {
            this.entityData.set(ACTIVITY, action);
        }
    }

    /**
     * Order matters: states 1 and 5 or charging report 8 before a target or alert reports 9. Both
     * only apply while working.
     */
    public int activity() {
        if (!this.isWorking()) {
            return 0;
        }
        final int state = this.state();
        if (state == 1 || state == 5 || charging(state)) {
            return 8;
        }
        if (this.getTarget() != null || this.entityData.get(ALERT)) {
            return 9;
        }
        return this.entityData.get(ACTIVITY);
    }

    /** Stable sort the carry slots by item id then display name, gaps last. */
    public boolean sortCarry() {
        // Refused while a job runs.
        if (this.isWorking()) {
            return false;
        }
        // Keeps each stack's pickup count with it while slots are rearranged.
        record Cargo(ItemStack stack, int pickups) {
        }
        final int[] carry = this.allCarrySlots();
        // Compacting runs before the stacks are collected for sorting.
        this.compactCarry(carry);
        final List<Cargo> cargo = new ArrayList<>();
        for (final int slot : carry) {
            final ItemStack stack = this.inventory.getItem(slot);
            if (!stack.isEmpty()) {
                cargo.add(new Cargo(stack, this.inventory.pickups(slot)));
            }
        }
        // List.sort is stable, so stacks with equal id and name keep their slot order.
        cargo.sort(Comparator.comparing(
                        (Cargo carried) -> BuiltInRegistries.ITEM.getKey(carried.stack().getItem()).toString())
                .thenComparing(carried -> carried.stack().getHoverName().getString()));
        // Slots past the sorted stacks are emptied, which puts the gaps last.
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

    private final Map<UUID, Integer> ignoredItems = new HashMap<>();

    static final int STASH_RANGE = 12;
    static final int STASH_HEIGHT = 4;
    static final int STASH_TICKS = 600;
    private @Nullable BlockPos stashTarget;
    private int stashTicks;
    private boolean stashPickupsOnly;

    private boolean collectable(final ItemEntity drop) {
        // Drops owned by a player are never collected.
        if (!drop.isAlive() || drop.hasPickUpDelay() || drop.getItem().isEmpty()
                || drop.getOwner() instanceof Player) {
            return false;
        }
        // Ignore entries are removed lazily, the first time the drop is checked after its expiry
        // tick.
        final Integer ignoredUntil = this.ignoredItems.get(drop.getUUID());
        if (ignoredUntil != null) {
            if (this.tickCount < ignoredUntil) {
                return false;
            }
            this.ignoredItems.remove(drop.getUUID());
        }
        return this.canCarry(drop.getItem());
    }

    /** Whether the cargo has room for an item. */
    private boolean canCarry(final ItemStack item) {
        for (final int slot : this.allCarrySlots()) {
            final ItemStack held = this.inventory.getItem(slot);
            // && binds tighter than ||, so a slot fits when it is empty, or when it holds the same
            // item and is below its stack limit.
            if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, item)
                    && held.getCount() < held.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /** Stuffs what fits into the cargo, returns the remainder. */
    private ItemStack carry(final ItemStack item) {
        // Works on a copy, so the caller's stack is left unchanged.
        ItemStack left = item.copy();
        final int[] carry = this.allCarrySlots();
        // The first pass tops up matching stacks. The second puts the whole remainder into the
        // first empty slot.
        for (final int slot : carry) {
            final ItemStack held = this.inventory.getItem(slot);
            if (!left.isEmpty() && !held.isEmpty() && ItemStack.isSameItemSameComponents(held, left)) {
                final int taken = Math.min(left.getCount(), held.getMaxStackSize() - held.getCount());
                this.inventory.growCargo(slot, taken, taken);
                left.shrink(taken);
            }
        }
        for (final int slot : carry) {
            if (!left.isEmpty() && this.inventory.getItem(slot).isEmpty()) {
                this.inventory.setItem(slot, left);
                // A new slot counts its whole stack as picked up.
                this.inventory.setPickups(slot, left.getCount());
                left = ItemStack.EMPTY;
            }
        }
        this.inventory.setChanged();
        return left;
    }

    private boolean idleGuard() {
        // Guards only when idle: printed, active, not working, not stashing, not targeting, not
        // charging, and not in state 5.
        return this.guard && this.printed() && this.active() && this.getTarget() == null
                && !this.isWorking() && this.stashTarget == null
                && this.state() != 5
                && !charging(this.state());
    }

}
