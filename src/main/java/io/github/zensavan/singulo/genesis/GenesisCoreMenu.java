/*
 * Server and client menu of a genesis core block: slot 0 shows the core's output, slot 1 displays
 * the chosen template, and slots 2 onward are the player's 27 main inventory slots followed by the
 * 9 hotbar slots. The output and template slots only take part while the core at the stored
 * position reports stage 5. Clicks on the template slot, shift-clicks from the inventory and the
 * feed button are passed to the core on the server only. The menu stays valid while the block
 * entity exists and the player is within 8 blocks of its centre.
 */
package io.github.zensavan.singulo.genesis;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class GenesisCoreMenu extends AbstractContainerMenu {
    public static final int BUTTON_FEED = 0, WIDTH = 248, HEIGHT = 206;
    public static final int CONTENT_X = 6, OUTPUT_X = 216, OUTPUT_Y = 50;
    public static final int TEMPLATE_SLOT = 1, TEMPLATE_X = 106, TEMPLATE_Y = 50;
    /**
     * Index of the first player inventory slot; every index below it belongs to the core.
     */
    static final int FIRST_INVENTORY = 2;
    public static final int INVENTORY_X = GuiFrame.inventoryX(WIDTH),
        INVENTORY_Y = GuiFrame.inventoryY(HEIGHT);

    private final BlockPos pos;

    public GenesisCoreMenu(int menuId, Inventory playerInv, BlockPos pos,
                           Container output, Container template) {
        super(SinguloMenus.GENESIS_CORE.get(), menuId);
        this.pos = pos;
        var player = playerInv.player;
        // Output and template slots stay hidden until the core is complete.
        addSlot(new Slot(output, 0, OUTPUT_X, OUTPUT_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean isActive() {
                return GenesisCoreMenu.this.complete(player);
            }
        });
        // Neither placement nor pickup is allowed, so the slot only reflects what the core holds;
        // clicked handles it instead.
        addSlot(new Slot(template, 0, TEMPLATE_X, TEMPLATE_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player player) { return false; }
            @Override public boolean isActive() {
                return GenesisCoreMenu.this.complete(player);
            }
        });
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInv, col + row * 9 + 9,
                    INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInv, col, INVENTORY_X + col * 18,
                INVENTORY_Y + 58));
    }

    public static GenesisCoreMenu client(int menuId, Inventory playerInv,
                                         RegistryFriendlyByteBuf buf) {
        // The block position is read from the buffer sent when the menu opened; the two containers
        // start empty and are filled by the server's slot updates.
        return new GenesisCoreMenu(menuId, playerInv, buf.readBlockPos(),
            new SimpleContainer(1), new SimpleContainer(1));
    }

    public BlockPos pos() { return pos; }

    public @Nullable GenesisCoreBlockEntity core(Player player) {
        return player.level().getBlockEntity(pos)
            instanceof GenesisCoreBlockEntity core ? core : null;
    }

    private boolean complete(Player player) {
        var core = core(player);
        // Stage 5 counts as complete; a missing block entity counts as incomplete.
        return core != null && core.stage() == 5;
    }

    @Override
    public void clicked(int slotId, int dragType, ContainerInput input,
                        Player player) {
        // The template slot never exchanges items: an empty cursor clears the template and a held
        // stack chooses it. Nothing happens on the client or before completion, and super is
        // skipped so vanilla slot handling never runs for this slot.
        if (slotId == TEMPLATE_SLOT) {
            if (player instanceof ServerPlayer serverPlayer
                && core(player) instanceof GenesisCoreBlockEntity core
                && complete(player)) {
                if (getCarried().isEmpty()) core.clearTemplate();
                else core.chooseTemplate(serverPlayer, getCarried());
            }
            return;
        }
        super.clicked(slotId, dragType, input, player);
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Only the feed button is handled; any other id, a client-side player or a missing core
        // returns false.
        if (buttonId != BUTTON_FEED
            || !(player instanceof ServerPlayer serverPlayer)
            || !(core(player) instanceof GenesisCoreBlockEntity core)) return false;
        core.toggleFeed(serverPlayer);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        var slot = this.slots.get(index);
        // Shift-clicking an inventory item chooses it as the template instead of moving it, and
        // EMPTY is returned to report that nothing moved.
        if (index >= FIRST_INVENTORY) {
            if (slot.hasItem() && player instanceof ServerPlayer serverPlayer
                && core(player) instanceof GenesisCoreBlockEntity core
                && complete(player)) core.chooseTemplate(serverPlayer, slot.getItem());
            return ItemStack.EMPTY;
        }
        if (index == 0 && slot.hasItem()) {
            var stack = slot.getItem();
            var copy = stack.copy();
            // Output goes into the inventory slots, filling from the last one backwards; if
            // nothing fits, EMPTY is returned and the output is left as it was.
            if (!moveItemStackTo(stack, FIRST_INVENTORY, this.slots.size(), true))
                return ItemStack.EMPTY;
            if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
            else slot.setChanged();
            slot.onTake(player, stack);
            // Returning the pre-move copy tells the caller what was moved.
            return copy;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 squared; comparing the squared distance from the block centre avoids a square
        // root.
        return core(player) != null && player.distanceToSqr(
            pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 64;
    }
}
