/*
 * Lays out the dye station's screen with slots 0-4 for the ink inputs, 5 for the target, 6-32 for
 * the main inventory and 33-41 for the hotbar. It also registers eight synced data values: five
 * ink counts and three colour bytes. On the server the menu wraps the block entity's container and
 * data. client() builds the client copy from only the block position in the open buffer. Button
 * ids are resolved against the block entity at that position, and quickMoveStack routes
 * shift-clicked stacks by the same accepts rules.
 */
package io.github.zensavan.singulo.dye;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class RgbDyeStationMenu extends AbstractContainerMenu {
    public static final int WIDTH = 212;
    public static final int HEIGHT = 194;

    // Colour wheel + value slider.
    public static final int WHEEL_X = 10;
    public static final int WHEEL_Y = 22;
    public static final int WHEEL_SIZE = 64;
    public static final int SLIDER_X = 80;
    public static final int SLIDER_W = 8;

    // Apply column: target slot, apply button, swatch, hex readout.
    public static final int TARGET_X = 102;
    public static final int TARGET_Y = 24;
    public static final int APPLY_X = 124;
    public static final int APPLY_Y = 24;
    public static final int APPLY_W = 42;
    public static final int APPLY_H = 16;
    public static final int SWATCH_X = 172;
    public static final int SWATCH_Y = 24;
    public static final int SWATCH_SIZE = 16;
    public static final int HEX_X = 124;
    public static final int HEX_Y = 44;
    public static final int HEX_W = 64;
    public static final int HEX_H = 12;

    // The five ink input slots live on the right (100..180, y 60).
    public static final int DYE_X = 100;
    public static final int DYE_Y = 60;
    public static final int DYE_STEP = 20;

    public static final int INV_X = GuiFrame.inventoryX(WIDTH);
    public static final int INV_Y = GuiFrame.inventoryY(HEIGHT);
    public static final int HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);

    public static final int APPLY = 0;
    public static final int SET_COLOR = 1 << 24;

    private final BlockPos pos;
    private final ContainerData data;

    public RgbDyeStationMenu(int id, Inventory inv, BlockPos pos, Container items, ContainerData data) {
        super(SinguloMenus.RGB_DYE_STATION.get(), id);
        this.pos = pos;
        this.data = data;
        for (int i = 0; i < RgbDyeStationBlockEntity.INKS; i++) {
            final int slot = i;
            addSlot(new Slot(items, i, DYE_X + i * DYE_STEP, DYE_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return RgbDyeStationBlockEntity.accepts(slot, stack);
                }
            });
        }
        // The one-item limit means each apply dyes exactly one item, and moveItemStackTo obeys the
        // same limit on shift-clicks.
        addSlot(new Slot(items, RgbDyeStationBlockEntity.TARGET, TARGET_X, TARGET_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return RgbDyeStationBlockEntity.accepts(RgbDyeStationBlockEntity.TARGET, stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9-35 are the three main rows; the hotbar indices 0-8
                // come after, as menu slots 33-41.
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, INV_X + col * 18, HOTBAR_Y));
        }
        // Registers the eight ContainerData values so ink counts and selector bytes are sent to
        // the client's menu.
        addDataSlots(data);
    }

    /**
     * The buffer holds only the position written by openMenu. The fresh, empty container and
     * eight-value data are filled by the menu's slot and data sync.
     */
    public static RgbDyeStationMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new RgbDyeStationMenu(id, inv, buf.readBlockPos(),
            new SimpleContainer(RgbDyeStationBlockEntity.SLOTS),
            new SimpleContainerData(RgbDyeStationBlockEntity.INKS + 3));
    }

    public BlockPos pos() {
        return pos;
    }

    public int ink(int channel) {
        return data.get(channel);
    }

    public int color() {
        int base = RgbDyeStationBlockEntity.INKS;
        // Rebuilds the packed colour from data values 5-7, so 224, 96 and 126 give 0xE0607E.
        return (data.get(base) & 0xff) << 16
            | (data.get(base + 1) & 0xff) << 8
            | data.get(base + 2) & 0xff;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // If the block entity is gone or is of another type, every button id is refused.
        if (!(player.level().getBlockEntity(pos) instanceof RgbDyeStationBlockEntity be)) {
            return false;
        }
        if (buttonId == APPLY) {
            return be.apply();
        }
        // SET_COLOR is bit 24 OR-ed with the RGB value, so pure black is sent as 0x1000000 and
        // never collides with APPLY (0). Id 0x1E0607E sets 0xE0607E.
        if ((buttonId & SET_COLOR) != 0) {
            be.setColor(buttonId & 0xffffff);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        int machine = RgbDyeStationBlockEntity.SLOTS;
        // Machine slots 0-5 move into the player slots, which are filled from the end, so the
        // hotbar comes first.
        if (index < machine) {
            if (!moveItemStackTo(stack, machine, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            boolean moved = false;
            // Each machine slot is tried in order, and the first one that accepts the stack and
            // takes part of it ends the loop. A red dye can only reach slot 0 and a dyeable item
            // slot 5. If nothing moves, EMPTY is returned.
            for (int target = 0; target < machine && !moved; target++) {
                if (RgbDyeStationBlockEntity.accepts(target, stack)) {
                    moved = moveItemStackTo(stack, target, target + 1, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        // An emptied source slot is cleared; a partial remainder is only marked changed so it
        // still syncs.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // Delegating to the block entity closes the menu once the block is broken or replaced, or
        // the player is more than 8 blocks away.
        return player.level().getBlockEntity(pos) instanceof RgbDyeStationBlockEntity be
            && be.stillValid(player);
    }
}
