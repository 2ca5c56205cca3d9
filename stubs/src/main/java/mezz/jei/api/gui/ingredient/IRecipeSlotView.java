// Stand-in for JEI's IRecipeSlotView; the real interface ships with JEI.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

/** One slot of a shown recipe and the ingredient it displays. */
public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    Optional<ItemStack> getDisplayedItemStack();

    <T> Optional<T> getDisplayedIngredient(IIngredientType<T> type);
}
