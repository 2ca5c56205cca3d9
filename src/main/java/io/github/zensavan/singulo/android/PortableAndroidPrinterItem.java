/*
 * Implements a held item that stores energy and, in bands of slots per printer unit, a memory,
 * print kits, repair kits, an armor plate and a weapon module, all kept in the stack's container
 * and energy components. Every read goes through contents(), which builds a new list each call,
 * and every write replaces the whole container through setContents(), so callers edit that list
 * and then commit it. Readiness flows from problem(stack, unit) through readyUnit(), which rotates
 * through units from a cursor stored on the stack. Deployment spends one print's energy and kit,
 * advances that cursor and moves the whole stack into a new printer entity. While the item is
 * carried, inventoryTick() hands repair kits to nearby androids.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.LegacyItem;
import io.github.zensavan.singulo.energy.EnergyText;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.ComponentEnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.energy.ItemAccessEnergyHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * Portable android printer: prints androids from stored memories, kits and energy,
 * and hands stored repair kits to nearby androids.
 */
public class PortableAndroidPrinterItem extends LegacyItem {
    /**
     * Energy for one print per point of an android kind's print cost; also the capacity reported
     * when the stack holds no printer units.
     */
    public static final int CAPACITY = 80_000;
    public static final int COST_FACTOR = 2;
    /**
     * Part offsets inside a unit's band of PER_UNIT slots; slot() adds unit * PER_UNIT to them.
     */
    public static final int SLOT_MEMORY = 0;
    public static final int SLOT_KIT = 1;
    public static final int SLOT_REPAIR = 2;
    public static final int SLOT_PLATE = 3;
    /** Slots per unit (memory, kit, repair kit, plate). */
    public static final int PER_UNIT = 4;
    public static final int MAX_KITS = 16;
    /** Range in which repair kits are handed to nearby androids. */
    static final double REFILL_RANGE = 16.0D;
    /** Blocks ahead of the user to look for the landing spot. */
    static final int REACH = 2;

    /**
     * Number of printer units, fixed per item instance; slot indices and energy capacity both
     * scale with it.
     */
    private final int units;

    public PortableAndroidPrinterItem(Item.Properties properties, int units) {
        super(properties.stacksTo(1));
        this.units = units;
    }

    /**
     * Returns 0 for any stack that is not this item, which makes slots() 0 and capacity() fall
     * back to CAPACITY.
     */
    public static int units(ItemStack stack) {
        return stack.getItem() instanceof PortableAndroidPrinterItem item ? item.units : 0;
    }

    /** Per-unit slots plus one weapon slot per unit. */
    public static int slots(ItemStack stack) { return units(stack) * 5; }

    /** Weapon slots follow the bands of all units. */
    public static int weaponSlot(int units, int unit) { return units * PER_UNIT + unit; }

    /** After a unit upgrade, moves weapon modules from the old weapon band to the new one. */
    public static void moveWeaponsAfterUpgrade(ItemStack stack, int oldUnits) {
        int newUnits = units(stack);
        // Nothing to do for a fresh stack, an unchanged unit count or a stack with no stored
        // items.
        if (oldUnits <= 0 || oldUnits == newUnits || !stack.has(DataComponents.CONTAINER)) return;
        // contents() already sizes the list for the new unit count, so the new weapon band can be
        // addressed.
        List<ItemStack> list = new ArrayList<>(contents(stack));
        boolean moved = false;
        // Descending order matters when the bands overlap: going from 5 to 6 units, slot 24 is
        // unit 4's old weapon slot and unit 0's new one, so unit 4 moves to 28 before unit 0 lands
        // on 24. From 1 to 2 units, the weapon moves from slot 4, which becomes unit 1's memory
        // slot, to slot 9.
        for (int i = oldUnits - 1; i >= 0; i--) {
            int from = weaponSlot(oldUnits, i);
            int to = weaponSlot(newUnits, i);
            ItemStack weapon = list.get(from);
            if (RuinAndroid.isWeaponModule(weapon)) {
                list.set(from, ItemStack.EMPTY);
                // Whatever the destination slot held is overwritten.
                list.set(to, weapon);
                moved = true;
            }
        }
        if (moved) setContents(stack, list);
    }

    public static int slot(int unit, int part) { return unit * PER_UNIT + part; }

    /**
     * Sums one print's energy per unit, so the charge limit follows the loaded memories: two
     * units, one empty and one whose kind has print cost 2, give 80,000 + 160,000 = 240,000.
     */
    public static int capacity(ItemStack stack) {
        int u = units(stack);
        if (u <= 0) return CAPACITY;
        int fe = 0;
        for (int i = 0; i < u; i++) fe += printFe(stack, i);
        return fe;
    }

    /** FE view of the stored energy, capped at the current print capacity. */
    public static IEnergyStorage energy(ItemStack stack) {
        // The backing limit is Integer.MAX_VALUE and the real limit is recomputed from capacity()
        // on every call, so swapping a memory changes how much can be charged without rewriting
        // the stored energy.
        return new ComponentEnergyStorage(
                stack, SinguloComponents.ENERGY.get(), Integer.MAX_VALUE) {
            @Override
            public int receiveEnergy(int amount, boolean simulate) {
                // Incoming energy is clipped to the room left under capacity(); if the stored
                // amount already exceeds it, room is 0 and nothing is accepted. Extraction is not
                // capped.
                int room = Math.max(0, PortableAndroidPrinterItem.capacity(stack) - getEnergyStored());
                return super.receiveEnergy(Math.min(amount, room), simulate);
            }

            @Override
            public int getMaxEnergyStored() {
                // Stored energy can exceed capacity() after a cheaper memory is loaded, so the
                // reported maximum never drops below what is stored.
                return Math.max(PortableAndroidPrinterItem.capacity(stack), getEnergyStored());
            }
        };
    }

    /** Transactional counterpart of energy() for the transfer API. */
    public static EnergyHandler transferEnergy(ItemAccess access) {
        return new ItemAccessEnergyHandler(
                access, SinguloComponents.ENERGY.get(), Integer.MAX_VALUE) {
            private int chargeLimit() {
                // Rebuilds a one-item stack from the current resource so capacity() sees the
                // latest contents.
                return PortableAndroidPrinterItem.capacity(itemAccess.getResource().toStack(1));
            }

            @Override
            public long getCapacityAsLong() {
                return Math.max(chargeLimit(), getAmountAsLong());
            }

            @Override
            public int insert(int amount, TransactionContext transaction) {
                // The amount is checked before clipping, so a negative value is rejected rather
                // than turned into a smaller insert.
                TransferPreconditions.checkNonNegative(amount);
                int room = Math.max(0, chargeLimit() - getAmountAsInt());
                return super.insert(Math.min(amount, room), transaction);
            }
        };
    }

    public static NonNullList<ItemStack> contents(ItemStack stack) {
        // At least PER_UNIT slots even when units is 0, so slot(0, part) lookups stay in range for
        // any stack; entries the component does not fill stay EMPTY.
        NonNullList<ItemStack> items = NonNullList.withSize(Math.max(PER_UNIT, slots(stack)), ItemStack.EMPTY);
        stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
        return items;
    }

    public static void setContents(ItemStack stack, List<ItemStack> items) {
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    public static @Nullable AndroidKind kind(ItemStack stack, int unit) {
        // Null means the memory slot holds nothing memoryKind accepts, which problem() reports as
        // no memory.
        return AndroidStationBlockEntity.memoryKind(contents(stack).get(slot(unit, SLOT_MEMORY)));
    }

    /** Memory kind of the first unit. */
    public static @Nullable AndroidKind kind(ItemStack stack) {
        return kind(stack, 0);
    }

    public static int kits(ItemStack stack, int unit) {
        // Only a stack that isKit accepts is counted; anything else in the kit slot counts as
        // zero.
        ItemStack kit = contents(stack).get(slot(unit, SLOT_KIT));
        return AndroidStationBlockEntity.isKit(kit) ? kit.getCount() : 0;
    }

    public static int kits(ItemStack stack) {
        int total = 0;
        for (int i = 0; i < units(stack); i++) total += kits(stack, i);
        return total;
    }

    public static int printFe(ItemStack stack, int unit) {
        AndroidKind kind = kind(stack, unit);
        // A unit without memory still costs one CAPACITY, so capacity() stays above zero for an
        // empty printer.
        return CAPACITY * (kind == null ? 1 : kind.printCost);
    }

    /** Why this unit cannot print right now, or null when ready. */
    public static @Nullable String problem(ItemStack stack, int unit) {
        // Checks run in the order memory, kits, energy, and the translation key of the first
        // failing check is returned.
        if (kind(stack, unit) == null) return "gui.singulo.portable_printer.no_memory";
        if (kits(stack, unit) <= 0) return "gui.singulo.portable_printer.no_kit";
        if (energy(stack).getEnergyStored() < printFe(stack, unit)) return "gui.singulo.portable_printer.no_energy";
        return null;
    }

    /** First ready unit starting at the fairness cursor, or -1. */
    public static int readyUnit(ItemStack stack) {
        int n = units(stack);
        // floorMod keeps a negative stored cursor in range, and max(1, n) avoids modulo by zero;
        // with 0 units the loop never runs and -1 is returned.
        int cur = Math.floorMod(stack.getOrDefault(SinguloComponents.PRINTER_NEXT.get(), 0), Math.max(1, n));
        for (int k = 0; k < n; k++) {
            // Wraps around: with 3 units and cursor 2, the order is 2, 0, 1.
            int unit = (cur + k) % n;
            if (problem(stack, unit) == null) return unit;
        }
        return -1;
    }

    /** Overall readiness: null when something can print. */
    public static @Nullable String problem(ItemStack stack) {
        if (readyUnit(stack) >= 0) return null;
        // When nothing is ready, reports the first unit that has a memory, so an empty first unit
        // does not hide a second unit's missing kit or energy.
        for (int i = 0; i < units(stack); i++) {
            if (kind(stack, i) != null) return problem(stack, i);
        }
        // Reached only when no unit has a memory, including a stack with zero units.
        return "gui.singulo.portable_printer.no_memory";
    }

    public static int repairKits(ItemStack stack) {
        List<ItemStack> items = contents(stack);
        int total = 0;
        for (int i = 0; i < units(stack); i++) {
            ItemStack keg = items.get(slot(i, SLOT_REPAIR));
            if (RuinAndroid.isRepairKit(keg)) total += keg.getCount();
        }
        return total;
    }

    /**
     * Moves stored repair kits into the android's slot 0, from every unit or only
     * from onlyUnit when it is not negative. Returns the number of kits moved.
     */
    static int refill(ItemStack stack, RuinAndroid android, int onlyUnit) {
        // Edits a copy of the list and writes it back only when something moved.
        List<ItemStack> items = new ArrayList<>(contents(stack));
        // Tracks the android's slot 0; once a split stack is placed there, it is the same object,
        // so later units grow it in place.
        ItemStack held = android.inventory().getItem(0);
        int sent = 0;
        for (int i = 0; i < units(stack); i++) {
            if (onlyUnit >= 0 && i != onlyUnit) continue;
            ItemStack keg = items.get(slot(i, SLOT_REPAIR));
            if (!RuinAndroid.isRepairKit(keg)) continue;
            // An empty slot takes up to one full stack from this unit; later units can only top it
            // up.
            if (held.isEmpty()) {
                held = keg.split(keg.getMaxStackSize());
                sent += held.getCount();
                android.inventory().setItem(0, held);
            } else if (ItemStack.isSameItemSameComponents(held, keg)
                    && held.getCount() < held.getMaxStackSize()) {
                // Tops up to the max stack size: holding 60 of 64 with 10 stored in the unit moves
                // 4 and leaves 6.
                int move = Math.min(keg.getCount(), held.getMaxStackSize() - held.getCount());
                keg.shrink(move);
                held.grow(move);
                sent += move;
                // Growing the held stack changes the inventory without a setItem call, so the
                // inventory is marked changed explicitly.
                android.inventory().setChanged();
            }
        }
        if (sent > 0) setContents(stack, items);
        return sent;
    }

    /** Puts the unit's weapon module into the android's empty slot 41. */
    static boolean equipWeapon(ItemStack stack, RuinAndroid android, int unit) {
        List<ItemStack> items = new ArrayList<>(contents(stack));
        int slot = weaponSlot(units(stack), unit);
        ItemStack weapon = items.get(slot);
        // Only an empty slot 41 is filled; when it is occupied, the module stays stored and false
        // is returned.
        if (RuinAndroid.isWeaponModule(weapon) && android.inventory().getItem(41).isEmpty()) {
            android.inventory().setItem(41, weapon.copy());
            items.set(slot, ItemStack.EMPTY);
            setContents(stack, items);
            return true;
        }
        return false;
    }

    /** Puts the unit's armor plate into the android's empty slot 1. */
    static boolean equipPlate(ItemStack stack, RuinAndroid android, int unit) {
        List<ItemStack> items = new ArrayList<>(contents(stack));
        ItemStack plate = items.get(slot(unit, SLOT_PLATE));
        // Same rule as equipWeapon, using the unit's plate slot and the android's slot 1.
        if (RuinAndroid.isArmorPlate(plate) && android.inventory().getItem(1).isEmpty()) {
            android.inventory().setItem(1, plate.copy());
            items.set(slot(unit, SLOT_PLATE), ItemStack.EMPTY);
            setContents(stack, items);
            return true;
        }
        return false;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs only on the server and only for players carrying the item.
        if (!(level instanceof ServerLevel server) || !(entity instanceof ServerPlayer player)) return;
        // Runs once per 20 ticks of the player's own tick count, and not at all without stored
        // repair kits.
        if (player.tickCount % 20 != 0 || repairKits(stack) <= 0) return;
        // Searches the player's bounding box grown by REFILL_RANGE on each axis, so the range is a
        // box rather than a sphere; canReceivePortableRepairs decides whether each android accepts
        // this player's kits.
        for (RuinAndroid android : server.getEntitiesOfClass(RuinAndroid.class,
                player.getBoundingBox().inflate(REFILL_RANGE),
                a -> a.canReceivePortableRepairs(player.getUUID()))) {
            refill(stack, android, -1);
            // Stops scanning once the stored kits are used up.
            if (repairKits(stack) <= 0) return;
        }
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Client gets SUCCESS right away so the hand swing plays.
        if (player instanceof ServerPlayer sp) openMenu(sp, hand);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Without a player, nothing is deployed and no menu is opened.
        if (player == null) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            ItemStack stack = context.getItemInHand();
            // Top-face clicks deploy when a unit is ready; otherwise the menu opens.
            if (context.getClickedFace() == Direction.UP && problem(stack) == null) {
                // Lands on the block above the clicked one; deploy() still checks the space and
                // shows no_space instead of opening the menu.
                deploy(sp, context.getHand(), context.getClickedPos().above());
            } else {
                openMenu(sp, context.getHand());
            }
            // The server consumes the click; the client falls through to SUCCESS below.
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    public static void openMenu(ServerPlayer sp, InteractionHand hand) {
        // Uses the held item's display name as the menu title.
        Component title = sp.getItemInHand(hand).getHoverName();
        // The hand is written into the extra data sent when the menu opens, alongside the
        // server-side menu built for that hand.
        sp.openMenu(
                new SimpleMenuProvider((id, inv, p) -> new PortablePrinterMenu(id, inv, hand), title),
                buf -> buf.writeEnum(hand));
    }

    /** Sturdy ground below and a clear, entity-free 1×2 space. */
    static boolean fits(ServerLevel level, BlockPos feet) {
        // The block below must offer a sturdy top face to stand on.
        if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) return false;
        // One block grown one up gives a 1×2 column; shrinking it by 0.05 keeps blocks or entities
        // that only touch its edges from counting.
        AABB box = new AABB(feet).expandTowards(0, 1, 0).deflate(0.05);
        return level.noCollision(box)
                && level.getEntitiesOfClass(Entity.class, box, e -> !e.isSpectator()).isEmpty();
    }

    /** First fitting spot 2, then 1 blocks ahead, trying nearby heights. */
    static @Nullable BlockPos frontSpot(ServerPlayer player) {
        Direction front = player.getDirection();
        List<BlockPos> cells = new ArrayList<>();
        // Ten candidates in order: two blocks ahead at heights 0, +1, -1, +2, -2, then one block
        // ahead at the same heights. A player at (0,64,0) facing south tries (0,64,2) first and
        // (0,62,1) last.
        for (int dist : new int[] {REACH, REACH - 1}) {
            BlockPos base = player.blockPosition().relative(front, dist);
            for (int dy : new int[] {0, 1, -1, 2, -2}) cells.add(base.above(dy));
        }
        for (BlockPos cell : cells) if (fits(player.level(), cell)) return cell;
        return null;
    }

    public static boolean deploy(ServerPlayer player, InteractionHand hand, @Nullable BlockPos spot) {
        ItemStack stack = player.getItemInHand(hand);
        // The item in hand is checked again, since this method takes only a hand.
        if (!(stack.getItem() instanceof PortableAndroidPrinterItem)) return false;
        int unit = readyUnit(stack);
        if (unit < 0) {
            // problem(stack) is not null here, because readyUnit() found no ready unit.
            player.sendOverlayMessage(Component.translatable(problem(stack)));
            return false;
        }
        ServerLevel level = player.level();
        // A null spot covers frontSpot() finding nothing.
        if (spot == null || !fits(level, spot)) {
            player.sendOverlayMessage(Component.translatable("gui.singulo.portable_printer.no_space"));
            return false;
        }
        // The kind is read before the kit is spent and is passed to the entity along with the unit
        // index.
        AndroidKind kind = kind(stack, unit);
        // Energy, kit count and cursor are all written to the stack before it is copied, so the
        // deployed copy already reflects the spent print.
        energy(stack).extractEnergy(printFe(stack, unit), false);
        List<ItemStack> items = new ArrayList<>(contents(stack));
        items.get(slot(unit, SLOT_KIT)).shrink(1);
        setContents(stack, items);
        // Moves the cursor past the printing unit so the next deploy tries the following unit
        // first: with 3 units, printing unit 2 sets it to 0.
        stack.set(SinguloComponents.PRINTER_NEXT.get(), (unit + 1) % units(stack));
        ItemStack deployed = stack.copy(); // keeps components
        // The hand is emptied; the printer now goes on as the entity's copy.
        player.setItemInHand(hand, ItemStack.EMPTY);

        Vec3 feet = Vec3.atBottomCenterOf(spot);
        // Face the player.
        PortablePrinterEntity entity = new PortablePrinterEntity(
                level, feet, player.getYRot() + 180.0F, deployed, player.getUUID(), kind, unit);
        level.addFreshEntity(entity);
        level.playSound(null, spot, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.8F, 1.2F);
        return true;
    }

    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    public int getBarWidth(ItemStack stack) {
        // Scales stored energy to the 13-pixel bar and caps it, since stored energy can exceed
        // capacity: 120,000 of 240,000 gives 6.5, which rounds to 7.
        return Math.min(13, Math.round(13f * energy(stack).getEnergyStored() / capacity(stack)));
    }

    public int getBarColor(ItemStack stack) {
        return 0x78E1FF;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Shows stored energy against capacity(), then one line per unit with its kind and kit
        // count, then the repair kit total when it is above zero.
        int fe = energy(stack).getEnergyStored();
        tooltip.add(Component.translatable("tooltip.singulo.energy",
                        EnergyText.of(fe), EnergyText.of(capacity(stack)))
                .withStyle(ChatFormatting.GRAY));
        for (int i = 0; i < units(stack); i++) {
            AndroidKind kind = kind(stack, i);
            tooltip.add(kind == null
                    ? Component.translatable("gui.singulo.portable_printer.no_memory").withStyle(ChatFormatting.DARK_GRAY)
                    : Component.translatable("tooltip.singulo.portable_printer.kind",
                            kind.type().getDescription(), kits(stack, i)).withStyle(ChatFormatting.AQUA));
        }
        int repair = repairKits(stack);
        if (repair > 0) {
            tooltip.add(Component.translatable("tooltip.singulo.portable_printer.repair", repair)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
