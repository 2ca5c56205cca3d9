/*
 * Builds the container screen for a supply port: a two-column grid of list cells backed by the
 * port's entry container, then the player's 27 main-inventory and 9 hotbar slots, plus synced
 * integers holding per-entry ranks and modes. List cells act as filters: clicks and shift-clicks
 * write one-item copies into them or clear them, and the player's own stacks are never moved. Rank
 * and mode changes arrive as menu button ids, which are decoded into an entry and an action. That
 * action is applied to the block entity at the menu's position after the same permission check
 * that keeps the menu open.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu for {@link SupplyPortBlockEntity}. Container slots show item-list
 * entries; changes to them arrive through {@link #clicked}. Rank/mode changes
 * use menu buttons. */
public class SupplyPortMenu extends AbstractContainerMenu {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 206;
    public static final int ENTRY_X = 8;
    public static final int ENTRY_Y = 24;
    public static final int COLUMN_W = 80;
    public static final int ROW_H = 20;
    /**
     * Inventory and hotbar origins are derived from the shared frame layout for this panel size.
     */
    public static final int INV_X = GuiFrame.inventoryX(WIDTH);
    public static final int INV_Y = GuiFrame.inventoryY(HEIGHT);
    public static final int HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);
    /**
     * Action offsets within each entry's block of three button ids; clickMenuButton decodes them.
     */
    public static final int RANK_DOWN = 0;
    public static final int RANK_UP = 1;
    public static final int MODE = 2;

    private final BlockPos pos;
    private final Container entries;
    /**
     * Ranks occupy indices 0 to ENTRIES-1 and modes follow at ENTRIES+i; the client instance holds
     * 16 values filled by data-slot sync.
     */
    private final ContainerData data;

    public SupplyPortMenu(int id, Inventory inv, BlockPos pos, Container entries,
            ContainerData data) {
        super(SinguloMenus.ANDROID_SUPPLY_PORT.get(), id);
        this.pos = pos;
        this.entries = entries;
        this.data = data;

        // Click-only list cells; items can be neither placed nor taken.
        for (int i = 0; i < SupplyPortBlockEntity.ENTRIES; i++) {
            addSlot(new Slot(entries, i, entryX(i), entryY(i)) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }
            });
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory uses container indices 9 to 35, so row 1, column 2 maps to 2 + 1
                // * 9 + 9 = 20; the hotbar loop below adds indices 0 to 8.
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18,
                        INV_Y + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, INV_X + col * 18, HOTBAR_Y));
        }

        // Registering the data slots lets the server's ranks and modes be broadcast to the copy
        // created in client().
        addDataSlots(data);
    }

    public static SupplyPortMenu client(int id, Inventory inv,
            RegistryFriendlyByteBuf buf) {
        // The client reads only the position from the buffer; entries and data start empty and are
        // filled by menu sync.
        return new SupplyPortMenu(id, inv, buf.readBlockPos(),
                new SimpleContainer(SupplyPortBlockEntity.ENTRIES),
                new SimpleContainerData(16));
    }

    /**
     * Lays entries out in two columns: index 3 gives x = 8 + 1 * 80 = 88, and entryY gives y = 24
     * + 1 * 20 = 44.
     */
    public static int entryX(int i) {
        return ENTRY_X + i % 2 * COLUMN_W;
    }

    public static int entryY(int i) {
        return ENTRY_Y + i / 2 * ROW_H;
    }

    public BlockPos pos() {
        return pos;
    }

    public ItemStack entry(int i) {
        return entries.getItem(i);
    }

    public int rank(int i) {
        return data.get(i);
    }

    public int mode(int i) {
        return data.get(SupplyPortBlockEntity.ENTRIES + i);
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId >= 0 && slotId < SupplyPortBlockEntity.ENTRIES) {
            // Handling the cell here bypasses the slot's placement rules: the cell gets a
            // one-count copy of the carried stack, or is cleared when the hand is empty, and the
            // carried stack itself is left untouched.
            if (input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE) {
                ItemStack held = getCarried();
                entries.setItem(slotId,
                        held.isEmpty() ? ItemStack.EMPTY : held.copyWithCount(1));
            }
            // Other inputs, such as dragging, are ignored on list cells.
            return;
        }
        super.clicked(slotId, button, input, player);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Keeps double-click gathering from pulling the filter copies out of list cells.
        return slot.container != entries && super.canTakeItemForPickAll(stack, slot);
    }

    /** Three controls per entry: rank -/+ and mode. */
    public boolean clickMenuButton(Player player, int id) {
        // Ids 0 to 23 cover eight entries of three controls each; the port must still exist at the
        // position and allow this player.
        if (id < 0 || id >= 24
                || !(player.level().getBlockEntity(pos) instanceof SupplyPortBlockEntity port)
                || !port.mayOperate(player))
            return false;

        // Example: id 7 selects entry 7 / 3 = 2 with action 7 % 3 = 1, RANK_UP; a remainder of 2
        // cycles the mode.
        int slot = id / 3;

        switch (id % 3) {
            case RANK_DOWN -> port.shiftRank(slot, -1);
            case RANK_UP -> port.shiftRank(slot, 1);
            default -> port.cycleMode(slot);
        }

        return true;
    }

    /**
     * Shift-clicking a filter cell clears it; shift-clicking inventory adds the
     * stack as a filter when an empty cell exists and duplicates do not exist.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        int entriesCount = SupplyPortBlockEntity.ENTRIES;

        // Every path returns EMPTY, so no stack is ever moved and the clicked inventory slot keeps
        // its items.
        if (index < 0 || index >= slots.size())
            return ItemStack.EMPTY;

        if (index < entriesCount) {
            entries.setItem(index, ItemStack.EMPTY);
            return ItemStack.EMPTY;
        }

        ItemStack source = slots.get(index).getItem();

        if (source.isEmpty())
            return ItemStack.EMPTY;

        for (int i = 0; i < entriesCount; i++) {
            // isSameItem compares item types only, so a stack that differs just in components
            // still counts as a duplicate and is rejected.
            if (ItemStack.isSameItem(entries.getItem(i), source)) {
                return ItemStack.EMPTY;
            }
        }

        // Fills only the first empty cell; when every cell is taken the shift-click does nothing.
        for (int i = 0; i < entriesCount; i++) {
            if (entries.getItem(i).isEmpty()) {
                entries.setItem(i, source.copyWithCount(1));
                break;
            }
        }

        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the player leaves reach, the port is gone, or its permission check
        // fails.
        return Blueprints.withinMenuReach(player, pos)
                && player.level().getBlockEntity(pos) instanceof SupplyPortBlockEntity port
                && port.mayOperate(player);
    }
}
