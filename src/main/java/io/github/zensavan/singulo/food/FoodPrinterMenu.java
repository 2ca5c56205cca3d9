/*
 * Container menu for the food printer. The constructor lays out three paste slots, three cartridge
 * slots, a take-only output slot and the 36 player slots over one item handler, then registers the
 * synced data. On the server it gets the block entity's handler and data; on the client, client
 * builds a local handler with the same limits and a zeroed data array that syncing fills. Button
 * clicks and validity checks look the block entity up again at pos each time, and shift-clicks
 * route stacks between the machine slots and the player inventory.
 */
package io.github.zensavan.singulo.food;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Food printer menu.
 *
 * <p>Slot order:
 * <ol>
 *   <li>{@code [0..2]} - paste slots, one per paste kind.</li>
 *   <li>{@code [3..5]} - cartridge slots.</li>
 *   <li>{@code [6]} - output, take-only.</li>
 *   <li>{@code [7..42]} - player inventory + hotbar.</li>
 * </ol>
 */
public class FoodPrinterMenu extends AbstractContainerMenu {
    public static final int WIDTH = 212;
    public static final int HEIGHT = 184;

    // ---- layout -------------------
    public static final int ENERGY_X = 8;
    public static final int ENERGY_Y = 22;
    public static final int ENERGY_W = 8;
    public static final int ENERGY_H = 60;

    /**
     * Machine slot rows step by 18, the slot pitch, so the three rows sit at y 24, 42 and 60.
     */
    public static final int ROW_Y = 24;
    public static final int ROW_STEP = 18;
    /** Paste slot column. */
    public static final int INGREDIENT_X = 30;
    public static final int FLOW_X = 53;
    /** Cartridge slot column. */
    public static final int CART_X = 64;
    public static final int PASTE_X = 83;
    public static final int PASTE_W = 4;

    public static final int BED_X = 100;
    public static final int BED_Y = 23;
    public static final int BED_W = 36;
    public static final int BED_H = 54;

    /** Output slot. */
    public static final int OUT_X = 174;
    public static final int OUT_Y = 51;

    /** Recipe selector position. */
    public static final int SELECT_X = 174;
    public static final int SELECT_Y = 26;

    /** Button id for automatic recipe selection. */
    public static final int BUTTON_AUTO = 100;
    /** Button id that toggles power. */
    public static final int BUTTON_POWER = 101;

    public static final int INV_X = GuiFrame.inventoryX(WIDTH);
    public static final int INV_Y = GuiFrame.inventoryY(HEIGHT);
    public static final int HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);

    private final BlockPos pos;
    private final ContainerData data;

    public FoodPrinterMenu(int containerId, Inventory inv, BlockPos pos, IItemHandler items,
                           ContainerData data) {
        super(SinguloMenus.FOOD_PRINTER.get(), containerId);
        this.pos = pos;
        this.data = data;

        // Paste slots.
        for (int i = 0; i < 3; i++) {
            // Handler index INGREDIENT + i pairs with row i, so paste kind i sits at row i;
            // quickMoveStack depends on that kind-to-slot mapping.
            addSlot(new SlotItemHandler(items, FoodPrinterBlockEntity.INGREDIENT + i,
                    INGREDIENT_X, ROW_Y + i * ROW_STEP));
        }
        // Cartridge slots; capacity and admission come from the handler.
        for (int i = 0; i < 3; i++) {
            addSlot(new SlotItemHandler(items, FoodPrinterBlockEntity.CARTRIDGE + i, CART_X, ROW_Y + i * ROW_STEP));
        }
        // mayPlace returning false keeps players from inserting into the output, so this slot only
        // allows taking items out.
        addSlot(new SlotItemHandler(items, FoodPrinterBlockEntity.OUTPUT, OUT_X, OUT_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });

        // Main inventory indices start at 9 because 0 to 8 are the hotbar; for example row 1, col
        // 2 maps to 2 + 9 + 9 = 20.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, INV_X + col * 18, HOTBAR_Y));

        addDataSlots(data);
    }

    /** Client-side factory. */
    public static FoodPrinterMenu client(int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Local handler mirrors the server rules so slot display and client prediction agree:
        // cartridge slots hold one item, the others 64, and admission uses the same accepts check.
        var items = new ItemStackHandler(FoodPrinterBlockEntity.SLOTS) {
            @Override public int getSlotLimit(int slot) {
                return FoodPrinterBlockEntity.isCartridge(slot) ? 1 : 64;
            }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                return FoodPrinterBlockEntity.accepts(slot, stack);
            }
        };
        // The block position must come first in the buffer, written by the server when it opens
        // the menu; the data array starts zeroed and is filled by data slot syncing.
        return new FoodPrinterMenu(containerId, inv, buf.readBlockPos(), items, new SimpleContainerData(FoodPrinterBlockEntity.DATA));
    }

    public BlockPos pos() {
        return pos;
    }

    public int value(int i) {
        return data.get(i);
    }

    /** The item in the given cartridge slot; {@link ItemStack#EMPTY} where absent. */
    public ItemStack cartridge(int stage) {
        return getSlot(FoodPrinterBlockEntity.CARTRIDGE + stage).getItem();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Looks the block entity up fresh, so a removed or replaced block yields false instead of
        // acting on an old object.
        if (!(player.level().getBlockEntity(pos) instanceof FoodPrinterBlockEntity be)) return false;
        // Any other id that is a valid recipe ordinal selects that recipe, e.g. id 2 selects
        // SPIRAL_PASTA, and BUTTON_AUTO maps to AUTO; other ids return false. Ids 100 and 101 lie
        // beyond the five ordinals, so they never collide with a recipe.
        if (id == BUTTON_POWER) be.togglePower();
        else if (id == BUTTON_AUTO || PrintedFood.byIndex(id) != null) be.select(id == BUTTON_AUTO ? FoodPrinterBlockEntity.AUTO : id);
        else return false;
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Indices below SLOTS count as machine slots; this relies on SLOTS matching the seven
        // machine slots added in the constructor.
        int playerStart = FoodPrinterBlockEntity.SLOTS;
        if (index < playerStart) {
            // Machine to player: passing true fills from the end, so the hotbar is tried before
            // the main inventory.
            if (!moveItemStackTo(stack, playerStart, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            // Paste goes into the slot of its kind; anything else into the first free cartridge slot that accepts it.
            int kind = FoodPaste.kindOf(stack);
            // kindOf gives a non-negative kind for paste, which targets only that kind's slot; if
            // that slot cannot take the stack, moved stays false.
            if (kind >= 0) {
                moved = moveItemStackTo(stack, FoodPrinterBlockEntity.INGREDIENT + kind, FoodPrinterBlockEntity.INGREDIENT + kind + 1, false);
            } else {
                for (int stage = 0; stage < 3 && !moved; stage++) {
                    int cart = FoodPrinterBlockEntity.CARTRIDGE + stage;
                    if (!slots.get(cart).hasItem() && FoodPrinterBlockEntity.accepts(cart, stack))
                        moved = moveItemStackTo(stack, cart, cart + 1, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        // moveItemStackTo shrinks stack in place; an emptied source is cleared, otherwise the slot
        // is marked changed, and the copy taken before the move is returned.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.level().getBlockEntity(pos) instanceof FoodPrinterBlockEntity be && be.stillValid(player);
    }
}
