package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu for {@link RecipeRackBlockEntity}: its 6×9 card grid, a location card at the head of each
 * row and recipe cards after it, over the player inventory. The rack's handler decides which card
 * fits where; the menu follows the linked console's permit on every check.
 */
public class RecipeRackMenu extends WorkLinkedMenu {
    public static final int WIDTH = 212;
    public static final int HEIGHT = 230;
    /** Column 0 (location cards); an arrow in the screen leads from it to the recipe columns. */
    public static final int LOCATION_X = 21;
    public static final int RECIPES_X = 47;
    public static final int GRID_Y = 22;
    public static final int INV_X = GuiFrame.inventoryX(WIDTH);
    public static final int INV_Y = GuiFrame.inventoryY(HEIGHT);
    public static final int HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);

    public RecipeRackMenu(int id, Inventory inv, BlockPos pos, ItemStackHandler cards) {
        super(SinguloMenus.ANDROID_RECIPE_RACK.get(), id, pos, RecipeRackBlockEntity.SLOTS, RecipeRackBlockEntity.class);
        // Menu slots 0..53 are the rack slots in the same order; the player inventory follows.
        for (int i = 0; i < RecipeRackBlockEntity.SLOTS; i++) {
            int row = i / RecipeRackBlockEntity.COLS;
            int col = i % RecipeRackBlockEntity.COLS;
            int x = col == 0 ? LOCATION_X : RECIPES_X + (col - 1) * 18;
            addSlot(new SlotItemHandler(cards, i, x, GRID_Y + row * 18));
        }
        addPlayerSlots(inv, INV_X, INV_Y, HOTBAR_Y);
    }

    /** Only the position is sent; the cards fill in through menu sync. */
    public static RecipeRackMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new RecipeRackMenu(id, inv, buf.readBlockPos(), new ItemStackHandler(RecipeRackBlockEntity.SLOTS));
    }
}
