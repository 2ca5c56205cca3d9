/*
 * Tests that the delivery port's menu checks the linked console's permit at each use. A workshop
 * is built for the owner, and a permit listing both owner and friend goes into the console's slot
 * 0. With that permit, the friend's menu is valid and its rename works. After an owner-only permit
 * is swapped in, the same open menu becomes invalid and its rename has no effect.
 */
package io.github.zensavan.singulo.android.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.item.ShieldPermitItem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The delivery port's menu and rename follow the linked console's permit at every use. */
class DeliveryPortMenuTest {
    @Test
    void playerTakenOffThePermitLosesTheMenuAndTheRename() {
        ServerLevel level = Workshops.level();
        BlockPos origin = Workshops.origin();
        BlockPos portPos = origin.offset(Workshops.DELIVERY);
        ServerPlayer owner = Workshops.player(level, "port-owner", origin.offset(2, 1, 6));
        ServerPlayer friend = Workshops.player(level, "port-friend", portPos.south());
        WorkConsoleBlockEntity console = Workshops.build(level, origin, 0, owner);
        DeliveryPortBlockEntity port = (DeliveryPortBlockEntity) level.getBlockEntity(portPos);

        ItemStack both = new ItemStack(Workshops.item("shield_permit"));
        ShieldPermitItem.add(both, owner);
        ShieldPermitItem.add(both, friend);
        console.permit().setStackInSlot(0, both);
        DeliveryPortMenu menu = new DeliveryPortMenu(1, friend.getInventory(), portPos, new SimpleContainer(27));
        assertTrue(menu.stillValid(friend));
        // The name is stored trimmed, so "  Outbound  " becomes "Outbound".
        menu.rename(friend, "  Outbound  ");
        assertEquals("Outbound", port.name());

        ItemStack ownerOnly = new ItemStack(Workshops.item("shield_permit"));
        ShieldPermitItem.add(ownerOnly, owner);
        // Access must be revoked just by replacing the stack in the console, while the menu is
        // already open.
        console.permit().setStackInSlot(0, ownerOnly);
        assertFalse(menu.stillValid(friend));
        menu.rename(friend, "taken");
        // The refused rename leaves the earlier name unchanged.
        assertEquals("Outbound", port.name());
    }
}
