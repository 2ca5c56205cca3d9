package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.recipe.SyncedRecipes;

import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;

/**
 * The recipes the server synced to this client.
 */
public final class ClientRecipes {

    private ClientRecipes() {
    }

    /** The currently received recipes. */
    public static RecipeMap recipes() {
        return SyncedRecipes.recipes();
    }

    /**
     * Hands the received map to SyncedRecipes, which recipes() then reads back.
     */
    static void receive(RecipesReceivedEvent event) {
        SyncedRecipes.receive(event.getRecipeMap());
    }

    /**
     * Drops the stored recipes held by SyncedRecipes.
     */
    static void clear() {
        SyncedRecipes.clear();
    }
}
