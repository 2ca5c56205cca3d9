/*
 * Drives a desk monitor from the server side and inspects the message it sends to the player who
 * uses it. A started test level gets a desk monitor with a wormhole stabilizer three blocks east
 * of it. A fake player standing in front of the monitor then uses the block. The test counts
 * client-bound messages before and after the use. Exactly one new message must appear: a monitor
 * payload that reports one machine, a positive capacity and the open flag.
 */
package io.github.zensavan.singulo.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.network.MonitorPayload;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Using a desk monitor opens the factory monitor with the machines and power around it. */
class DeskMonitorTest {
    @Test
    void deskMonitorReportsPowerAndMachines() {
        ServerLevel level = Launcher.startForTests();
        BlockPos monitor = new BlockPos(9000, 20, 9000);
        level.setBlockAndUpdate(monitor, SinguloBlocks.DESK_MONITOR.get().defaultBlockState());
        level.setBlockAndUpdate(monitor.east(3), SinguloBlocks.WORMHOLE_STABILIZER.get().defaultBlockState());
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "overseer"));
        // The player stands centred on the monitor's x and a block and a half to its north, which
        // matches the NORTH face given in the hit result below.
        player.snapTo(monitor.getX() + 0.5, monitor.getY(), monitor.getZ() - 1.5);
        level.addFreshEntity(player);
        // Earlier tests may already have queued client-bound messages, so only the growth from
        // this count is checked.
        int before = NetworkRegistry.sentToClients().size();

        level.getBlockState(monitor).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(monitor), Direction.NORTH, monitor, false));

        var sent = NetworkRegistry.sentToClients();
        assertEquals(before + 1, sent.size());
        // The newest entry is taken as the monitor's reply and cast to the monitor payload type.
        MonitorPayload payload = (MonitorPayload) sent.get(sent.size() - 1).payload();
        FactoryMonitor.Snapshot report = payload.snapshot();
        assertEquals(1, report.machines());
        assertTrue(report.capacity() > 0);
        assertTrue(payload.open());
        // The fake player is discarded so it does not stay in the level after the test.
        player.discard();
    }
}
