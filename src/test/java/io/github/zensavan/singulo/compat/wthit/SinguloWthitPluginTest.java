/*
 * Checks that the WTHIT plug-in puts a machine's report into the tooltip body. The test starts a
 * server level and places a genesis core with a stone block beside it, then starts WTHIT. It
 * compares the tooltip text at each position with the report's own lines, read with lines(false),
 * and expects an empty tooltip for stone.
 */
package io.github.zensavan.singulo.compat.wthit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.github.zensavan.singulo.machine.MachineReport;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.List;

import mcp.mobius.waila.host.WthitHost;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class SinguloWthitPluginTest {
    /** WTHIT loads both halves from the plug-in file; a machine's report reaches the tooltip body, a plain block adds nothing. */
    @Test
    void wthitShowsTheReportOfTheMachineLookedAt() {
        ServerLevel level = Launcher.startForTests();
        BlockPos machine = new BlockPos(4400, 1, 4400);
        // The machine and the stone share a row, with the stone one block east, so the same setup
        // covers both the report case and the plain-block case.
        level.setBlockAndUpdate(machine, SinguloBlocks.GENESIS_CORE.get().defaultBlockState());
        level.setBlockAndUpdate(machine.east(), Blocks.STONE.defaultBlockState());

        WthitHost.Started wthit = WthitHost.start();

        // The plug-in's feature under its UID must come back as exactly Boolean.TRUE, not null or
        // false.
        assertEquals(Boolean.TRUE, wthit.features().get(SinguloWthitPlugin.UID));
        List<String> expected = MachineReport.of(level, machine).lines(false).stream().map(Component::getString).toList();
        // This guards against an empty match: an empty report would equal an empty tooltip and let
        // the next assertion pass trivially.
        assertFalse(expected.isEmpty());
        assertEquals(expected, wthit.tooltip(level, machine).stream().map(Component::getString).toList());
        assertEquals(List.of(), wthit.tooltip(level, machine.east()));
    }
}
