/*
 * Checks that the hydrogen fuel cell turns its two gases into stored energy, and only when both
 * are present. Each test places the cell's block at a fresh spot of the shared test overworld and
 * fills its tanks through the one `fluids()` handler. It then runs server ticks through the
 * `Machines` fixture and reads the hydrogen tank, the oxygen tank and the energy buffer.
 */
package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Test;

class FuelCellTest {
    /** Hydrogen and half as much oxygen burn away into fePerMb FE for each mB of hydrogen. */
    @Test
    void hydrogenAndOxygenBecomeEnergy() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        level.setBlockAndUpdate(pos, SinguloBlocks.HYDROGEN_FUEL_CELL.get().defaultBlockState());
        HydrogenFuelCellBlockEntity cell = (HydrogenFuelCellBlockEntity) level.getBlockEntity(pos);
        // 100 mB of hydrogen and 50 mB of oxygen keep the 2:1 ratio, so both tanks should run dry
        // together.
        cell.fluids().fill(new FluidStack(SinguloFluids.get("hydrogen"), 100), IFluidHandler.FluidAction.EXECUTE);
        cell.fluids().fill(new FluidStack(SinguloFluids.get("oxygen"), 50), IFluidHandler.FluidAction.EXECUTE);

        // Twenty ticks is the time the test allows for all 100 mB to burn; both tanks must read
        // zero after it.
        Machines.tick(level, 20);
        assertEquals(0, cell.hydrogen().getFluidAmount());
        assertEquals(0, cell.oxygen().getFluidAmount());
        // The expected energy is 100 mB times `fePerMb()`, rounded to whole FE; a rate of 2.5, for
        // example, would expect 250.
        assertEquals(Math.round(100 * HydrogenFuelCellBlockEntity.fePerMb()), cell.energy().getEnergyStored());
    }

    /** Hydrogen alone makes nothing and stays in its tank. */
    @Test
    void hydrogenWithoutOxygenStaysUnburnt() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        level.setBlockAndUpdate(pos, SinguloBlocks.HYDROGEN_FUEL_CELL.get().defaultBlockState());
        HydrogenFuelCellBlockEntity cell = (HydrogenFuelCellBlockEntity) level.getBlockEntity(pos);
        cell.fluids().fill(new FluidStack(SinguloFluids.get("hydrogen"), 100), IFluidHandler.FluidAction.EXECUTE);
        // Five ticks with no oxygen must leave all 100 mB in the tank and the buffer at zero.
        Machines.tick(level, 5);
        assertEquals(100, cell.hydrogen().getFluidAmount());
        assertEquals(0, cell.energy().getEnergyStored());
    }
}
