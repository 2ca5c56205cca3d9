package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

/**
 * Menu for {@link DeliveryPortBlockEntity}: its 27-slot buffer over the player inventory. The
 * port's name is changed through {@link #rename} (RenameAndroidPayload), and both the menu and
 * the rename follow the linked console's permit at the moment they are used.
 */
public class DeliveryPortMenu extends WorkLinkedMenu {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 184;
    public static final int BUFFER_X = 8;
    /** Three rows of 18, centred between the header and the groove. */
    public static final int BUFFER_Y = 18 + (GuiFrame.grooveY(HEIGHT) - 18 - 3 * 18) / 2 + 1;
    public static final int INV_X = GuiFrame.inventoryX(WIDTH);
    public static final int INV_Y = GuiFrame.inventoryY(HEIGHT);
    public static final int HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);

    public DeliveryPortMenu(int id, Inventory inv, BlockPos pos, Container contents) {
        super(SinguloMenus.ANDROID_DELIVERY_PORT.get(), id, pos, DeliveryPortBlockEntity.SLOTS,
                DeliveryPortBlockEntity.class);
        // Menu slots 0..26 are the buffer; the player inventory follows from 27, which
        // quickMoveStack relies on.
        for (int i = 0; i < DeliveryPortBlockEntity.SLOTS; i++) {
            addSlot(new Slot(contents, i, BUFFER_X + i % 9 * 18, BUFFER_Y + i / 9 * 18));
        }
        addPlayerSlots(inv, INV_X, INV_Y, HOTBAR_Y);
    }

    /** Only the position is sent; the buffer fills in through menu sync. */
    public static DeliveryPortMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new DeliveryPortMenu(id, inv, buf.readBlockPos(), new SimpleContainer(DeliveryPortBlockEntity.SLOTS));
    }

    /** Renames the port, if the player may still operate it. */
    public void rename(Player player, String name) {
        if (player.level().getBlockEntity(pos()) instanceof DeliveryPortBlockEntity port && port.mayOperate(player)) {
            port.setName(name);
        }
    }
}
