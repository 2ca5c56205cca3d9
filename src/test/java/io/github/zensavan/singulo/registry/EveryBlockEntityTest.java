/*
 * Smoke-tests every block in the mod's namespace whose default state has a block entity. Each
 * block is placed at its own spot along x, then the server runs 20 full ticks. Each block entity
 * still present is then saved with full metadata. Missing entities and exceptions at every stage
 * are gathered into one list instead of stopping the test. The test passes only if at least one
 * block was placed and nothing was recorded, and the message gives the count and every failure.
 */
package io.github.zensavan.singulo.registry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

/**
 * The launcher's {@code setblock}, {@code tick 20}, {@code data} on every registered block with a
 * block entity: each is placed alone, ticks and saves without an exception.
 */
class EveryBlockEntityTest {
    @Test
    void everyBlockEntityPlacesTicksAndSaves() {
        ServerLevel level = Launcher.startForTests();
        List<BlockPos> placed = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        int x = 20000;
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            // Blocks outside the "singulo" namespace, or without a block entity in their default
            // state, are skipped.
            if (!"singulo".equals(id.getNamespace()) || !block.defaultBlockState().hasBlockEntity()) continue;
            // Positions step 16 blocks along x, so the first block lands at x 20016, the next at
            // 20032, and so on.
            BlockPos pos = new BlockPos(x += 16, 64, 20000);
            try {
                level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                if (level.getBlockEntity(pos) == null) failures.add(id + ": no block entity after setblock");
                else placed.add(pos);
            } catch (RuntimeException | LinkageError e) {
                // LinkageError is caught as well as RuntimeException, so a class or linking
                // failure in one block is recorded and the loop moves on to the next.
                failures.add(id + ": setblock: " + cause(e));
            }
        }
        MinecraftServer server = level.getServer();
        for (int i = 0; i < 20; i++) {
            try {
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
                server.tickServer();
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            } catch (RuntimeException | LinkageError e) {
                // A failing tick is recorded with its index, and the remaining ticks still run.
                failures.add("tick " + i + ": " + cause(e));
            }
        }
        for (BlockPos pos : placed) {
            BlockEntity entity = level.getBlockEntity(pos);
            try {
                // With no entity left, the failure is named by the block now found at that
                // position.
                if (entity == null) failures.add(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()) + ": block entity gone after ticks");
                else entity.saveWithFullMetadata(level.registryAccess());
            } catch (RuntimeException | LinkageError e) {
                // A save failure is named by the block entity type's id.
                failures.add(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()) + ": data: " + cause(e));
            }
        }
        // The shared overworld ticks on for the other tests, so the blocks go again.
        placed.forEach(pos -> level.removeBlock(pos, false));
        // An empty placed list also fails, so the test cannot pass by finding no blocks at all.
        assertTrue(!placed.isEmpty() && failures.isEmpty(), placed.size() + " placed; failures:\n" + String.join("\n", failures));
    }

    private static String cause(Throwable e) {
        // Only the top stack frame is appended, for example "java.lang.IllegalStateException: msg
        // at Foo.bar(Foo.java:10)". A throwable with an empty trace gives just its toString.
        StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
        return e + (at != null ? " at " + at : "");
    }
}
