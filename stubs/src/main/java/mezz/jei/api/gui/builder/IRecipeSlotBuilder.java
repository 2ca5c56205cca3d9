// Stand-in for JEI's IRecipeSlotBuilder; the real interface ships with JEI.
package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

/** One slot being built: its name and the ingredients it cycles through. */
public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder setSlotName(String slotName);

    IRecipeSlotBuilder addItemStack(ItemStack itemStack);

    IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks);

    <I> IRecipeSlotBuilder addIngredient(IIngredientType<I> ingredientType, I ingredient);
}
