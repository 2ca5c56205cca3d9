// Stand-in for JEI's RecipeType; the real class ships with JEI.
package mezz.jei.api.recipe;

import net.minecraft.resources.Identifier;

/** Names a JEI recipe category and the class of its recipes. */
public record RecipeType<T>(Identifier getUid, Class<? extends T> getRecipeClass) {
    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(Identifier.fromNamespaceAndPath(namespace, path), recipeClass);
    }
}
