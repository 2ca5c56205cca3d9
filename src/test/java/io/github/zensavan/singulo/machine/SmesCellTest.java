package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

class SmesCellTest {
    /** Energy paid in at the back is stored, then handed on through the front at the cell's rate. */
    @Test
    void storesAtTheBackAndHandsOnThroughTheFront() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        level.setBlockAndUpdate(pos, SinguloBlocks.SMES_CELL.get().defaultBlockState()
                .setValue(AbstractMachineBlock.FACING, Direction.EAST));
        SmesCellBlockEntity cell = (SmesCellBlockEntity) level.getBlockEntity(pos);
        IEnergyStorage back = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.WEST);
        assertNotNull(back);
        assertEquals(SmesCellBlockEntity.CELL_RATE, back.receiveEnergy(50_000, false));
        assertEquals(SmesCellBlockEntity.CELL_RATE, cell.energy().getEnergyStored());

        // The front only hands out; it takes nothing in.
        IEnergyStorage front = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.EAST);
        assertEquals(0, front.receiveEnergy(1000, false));

        level.setBlockAndUpdate(pos.east(), SinguloBlocks.SMES_CELL.get().defaultBlockState()
                .setValue(AbstractMachineBlock.FACING, Direction.EAST));
        SmesCellBlockEntity next = (SmesCellBlockEntity) level.getBlockEntity(pos.east());
        Machines.tick(level, 1);
        assertEquals(0, cell.energy().getEnergyStored());
        assertEquals(SmesCellBlockEntity.CELL_RATE, next.energy().getEnergyStored());
    }
}
