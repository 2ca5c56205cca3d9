package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.api.machine.MachineReports;
import io.github.zensavan.singulo.item.UsesData;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.monitor.FactoryMonitor;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** What a recipe machine tells its menu, its report and the factory monitor. */
class MachineStateTest {
    private static MachineBlockEntity kiln(ServerLevel level, BlockPos pos, int nihonium) {
        MachineBlockEntity kiln = Machines.machine(level, pos, MachineType.KILN);
        kiln.items().setStackInSlot(0, Machines.stack("nihonium", nihonium));
        kiln.energy().setEnergy(kiln.energy().getMaxEnergyStored());
        return kiln;
    }

    /** The menu syncs the run's progress and length, as the kiln's own data holds them. */
    @Test
    void menuReadsProgressAndRecipeTime() {
        ServerLevel level = Machines.level();
        MachineBlockEntity kiln = kiln(level, Machines.spot(), 2);
        Machines.tick(level, 7);
        MachineMenu menu = new MachineMenu(0, level.getServer().getPlayerList().getPlayers().get(0).getInventory(), kiln);
        assertEquals(7, menu.value(MachineMenu.D_PROGRESS));
        assertEquals(40, menu.value(MachineMenu.D_TIME));
    }

    /** No two slots of the precision assembler's menu share a spot, so a click on the screen reaches each board cell. */
    @Test
    void assemblerSlotsDoNotOverlap() {
        ServerLevel level = Machines.level();
        MachineMenu menu = new MachineMenu(0, level.getServer().getPlayerList().getPlayers().get(0).getInventory(),
                Machines.machine(level, Machines.spot(), MachineType.PRECISION_ASSEMBLER));
        for (Slot a : menu.slots) {
            for (Slot b : menu.slots) {
                assertTrue(a == b || Math.abs(a.x - b.x) >= 18 || Math.abs(a.y - b.y) >= 18, a.index + " over " + b.index);
            }
        }
    }

    /** A baking kiln reports RUN, and the factory monitor beside it counts it as running. */
    @Test
    void monitorCountsBakingKilnAsRunning() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        kiln(level, pos, 2);
        level.setBlockAndUpdate(pos.east(3), SinguloBlocks.DESK_MONITOR.get().defaultBlockState());
        Machines.tick(level, 5);
        MachineReport report = MachineReports.read(level, pos).orElseThrow();
        assertEquals(MachineReport.State.RUN, report.state());
        assertEquals(40, report.maxProgress());
        FactoryMonitor.Snapshot snapshot = FactoryMonitor.scan(level, pos.east(3));
        assertEquals(1, snapshot.machines());
        assertEquals(1, snapshot.running());
    }

    /** An idle kiln short of an input says what it lacks, through the machine diagnosis. */
    @Test
    void idleKilnReportsWhatItLacks() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        kiln(level, pos, 1);
        Machines.tick(level, 5);
        MachineReport report = MachineReports.read(level, pos).orElseThrow();
        assertEquals(MachineReport.State.IDLE, report.state());
        assertTrue(report.details().stream().anyMatch(line -> line.getContents() instanceof TranslatableContents text
                && text.getKey().equals("gui.singulo.reason.need_item")), "details: " + report.details());
    }

    /** A machine saved pinned to a recipe's old id loads pinned to its current name. */
    @Test
    void oldPinnedRecipeIdLoadsAsItsCurrentName() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        MachineBlockEntity machine = Machines.machine(level, pos, MachineType.PRECISION_ASSEMBLER);
        CompoundTag saved = new CompoundTag();
        saved.putString("selected_recipe", "singulo:precision_assembler/core_controller");
        machine.loadWithComponents(saved, level.registryAccess());
        assertEquals(Singulo.id("precision_assembler/reactor_core_controller"), machine.selectedRecipe());
    }

    /** An idle assembler whose catalyst has less life left than a run takes names the lifetime it needs. */
    @Test
    void idleAssemblerNamesTheCatalystLifetimeItLacks() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        MachineBlockEntity machine = Machines.machine(level, pos, MachineType.PRECISION_ASSEMBLER);
        machine.items().setStackInSlot(0, Machines.stack("optical_lattice_substrate", 1));
        machine.items().setStackInSlot(1, Machines.stack("steel_plate", 2));
        ItemStack crystal = Machines.stack("time_crystal_catalyst", 1);
        int max = UsesHelper.get(crystal).max();
        crystal.set(SinguloComponents.USES.get(), new UsesData(max - 100, max, 0));
        machine.items().setStackInSlot(machine.type().catalystSlot(), crystal);
        Machines.tick(level, 5);
        MachineReport report = MachineReports.read(level, pos).orElseThrow();
        assertEquals(MachineReport.State.IDLE, report.state());
        assertTrue(report.details().stream().anyMatch(line -> line.getContents() instanceof TranslatableContents text
                && text.getKey().equals("gui.singulo.reason.need_lifetime")), "details: " + report.details());
    }
}
