package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.machine.SimpleMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloComponents;
import io.github.zensavan.singulo.wormhole.UnstableMouthItem;
import io.github.zensavan.singulo.wormhole.WormholeData;
import io.github.zensavan.singulo.wormhole.WormholeGeneratorBlockEntity;
import io.github.zensavan.singulo.wormhole.WormholeStabilizerBlockEntity;

import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

/** Matching and sampling rules for wormhole mouths in work orders. */
public final class WormholeOrders {
    private WormholeOrders() {}

    /**
     * A mouth is either an unstable mouth item or the wormhole mouth block item.
     */
    private static boolean mouth(ItemStack stack) {
        return stack.getItem() instanceof UnstableMouthItem
                || stack.is(((SimpleMachineBlock) SinguloBlocks.WORMHOLE_MOUTH.get()).asItem());
    }

    /**
     * A pattern is a mouth without wormhole data; it stands for any mouth whose sample equals it.
     */
    public static boolean pattern(ItemStack stack) { return mouth(stack) && !stack.has(SinguloComponents.WORMHOLE.get()); }

    private static ItemStack sample(ItemStack stack) {
        var data = stack.get(SinguloComponents.WORMHOLE.get());
        // Only an unplaced mouth drops its wormhole data to become a sample.
        if (!mouth(stack) || data == null || data.placed()) return stack;
        // Works on a copy so that the stack passed in keeps its data.
        var sample = stack.copy();
        sample.remove(SinguloComponents.WORMHOLE.get());
        return sample;
    }

    /** Exact match, or a sampleless pattern against a mouth whose sample equals that pattern. */
    public static boolean matches(ItemStack ingredient, ItemStack sample) {
        if (ItemStack.isSameItemSameComponents(ingredient, sample)) return true;
        // A placed mouth keeps its data, so it never matches a pattern.
        return ingredient.is(sample.getItem()) && pattern(ingredient)
                && sample.has(SinguloComponents.WORMHOLE.get())
                && ItemStack.isSameItemSameComponents(ingredient, sample(sample));
    }

    /** Ingredients with alternatives use their own test; others use the mouth-aware match. */
    public static boolean matchesInput(ItemCount ingredient, ItemStack sample) {
        return ingredient.alt != null ? ingredient.matches(sample) : matches(ingredient.item, sample);
    }

    /**
     * Picks a carried mouth for the ingredient: one whose wormhole is already in the source, else one whose
     * wormhole is carried more than once, else the first matching mouth.
     */
    public static ItemStack nextMouth(RuinAndroid android, IItemHandler source, ItemStack ingredient) {
        // Wormhole data of the mouths already in the source.
        var placedIds = new HashSet<WormholeData>();
        for (int slot = 0; slot < source.getSlots(); slot++) {
            var sourceStack = source.getStackInSlot(slot);
            if (mouth(sourceStack) && sourceStack.has(SinguloComponents.WORMHOLE.get())) placedIds.add(sourceStack.get(SinguloComponents.WORMHOLE.get()));
        }
        var freshOrUntracked = new HashSet<WormholeData>();
        var firstEquivalent = ItemStack.EMPTY;
        var freshEquivalent = ItemStack.EMPTY;
        for (int slot : android.carrySlots()) {
            var carried = android.inventory().getItem(slot);
            var data = carried.get(SinguloComponents.WORMHOLE.get());
            // Skip carried stacks that are not live, matching mouths.
            if (data == null || !matches(ingredient, carried) || UnstableMouthItem.expired(carried, android.level())) continue;
            // A mouth whose wormhole is already in the source wins at once.
            if (placedIds.contains(data)) return carried;
            if (firstEquivalent.isEmpty()) firstEquivalent = carried;
            // add returns false for the second carried stack with the same data, which is a
            // wormhole carried more than once.
            if (!freshOrUntracked.add(data) && freshEquivalent.isEmpty()) freshEquivalent = carried;
        }
        return freshEquivalent.isEmpty() ? firstEquivalent : freshEquivalent;
    }

    /** How much of the amount stock covers: even parts from pairs, an odd remainder from any matching mouth. */
    static long inStock(Level level, List<ItemCount> stock, ItemStack ingredient, long amount) {
        long pairable = 0L;
        long usable = 0L;
        for (var item : stock) if (item.count > 0L && matches(ingredient, item.item) && !pattern(item.item)
                // Expired mouths are not counted.
                && !UnstableMouthItem.expired(item.item, level)) {
            // Only the even part of each entry counts toward pairs, so pairs never combine two
            // different entries.
            pairable += item.count - item.count % 2L;
            usable += item.count;
        }
        long normal = Math.min(amount - amount % 2L, pairable);
        // Amount 5 against counts 3 and 2 gives pairable 4 and usable 5, so 4 + 1 = 5. Two entries
        // of 1 cover none of an amount of 2. usable - normal is never negative because normal <=
        // pairable <= usable.
        return normal + Math.min(amount % 2L, usable - normal);
    }

    /** For a sampleless pattern needed at least twice, finds a matching mouth pair in the input; otherwise keeps the ingredient. */
    public static ItemStack collectSample(ItemStack ingredient, long amount, IItemHandler input) {
        if (amount < 2L || !pattern(ingredient)) return ingredient;
        var orientedPairs = new HashSet<WorkPlanner.Key>();
        for (int slot = 0; slot < input.getSlots(); slot++) {
            var candidate = input.getStackInSlot(slot);
            if (!matches(ingredient, candidate) || !candidate.has(SinguloComponents.WORMHOLE.get())) continue;
            // Simulated extract; nothing leaves the input here.
            var taken = input.extractItem(slot, 2, true);
            // A full pair in one slot, or a second slot holding the same mouth.
            if (!taken.isEmpty() && (taken.getCount() >= 2 || !orientedPairs.add(WorkPlanner.Key.of(taken)))) return taken;
        }
        return ItemStack.EMPTY;
    }

    /** Adjusts mouth-producing processing recipes to the wormhole machine at the controller. */
    static RecipeData recipe(Level level, BlockPos controller, RecipeData recipe) {
        // Unloaded controllers, and any recipe other than a mouth-producing processing recipe,
        // pass through unchanged.
        if (!recipe.processing() || !mouth(recipe.output()) || !level.isLoaded(controller)) return recipe;
        var blockEntity = MachineWatch.controller(level, controller);
        boolean generator = blockEntity instanceof WormholeGeneratorBlockEntity
                && recipe.output().getItem() instanceof UnstableMouthItem;
        boolean stabilizer = blockEntity instanceof WormholeStabilizerBlockEntity
                && recipe.output().is(((SimpleMachineBlock) SinguloBlocks.WORMHOLE_MOUTH.get()).asItem());
        if (!generator && !stabilizer) return recipe;

        // At a stabilizer, grid mouths lose unplaced wormhole data so any mouth with that sample
        // fits. At a generator, the unstable mouth output is sampled and set to 2 per craft.
        var grid = stabilizer ? recipe.grid().stream().map(WormholeOrders::sample).toList() : recipe.grid();
        var output = sample(recipe.output());
        if (generator) output = output.copyWithCount(2);
        return RecipeData.processing(grid, output, recipe.extras(), recipe.fuel(), recipe.faces());
    }
}
