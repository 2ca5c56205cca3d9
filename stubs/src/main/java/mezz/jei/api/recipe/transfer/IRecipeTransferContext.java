// Stand-in for JEI's IRecipeTransferContext; the real interface ships with JEI.
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** One transfer request: menu, recipe, its slots, the player and how much to move. */
public interface IRecipeTransferContext<R, C extends AbstractContainerMenu> {
    C getContainer();

    R getRecipe();

    IRecipeSlotsView getRecipeSlots();

    Player getPlayer();

    boolean isMaxTransfer();

    void completeRecipeTransfer(RecipeTransferResult result);
}
