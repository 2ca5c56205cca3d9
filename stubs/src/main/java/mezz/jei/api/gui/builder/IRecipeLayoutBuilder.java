// Stand-in for JEI's IRecipeLayoutBuilder; the real interface ships with JEI.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

/** Builds the slots of one shown recipe. */
public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);
}
