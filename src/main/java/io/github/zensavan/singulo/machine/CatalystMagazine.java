package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.item.CatalystHelper;
import io.github.zensavan.singulo.item.CreativeCatalystItem;
import io.github.zensavan.singulo.item.UsesData;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Holds one loaded catalyst taken from a supply slot, spends its uses, and
 * keeps spent or swapped-out catalysts in a return list until they can be
 * handed back.
 */
public final class CatalystMagazine {
    /** Largest supply stack a fully topped-up catalyst may be pushed back onto. */
    public static final int SUPPLY_LIMIT = 16;

    /**
     * Set only from copies of one catalyst, or empty.
     */
    private ItemStack loaded = ItemStack.EMPTY;
    /**
     * Only non-empty stacks are ever added; flush removes the ones fully taken.
     */
    private final List<ItemStack> returns = new ArrayList<>();
    /**
     * Run after state changes so the owner can react.
     */
    private final Runnable changed;

    public CatalystMagazine(Runnable changed) {
        this.changed = changed;
    }

    /** The catalyst currently loaded, or empty. */
    public ItemStack loaded() {
        return loaded;
    }

    /** The loaded catalyst, or a single one from the supply slot when none is loaded. */
    public ItemStack current(IItemHandlerModifiable slots, int slot) {
        if (!loaded.isEmpty()) return loaded;
        ItemStack stored = slots.getStackInSlot(slot);
        // A count-1 copy, so the supply slot itself is left untouched.
        return stored.isEmpty() ? stored : stored.copyWithCount(1);
    }

    /** The loaded catalyst with the uses of the matching supply stack pooled in. */
    public ItemStack pooled(IItemHandlerModifiable slots, int slot) {
        return pooled(loaded, slots.getStackInSlot(slot));
    }

    /**
     * A copy of {@code loaded} whose uses equal its own remaining uses plus
     * those of every matching catalyst in {@code stored}, capped at
     * {@code Integer.MAX_VALUE}.
     */
    public static ItemStack pooled(ItemStack loaded, ItemStack stored) {
        if (loaded.isEmpty()) return stored.copyWithCount(1);
        // Creative catalysts come back as they are, with nothing pooled.
        if (loaded.getItem() instanceof CreativeCatalystItem) return loaded;
        long total = UsesHelper.remaining(loaded);
        if (!stored.isEmpty() && sameKind(loaded, stored)) {
            // Summed in a long to survive overflow. Example: 30 loaded uses plus 4 stored at 50
            // each gives 230.
            total += (long) UsesHelper.remaining(stored)
                    * stored.getCount();
        }
        ItemStack result = loaded.copy();
        result.set(
                SinguloComponents.USES.get(),
                new UsesData(0, (int) Math.min(Integer.MAX_VALUE, total), UsesHelper.get(loaded).repairs()));
        return result;
    }

    /** Remaining share of the loaded catalyst's uses, in [0..1]. */
    public float fill() {
        if (loaded.isEmpty() || loaded.getItem() instanceof CreativeCatalystItem) return loaded.isEmpty() ? 0 : 1;
        UsesData uses = UsesHelper.get(loaded);
        // A max of 0 or less reads as empty, which also avoids dividing by zero.
        return uses.max() <= 0 ? 0 : (float) uses.remaining() / uses.max();
    }

    /**
     * Hands returns back, loads from the supply slot when empty, swaps out a
     * loaded catalyst of another kind, and tops up the loaded one from a single
     * used catalyst of the same kind.
     */
    public void tick(IItemHandlerModifiable slots, int slot, UnaryOperator<ItemStack> toInventory) {
        // Returns are handed back before anything new can join them.
        flush(toInventory);
        ItemStack offered = slots.getStackInSlot(slot);
        // Anything that is not a catalyst (tier 0) in the supply slot is ignored.
        if (offered.isEmpty() || CatalystHelper.tierOf(offered) == 0) return;
        if (loaded.isEmpty()) load(slots, slot);
        else if (!sameKind(loaded, offered)) {
            // The other-kind catalyst is queued for return, and the second flush hands it back in
            // the same tick.
            returns.add(loaded);
            loaded = ItemStack.EMPTY;
            load(slots, slot);
            flush(toInventory);
        } else if (offered.getCount() == 1
                && UsesHelper.get(offered).used() > 0
                && !(offered.getItem() instanceof CreativeCatalystItem)) {
            merge(slots, slot, offered);
            flush(toInventory);
        }
    }

    /** Spends {@code uses}, reloading from the supply slot whenever the loaded catalyst runs out. */
    public void consume(int uses, IItemHandlerModifiable slots, int slot) {
        while (uses > 0 && !loaded.isEmpty()) {
            // A creative catalyst absorbs all remaining uses in one step; others spend at most
            // what they have left.
            int spend = loaded.getItem() instanceof CreativeCatalystItem ? uses : Math.min(uses, UsesHelper.remaining(loaded));
            uses -= spend;
            ItemStack left = UsesHelper.consume(loaded, spend);
            // A spent or no-longer-catalyst result goes to returns, and the loop reloads. When
            // nothing can load, the loop ends and the unspent uses are not carried over.
            if (left.isEmpty() || CatalystHelper.tierOf(left) <= 0 || UsesHelper.remaining(left) <= 0) {
                if (!left.isEmpty()) returns.add(left);
                loaded = ItemStack.EMPTY;
                load(slots, slot);
            } else loaded = left;
        }
        // Runs even when nothing was spent.
        changed.run();
    }

    /** Removes and returns the loaded catalyst. */
    public ItemStack eject() {
        ItemStack drop = loaded;
        loaded = ItemStack.EMPTY;
        changed.run();
        return drop;
    }

    /** All held items: the returns and the loaded catalyst. */
    public List<ItemStack> contents() {
        List<ItemStack> all = new ArrayList<>(returns);
        if (!loaded.isEmpty()) all.add(loaded);
        return all;
    }

    public boolean hasReturns() {
        return !returns.isEmpty();
    }

    /** Moves one usable catalyst from the supply slot into the magazine. */
    private void load(IItemHandlerModifiable slots, int slot) {
        ItemStack stored = slots.getStackInSlot(slot);
        // Spent catalysts and non-catalysts are never loaded.
        if (stored.isEmpty()
                || CatalystHelper.tierOf(stored) == 0
                || UsesHelper.remaining(stored) <= 0) {
            return;
        }
        loaded = stored.copyWithCount(1);
        // Writes a shrunk copy through setStackInSlot rather than changing the stored stack in
        // place.
        ItemStack newSlot = stored.copy();
        newSlot.shrink(1);
        slots.setStackInSlot(slot, newSlot);
        changed.run();
    }

    /**
     * Tops up the loaded catalyst from a single used one of the same kind.
     * If the offered catalyst has uses to spare, the refilled catalyst joins
     * the supply stack and the offered one becomes the loaded catalyst;
     * otherwise what is left of the offered one goes to the returns.
     */
    public boolean absorb(ItemStack offered, IItemHandlerModifiable slots, int slot, boolean simulate) {
        ItemStack stored = slots.getStackInSlot(slot);
        if (loaded.isEmpty()
                || stored.isEmpty()
                || offered.getCount() != 1
                || !sameKind(loaded, offered)
                || offered.getItem() instanceof CreativeCatalystItem
                || UsesHelper.get(offered).used()
                        <= 0) {
            return false;
        }
        UsesData loaded = UsesHelper.get(this.loaded);
        UsesData offeredUses = UsesHelper.get(offered);
        // Example: loaded 40 used, offered 70 left gives moved 40, leaving 30 spare on the offered
        // one.
        int moved = Math.min(offeredUses.remaining(), loaded.used());

        if (offeredUses.remaining() > moved) {
            // The refilled catalyst must match the supply stack exactly to join it
            ItemStack appended = this.loaded.copyWithCount(1);
            appended.remove(SinguloComponents.USES.get());
            // In this branch moved equals loaded.used(), so the loaded catalyst is exactly full.
            // Dropping USES loses nothing only when its max is the base max and it has no repairs.
            if (loaded.max() != UsesHelper.baseMax(appended)
                    || loaded.repairs() != 0
                    || !ItemStack.isSameItemSameComponents(appended, stored)
                    || stored.getCount() >= SUPPLY_LIMIT) {
                return false;
            }
            if (!simulate) {
                slots.setStackInSlot(slot, stored.copyWithCount(stored.getCount() + 1));
                // The offered copy, minus the moved uses, becomes the loaded catalyst.
                this.loaded = UsesHelper.consume(offered.copy(), moved);
                changed.run();
            }
            // A simulated call reports success without changing anything.
            return true;
        }

        // The offered catalyst gives everything it has. Example: loaded 40 used, offered 25 left
        // gives loaded 15 used, and the spent remainder goes to returns.
        if (!simulate) {
            ItemStack newLoaded = this.loaded.copy();
            newLoaded.set(
                    SinguloComponents.USES.get(),
                    new UsesData(loaded.used() - moved, loaded.max(), loaded.repairs()));
            this.loaded = newLoaded;
            ItemStack rest = UsesHelper.consume(offered.copy(), moved);
            if (!rest.isEmpty()) returns.add(rest);
            changed.run();
        }
        return true;
    }

    /** Moves uses from the single catalyst in the supply slot into the loaded one. */
    private void merge(IItemHandlerModifiable slots, int slot, ItemStack offered) {
        UsesData loaded = UsesHelper.get(this.loaded);
        int moved = Math.min(UsesHelper.get(offered).remaining(), loaded.used());
        if (moved <= 0) return;

        ItemStack newLoaded = this.loaded.copy();
        newLoaded.set(
                SinguloComponents.USES.get(),
                new UsesData(loaded.used() - moved, loaded.max(), loaded.repairs()));
        this.loaded = newLoaded;
        // Spends the offered stack taken from the slot; the slot is rewritten just below.
        ItemStack rest = UsesHelper.consume(offered, moved);

        // A still usable rest stays in the slot; anything else is returned
        if (!rest.isEmpty() && CatalystHelper.tierOf(rest) > 0 && UsesHelper.remaining(rest) > 0) slots.setStackInSlot(slot, rest);
        else {
            slots.setStackInSlot(slot, ItemStack.EMPTY);
            if (!rest.isEmpty()) returns.add(rest);
        }
        changed.run();
    }

    /**
     * The spent catalysts that spending {@code uses} would produce, as one
     * stack; empty when the current catalyst would not run out.
     */
    public ItemStack spentBy(int uses, IItemHandlerModifiable slots, int slot) {
        if (uses <= 0) return ItemStack.EMPTY;
        ItemStack engaged = current(slots, slot);
        if (engaged.isEmpty() || engaged.getItem() instanceof CreativeCatalystItem) return ItemStack.EMPTY;
        int life = UsesHelper.remaining(engaged);
        // Spending exactly the remaining life counts as running out.
        if (life <= 0 || uses < life) return ItemStack.EMPTY;

        int count = 1;
        ItemStack offered = slots.getStackInSlot(slot);
        if (sameKind(engaged, offered) && UsesHelper.remaining(offered) > 0) {
            // Counts whole supply catalysts drained after the current one, assuming each has the
            // top stack's remaining uses. When nothing is loaded, the current one is itself from
            // the supply, so one less is available. Example: life 10, uses 100, 5 stored at 20
            // each gives 1 + min(5, 4) = 5.
            count += Math.min(
                    offered.getCount() - (loaded.isEmpty() ? 1 : 0),
                    (uses - life) / UsesHelper.remaining(offered));
        }
        return UsesHelper.consume(engaged, life).copyWithCount(count);
    }

    /**
     * Offers each returned item to {@code mayInsert}, which gives back what it
     * could not take; fully taken items leave the returns.
     */
    void flush(UnaryOperator<ItemStack> mayInsert) {
        boolean moved = false;
        // The i-- after a removal keeps the index on the item that shifted down.
        for (int i = 0; i < returns.size(); i++) {
            ItemStack rest = mayInsert.apply(returns.get(i));
            // A partial take also counts as a change.
            if (rest.getCount() != returns.get(i).getCount()) moved = true;
            if (rest.isEmpty()) returns.remove(i--);
            else returns.set(i, rest);
        }
        if (moved) changed.run();
    }

    /** Same item and same catalyst tier. */
    static boolean sameKind(ItemStack left, ItemStack right) {
        return left.is(right.getItem()) && CatalystHelper.tierOf(left) == CatalystHelper.tierOf(right);
    }

    /** Registry id of the loaded item, or -1 when empty. */
    public int loadedItemId() {
        // This is the numeric registry id, which is not stable across registries.
        return loaded.isEmpty() ? -1 : BuiltInRegistries.ITEM.getId(loaded.getItem());
    }

    public CompoundTag save(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        // The key is omitted when nothing is loaded; load() reads a missing key as empty.
        if (!loaded.isEmpty()) tag.put("loaded", NbtCompat.save(loaded,
                lookup));
        ListTag stored = new ListTag();
        for (ItemStack stack : returns) stored.add(NbtCompat.save(stack, lookup));
        tag.put("returns", stored);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider lookup) {
        loaded = tag.contains("loaded")
                ? NbtCompat.parseOptional(lookup, tag.getCompoundOrEmpty("loaded"))
                : ItemStack.EMPTY;
        // Returns are replaced, not appended to; entries that parse as empty are dropped.
        returns.clear();
        for (Tag entry : tag.getListOrEmpty("returns")) {
            ItemStack stack = NbtCompat.parseOptional(lookup, (CompoundTag) entry);
            if (!stack.isEmpty()) returns.add(stack);
        }
    }

    // region transactions

    /** Snapshot of the loaded catalyst and the returns. */
    private record TransferState(ItemStack loaded, List<ItemStack> returns) {}

    private final SnapshotJournal<TransferState> transferJournal = new SnapshotJournal<>() {
        @Override
        protected TransferState createSnapshot() {
            // Deep copies, so later changes to the live stacks leave the snapshot intact.
            return new TransferState(
                    loaded.copy(),
                    returns.stream().map(ItemStack::copy).toList());
        }

        @Override
        protected void revertToSnapshot(TransferState snapshot) {
            // Copies again, so the stored snapshot stays unchanged after a revert.
            loaded = snapshot.loaded().copy();
            returns.clear();
            snapshot.returns().forEach(stack -> returns.add(stack.copy()));
        }

        @Override
        protected void onRootCommit(TransferState originalState) {
            // Notifies once, on the outermost commit only.
            changed.run();
        }
    };

    /**
     * Transactional form of {@link #absorb}: checks it by simulation, then
     * applies the same changes within {@code transaction}.
     */
    public boolean absorbTransactional(
            ItemStack offered,
            TransactionalItemStackHandler slots,
            int slot,
            TransactionContext transaction) {
        // The simulation checks every precondition; moved is then recomputed the same way.
        if (!absorb(offered, slots, slot, true)) {
            return false;
        }
        ItemStack stored = slots.getStackInSlot(slot);
        UsesData loaded = UsesHelper.get(this.loaded);
        UsesData offeredUses = UsesHelper.get(offered);
        int moved = Math.min(offeredUses.remaining(), loaded.used());
        // The snapshot must come before any field changes so an abort restores loaded and returns.
        transferJournal.updateSnapshots(transaction);
        if (offeredUses.remaining() > moved) {
            // The slot change goes through the transaction too, so it is reverted with the rest.
            slots.setStackInSlot(slot, stored.copyWithCount(stored.getCount() + 1), transaction);
            this.loaded = UsesHelper.consume(offered.copy(), moved);
        } else {
            ItemStack newLoaded = this.loaded.copy();
            newLoaded.set(
                    SinguloComponents.USES.get(),
                    new UsesData(loaded.used() - moved, loaded.max(), loaded.repairs()));
            this.loaded = newLoaded;
            ItemStack rest = UsesHelper.consume(offered.copy(), moved);
            if (!rest.isEmpty()) returns.add(rest);
        }
        return true;
    }

    // endregion
}
