// Stand-in for JEI's RecipeTransferResult; the real enum ships with JEI.
package mezz.jei.api.recipe.transfer;

/** The outcome of a transfer reported back to JEI. */
public enum RecipeTransferResult {
    SUCCESS, REJECTED
}
