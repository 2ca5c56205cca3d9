/*
 * Checks the Jade plug-in against a test world with a Genesis Core and a stone block next to it.
 * The expected tooltip is built from MachineReport for the machine's position and compared line by
 * line with the tooltip Jade gives, as plain strings. The stone must give no tooltip at all.
 */
package io.github.zensavan.singulo.compat.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.machine.MachineReport;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import snownee.jade.host.JadeHost;

class SinguloJadePluginTest {
    /** Looking at a machine shows its report, sent from the server side; a plain block shows nothing. */
    @Test
    void jadeShowsTheReportOfTheMachineLookedAt() {
        // startForTests gives the server level in which both blocks are placed.
        ServerLevel level = Launcher.startForTests();
        BlockPos machine = new BlockPos(4300, 1, 4300);
        level.setBlockAndUpdate(machine, SinguloBlocks.GENESIS_CORE.get().defaultBlockState());
        // A plain stone block east of the machine gives a neighbouring position that is not a
        // machine.
        level.setBlockAndUpdate(machine.east(), Blocks.STONE.defaultBlockState());

        JadeHost.Started jade = JadeHost.start();

        assertTrue(jade.plugins().stream().anyMatch(SinguloJadePlugin.class::isInstance));
        // lines(false) builds the report's lines, turned to plain strings so they compare with
        // Jade's tooltip text.
        List<String> expected = MachineReport.of(level, machine).lines(false).stream().map(Component::getString).toList();
        // A non-empty report keeps the equality below from passing on two empty lists.
        assertFalse(expected.isEmpty());
        assertEquals(expected, jade.tooltip(level, machine).stream().map(Component::getString).toList());
        // Jade gives an empty tooltip for the stone block.
        assertEquals(List.of(), jade.tooltip(level, machine.east()));
    }
}
