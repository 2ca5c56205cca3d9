package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.ObservableContainer;

import net.minecraft.world.item.ItemStack;

/**
 * An android's cargo, tracking per slot how many of the items were picked up.
 * Slots below 5 are not tracked.
 */
final class AndroidCargoInventory extends ObservableContainer {
    /** Pickups per slot as of the slot's last observed size. */
    private final int[] pickups = new int[34];
    /** Each slot's size as of the last observation. */
    private final int[] lastSize = new int[pickups.length];

    /** True while {@link #addByDrag} is running. */
    private boolean addingByDrag;

    /**
     * 42 slots, but pickups are tracked only for slots 5 to 33.
     */
    AndroidCargoInventory() {
        super(42);
    }

    /** Reduces the slot's pickup count by whatever the slot lost since the last observation. */
    int pickups(int slot) {
        int now = getItem(slot).getCount();
        // Growth never raises the count, only losses lower it. Example: pickups 10, last size 16,
        // now 12 gives a loss of 4 and pickups 6.
        pickups[slot] = Math.max(0, pickups[slot] - Math.max(0, lastSize[slot] - now));
        lastSize[slot] = now;
        return pickups[slot];
    }

    /** Grows the slot's stack by {@code amount} and adds {@code counted} to its pickup count. */
    void growCargo(int slot, int amount, int counted) {
        // Settles any earlier loss before the grow, so the growth is not mistaken for one.
        int carried = pickups(slot);
        getItem(slot).grow(amount);
        setPickups(slot, carried + counted);
    }

    void setPickups(int slot, int value) {
        lastSize[slot] = getItem(slot).getCount();
        // The count is kept between 0 and the current stack size.
        pickups[slot] = Math.clamp(value, 0, lastSize[slot]);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Skips untracked slots, slots with no pickups, and re-setting the same instance.
        if (slot >= 5 && slot < pickups.length && pickups[slot] > 0
                && getItem(slot) != stack) {
            // A same-item stack that does not shrink, set during a drag, keeps the count;
            // any other replacement resets it.
            final ItemStack replaced = getItem(slot);
            pickups[slot] = this.addingByDrag && stack.getCount() >= replaced.getCount()
                    && ItemStack.isSameItemSameComponents(replaced, stack) ? pickups(slot) : 0;
        }
        super.setItem(slot, stack);
    }

    /** Runs {@code placing} with drag-adding enabled. */
    void addByDrag(Runnable placing) {
        this.addingByDrag = true;
        try {
            placing.run();
        } finally {
            // Cleared in finally so an exception cannot leave drag mode on.
            this.addingByDrag = false;
        }
    }

    @Override
    public void setChanged() {
        // Settle counts so a later observation sees the true delta, not a delta spanning our change.
        for (int slot = 5; slot < this.pickups.length; slot++) {
            if (this.pickups[slot] > 0) {
                pickups(slot);
            }
        }
        super.setChanged();
    }

    int[] savePickups() {
        for (int slot = 5; slot < this.pickups.length; slot++) {
            pickups(slot);
        }
        // A copy is returned, so callers cannot change the live counts.
        return this.pickups.clone();
    }

    void loadPickups(int[] saved) {
        for (int slot = 5; slot < this.pickups.length; slot++) {
            // A shorter saved array zeroes the remaining slots. Entries past slot 33 are ignored.
            setPickups(slot, slot < saved.length ? saved[slot] : 0);
        }
    }
}
