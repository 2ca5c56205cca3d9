package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.Singulo;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Test fixture: the mod loaded by the launcher, and a fresh stone floor for each test in the
 * shared overworld.
 */
final class Androids {
    private static int next;

    private Androids() {
    }

    /** The overworld of the mod loaded as the game loads it. */
    static ServerLevel level() {
        return Launcher.startForTests();
    }

    /** A 17 × 17 stone floor at y 0 in a corner of the overworld no other test uses; returns its centre. */
    static synchronized BlockPos floor(ServerLevel level) {
        BlockPos centre = new BlockPos(200 * ++next, 0, -300);
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) level.setBlockAndUpdate(centre.offset(x, 0, z), Blocks.STONE.defaultBlockState());
        }
        return centre;
    }

    static Item item(String path) {
        return BuiltInRegistries.ITEM.getValue(Singulo.id(path));
    }

    static ServerPlayer player(ServerLevel level, String name, BlockPos at) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(player);
        return player;
    }

    /** Server ticks as the running game makes them, between the pre and post tick events. */
    static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** The androids within 16 blocks of a position. */
    static List<RuinAndroid> near(ServerLevel level, BlockPos pos) {
        return level.getEntitiesOfClass(RuinAndroid.class, new AABB(pos).inflate(16), RuinAndroid::isAlive);
    }
}
