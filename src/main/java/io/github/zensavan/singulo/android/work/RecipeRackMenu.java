package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu for {@link RecipeRackBlockEntity}: its 6×9 card grid, a location card at the head of each
 * row and recipe cards after it, over the player inventory. The rack's handler decides which card
 * fits where; the menu follows the linked console's permit on every check.
 */
public class RecipeRackMenu extends AbstractContainerMenu {
    public static final int WIDTH = 212;
    public static final int HEIGHT = 230;
    /** Column 0 (location cards); an arrow in the screen leads from it to the recipe columns. */
    public static final int LOCATION_X = 21;
    public static final int RECIPES_X = 47;
    public static final int GRID_Y = 22;
    public static final int INV_X = GuiFrame.inventoryX(WIDTH);
    public static final int INV_Y = GuiFrame.inventoryY(HEIGHT);
    public static final int HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);

    private final BlockPos pos;

    public RecipeRackMenu(int id, Inventory inv, BlockPos pos, ItemStackHandler cards) {
        super(SinguloMenus.ANDROID_RECIPE_RACK.get(), id);
        this.pos = pos;
        // Menu slots 0..53 are the rack slots in the same order; the player inventory follows.
        for (int i = 0; i < RecipeRackBlockEntity.SLOTS; i++) {
            int row = i / RecipeRackBlockEntity.COLS;
            int col = i % RecipeRackBlockEntity.COLS;
            int x = col == 0 ? LOCATION_X : RECIPES_X + (col - 1) * 18;
            addSlot(new SlotItemHandler(cards, i, x, GRID_Y + row * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, INV_X + col * 18, HOTBAR_Y));
        }
    }

    /** Only the position is sent; the cards fill in through menu sync. */
    public static RecipeRackMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new RecipeRackMenu(id, inv, buf.readBlockPos(), new ItemStackHandler(RecipeRackBlockEntity.SLOTS));
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int playerStart = RecipeRackBlockEntity.SLOTS;
        // Rack to the player; a card from the player goes to the first grid cell that takes it.
        if (index < playerStart) {
            if (!moveItemStackTo(stack, playerStart, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, playerStart, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    /** Checked on every use, so a player taken off the console's permit loses the menu at once. */
    @Override
    public boolean stillValid(Player player) {
        return Blueprints.withinMenuReach(player, pos)
                && player.level().getBlockEntity(pos) instanceof RecipeRackBlockEntity rack
                && rack.mayOperate(player);
    }
}
