// Stand-in for JEI's IRecipeTransferError; the real interface ships with JEI.
package mezz.jei.api.recipe.transfer;

/** Why a recipe cannot be moved into a menu. */
public interface IRecipeTransferError {
    Type getType();

    /** How the error is shown. */
    enum Type {
        INTERNAL, USER_FACING, COSMETIC
    }
}
