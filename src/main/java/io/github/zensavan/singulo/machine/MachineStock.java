package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.UsesHelper;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Shared save/load of machine slot stacks that may exceed their item max.
 * Each slot is stored capped to its item max, with the overflow kept in an
 * "extra" count array that is added back on load.
 */
final class MachineStock {

    private MachineStock() {
    }

    /**
     * Slot limit for an item max of {@code maxSize}, scaled by the
     * machine slot stack multiplier from the server config (1 before the
     * config is loaded). Sizes of 1 or less are not scaled; the result is
     * clamped to {@code Integer.MAX_VALUE}.
     */
    static int limit(int maxSize) {
        int multiplier = ServerConfig.SPEC.isLoaded()
                ? ServerConfig.MACHINE_SLOT_STACKS.get() : 1;
        // Sizes of 1 or less, such as unstackable items, are returned as-is and never multiplied.
        if (maxSize <= 1) return maxSize;
        // The long multiply avoids int overflow before clamping to Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (long) maxSize * multiplier);
    }

    /**
     * {@link #limit(int)} for an item, except that consumable items with uses
     * are held one at a time.
     */
    static int limit(ItemStack stack, boolean consumable) {
        return consumable && UsesHelper.hasUses(stack)
                ? 1 : limit(stack.getMaxStackSize());
    }

    /** The stack capped to its item max (a copy), or the stack itself when within it. */
    static ItemStack visible(ItemStack stack) {
        return stack.getCount() > stack.getMaxStackSize()
                ? stack.copyWithCount(stack.getMaxStackSize()) : stack;
    }

    static CompoundTag save(ItemStackHandler stock, HolderLookup.Provider registries) {
        ItemStackHandler visible = new ItemStackHandler(stock.getSlots());
        int[] extra = new int[visible.getSlots()];
        boolean hasExtra = false;
        for (int i = 0; i < visible.getSlots(); i++) {
            var s = stock.getStackInSlot(i);
            var v = visible(s);
            visible.setStackInSlot(i, v);
            // Whatever lies beyond the item max is recorded separately so the serialized stack
            // stays within its normal size.
            extra[i] = s.getCount() - v.getCount();
            hasExtra |= extra[i] > 0;
        }
        CompoundTag tag = NbtCompat.serialize(visible, registries);
        // The "extra" array is written only when some slot overflows, so ordinary stock saves
        // without it.
        if (hasExtra) {
            tag.putIntArray("extra", extra);
        }
        return tag;
    }

    static ItemStackHandler read(CompoundTag tag, HolderLookup.Provider registries) {
        // Starts with no slots; the slot count comes from the loaded tag.
        ItemStackHandler stock = new ItemStackHandler(0);
        NbtCompat.deserialize(stock, registries, tag);
        int[] extra = tag.getIntArray("extra").orElseGet(() -> new int[0]);
        // A shorter or longer extra array only applies to slots present in both.
        for (int i = 0; i < Math.min(stock.getSlots(), extra.length); i++) {
            var s = stock.getStackInSlot(i);
            if (!s.isEmpty()) {
                // Empty slots cannot regrow their overflow. The clamp ignores negative extras and
                // keeps the count from passing Integer.MAX_VALUE.
                s.grow(Math.clamp(extra[i], 0, Integer.MAX_VALUE - s.getCount()));
            }
        }
        return stock;
    }
}
