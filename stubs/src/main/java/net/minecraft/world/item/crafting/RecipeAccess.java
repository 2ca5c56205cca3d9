// Stand-in for Minecraft's RecipeAccess; the real interface ships with the game.
package net.minecraft.world.item.crafting;

/** What a level offers of its recipes. */
public interface RecipeAccess {
}
