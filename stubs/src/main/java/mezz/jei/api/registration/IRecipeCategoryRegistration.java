// Stand-in for JEI's IRecipeCategoryRegistration; the real interface ships with JEI.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.category.IRecipeCategory;

/** Where a plug-in adds its recipe categories. */
public interface IRecipeCategoryRegistration {
    void addRecipeCategories(IRecipeCategory<?>... recipeCategories);
}
