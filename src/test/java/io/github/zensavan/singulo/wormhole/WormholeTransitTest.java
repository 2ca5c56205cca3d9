/*
 * Tests wormhole mouths in the launcher's overworld and nether. Each test takes a fresh pair of
 * spots from the static counter and builds both mouths with mouth(). The mouths share one
 * WormholeData, which is what pairs them, and each is fuelled with exotic matter or left empty.
 * The tests then either run ticks or call WormholeTransit, the ports, UnstableMouthItem or
 * DroneWormhole directly. tick() posts NeoForge's Pre and Post server tick events around each
 * tickServer call, as a live server would.
 */
package io.github.zensavan.singulo.wormhole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.drone.DroneNetwork;
import io.github.zensavan.singulo.drone.DroneWormhole;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloComponents;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

/** Players pass between the two placed mouths of one wormhole while exotic matter holds them open. */
class WormholeTransitTest {
    /**
     * Raised before each use, so that every test's mouths sit 200 blocks east of the last test's.
     */
    private static int next;

    private static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** A mouth facing east on a stone floor, carrying the wormhole's data, with {@code fuel} exotic matter. */
    private static WormholeMouthBlockEntity mouth(ServerLevel level, BlockPos at, WormholeData data, int fuel) {
        // The stone floor is a 9 by 9 square one block below the mouth, centred on it.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                level.setBlockAndUpdate(at.offset(x, -1, z), Blocks.STONE.defaultBlockState());
            }
        }
        level.setBlockAndUpdate(at, SinguloBlocks.WORMHOLE_MOUTH.get().defaultBlockState()
                .setValue(AbstractMachineBlock.FACING, Direction.EAST));
        WormholeMouthBlockEntity mouth = (WormholeMouthBlockEntity) level.getBlockEntity(at);
        // The wormhole data goes on an item, and applyComponentsFromItemStack copies it into the
        // block entity, as placing that item would.
        ItemStack item = new ItemStack(SinguloBlocks.WORMHOLE_MOUTH.get());
        item.set(SinguloComponents.WORMHOLE.get(), data);
        mouth.applyComponentsFromItemStack(item);
        if (fuel > 0) {
            // The insert only lasts because the root transaction is committed; closing it without
            // commit would undo the insert.
            try (var tx = Transaction.openRoot()) {
                // The exotic matter goes into slot 0, in the amount given by fuel.
                mouth.transferItems().insert(0, ItemResource.of(new ItemStack(
                        BuiltInRegistries.ITEM.getValue(Singulo.id("exotic_matter")))), fuel, tx);
                tx.commit();
            }
        }
        return mouth;
    }

    private static ServerPlayer playerIn(ServerLevel level, WormholeMouthBlockEntity mouth) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "traveller"));
        // The bottom centre of the block above the mouth is the spot the tests treat as the
        // mouth's opening.
        Vec3 at = Vec3.atBottomCenterOf(mouth.getBlockPos().above());
        player.snapTo(at.x, at.y, at.z);
        level.addFreshEntity(player);
        return player;
    }

    /** A player standing in one mouth's opening comes out of its partner. */
    @Test
    void playerInAMouthArrivesAtItsPartner() {
        ServerLevel level = Launcher.startForTests();
        // The first test to run gets x = 5200. The partner mouth is 60 blocks east and 20 south.
        BlockPos a = new BlockPos(5000 + 200 * ++next, 20, 5000);
        BlockPos b = a.offset(60, 0, 20);
        WormholeData data = new WormholeData(UUID.randomUUID(), level.getGameTime(), false);
        WormholeMouthBlockEntity entry = mouth(level, a, data, 1);
        WormholeMouthBlockEntity exit = mouth(level, b, data, 1);
        ServerPlayer player = playerIn(level, entry);

        // Three ticks let the fuelled mouths open, find each other and carry the player across.
        tick(level, 3);

        assertTrue(entry.open() && exit.open());
        assertEquals(b, entry.partnerPos().pos());
        // The player must end up within one block of the spot above the partner.
        assertTrue(player.position().distanceTo(Vec3.atBottomCenterOf(b.above())) < 1.0, player.position().toString());
        player.discard();
    }

    /** With the spot across the throat blocked, the player steps out in front of the partner, facing away from it. */
    @Test
    void blockedArrivalFacesOutOfThePartner() {
        ServerLevel level = Launcher.startForTests();
        BlockPos a = new BlockPos(5000 + 200 * ++next, 20, 5000);
        BlockPos b = a.offset(60, 0, 20);
        WormholeData data = new WormholeData(UUID.randomUUID(), level.getGameTime(), false);
        // No fuel is given here, because arrival is computed directly, without ticking or an open
        // throat.
        WormholeMouthBlockEntity entry = mouth(level, a, data, 0);
        WormholeMouthBlockEntity exit = mouth(level, b, data, 0);
        // Stone fills the spot above the partner and also b.east(2). Arrival therefore lands 0.01
        // above the top of that stone, two blocks east, facing east like the mouths.
        level.setBlockAndUpdate(b.above(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(b.east(2), Blocks.STONE.defaultBlockState());
        ServerPlayer player = playerIn(level, entry);

        WormholeTransit.Arrival arrival = WormholeTransit.arrival(entry, exit, level, player);

        assertEquals(Vec3.atBottomCenterOf(b.east(2).above()).add(0, 0.01, 0), arrival.pos());
        assertEquals(Direction.EAST.toYRot(), arrival.yRot());
        player.discard();
    }

    /** Without exotic matter the throat stays shut and nobody passes. */
    @Test
    void unfuelledMouthLetsNobodyThrough() {
        ServerLevel level = Launcher.startForTests();
        BlockPos a = new BlockPos(5000 + 200 * ++next, 20, 5000);
        BlockPos b = a.offset(60, 0, 20);
        WormholeData data = new WormholeData(UUID.randomUUID(), level.getGameTime(), false);
        WormholeMouthBlockEntity entry = mouth(level, a, data, 0);
        mouth(level, b, data, 0);
        ServerPlayer player = playerIn(level, entry);

        tick(level, 3);

        // The mouth is closed, yet it has found its partner, so only the missing fuel stops the
        // crossing.
        assertTrue(!entry.open() && entry.partnerPos() != null);
        // The player is still within a block of the entry's opening after 3 ticks.
        assertTrue(player.position().distanceTo(Vec3.atBottomCenterOf(a.above())) < 1.0, player.position().toString());
        player.discard();
    }

    /** Items put into the port beside one open mouth come out of the port beside its partner. */
    @Test
    void portSendsItemsToThePartnerPort() {
        ServerLevel level = Launcher.startForTests();
        BlockPos a = new BlockPos(5000 + 200 * ++next, 20, 5000);
        BlockPos b = a.offset(60, 0, 20);
        WormholeData data = new WormholeData(UUID.randomUUID(), level.getGameTime(), false);
        mouth(level, a, data, 1);
        mouth(level, b, data, 1);
        // Each port sits directly west of its mouth.
        level.setBlockAndUpdate(a.west(), SinguloBlocks.WORMHOLE_PORT.get().defaultBlockState());
        level.setBlockAndUpdate(b.west(), SinguloBlocks.WORMHOLE_PORT.get().defaultBlockState());
        WormholePortBlockEntity in = (WormholePortBlockEntity) level.getBlockEntity(a.west());
        WormholePortBlockEntity out = (WormholePortBlockEntity) level.getBlockEntity(b.west());
        // Two ticks pass before the insert so that both mouths are open when the items go in.
        tick(level, 2);

        try (var tx = Transaction.openRoot()) {
            in.transferItems().insert(ItemResource.of(new ItemStack(Items.COBBLESTONE)), 10, tx);
            tx.commit();
        }
        // One tick is enough for the items to move from port to port.
        tick(level, 1);

        // Slot 0 of the far port holds all 10 items, and the near port's slot 0 is empty.
        assertEquals(10, out.transferItems().getAmountAsLong(0));
        assertEquals(0, in.transferItems().getAmountAsLong(0));
    }

    /** An unstable mouth only lasts its lifetime after the wormhole was made. */
    @Test
    void unstableMouthExpiresAfterItsLifetime() {
        ServerLevel level = Launcher.startForTests();
        ItemStack fresh = new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("unstable_wormhole_mouth")));
        fresh.set(SinguloComponents.WORMHOLE.get(), new WormholeData(UUID.randomUUID(), level.getGameTime(), false));
        ItemStack old = fresh.copy();
        old.set(SinguloComponents.WORMHOLE.get(),
                new WormholeData(UUID.randomUUID(), level.getGameTime() - UnstableMouthItem.LIFETIME, false));

        assertTrue(!UnstableMouthItem.expired(fresh, level) && UnstableMouthItem.expired(old, level));
    }

    /** A drone crossing into the nether starts its leg there at the nether mouth and comes home back through it. */
    @Test
    void droneCrossesIntoTheNetherAndBackThroughTheMouths() {
        ServerLevel level = Launcher.startForTests();
        ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        BlockPos a = new BlockPos(5000 + 200 * ++next, 20, 5000);
        // The nether mouth is 700 blocks west, 10 up and 300 south of the overworld one.
        BlockPos b = a.offset(-700, 10, 300);
        WormholeData data = new WormholeData(UUID.randomUUID(), level.getGameTime(), false);
        mouth(level, a, data, 1);
        mouth(nether, b, data, 1);
        tick(level, 3);
        // The destination port in the nether is 20 blocks east of the nether mouth.
        BlockPos port = b.offset(20, 0, 0);
        DroneNetwork there = DroneNetwork.get(nether);
        there.putPort(port, null, "far");
        DroneNetwork here = DroneNetwork.get(level);
        DroneNetwork.Flight flight = here.create(a.offset(-20, 0, 0), 0, null, a.offset(-10, 0, 0), a);
        // The flight's fields are set directly so that it targets the nether port.
        flight.stage = 1;
        flight.relayDim = Level.NETHER;
        flight.relayTo = port;

        // A successful crossing hands the flight to the nether network, which lists it at the port
        // with the nether mouth as its start.
        assertTrue(DroneWormhole.cross(level, here, flight, null));
        DroneNetwork.Flight adopted = there.flightsAt(port, nether.getGameTime()).getFirst();
        assertEquals(b, adopted.from);
        // The adopted flight is advanced to 2 before it crosses back through the nether mouth.
        there.advance(adopted, 2, nether.getGameTime());
        assertTrue(DroneWormhole.cross(nether, there, adopted, null));
    }
}
