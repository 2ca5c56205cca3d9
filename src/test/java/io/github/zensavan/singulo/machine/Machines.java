package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Test fixture: the mod loaded by the launcher, a spot of the shared overworld no other test uses,
 * and server ticks as the running game makes them.
 */
final class Machines {
    private static int next;

    private Machines() {
    }

    /** The overworld of the mod loaded as the game loads it. */
    static ServerLevel level() {
        return Launcher.startForTests();
    }

    /** A fresh spot, 100 blocks from the last one (beyond a shield's or stabilizer's reach). */
    static synchronized BlockPos spot() {
        return new BlockPos(-5000 - 100 * ++next, 10, 5000);
    }

    /** A machine of the type set at the spot, as its block places it. */
    static MachineBlockEntity machine(ServerLevel level, BlockPos pos, MachineType type) {
        level.setBlockAndUpdate(pos, SinguloBlocks.MACHINES.get(type).get().defaultBlockState());
        return (MachineBlockEntity) level.getBlockEntity(pos);
    }

    static ItemStack stack(String path, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(path)), count);
    }

    /** Server ticks between NeoForge's pre and post tick events. */
    static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }
}
