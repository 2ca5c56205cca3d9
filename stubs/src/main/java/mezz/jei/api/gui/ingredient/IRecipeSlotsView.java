// Stand-in for JEI's IRecipeSlotsView; the real interface ships with JEI.
package mezz.jei.api.gui.ingredient;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.recipe.RecipeIngredientRole;

/** The slots of a shown recipe. */
public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews();

    default List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        return getSlotViews().stream().filter(slot -> slot.getRole() == role).toList();
    }

    /** The slot given this name by the recipe category. */
    Optional<IRecipeSlotView> findSlotByName(String name);
}
