// Stand-in for JEI's IRecipeTransferHandlerHelper; the real interface ships with JEI.
package mezz.jei.api.recipe.transfer;

import net.minecraft.network.chat.Component;

/** Makes transfer errors. */
public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createInternalError();

    IRecipeTransferError createUserErrorWithTooltip(Component tooltip);
}
