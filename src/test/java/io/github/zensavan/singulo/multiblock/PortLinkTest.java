/*
 * Exercises the links between multiblock port blocks and the controllers that own them. Two tests
 * build a size 7 cooling tower with a port set into its front wall and run full server ticks. One
 * then pushes energy and an item through the port; the other breaks the hull and checks that the
 * port has let go of its controller. The third test drives two PortLinks objects by hand on a
 * single port. It checks that removing the first one keeps the link the second set. build places
 * the tower and its port, and tick runs one server tick wrapped in the pre-tick and post-tick
 * events.
 */
package io.github.zensavan.singulo.multiblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

class PortLinkTest {
    private static final Blueprints.Kind TOWER = Blueprints.Kind.COOLING_TOWER;

    /** A cooling tower built from its blueprint forms, and a port in its hull passes energy and items to it. */
    @Test
    void formedStructurePortHandsOnEnergyAndItems() {
        ServerLevel level = Launcher.startForTests();
        // The three tests use x 4500, 4520 and 4540, so each one builds at its own site.
        BlockPos controller = new BlockPos(4500, 1, 4000);
        BlockPos port = build(level, controller);
        // One full tick runs before the port's capabilities are queried.
        tick(level);

        MachineBlockEntity tower = (MachineBlockEntity) level.getBlockEntity(controller);
        // 7 is the size the layout was built at in build.
        assertEquals(7, tower.structureSize());
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, port, Direction.NORTH);
        // All 5000 sent into the port from its north side is accepted and then shows up in the
        // tower's own energy storage.
        assertEquals(5000, energy.receiveEnergy(5000, false));
        assertEquals(5000, tower.energy().getEnergyStored());
        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, port, Direction.NORTH);
        // An empty remainder means the whole ingot was taken, and it must then sit in the tower's
        // first item slot.
        assertTrue(items.insertItem(0, new ItemStack(Items.COPPER_INGOT), false).isEmpty());
        assertTrue(tower.items().getStackInSlot(0).is(Items.COPPER_INGOT));
    }

    /** A port whose structure loses a hull block is unlinked and offers nothing. */
    @Test
    void brokenStructureUnlinksItsPort() {
        ServerLevel level = Launcher.startForTests();
        BlockPos controller = new BlockPos(4520, 1, 4000);
        BlockPos port = build(level, controller);
        tick(level);
        // The block east of the controller is part of the hull, so clearing it breaks the
        // structure.
        level.setBlock(controller.east(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // The unlink is checked only after 20 more ticks, so it may happen on any one of them.
        for (int i = 0; i < 20; i++) tick(level);

        assertNull(((PortBlockEntity) level.getBlockEntity(port)).controllerPos());
        // An unlinked port accepts no energy at all.
        assertEquals(0, level.getCapability(Capabilities.EnergyStorage.BLOCK, port, Direction.NORTH).receiveEnergy(5000, false));
    }

    /** A removed controller leaves a port that another controller has linked since. */
    @Test
    void removedControllerLeavesAPortRelinkedElsewhere() {
        ServerLevel level = Launcher.startForTests();
        BlockPos port = new BlockPos(4540, 1, 4000);
        level.setBlock(port, SinguloBlocks.MULTIBLOCK_PORT.get().defaultBlockState(), Block.UPDATE_ALL);
        // The two trackers act for controllers west and east of the port. The second update claims
        // the port after the first one did.
        PortLinks first = new PortLinks(), second = new PortLinks();
        first.update(level, port.west(), List.of(port));
        second.update(level, port.east(), List.of(port));
        // Removing the first tracker must leave the port alone, because the port now points at the
        // second controller.
        first.onRemoved(level);
        assertEquals(port.east(), ((PortBlockEntity) level.getBlockEntity(port)).controllerPos());
    }

    /** Builds a size 7 tower extending south, with a multiblock port in its front wall; returns the port. */
    private static BlockPos build(ServerLevel level, BlockPos controller) {
        Blueprints.layout(TOWER, controller, Direction.SOUTH, 7).forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_ALL));
        // Maps cell column 1, layer 1, row 0 of the size 7 shape into the level for a controller
        // facing south. Row 0 is the front row, so the port lands in the front wall.
        BlockPos port = TOWER.spec(7).pos(controller, Direction.SOUTH, 1, 1, 0);
        // The port replaces whichever hull block the layout had put at that cell.
        level.setBlock(port, SinguloBlocks.MULTIBLOCK_PORT.get().defaultBlockState(), Block.UPDATE_ALL);
        return port;
    }

    private static void tick(ServerLevel level) {
        MinecraftServer server = level.getServer();
        // The pre-tick and post-tick events are posted by hand around tickServer, so handlers on
        // the event bus run just as they would in a real tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }
}
