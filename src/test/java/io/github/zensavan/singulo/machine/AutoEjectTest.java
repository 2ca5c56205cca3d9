package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class AutoEjectTest {
    private ServerLevel level;
    private MachineBlockEntity sender;
    private MachineBlockEntity receiver;

    /** Two kilns facing north side by side; the sender's right face touches the receiver. */
    private void pair() {
        level = Machines.level();
        BlockPos pos = Machines.spot();
        level.setBlockAndUpdate(pos, SinguloBlocks.MACHINES.get(MachineType.KILN).get().defaultBlockState()
                .setValue(AbstractMachineBlock.FACING, Direction.NORTH));
        level.setBlockAndUpdate(pos.east(), SinguloBlocks.MACHINES.get(MachineType.KILN).get().defaultBlockState()
                .setValue(AbstractMachineBlock.FACING, Direction.NORTH));
        sender = (MachineBlockEntity) level.getBlockEntity(pos);
        receiver = (MachineBlockEntity) level.getBlockEntity(pos.east());
        sender.items().setStackInSlot(sender.type().outputSlot(), new ItemStack(Items.IRON_INGOT, 7));
    }

    /** An output face armed for eject, with the master on, moves the product into the neighbour's input. */
    @Test
    void armedFaceEjectsOutputIntoNeighbour() {
        pair();
        assertEquals(SideConfig.Face.RIGHT, SideConfig.faceOf(Direction.NORTH, Direction.EAST));
        sender.setSide(0, SideConfig.Face.RIGHT, 2, true);
        sender.setEjectEnabled(0, true);
        Machines.tick(level, 10);
        assertTrue(sender.items().getStackInSlot(sender.type().outputSlot()).isEmpty());
        assertEquals(7, receiver.items().getStackInSlot(0).getCount());
    }

    /** A face closed to extraction never ejects, even with the master on and its eject flag set. */
    @Test
    void inputOnlyFaceDoesNotEject() {
        pair();
        sender.setSide(0, SideConfig.Face.RIGHT, 1, true);
        sender.setEjectEnabled(0, true);
        Machines.tick(level, 20);
        assertEquals(7, sender.items().getStackInSlot(sender.type().outputSlot()).getCount());
        assertTrue(receiver.items().getStackInSlot(0).isEmpty());
    }
}
