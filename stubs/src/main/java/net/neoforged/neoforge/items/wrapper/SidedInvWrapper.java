// Stand-in for NeoForge's SidedInvWrapper; the real class ships with NeoForge.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jspecify.annotations.Nullable;

/** The slots of a worldly container that one face exposes. */
public class SidedInvWrapper implements IItemHandlerModifiable {
    protected final WorldlyContainer inv;
    protected final @Nullable Direction side;
    private final InvWrapper whole;

    public SidedInvWrapper(WorldlyContainer inv, @Nullable Direction side) {
        this.inv = inv;
        this.side = side;
        this.whole = new InvWrapper(inv);
    }

    /** The container slot behind the face's index, or -1. */
    public static int getSlot(WorldlyContainer inv, int slot, @Nullable Direction side) {
        if (side == null) {
            return slot < inv.getContainerSize() ? slot : -1;
        }
        int[] slots = inv.getSlotsForFace(side);
        return slot >= 0 && slot < slots.length ? slots[slot] : -1;
    }

    @Override
    public int getSlots() {
        return side == null ? inv.getContainerSize() : inv.getSlotsForFace(side).length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int i = getSlot(inv, slot, side);
        return i < 0 ? ItemStack.EMPTY : inv.getItem(i);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int i = getSlot(inv, slot, side);
        if (i < 0 || !inv.canPlaceItemThroughFace(i, stack, side)) {
            return stack;
        }
        return whole.insertItem(i, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int i = getSlot(inv, slot, side);
        if (i < 0 || !inv.canTakeItemThroughFace(i, inv.getItem(i), side)) {
            return ItemStack.EMPTY;
        }
        // Delegating to the whole-container wrapper takes items through setItem, unlike NeoForge's
        // SidedInvWrapper, which calls the container's removeItem for a real extraction.
        return whole.extractItem(i, amount, simulate);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int i = getSlot(inv, slot, side);
        if (i >= 0) {
            inv.setItem(i, stack);
        }
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int i = getSlot(inv, slot, side);
        return i >= 0 && inv.canPlaceItem(i, stack);
    }
}
