/*
 * Checks how the upgrade slots of a recipe machine change its buffer, its speed and its board.
 * Some tests set upgrade slots directly on the block entity; others click through a `MachineMenu`
 * opened for the first player on the test server. Machines apply an upgrade change on a later
 * tick, so tests tick once after each change before reading the buffer.
 */
package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The upgrades a recipe machine takes in its menu's upgrade slots. */
class MachineUpgradesTest {
    /** A capacity upgrade sets the buffer to its tier's capacity; taken out, energy is cut to the base buffer. */
    @Test
    void capacityUpgradeSetsTheBuffer() {
        ServerLevel level = Machines.level();
        MachineBlockEntity kiln = Machines.machine(level, Machines.spot(), MachineType.KILN);
        // The base capacity is read before any upgrade goes in.
        int base = kiln.energy().getMaxEnergyStored();
        kiln.upgrades().setStackInSlot(MachineBlockEntity.UPGRADE_CAPACITY, Machines.stack("capacity_upgrade_2", 1));
        // One tick lets the kiln apply the tier-2 capacity.
        Machines.tick(level, 1);
        assertEquals(CapacityUpgrades.capacity(2), kiln.energy().getMaxEnergyStored());
        // The buffer is filled to the tier-2 size, the upgrade is removed, and a tick follows. The
        // stored energy must then drop to the base capacity.
        kiln.energy().setEnergy(CapacityUpgrades.capacity(2));
        kiln.upgrades().setStackInSlot(MachineBlockEntity.UPGRADE_CAPACITY, ItemStack.EMPTY);
        Machines.tick(level, 1);
        assertEquals(base, kiln.energy().getEnergyStored());
    }

    /** Two tier-1 upgrades clicked onto a full tier-3 kiln's capacity slot are refused, and its energy stays. */
    @Test
    void refusedUpgradeClickKeepsTheEnergy() {
        ServerLevel level = Machines.level();
        ServerPlayer player = level.getServer().getPlayerList().getPlayers().get(0);
        MachineBlockEntity kiln = Machines.machine(level, Machines.spot(), MachineType.KILN);
        MachineMenu menu = new MachineMenu(0, player.getInventory(), kiln);
        kiln.upgrades().setStackInSlot(MachineBlockEntity.UPGRADE_CAPACITY, Machines.stack("capacity_upgrade_3", 1));
        Machines.tick(level, 1);
        // The buffer is set to exactly the tier-3 capacity, so any shrink from a swapped upgrade
        // would show as lost energy.
        kiln.energy().setEnergy(CapacityUpgrades.capacity(3));
        menu.setCarried(Machines.stack("capacity_upgrade_1", 2));
        // The click goes to the second-to-last menu slot, which the test uses as the capacity slot
        // holding the tier-3 upgrade.
        menu.clicked(menu.slots.size() - 2, 0, ContainerInput.PICKUP, player);
        Machines.tick(level, 1);
        // Both tier-1 upgrades stay on the cursor, so nothing was placed or swapped.
        assertEquals(2, menu.getCarried().getCount());
        assertEquals(CapacityUpgrades.capacity(3), kiln.energy().getEnergyStored());
    }

    /** An overclocked kiln runs the recipe in a third of the ticks and draws four times the energy a tick. */
    @Test
    void overclockChipSpeedsTheRunAndRaisesTheDraw() {
        ServerLevel level = Machines.level();
        MachineBlockEntity plain = Machines.machine(level, Machines.spot(), MachineType.KILN);
        // Two kilns at separate spots get the same inputs and full buffers; only the second has
        // the overclock chip.
        MachineBlockEntity overclocked = Machines.machine(level, Machines.spot(), MachineType.KILN);
        overclocked.upgrades().setStackInSlot(MachineBlockEntity.UPGRADE_OVERCLOCK, Machines.stack("overclock_chip", 1));
        for (MachineBlockEntity kiln : new MachineBlockEntity[] {plain, overclocked}) {
            kiln.items().setStackInSlot(0, Machines.stack("nihonium", 2));
            kiln.energy().setEnergy(kiln.energy().getMaxEnergyStored());
        }
        int full = plain.energy().getMaxEnergyStored();
        Machines.tick(level, 1);
        assertEquals(40, plain.runTime());
        // The 40-tick recipe divided by 3 is 13.33, which gives 13 ticks.
        assertEquals(13, overclocked.runTime());
        // Over the first tick the overclocked kiln must have drawn four times the FE that the
        // plain kiln drew from the same full buffer.
        assertEquals(4 * (full - plain.energy().getEnergyStored()), full - overclocked.energy().getEnergyStored());
        // Twelve more ticks make 13 in total, exactly the overclocked run time.
        Machines.tick(level, 12);
        assertTrue(overclocked.items().getStackInSlot(overclocked.type().outputSlot())
                .is(Machines.stack("nihonium_frame", 1).getItem()), "no frame after 13 ticks");
    }

    /** With one stock upgrade, a board cell of the menu takes four stacks of cobblestone, 256, and no more. */
    @Test
    void stockUpgradeRaisesTheCellCap() {
        ServerLevel level = Machines.level();
        ServerPlayer player = level.getServer().getPlayerList().getPlayers().get(0);
        MachineBlockEntity assembler = Machines.machine(level, Machines.spot(), MachineType.PRECISION_ASSEMBLER);
        MachineMenu menu = new MachineMenu(0, player.getInventory(), assembler);
        assembler.upgrades().setStackInSlot(MachineBlockEntity.UPGRADE_STOCK, Machines.stack("assembly_stock_upgrade", 1));
        // Five clicks of 64 cobblestone go onto board cell 0. The first four fill it to 256; the
        // fifth is refused and stays on the cursor.
        for (int stack = 0; stack < 5; stack++) {
            menu.setCarried(new ItemStack(Items.COBBLESTONE, 64));
            menu.clicked(menu.assemblySlot(0), 0, ContainerInput.PICKUP, player);
        }
        assertEquals(256, assembler.assemblyGrid().getStackInSlot(0).getCount());
        assertEquals(64, menu.getCarried().getCount());
    }

    /** The stock upgrade can't be taken out of the menu while a cell holds more than 64, and can at 64. */
    @Test
    void oversizedCellLocksTheStockUpgrade() {
        ServerLevel level = Machines.level();
        ServerPlayer player = level.getServer().getPlayerList().getPlayers().get(0);
        MachineBlockEntity assembler = Machines.machine(level, Machines.spot(), MachineType.PRECISION_ASSEMBLER);
        MachineMenu menu = new MachineMenu(0, player.getInventory(), assembler);
        // The last menu slot is the one the test clicks as the stock upgrade slot.
        int slot = menu.slots.size() - 1;
        assembler.upgrades().setStackInSlot(MachineBlockEntity.UPGRADE_STOCK, Machines.stack("assembly_stock_upgrade", 1));
        // A cell at 65, one past a normal stack, must block taking the upgrade, leaving the cursor
        // empty.
        assembler.assemblyGrid().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 65));
        menu.clicked(slot, 0, ContainerInput.PICKUP, player);
        assertTrue(menu.getCarried().isEmpty(), "taken out over an oversized cell");
        // At exactly 64 the same click lifts the single upgrade onto the cursor.
        assembler.assemblyGrid().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 64));
        menu.clicked(slot, 0, ContainerInput.PICKUP, player);
        assertEquals(1, menu.getCarried().getCount());
    }
}
