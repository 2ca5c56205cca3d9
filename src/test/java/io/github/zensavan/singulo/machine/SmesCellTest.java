/*
 * Checks the SMES cell's energy path and its charge slot. The cell faces east, and its energy
 * capability is looked up per side: the west back takes energy, and the east front refuses it. A
 * second cell placed in front, also facing east, receives the stored energy on the next tick. The
 * second test puts a metric drive in the charge slot and expects the store to empty into it in one
 * tick.
 */
package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

class SmesCellTest {
    /** Energy paid in at the back is stored, then handed on through the front at the cell's rate. */
    @Test
    void storesAtTheBackAndHandsOnThroughTheFront() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        // Facing east makes west the back and east the front.
        level.setBlockAndUpdate(pos, SinguloBlocks.SMES_CELL.get().defaultBlockState()
                .setValue(AbstractMachineBlock.FACING, Direction.EAST));
        SmesCellBlockEntity cell = (SmesCellBlockEntity) level.getBlockEntity(pos);
        IEnergyStorage back = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.WEST);
        assertNotNull(back);
        // Offered 50,000 FE, the back accepts only `CELL_RATE`, and that amount is then what the
        // cell stores.
        assertEquals(SmesCellBlockEntity.CELL_RATE, back.receiveEnergy(50_000, false));
        assertEquals(SmesCellBlockEntity.CELL_RATE, cell.energy().getEnergyStored());

        // The front only hands out; it takes nothing in.
        IEnergyStorage front = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.EAST);
        assertEquals(0, front.receiveEnergy(1000, false));

        // The second cell also faces east, so its back meets the first cell's front.
        level.setBlockAndUpdate(pos.east(), SinguloBlocks.SMES_CELL.get().defaultBlockState()
                .setValue(AbstractMachineBlock.FACING, Direction.EAST));
        SmesCellBlockEntity next = (SmesCellBlockEntity) level.getBlockEntity(pos.east());
        // After one tick the whole `CELL_RATE` has moved: the first cell reads 0 and the second
        // reads `CELL_RATE`.
        Machines.tick(level, 1);
        assertEquals(0, cell.energy().getEnergyStored());
        assertEquals(SmesCellBlockEntity.CELL_RATE, next.energy().getEnergyStored());
    }

    /** A metric drive in the charge slot is taken and charged from the store. */
    @Test
    void chargesAMetricDrive() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        level.setBlockAndUpdate(pos, SinguloBlocks.SMES_CELL.get().defaultBlockState());
        SmesCellBlockEntity cell = (SmesCellBlockEntity) level.getBlockEntity(pos);
        // The store is charged directly with one `CELL_RATE`.
        cell.energy().receiveEnergy(SmesCellBlockEntity.CELL_RATE, false);
        // The cast reaches the slot handler so the drive can be checked and set straight into slot
        // 0.
        var slot = (TransactionalItemStackHandler) cell.transferItems();
        ItemStack drive = Machines.stack("metric_drive", 1);
        assertTrue(slot.isItemValid(0, drive), "the charge slot refuses the drive");
        slot.setStackInSlot(0, drive);
        Machines.tick(level, 1);
        // One tick must move the entire stored amount into the drive.
        assertEquals(0, cell.energy().getEnergyStored(), "the drive took no charge");
    }
}
