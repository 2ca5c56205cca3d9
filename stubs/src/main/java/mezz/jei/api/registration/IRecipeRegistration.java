// Stand-in for JEI's IRecipeRegistration; the real interface ships with JEI.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

/** Where a plug-in adds the recipes shown in its categories. */
public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);
}
