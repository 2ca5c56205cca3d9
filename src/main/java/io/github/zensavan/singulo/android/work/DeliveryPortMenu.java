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
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for {@link DeliveryPortBlockEntity}: its 27-slot buffer over the player inventory. The
 * port's name is changed through {@link #rename} (RenameAndroidPayload), and both the menu and
 * the rename follow the linked console's permit at the moment they are used.
 */
public class DeliveryPortMenu extends AbstractContainerMenu {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 184;
    public static final int BUFFER_X = 8;
    /** Three rows of 18, centred between the header and the groove. */
    public static final int BUFFER_Y = 18 + (GuiFrame.grooveY(HEIGHT) - 18 - 3 * 18) / 2 + 1;
    public static final int INV_X = GuiFrame.inventoryX(WIDTH);
    public static final int INV_Y = GuiFrame.inventoryY(HEIGHT);
    public static final int HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);

    private final BlockPos pos;

    public DeliveryPortMenu(int id, Inventory inv, BlockPos pos, Container contents) {
        super(SinguloMenus.ANDROID_DELIVERY_PORT.get(), id);
        this.pos = pos;
        // Menu slots 0..26 are the buffer; the player inventory follows from 27, which
        // quickMoveStack relies on.
        for (int i = 0; i < DeliveryPortBlockEntity.SLOTS; i++) {
            addSlot(new Slot(contents, i, BUFFER_X + i % 9 * 18, BUFFER_Y + i / 9 * 18));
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

    /** Only the position is sent; the buffer fills in through menu sync. */
    public static DeliveryPortMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new DeliveryPortMenu(id, inv, buf.readBlockPos(), new SimpleContainer(DeliveryPortBlockEntity.SLOTS));
    }

    public BlockPos pos() {
        return pos;
    }

    /** Renames the port, if the player may still operate it. */
    public void rename(Player player, String name) {
        if (player.level().getBlockEntity(pos) instanceof DeliveryPortBlockEntity port && port.mayOperate(player)) {
            port.setName(name);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int playerStart = DeliveryPortBlockEntity.SLOTS;
        // Buffer to the player (hotbar end first), player into the buffer.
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
                && player.level().getBlockEntity(pos) instanceof DeliveryPortBlockEntity port
                && port.mayOperate(player);
    }
}
