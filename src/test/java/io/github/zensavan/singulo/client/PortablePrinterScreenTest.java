/*
 * Opens the portable printer's screen on a loaded printer and checks that clicking Print starts a
 * print. A printer stack is given a memory, two kits and full energy, then put in the main hand,
 * and its menu is opened on the server player. The client screen is rendered once before the
 * click. The result is read back on the server side: the printer is no longer in the player's main
 * hand.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidKind;
import io.github.zensavan.singulo.android.PortableAndroidPrinterItem;
import io.github.zensavan.singulo.android.PortablePrinterMenu;
import io.github.zensavan.singulo.registry.SinguloItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class PortablePrinterScreenTest {
    /** The Print button sends the menu's print button: the loaded printer leaves the hand to print. */
    @Test
    void printButtonStartsThePrint() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos at = new BlockPos(9100, 1, 4400);
        // Lays a 7 x 7 stone floor one block below the spot the player is moved to, so the player
        // stands on solid ground.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) level.setBlockAndUpdate(at.offset(x, -1, z), Blocks.STONE.defaultBlockState());
        }
        // Moves the player to the centre of the block above the floor's middle.
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        ItemStack printer = new ItemStack(SinguloItems.PORTABLE_ANDROID_PRINTER.get());
        // Copies the stored contents into an ArrayList so single slots can be replaced; the
        // changed list is written back with setContents further down.
        List<ItemStack> contents = new ArrayList<>(PortableAndroidPrinterItem.contents(printer));
        // Fills the memory and kit slots given by slot(0, ...) with a BLADE memory and a stack of
        // two android kits.
        contents.set(PortableAndroidPrinterItem.slot(0, PortableAndroidPrinterItem.SLOT_MEMORY),
                new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(AndroidKind.BLADE.memoryId()))));
        contents.set(PortableAndroidPrinterItem.slot(0, PortableAndroidPrinterItem.SLOT_KIT),
                new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("android_kit")), 2));
        PortableAndroidPrinterItem.setContents(printer, contents);
        // Passing false to receiveEnergy makes it store the energy rather than simulate, so the
        // printer starts with CAPACITY energy.
        PortableAndroidPrinterItem.energy(printer).receiveEnergy(PortableAndroidPrinterItem.CAPACITY, false);
        player.setItemInHand(InteractionHand.MAIN_HAND, printer);
        // The menu is opened from the hand that holds the printer; the check below then finds the
        // printer gone from that hand.
        PortableAndroidPrinterItem.openMenu(player, InteractionHand.MAIN_HAND);

        // Confirms the server opened a PortablePrinterMenu before asking the client side for its
        // screen.
        PortablePrinterMenu menu = assertInstanceOf(PortablePrinterMenu.class, player.containerMenu);
        Screen screen = assertInstanceOf(PortablePrinterScreen.class, ClientScreens.open(player));
        ClientScreens.frame(screen);
        // The 176-wide window is centred; Print sits at (126, 24) in it.
        int left = (ClientScreens.WIDTH - 176) / 2;
        // The window's height comes from PortablePrinterMenu.height and the menu's units() count,
        // so top follows the menu's size.
        int top = (ClientScreens.HEIGHT - PortablePrinterMenu.height(menu.units())) / 2;
        // Clicks at (128, 26) inside the window, two pixels past the Print button's corner at
        // (126, 24), using button 0.
        screen.mouseClicked(new MouseButtonEvent(left + 128, top + 26, 0), false);
        assertTrue(player.getMainHandItem().isEmpty(), "the printer leaves the hand while it prints");
    }
}
