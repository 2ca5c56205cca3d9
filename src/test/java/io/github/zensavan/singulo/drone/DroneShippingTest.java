/*
 * Runs the drone shipping chain in a started server level. The first test places a station and two
 * ports under one owner and gives the station a memory, a kit and full energy, then ticks until a
 * drone exists. It loads the sending port with a crate and iron, sends it and ticks until the
 * ingots arrive. The second test checks that a port refuses a target with a different owner. The
 * third checks the item-handler rules that keep packed crates out of a Shulker Box.
 */
package io.github.zensavan.singulo.drone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.junit.jupiter.api.Test;

class DroneShippingTest {
    /** The station prints a drone, which carries a packed crate from one port to another of the same owner. */
    @Test
    void droneShipsCrateBetweenPortsOfOneOwner() {
        ServerLevel level = Launcher.startForTests();
        // The station and both ports get this one random owner; sharing an owner is what lets the
        // send go through.
        UUID owner = UUID.randomUUID();
        BlockPos stationPos = new BlockPos(4600, 1, 4000);
        // The ports sit 4 and 12 blocks east of the station on the same row, 8 blocks apart.
        BlockPos fromPos = stationPos.east(4);
        BlockPos toPos = stationPos.east(12);
        DroneStationBlockEntity station = place(level, stationPos, SinguloBlocks.DRONE_STATION.get().defaultBlockState());
        station.setOwner(owner);
        // The first registered drone memory and a drone kit go into their station slots, together
        // with a full CAPACITY of energy, for printing the drone.
        station.items().setStackInSlot(DroneStationBlockEntity.SLOT_MEMORY, new ItemStack(SinguloItems.DRONE_MEMORIES.getFirst().get()));
        station.items().setStackInSlot(DroneStationBlockEntity.SLOT_KIT, new ItemStack(SinguloItems.DRONE_KIT.get()));
        station.energy().setEnergy(DroneStationBlockEntity.CAPACITY);
        DronePortBlockEntity from = place(level, fromPos, SinguloBlocks.DRONE_PORT.get().defaultBlockState());
        DronePortBlockEntity to = place(level, toPos, SinguloBlocks.DRONE_PORT.get().defaultBlockState());
        from.setOwner(owner);
        to.setOwner(owner);
        // Only the sending port is charged; the receiving port starts with no energy set.
        from.energy().setEnergy(from.energy().getMaxEnergyStored());

        // These 400 ticks run before the port is loaded, giving the station time to print its
        // drone.
        tick(level, 400);
        from.items().setStackInSlot(DronePortBlockEntity.SLOT_CRATES, new ItemStack(SinguloItems.DRONE_CRATES.getFirst().get()));
        from.items().setStackInSlot(DronePortBlockEntity.SLOT_CARGO, new ItemStack(Items.IRON_INGOT, 5));
        // select sets the target port, and send returns false when it refuses, with problem()
        // added to the failure message.
        from.select(toPos);
        assertTrue(from.send(), "send refused, problem " + from.problem());

        // Ticks one at a time for at most 4000 ticks, stopping as soon as 5 ingots sit in the
        // target's receive slots.
        for (int i = 0; i < 4000 && delivered(to) < 5; i++) tick(level, 1);
        // The crate landed in the target port and was unpacked there.
        assertEquals(5, delivered(to));
        // After delivery, the sender has nothing staged and its cargo slot is empty.
        assertTrue(from.staged().isEmpty() && from.items().getStackInSlot(DronePortBlockEntity.SLOT_CARGO).isEmpty());
    }

    /** A port may not ship to a port of another owner: nothing is packed or paid. */
    @Test
    void refusesPortOfAnotherOwner() {
        ServerLevel level = Launcher.startForTests();
        BlockPos fromPos = new BlockPos(4700, 1, 4000);
        BlockPos toPos = fromPos.east(8);
        DronePortBlockEntity from = place(level, fromPos, SinguloBlocks.DRONE_PORT.get().defaultBlockState());
        DronePortBlockEntity to = place(level, toPos, SinguloBlocks.DRONE_PORT.get().defaultBlockState());
        from.setOwner(UUID.randomUUID());
        // Each port gets its own random owner, so the target belongs to someone else.
        to.setOwner(UUID.randomUUID());
        from.energy().setEnergy(from.energy().getMaxEnergyStored());
        from.items().setStackInSlot(DronePortBlockEntity.SLOT_CRATES, new ItemStack(SinguloItems.DRONE_CRATES.getFirst().get()));
        from.items().setStackInSlot(DronePortBlockEntity.SLOT_CARGO, new ItemStack(Items.IRON_INGOT, 5));
        // The port is ticked once before the target is selected and the send is tried.
        tick(level, 1);
        from.select(toPos);

        assertFalse(from.send());
        assertTrue(from.staged().isEmpty());
        // Stored energy is still at its maximum, so the refused send took no energy.
        assertEquals(from.energy().getMaxEnergyStored(), from.energy().getEnergyStored());
    }

    /** A packed crate stays out of a Shulker Box reached through its item handler; an empty crate goes in. */
    @Test
    void packedCrateStaysOutOfAShulkerBoxHandler() {
        Launcher.startForTests();
        // A Shulker Box block entity with a null colour and state, wrapped in InvWrapper, is used
        // only for its slot rules; no level is involved.
        InvWrapper box = new InvWrapper(new ShulkerBoxBlockEntity(null, BlockPos.ZERO, null));
        ItemStack crate = new ItemStack(SinguloItems.DRONE_CRATES.getFirst().get());
        // pack fills a copy with 5 iron ingots, so crate itself stays an empty crate for the last
        // insertion.
        ItemStack packed = DroneCrateItem.pack(crate.copy(), List.of(new ItemStack(Items.IRON_INGOT, 5)));

        assertFalse(box.isItemValid(0, packed));
        // A refused stack comes back whole from insertItem: the count of 1 is returned and slot 0
        // stays empty.
        assertEquals(1, box.insertItem(0, packed, false).getCount());
        assertTrue(box.getStackInSlot(0).isEmpty());
        // The empty crate is taken entirely, so insertItem returns an empty stack.
        assertTrue(box.insertItem(0, crate, false).isEmpty());
    }

    /** Iron ingots unpacked into the port's receive slots. */
    private static int delivered(DronePortBlockEntity port) {
        // Sums the counts of iron ingots over the RECEIVE slots that start at SLOT_RECEIVE; stacks
        // of any other item are not counted.
        int n = 0;
        for (int i = 0; i < DronePortBlockEntity.RECEIVE; i++) {
            ItemStack stack = port.items().getStackInSlot(DronePortBlockEntity.SLOT_RECEIVE + i);
            if (stack.is(Items.IRON_INGOT)) n += stack.getCount();
        }
        return n;
    }

    /**
     * The cast is unchecked: T is whatever type the caller assigns, and a block entity of another
     * type fails with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T> T place(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        level.setBlockAndUpdate(pos, state);
        return (T) level.getBlockEntity(pos);
    }

    /**
     * The same pre-event, tickServer, post-event cycle as the other tick helpers, repeated ticks
     * times.
     */
    private static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }
}
