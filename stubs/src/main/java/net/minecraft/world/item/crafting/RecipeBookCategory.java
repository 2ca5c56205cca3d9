// Stand-in for Minecraft's RecipeBookCategory; the real class ships with the game.
package net.minecraft.world.item.crafting;

/** A recipe-book tab. */
public final class RecipeBookCategory {
    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory();
}
