/*
 * Runs a fluid pump, a two-block pipe line and a catalytic reactor in a test level, and checks
 * that water moves from a source block into the reactor's tank. The pump draws from its north
 * intake, and the pipes lead east to the machine. On each of forty iterations the pump's energy is
 * topped up before one full server tick. At the end the tank must hold 1000 of water and the
 * source block must be gone. tick wraps one server tick in the pre-tick and post-tick events.
 */
package io.github.zensavan.singulo.pipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

class FluidPumpTest {
    /** A powered pump draws the water source at its intake into a pipe run that fills the machine's tank. */
    @Test
    void pumpFillsPipesThatDeliverToATank() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pump = new BlockPos(4300, 1, 4000);
        level.setBlockAndUpdate(pump.north(), Blocks.WATER.defaultBlockState());
        // Setting INTAKE to NORTH points the pump at the water block one step north of it.
        level.setBlockAndUpdate(pump, SinguloBlocks.FLUID_PUMP.get().defaultBlockState()
                .setValue(FluidPumpBlock.INTAKE, Direction.NORTH));
        level.setBlockAndUpdate(pump.east(), SinguloBlocks.FLUID_PIPE.get().defaultBlockState());
        level.setBlockAndUpdate(pump.east(2), SinguloBlocks.FLUID_PIPE.get().defaultBlockState());
        level.setBlockAndUpdate(pump.east(3), SinguloBlocks.MACHINES.get(MachineType.CATALYTIC_REACTOR).get().defaultBlockState());
        MachineBlockEntity tank = (MachineBlockEntity) level.getBlockEntity(pump.east(3));
        FluidPumpBlockEntity pumpEntity = (FluidPumpBlockEntity) level.getBlockEntity(pump);

        for (int i = 0; i < 40; i++) {
            // Energy is added before every tick rather than once at the start, so the pump is fed
            // for all 40 ticks.
            pumpEntity.energy().receiveEnergy(10_000, false);
            tick(level);
        }

        // The failure message shows what the tank holds instead of water.
        assertTrue(tank.automationFluids().getFluidInTank(0).is(Fluids.WATER), "tank holds " + tank.automationFluids().getFluidInTank(0));
        // 1000 is one bucket's volume, the amount held by the single source block that was drawn
        // up.
        assertEquals(1000, tank.automationFluids().getFluidInTank(0).getAmount());
        // The source block was drawn up.
        assertTrue(level.getBlockState(pump.north()).isAir());
    }

    static void tick(ServerLevel level) {
        MinecraftServer server = level.getServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }
}
