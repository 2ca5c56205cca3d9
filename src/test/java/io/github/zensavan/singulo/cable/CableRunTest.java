/*
 * Builds a three-block run, two copper wires leading east into a storage module, then offers
 * energy through the first wire's west face. It checks both what the run accepts and what reaches
 * the storage. One receive call drives the whole transfer, and nothing ticks between it and the
 * reads.
 */
package io.github.zensavan.singulo.cable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.SmesCellBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

class CableRunTest {
    /** Energy pushed into a copper run reaches the storage at its end, held to copper's rate and loss. */
    @Test
    void copperRunDeliversItsRateLessLoss() {
        ServerLevel level = Launcher.startForTests();
        BlockPos entry = new BlockPos(4000, 1, 4000);
        level.setBlockAndUpdate(entry, SinguloBlocks.COPPER_WIRE.get().defaultBlockState());
        level.setBlockAndUpdate(entry.east(), SinguloBlocks.COPPER_WIRE.get().defaultBlockState());
        // With wires at entry and entry.east(), the module at entry.east(2) is the run's far end.
        level.setBlockAndUpdate(entry.east(2), SinguloBlocks.SMES_MODULE.get().defaultBlockState()
                .setValue(AbstractMachineBlock.FACING, Direction.SOUTH));
        SmesCellBlockEntity sink = (SmesCellBlockEntity) level.getBlockEntity(entry.east(2));

        // The west face of the first wire points away from the run, so energy enters at its start.
        IEnergyStorage port = level.getCapability(Capabilities.EnergyStorage.BLOCK, entry, Direction.WEST);
        assertNotNull(port);
        // Copper carries 2000 a tick; 2 of them are lost on the way through two wires.
        int paid = port.receiveEnergy(100_000, false);
        // The offer of 100,000 is capped at copper's rate, and the return value is what the run
        // accepted before any loss.
        assertEquals(2000, paid);
        assertEquals(1998, sink.energy().getEnergyStored());
    }
}
