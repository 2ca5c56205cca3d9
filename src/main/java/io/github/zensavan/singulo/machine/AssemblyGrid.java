package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.recipe.MachineRecipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * A 21-slot item grid whose per-slot stack cap can be raised by stock upgrade
 * items. Contents are saved and read through {@link MachineStock}.
 */
abstract class AssemblyGrid extends ItemStackHandler {
    /** Ordinary stack cap; stacks above it count as oversized. */
    static final int REMOVAL_LIMIT = 64;

    /** Registry id of the stock upgrade item. */
    static final Identifier UPGRADE = Singulo.id("assembly_stock_upgrade");

    AssemblyGrid() {
        // Fixed at 21 slots; deserializeNBT clears any slot the save does not cover.
        super(MachineRecipe.BOARD_CELLS);
    }

    /** Whether any stored stack is larger than 64. */
    boolean locksUpgrade() {
        // A single stack above 64 makes this true; an empty grid gives false.
        for (int slot = 0; slot < getSlots(); slot++) {
            if (getStackInSlot(slot)
                    .getCount()
                    > REMOVAL_LIMIT) return true;
        }
        return false;
    }

    /** Whether a stack is the stock upgrade; false while it is not registered. */
    static boolean isUpgrade(ItemStack stack) {
        return !stack.isEmpty()
                && BuiltInRegistries.ITEM
                        .get(UPGRADE)
                        .map(stack::is)
                        .orElse(false);
    }

    /** How many upgrades in one stack count toward the cap. */
    static int upgradeLimit() {
        // Falls back to 1 before the server config is loaded.
        return ServerConfig.SPEC.isLoaded() ? ServerConfig.STOCK_UPGRADE_LIMIT.get() : 1;
    }

    /**
     * One slot's stack cap: {@code maxStack} without upgrades, otherwise
     * {@code maxStack * (1 + EXTRA * n)}, saturating at {@code Integer.MAX_VALUE}.
     */
    static int limit(ItemStack template, ItemStack stack) {
        return limit(template.getMaxStackSize(), stack);
    }

    /** The {@code maxStack} form of {@link #limit(ItemStack, ItemStack)}. */
    static int limit(int maxStack, ItemStack stack) {
        // Items with a max stack of 1 or less never gain capacity from upgrades.
        if (maxStack <= 1 || !isUpgrade(stack)) return maxStack;
        int extra =
                ServerConfig.SPEC.isLoaded() ? ServerConfig.EXTRA_STACKS_PER_UPGRADE.get() : 3;
        int upgrades = Math.min(upgradeLimit(), stack.getCount());
        // Both factors are at most Integer.MAX_VALUE, so their product fits in a long before the
        // clamp. Example: maxStack 64, extra 3, 2 upgrades gives 64 * 7 = 448.
        return (int) Math.min(Integer.MAX_VALUE,
                maxStack * Math.min(Integer.MAX_VALUE, 1L + (long) extra * upgrades));
    }

    public CompoundTag serializeNBT(HolderLookup.Provider lookup) {
        return MachineStock.save(this, lookup);
    }

    public void deserializeNBT(HolderLookup.Provider lookup, CompoundTag tag) {
        // Copy the read slots onto this handler, clearing any slot the save lacks
        ItemStackHandler loaded = MachineStock.read(tag, lookup);
        for (int slot = 0; slot < getSlots(); slot++) {
            setStackInSlot(slot, slot < loaded.getSlots() ? loaded.getStackInSlot(slot) : ItemStack.EMPTY);
        }
    }
}
