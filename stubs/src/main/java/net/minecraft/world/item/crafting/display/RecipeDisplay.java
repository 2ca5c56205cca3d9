// Stand-in for Minecraft's RecipeDisplay; the real interface ships with the game.
package net.minecraft.world.item.crafting.display;

import java.util.List;

/** How a recipe is shown in the recipe book: its slots and result. */
public interface RecipeDisplay {
    SlotDisplay result();

    /** A crafting-grid recipe's display. */
    record Crafting(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {
    }
}
