// Stand-in for JEI's RecipeIngredientRole; the real enum ships with JEI.
package mezz.jei.api.recipe;

/** What a recipe slot is for. */
public enum RecipeIngredientRole {
    INPUT, OUTPUT, CRAFTING_STATION, RENDER_ONLY
}
