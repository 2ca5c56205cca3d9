// Stand-in for Minecraft's Inventory; the real class ships with the game.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A player's 41 slots: 0-8 hotbar, 9-35 main, 36-39 armour (feet to head), 40 offhand.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        // Slots outside the hotbar are silently ignored here; Minecraft's Inventory throws
        // IllegalArgumentException for them.
        if (isHotbarSlot(slot)) selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public ItemStack setSelectedItem(ItemStack stack) {
        return items.set(selected, stack);
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        NonNullList<ItemStack> main = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
        for (int i = 0; i < INVENTORY_SIZE; i++) main.set(i, items.get(i));
        return main;
    }

    /** The inventory slot that backs an equipment slot, or -1. */
    public static int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFFHAND -> SLOT_OFFHAND;
            default -> NOT_FOUND_INDEX;
        };
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpace(getSelectedItem(), stack)) return selected;
        if (hasRemainingSpace(items.get(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (hasRemainingSpace(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }

    private boolean hasRemainingSpace(ItemStack here, ItemStack stack) {
        return !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.isStackable()
                && here.getCount() < getMaxStackSize(here);
    }

    /**
     * Adds as much of the stack as fits (merging first, then empty slots), shrinking it by what
     * went in; true when all of it went in (creative players keep everything).
     */
    public boolean add(ItemStack stack) {
        return add(NOT_FOUND_INDEX, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!items.get(slot).isEmpty()) return false;
            items.set(slot, stack.copyAndClear());
            setChanged();
            return true;
        }
        int before;
        do {
            before = stack.getCount();
            int target = slotWithRemainingSpace(stack);
            if (target == NOT_FOUND_INDEX) target = getFreeSlot();
            if (target == NOT_FOUND_INDEX) break;
            ItemStack here = items.get(target);
            if (here.isEmpty()) {
                int move = Math.min(stack.getCount(), getMaxStackSize(stack));
                items.set(target, stack.split(move));
            } else {
                int move = Math.min(stack.getCount(), getMaxStackSize(here) - here.getCount());
                here.grow(move);
                stack.shrink(move);
            }
        } while (!stack.isEmpty() && stack.getCount() < before);
        setChanged();
        if (!stack.isEmpty() && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.isEmpty();
    }

    /** Adds the stack, dropping what does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    /** Each carried stack gets its inventory tick: the selected one as the main hand, armour and offhand with their slot. */
    public void tick() {
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            EquipmentSlot slot = null;
            for (EquipmentSlot equipment : EquipmentSlot.values()) {
                if (equipment == EquipmentSlot.MAINHAND ? i == selected : slotOf(equipment) == i) slot = equipment;
            }
            stack.inventoryTick(player.level(), player, slot);
        }
    }

    public int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : items) if (stack.is(item)) count += stack.getCount();
        return count;
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack here : items) if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
        return false;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player && player.isAlive();
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
    }
}
