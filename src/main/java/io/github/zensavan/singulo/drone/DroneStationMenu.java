/*
 * Lays out the drone station screen as a container menu: five station slots from the item handler,
 * then 27 main inventory slots and 9 hotbar slots, with the synced ints registered as data slots.
 * The server passes the station's real handler and values. client() rebuilds the menu from the
 * block position in the buffer, with an empty local handler sized by SLOTS and client ints sized
 * by COUNT. Button presses and stillValid both look up the block entity at pos and require
 * mayOperate for the player.
 */
package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * ドローンステーションGUIのメニュー。機構スロット5つ（メモリ・キット・生産・許可・フェーズ）と
 * プレイヤーインベントリを並べる。許可スロットはレールスロットに置く。
 */
public class DroneStationMenu extends AbstractContainerMenu {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 170;

    public static final int MEMORY_X = 8, MEMORY_Y = 24;
    public static final int KIT_X = 8, KIT_Y = 46;
    public static final int PRODUCTION_X = 30, PRODUCTION_Y = 24;
    public static final int PHASE_X = 30, PHASE_Y = 46;
    public static final int UNIT_X = 56, UNIT_Y = 22, UNIT_ROW = 16, UNIT_W = 98;
    public static final int ENERGY_X = 160, ENERGY_Y = 22, ENERGY_H = 46;
    /**
     * The permit slot sits on the rail beside the panel, and the inventory and hotbar origins are
     * derived from WIDTH and HEIGHT so they move with the panel size.
     */
    public static final int PERMIT_X = GuiFrame.railSlotX(WIDTH), PERMIT_Y = GuiFrame.railSlotY(1);
    public static final int INV_X = GuiFrame.inventoryX(WIDTH), INV_Y = GuiFrame.inventoryY(HEIGHT);
    public static final int HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);

    private final BlockPos pos;
    private final SyncedInts data;

    public DroneStationMenu(int id, Inventory inventory, BlockPos pos, IItemHandler items, SyncedInts data) {
        super(SinguloMenus.DRONE_STATION.get(), id);
        this.pos = pos;
        this.data = data;
        // Menu indices follow the addSlot order, not the handler constants: 0 memory, 1 kit, 2
        // production, 3 permit, 4 phase.
        addSlot(new SlotItemHandler(items, DroneStationBlockEntity.SLOT_MEMORY, MEMORY_X, MEMORY_Y));
        addSlot(new SlotItemHandler(items, DroneStationBlockEntity.SLOT_KIT, KIT_X, KIT_Y));
        addSlot(new SlotItemHandler(items, DroneStationBlockEntity.SLOT_PRODUCTION, PRODUCTION_X, PRODUCTION_Y));
        // 機構スロット（レール上）。
        addSlot(new SlotItemHandler(items, DroneStationBlockEntity.SLOT_PERMIT, PERMIT_X, PERMIT_Y));
        addSlot(new SlotItemHandler(items, DroneStationBlockEntity.SLOT_PHASE, PHASE_X, PHASE_Y));
        // Main inventory uses container indices 9 to 35 on an 18 pixel grid; row 1, column 2 maps
        // to index 20, drawn at INV_X + 36, INV_Y + 18.
        for (var row = 0; row < 3; row++)
            for (var col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        for (var col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, INV_X + col * 18, HOTBAR_Y));
        // On the client the synced values arrive through these data slots, and value() reads them
        // back.
        addDataSlots(data);
    }

    public static DroneStationMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return new DroneStationMenu(id, inventory, buf.readBlockPos(), new ItemStackHandler(DroneStationBlockEntity.SLOTS), SyncedInts.client(DroneStationBlockEntity.COUNT));
    }

    public BlockPos pos() { return pos; }

    public int value(int slot) { return data.getInt(slot); }

    @Override public boolean clickMenuButton(Player player, int id) {
        // Ids outside 0 to 12 are rejected before any world lookup, and accepted ids go unchanged
        // to press.
        if (id < 0 || id >= 13) return false;
        if (!(player.level().getBlockEntity(pos) instanceof DroneStationBlockEntity station)
                || !station.mayOperate(player)) return false;
        station.press(id);
        return true;
    }

    /** シフトクリック。機構スロットとプレイヤーを行き来させる。 */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        var slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        var stack = slot.getItem();
        var copy = stack.copy();
        // SLOTS must equal the five station slots added first, because it marks the boundary
        // between station and player indices.
        var machine = DroneStationBlockEntity.SLOTS;   // MEM / KIT / PROD / PERMIT / PHASE
        if (index < machine) {
            // Station items fill player slots from the end, so the hotbar is tried before the main
            // inventory. Player items go only into the station slots.
            if (!moveItemStackTo(stack, machine, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, machine, false)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack clears the slot through setByPlayer, while a partial move only marks
        // it changed. Returning the copy reports what the slot held before the move.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override public boolean stillValid(Player player) {
        return Blueprints.withinMenuReach(player, pos)
                && player.level().getBlockEntity(pos) instanceof DroneStationBlockEntity station
                && station.mayOperate(player);
    }
}
