/*
 * Holds the recipe map last received from the server. receive replaces it wholesale, clear resets
 * it to empty, and readers always get whichever map is current.
 */
package io.github.zensavan.singulo.recipe;

import java.util.Objects;

import net.minecraft.world.item.crafting.RecipeMap;

/** サーバーから同期されたレシピのクライアント側スナップショット。 */
public final class SyncedRecipes {

    /** 書き込みと読み取りのスレッドが違っても最新が見えるよう volatile。 */
    private static volatile RecipeMap recipes = RecipeMap.EMPTY;

    private SyncedRecipes() {
    }

    public static RecipeMap recipes() {
        return recipes;
    }

    /** 受信したレシピで丸ごと差し替える（null は不可）。 */
    public static void receive(RecipeMap synced) {
        // A null map throws NullPointerException here and leaves the current map in place.
        recipes = Objects.requireNonNull(synced);
    }

    /** 空に戻す。 */
    public static void clear() {
        recipes = RecipeMap.EMPTY;
    }
}
