/*
 * Checks that a thermoelectric generator makes power only when it has a hot block and a cold block
 * on opposite sides. The test places the generator with magma to its east and runs five ticks, and
 * the rate must stay zero. It then adds ice to the west and runs five more ticks. Now the rate and
 * the stored energy must both be above zero.
 */
package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ThermoelectricGeneratorTest {
    /** A magma block alone makes nothing; with ice on the other side the generator makes power from their data temperatures. */
    @Test
    void magmaBlockAgainstIceMakesPower() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        level.setBlockAndUpdate(pos, SinguloBlocks.THERMOELECTRIC_GENERATOR.get().defaultBlockState());
        level.setBlockAndUpdate(pos.east(), Blocks.MAGMA_BLOCK.defaultBlockState());
        // The block entity is fetched once and read after both tick runs. Placing the ice beside
        // it does not replace the generator itself.
        ThermoelectricGeneratorBlockEntity generator = (ThermoelectricGeneratorBlockEntity) level.getBlockEntity(pos);
        Machines.tick(level, 5);
        assertEquals(0, generator.rate());

        level.setBlockAndUpdate(pos.west(), Blocks.ICE.defaultBlockState());
        Machines.tick(level, 5);
        assertTrue(generator.rate() > 0, "no power between magma and ice");
        assertTrue(generator.energy().getEnergyStored() > 0);
    }
}
