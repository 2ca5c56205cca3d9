// Stand-in for Minecraft's RecipeManager; the real class ships with the game.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The server's recipes: looked up by id, by type, or by type and input (the first loaded recipe
 * that matches). The loader fills it through {@link #replaceRecipes}.
 */
public class RecipeManager implements RecipeAccess {
    private RecipeMap recipes = RecipeMap.EMPTY;

    public RecipeMap recipeMap() {
        return recipes;
    }

    /** Replaces every recipe with the given ones. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        this.recipes = RecipeMap.create(recipes);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes.values();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.byKey(key));
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
            Level level) {
        return recipes.getRecipesFor(type, input, level).findFirst();
    }
}
