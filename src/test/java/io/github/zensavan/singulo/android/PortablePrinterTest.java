/*
 * Tests the portable printer item from its menu through to its return. Group 0 of the printer gets
 * a memory core, two kits and full energy, and the printer goes into the player's main hand. The
 * test then opens the menu and presses print, and the item must leave the hand. After DONE plus
 * ten ticks, one guard must stand near the player, and the printer must be back in the inventory
 * with one kit and no energy.
 */
package io.github.zensavan.singulo.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The portable printer, started from its menu, sets down a printer that prints a guard and comes back. */
class PortablePrinterTest {
    @Test
    void printButtonDeploysAPrinterThatPrintsAGuard() {
        ServerLevel level = Androids.level();
        BlockPos at = Androids.floor(level).above();
        ServerPlayer player = Androids.player(level, "printer-user", at);
        ItemStack printer = new ItemStack(SinguloItems.PORTABLE_ANDROID_PRINTER.get());
        // The stored slot list is copied into an ArrayList so its entries can be set before
        // writing them back with setContents.
        List<ItemStack> contents = new ArrayList<>(PortableAndroidPrinterItem.contents(printer));
        // slot(0, role) turns a slot role within group 0 into an index in the flat contents list.
        contents.set(PortableAndroidPrinterItem.slot(0, PortableAndroidPrinterItem.SLOT_MEMORY),
                new ItemStack(Androids.item(AndroidKind.BLADE.memoryId())));
        contents.set(PortableAndroidPrinterItem.slot(0, PortableAndroidPrinterItem.SLOT_KIT), new ItemStack(Androids.item("android_kit"), 2));
        PortableAndroidPrinterItem.setContents(printer, contents);
        // Receiving CAPACITY fills the empty printer. The final check of 0 energy means one print
        // is expected to spend all of it.
        PortableAndroidPrinterItem.energy(printer).receiveEnergy(PortableAndroidPrinterItem.CAPACITY, false);
        player.setItemInHand(InteractionHand.MAIN_HAND, printer);

        PortableAndroidPrinterItem.openMenu(player, InteractionHand.MAIN_HAND);
        PortablePrinterMenu menu = assertInstanceOf(PortablePrinterMenu.class, player.containerMenu);
        assertTrue(menu.clickMenuButton(player, PortablePrinterMenu.BUTTON_PRINT));
        assertTrue(player.getMainHandItem().isEmpty(), "the printer leaves the hand while it prints");

        // Ten ticks past DONE give the printer room to finish and hand itself back.
        Androids.tick(level, PortablePrinterEntity.DONE + 10);

        List<RuinAndroid> printed = Androids.near(level, at);
        assertEquals(1, printed.size());
        RuinAndroid guard = printed.get(0);
        assertTrue(guard instanceof BladeAndroid && guard.isGuard() && guard.orphan());
        // The printer is searched for in the main inventory rather than the hand, and its absence
        // fails the test with a message instead of a bare NoSuchElementException.
        ItemStack back = player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> stack.getItem() instanceof PortableAndroidPrinterItem).findFirst()
                .orElseThrow(() -> new AssertionError("the printer did not come back to its owner"));
        // Two kits went in, so one left means the print used exactly one.
        assertEquals(1, PortableAndroidPrinterItem.kits(back, 0));
        assertEquals(0, PortableAndroidPrinterItem.energy(back).getEnergyStored());
        guard.discard();
    }
}
