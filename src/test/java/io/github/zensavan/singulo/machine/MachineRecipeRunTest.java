/*
 * Runs shipped recipes on recipe machines and checks what they consume, produce and draw. Each
 * test places a machine at a fresh spot through the `Machines` fixture, sets its slots and energy
 * buffer directly and ticks the server. It then reads the output slot, the input slots, the status
 * and the stored energy. Recipes are looked up by id with `stationRecipes`, so run times and
 * energy come from the recipe data rather than from fixed numbers.
 */
package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.recipe.MachineRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class MachineRecipeRunTest {
    /** The shipped compressor recipe: its inputs and power give its product after exactly its ticks. */
    @Test
    void compressorMakesCoalInTheRecipesTicks() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        MachineBlockEntity machine = Machines.machine(level, pos, MachineType.COMPRESSOR);
        // The recipe is found by its id, so its own time and energy set the expectations below.
        MachineRecipe recipe = MachineBlockEntity.stationRecipes(level, MachineType.COMPRESSOR).stream()
                .filter(holder -> holder.id().identifier().equals(Singulo.id("compressor/coal")))
                .findFirst().orElseThrow().value();

        machine.items().setStackInSlot(0, new ItemStack(Items.CHARCOAL, 3));
        machine.energy().setEnergy(machine.energy().getMaxEnergyStored());
        // One tick short of the recipe time the output must still be empty and the machine still
        // `RUNNING`.
        Machines.tick(level, recipe.time() - 1);
        assertTrue(machine.items().getStackInSlot(machine.type().outputSlot()).isEmpty(), "finished early");
        assertEquals(MachineBlockEntity.Status.RUNNING, machine.status());

        // This single extra tick brings the run to exactly `recipe.time()` and must finish it.
        Machines.tick(level, 1);
        ItemStack out = machine.items().getStackInSlot(machine.type().outputSlot());
        assertTrue(out.is(Items.COAL) && out.getCount() == 2, "no coal: " + out);
        assertTrue(machine.items().getStackInSlot(0).isEmpty(), "charcoal not taken");
        // The energy drawn is time times energy a tick; a 40-tick recipe at 10 FE, for example,
        // takes 400 FE from the full buffer.
        assertEquals(machine.energy().getMaxEnergyStored() - recipe.time() * recipe.energy(),
                machine.energy().getEnergyStored());
    }

    /** The precision assembler runs a shipped recipe laid out on its board, one item a cell, and takes the items. */
    @Test
    void assemblerMakesItsProductFromTheBoard() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        MachineBlockEntity assembler = Machines.machine(level, pos, MachineType.PRECISION_ASSEMBLER);
        MachineRecipe recipe = MachineBlockEntity.stationRecipes(level, MachineType.PRECISION_ASSEMBLER).stream()
                .filter(holder -> holder.id().identifier()
                        .equals(Singulo.id("precision_assembler/quantum_computing_module")))
                .findFirst().orElseThrow().value();
        // Walks every board cell. `assemblyInput` gives null for a cell the recipe leaves empty,
        // and those cells stay empty.
        for (int cell = 0; cell < MachineRecipe.BOARD_CELLS; cell++) {
            MachineRecipe.ItemInput input = recipe.assemblyInput(cell);
            if (input != null) {
                // `ItemStack::new` makes a count of 1 from the first item the ingredient accepts,
                // so each used cell holds exactly one item.
                assembler.assemblyGrid().setStackInSlot(cell,
                        input.ingredient().items().map(ItemStack::new).findFirst().orElseThrow());
            }
        }
        assembler.energy().setEnergy(assembler.energy().getMaxEnergyStored());
        Machines.tick(level, recipe.time());
        ItemStack out = assembler.items().getStackInSlot(assembler.type().outputSlot());
        // `isSameItem` compares only the item, not the count.
        assertTrue(ItemStack.isSameItem(out, recipe.result()), "no product: " + out);
        // Every cell must be empty after the run, so the recipe took each placed item.
        for (int cell = 0; cell < MachineRecipe.BOARD_CELLS; cell++) {
            assertTrue(assembler.assemblyGrid().getStackInSlot(cell).isEmpty(), "cell " + cell + " not taken");
        }
    }

    /** A run saved and loaded partway goes on from its progress. */
    @Test
    void progressSurvivesSaveAndLoad() {
        ServerLevel level = Machines.level();
        MachineBlockEntity machine = Machines.machine(level, Machines.spot(), MachineType.COMPRESSOR);
        machine.items().setStackInSlot(0, new ItemStack(Items.CHARCOAL, 3));
        machine.energy().setEnergy(machine.energy().getMaxEnergyStored());
        // Five ticks give the first compressor a progress of 5.
        Machines.tick(level, 5);
        MachineBlockEntity loaded = Machines.machine(level, Machines.spot(), MachineType.COMPRESSOR);
        // The first machine's state is written to a tag and read into a second compressor at
        // another spot. The loaded machine starts from progress 5.
        loaded.loadWithComponents(machine.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        Machines.tick(level, 1);
        // After one more tick the loaded machine must read 5 + 1 = 6.
        assertEquals(6, loaded.progress());
    }

    /** Without power the machine waits: no progress, no product. */
    @Test
    void withoutEnergyNothingIsMade() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        MachineBlockEntity machine = Machines.machine(level, pos, MachineType.COMPRESSOR);
        machine.items().setStackInSlot(0, new ItemStack(Items.CHARCOAL, 3));
        // The buffer is never filled, so the machine sits at `NO_POWER` for all 100 ticks, with
        // the charcoal untouched and the output empty.
        Machines.tick(level, 100);
        assertEquals(MachineBlockEntity.Status.NO_POWER, machine.status());
        assertTrue(machine.items().getStackInSlot(machine.type().outputSlot()).isEmpty());
        assertEquals(3, machine.items().getStackInSlot(0).getCount());
    }

    /** Pipes meet the machine's own slot rule: an original with uses goes into an input slot one at a time. */
    @Test
    void automationInsertsOneOriginalPerSlot() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        MachineBlockEntity archive = Machines.machine(level, pos, MachineType.ARCHIVE_TERMINAL);
        ItemStack logs = Machines.stack("observation_log", 64);
        // A simulated insert of 64 logs returns 63, so the slot accepts only one.
        assertEquals(63, archive.automationItems().insertItem(0, logs, true).getCount());
        // The simulated insert must leave the slot as it was.
        assertTrue(archive.items().getStackInSlot(0).isEmpty(), "simulation changed the slot");
        // The real insert takes the same single log that the simulation reported.
        assertEquals(63, archive.automationItems().insertItem(0, logs, false).getCount());
        assertEquals(1, archive.items().getStackInSlot(0).getCount());
    }

    /** Two runs of four spent muon catalysts leave both fresh catalysts in the output slot. */
    @Test
    void catalyticReactorKeepsBothCatalysts() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        MachineBlockEntity reactor = Machines.machine(level, pos, MachineType.CATALYTIC_REACTOR);
        // Four spent catalysts and 130 ticks. The input must end empty with 2 fresh catalysts out,
        // so a second run has to start and finish within that time.
        reactor.items().setStackInSlot(0, Machines.stack("spent_muon_catalyst", 4));
        reactor.energy().setEnergy(reactor.energy().getMaxEnergyStored());
        Machines.tick(level, 130);
        assertTrue(reactor.items().getStackInSlot(0).isEmpty(), "second run did not start");
        ItemStack out = reactor.items().getStackInSlot(reactor.type().outputSlot());
        assertTrue(out.is(Machines.stack("muon_catalyst", 1).getItem()) && out.getCount() == 2, "output: " + out);
    }

    /** A run whose product does not fit waits, and loses nothing. */
    @Test
    void runWaitsWhileItsProductDoesNotFit() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        MachineBlockEntity machine = Machines.machine(level, pos, MachineType.COMPRESSOR);
        machine.items().setStackInSlot(0, new ItemStack(Items.CHARCOAL, 3));
        // With 63 coal already in the output, a run's 2 coal would make 65, past the stack limit
        // of 64.
        machine.items().setStackInSlot(machine.type().outputSlot(), new ItemStack(Items.COAL, 63));
        machine.energy().setEnergy(machine.energy().getMaxEnergyStored());
        // Sixty ticks is longer than the 40-tick run, yet the run must wait at `OUTPUT_FULL`.
        Machines.tick(level, 60);
        assertEquals(MachineBlockEntity.Status.OUTPUT_FULL, machine.status());
        // Neither the 3 charcoal nor the 63 coal may change while the run waits.
        assertEquals(3, machine.items().getStackInSlot(0).getCount());
        assertEquals(63, machine.items().getStackInSlot(machine.type().outputSlot()).getCount());
    }
}
