// Stand-in for Minecraft's ContainerHelper; the real class ships with the game.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Saves and loads a row of stacks as an {@code Items} list of {slot, stack} entries. */
public final class ContainerHelper {
    private record SlotStack(int slot, ItemStack stack) {
    }

    private static final Codec<SlotStack> SLOT_STACK = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("Slot").forGetter(SlotStack::slot),
            ItemStack.CODEC.fieldOf("Item").forGetter(SlotStack::stack))
            .apply(instance, SlotStack::new));

    private ContainerHelper() {
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        saveAllItems(output, items, true);
    }

    /** Writes the non-empty slots; an all-empty row is written only when alsoWhenEmpty. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alsoWhenEmpty) {
        List<SlotStack> entries = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) entries.add(new SlotStack(i, items.get(i)));
        }
        if (!entries.isEmpty() || alsoWhenEmpty) output.store("Items", SLOT_STACK.listOf(), entries);
    }

    /** Reads the entries back into their slots; slots not listed are left as they are. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        input.read("Items", SLOT_STACK.listOf()).ifPresent(entries -> {
            for (SlotStack entry : entries) {
                if (entry.slot() >= 0 && entry.slot() < items.size()) items.set(entry.slot(), entry.stack());
            }
        });
    }

    /** Takes up to amount from the slot; returns what was taken. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }
}
