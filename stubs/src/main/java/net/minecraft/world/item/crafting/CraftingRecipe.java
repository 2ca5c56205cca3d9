// Stand-in for Minecraft's CraftingRecipe; the real interface ships with the game.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A recipe of the crafting grid. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }

    CraftingBookCategory category();

    /** What stays in the grid after crafting: each stack's crafting remainder. */
    default net.minecraft.core.NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        net.minecraft.core.NonNullList<ItemStack> out = net.minecraft.core.NonNullList.createWithCapacity(input.size());
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            var remainder = stack.isEmpty() ? null : stack.getItem().getCraftingRemainder(stack);
            out.add(remainder == null ? ItemStack.EMPTY : remainder.create());
        }
        return out;
    }

    /** The recipe-book data of a crafting recipe. */
    record CraftingBookInfo(CraftingBookCategory category, String group) {
    }
}
