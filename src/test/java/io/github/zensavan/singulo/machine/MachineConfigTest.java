/*
 * Checks that machine values in the server config reach recipe energy, run length, batch size and
 * tank size. Each test sets one `ServerConfig` value, builds machines at fresh spots of the shared
 * overworld and ticks the server through the `Machines` fixture. The config values are static and
 * shared by every test. The after-each hook resets them and invalidates `RecipeTweaks`, so no test
 * sees another's setting.
 */
package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.darkmatter.PoweredTankBlockEntity;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.recipe.RecipeNumbers;
import io.github.zensavan.singulo.recipe.RecipeTweaks;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The machine values of the server config change what the compressor makes and when (its coal: 3 charcoal, 40 ticks). */
class MachineConfigTest {
    /**
     * Runs after every test, so changed config values and the tweaked recipes built from them do
     * not carry into the next test.
     */
    @AfterEach
    void restoreDefaults() {
        ServerConfig.SPEC.resetToDefaults();
        RecipeTweaks.invalidate();
    }

    /** A stage energy multiplier of 1.1 makes the echo shard's 50 FE a tick 55, not 56. */
    @Test
    void stageEnergyMultiplierRoundsTheExactProduct() {
        ServerLevel level = Machines.level();
        ServerConfig.STAGE3_ENERGY_MULTIPLIER.set(1.1);
        // The tweaks are invalidated after setting the multiplier, so the station recipes read
        // next are built with 1.1.
        RecipeTweaks.invalidate();
        // The echo shard's 50 FE a tick times 1.1 must come out as exactly 55.
        assertEquals(55, MachineBlockEntity.stationRecipes(level, MachineType.ECHO_RESONATOR).stream()
                .filter(holder -> holder.id().identifier().equals(Singulo.id("echo_resonator/echo_shard")))
                .findFirst().orElseThrow().value().energy());
    }

    /** The machine energy multiplier of 1.1 makes 50 FE 55, not 56. */
    @Test
    void machineEnergyMultiplierRoundsTheExactProduct() {
        ServerConfig.MACHINE_ENERGY_MULTIPLIER.set(1.1);
        assertEquals(55, RecipeNumbers.energy(50));
    }

    /**
     * Loads slot 0 with the given charcoal and fills the buffer to its maximum, so energy never
     * limits the runs being timed.
     */
    private static MachineBlockEntity compressor(ServerLevel level, BlockPos pos, int charcoal) {
        MachineBlockEntity machine = Machines.machine(level, pos, MachineType.COMPRESSOR);
        machine.items().setStackInSlot(0, new ItemStack(Items.CHARCOAL, charcoal));
        machine.energy().setEnergy(machine.energy().getMaxEnergyStored());
        return machine;
    }

    /**
     * Reads the output slot and returns its count only when it holds coal; an empty slot or any
     * other item counts as 0.
     */
    private static int coal(MachineBlockEntity machine) {
        ItemStack out = machine.items().getStackInSlot(machine.type().outputSlot());
        return out.is(Items.COAL) ? out.getCount() : 0;
    }

    /** A batch limit of 3 finishes three runs in one step, paying each extra run's energy from the buffer. */
    @Test
    void batchLimitFinishesSeveralRunsInOneStep() {
        ServerLevel level = Machines.level();
        ServerConfig.MACHINE_BATCH_LIMIT.set(3);
        // Ten charcoal at 3 a run covers three runs and leaves 1 over.
        MachineBlockEntity machine = compressor(level, Machines.spot(), 10);
        Machines.tick(level, 40);
        // Three runs of 2 coal make 6, and 10 − 9 leaves 1 charcoal.
        assertEquals(6, coal(machine));
        assertEquals(1, machine.items().getStackInSlot(0).getCount());
        // Three runs of 40 ticks at 10 FE a tick take 1,200 FE out of the full buffer.
        assertEquals(machine.energy().getMaxEnergyStored() - 3 * 40 * 10, machine.energy().getEnergyStored());
    }

    /** The compressor's speed multiplier and a running Tipler cylinder's multiplier shorten the run. */
    @Test
    void compressorSpeedAndTiplerFieldShortenTheRun() {
        ServerLevel level = Machines.level();
        // A speed multiplier of 2.0 halves the 40-tick run to 20 ticks: no coal after 19 ticks, 2
        // coal on the 20th.
        ServerConfig.COMPRESSOR_SPEED_MULTIPLIER.set(2.0);
        MachineBlockEntity fast = compressor(level, Machines.spot(), 3);
        Machines.tick(level, 19);
        assertEquals(0, coal(fast));
        Machines.tick(level, 1);
        assertEquals(2, coal(fast));

        ServerConfig.COMPRESSOR_SPEED_MULTIPLIER.set(1.0);
        // With the compressor back at 1.0, a Tipler multiplier of 4.0 should cut the run to 40 / 4
        // = 10 ticks.
        ServerConfig.TIPLER_SPEED_MULTIPLIER.set(4.0);
        BlockPos pos = Machines.spot();
        // The Tipler core stands 3 blocks west of the compressor. It gets a time crystal catalyst
        // and a full buffer so that it can run.
        level.setBlockAndUpdate(pos.west(3), SinguloBlocks.TIPLER_CORE.get().defaultBlockState());
        CatalystDeviceBlockEntity tipler = (CatalystDeviceBlockEntity) level.getBlockEntity(pos.west(3));
        tipler.catalystSlot().insertItem(CatalystDeviceBlockEntity.CATALYST_SLOT, Machines.stack("time_crystal_catalyst", 1), false);
        tipler.energy().setEnergy(tipler.energy().getMaxEnergyStored());
        MachineBlockEntity accelerated = compressor(level, pos, 3);
        Machines.tick(level, 10);
        // The Tipler must be running and the compressor must have made its 2 coal within the 10
        // ticks; the message reports the coal count.
        assertTrue(tipler.status() == CatalystDeviceBlockEntity.Status.RUNNING && coal(accelerated) == 2,
                "coal after 10 ticks in the field: " + coal(accelerated));
        level.removeBlock(pos.west(3), false);
    }

    /** The dedicated tank multiplier scales the halo collector's 16,000 mB tank as it does the machines'. */
    @Test
    void dedicatedTankMultiplierScalesTheHaloCollectorsTank() {
        ServerLevel level = Machines.level();
        // A multiplier of 2.0 doubles the collector's 16,000 mB tank to 32,000 mB.
        ServerConfig.DEDICATED_TANK_MULTIPLIER.set(2.0);
        BlockPos pos = Machines.spot();
        level.setBlockAndUpdate(pos, SinguloBlocks.HALO_COLLECTOR.get().defaultBlockState());
        PoweredTankBlockEntity collector = (PoweredTankBlockEntity) level.getBlockEntity(pos);
        // The tank is offered 40,000 mB of water, more than it holds, so `fill` returns the
        // capacity it accepted.
        assertEquals(32_000, collector.tank().fill(new FluidStack(Fluids.WATER, 40_000),
                IFluidHandler.FluidAction.EXECUTE));
    }
}
