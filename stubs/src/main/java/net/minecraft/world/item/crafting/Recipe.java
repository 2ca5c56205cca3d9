// Stand-in for Minecraft's Recipe; the real interface ships with the game.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe over an input kind. */
public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input);

    /** Whether unlocking the recipe shows a toast. */
    default boolean showNotification() {
        return true;
    }

    default String group() {
        return "";
    }

    /** How the recipe book shows the recipe. */
    default java.util.List<net.minecraft.world.item.crafting.display.RecipeDisplay> display() {
        return java.util.List.of();
    }

    default boolean isSpecial() {
        return false;
    }

    RecipeSerializer<? extends Recipe<T>> getSerializer();

    RecipeType<? extends Recipe<T>> getType();

    PlacementInfo placementInfo();

    RecipeBookCategory recipeBookCategory();

    /** What every recipe has in common. */
    record CommonInfo(boolean showNotification) {
    }
}
