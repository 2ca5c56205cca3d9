// Stand-in for Minecraft's LootTable; the real class ships with the game.
package net.minecraft.world.level.storage.loot;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;

/** A loot table; without data packs the stand-in's tables roll nothing. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<ItemStack> items;

    public LootTable(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (ItemStack stack : items) {
            out.add(stack.copy());
        }
        return out;
    }

    /**
     * Rolls the table into {@code container}: each stack goes to a free slot picked by a random
     * seeded with {@code seed}, so one seed always fills the same way. Stacks beyond the free
     * slots are dropped.
     */
    public void fill(net.minecraft.world.Container container, LootParams params, long seed) {
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(seed);
        List<Integer> free = new java.util.ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) free.add(i);
        }
        for (ItemStack stack : getRandomItems(params)) {
            if (free.isEmpty()) return;
            container.setItem(free.remove(random.nextInt(free.size())), stack);
        }
    }
}
