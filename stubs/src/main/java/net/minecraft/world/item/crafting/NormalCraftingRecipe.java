// Stand-in for Minecraft's NormalCraftingRecipe; the real class ships with the game.
package net.minecraft.world.item.crafting;

import org.jspecify.annotations.Nullable;

/** A crafting recipe with the usual notification, book category and group. */
public abstract class NormalCraftingRecipe implements CraftingRecipe {
    protected final Recipe.CommonInfo commonInfo;
    protected final CraftingRecipe.CraftingBookInfo bookInfo;
    private @Nullable PlacementInfo placementInfo;

    protected NormalCraftingRecipe(Recipe.CommonInfo commonInfo, CraftingRecipe.CraftingBookInfo bookInfo) {
        this.commonInfo = commonInfo;
        this.bookInfo = bookInfo;
    }

    @Override
    public boolean showNotification() {
        return commonInfo.showNotification();
    }

    @Override
    public String group() {
        return bookInfo.group();
    }

    @Override
    public CraftingBookCategory category() {
        return bookInfo.category();
    }

    @Override
    public PlacementInfo placementInfo() {
        if (placementInfo == null) placementInfo = createPlacementInfo();
        return placementInfo;
    }

    protected abstract PlacementInfo createPlacementInfo();

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // This stub always uses the misc tab, whatever the book category, while the game picks the
        // crafting tab from the category.
        return RecipeBookCategory.CRAFTING_MISC;
    }
}
