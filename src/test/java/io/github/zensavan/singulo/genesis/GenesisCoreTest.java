/*
 * Builds a Genesis core far from the origin, places frame and pylon blocks at the offsets the
 * block entity lists, and runs the server by hand to check that the structure forms and that the
 * seed item kindles it. The tick helper posts the pre and post server tick events around each
 * server tick, so listeners on the NeoForge event bus run in the same order as in a running game.
 * A player is created and added to the level before ticking, because the seed must be used by
 * someone, and is discarded at the end.
 */
package io.github.zensavan.singulo.genesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

/** The Genesis core built with its frames and pylons forms, and the primordial seed kindles it. */
class GenesisCoreTest {
    /**
     * Runs the given number of ticks, posting the Pre event before and the Post event after each
     * tickServer call.
     */
    private static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    @Test
    void builtCoreFormsAndKindlesWithTheSeed() {
        ServerLevel level = Launcher.startForTests();
        BlockPos core = new BlockPos(8000, 20, 8000);
        level.setBlockAndUpdate(core, SinguloBlocks.GENESIS_CORE.get().defaultBlockState());
        // Frames and pylons go at offsets read from the block entity's own lists, relative to the
        // core, so the test follows whatever layout the entity checks.
        for (BlockPos offset : GenesisCoreBlockEntity.FRAMES) {
            level.setBlockAndUpdate(core.offset(offset), SinguloBlocks.SIMPLE.get("genesis_frame").get().defaultBlockState());
        }
        for (BlockPos offset : GenesisCoreBlockEntity.PYLONS) {
            level.setBlockAndUpdate(core.offset(offset), SinguloBlocks.SIMPLE.get("genesis_pylon").get().defaultBlockState());
        }
        // The block entity is read only after every part is placed; the cast holds only if the
        // core block creates a GenesisCoreBlockEntity.
        GenesisCoreBlockEntity be = (GenesisCoreBlockEntity) level.getBlockEntity(core);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "founder"));
        // The player stands centred on the core's x, one and a half blocks to its north, on the
        // side of the north face hit below.
        player.snapTo(core.getX() + 0.5, core.getY(), core.getZ() - 1.5);
        level.addFreshEntity(player);

        // Two ticks run before formed is checked, so the result has to come from ticking and not
        // from placement alone.
        tick(level, 2);
        assertTrue(be.formed());
        assertEquals(GenesisCoreBlockEntity.CRADLE, be.stage());

        ItemStack seed = new ItemStack(GenesisCoreBlockEntity.primordialSeed());
        // The seed is applied through useItemOn with a main-hand hit on the centre of the core's
        // north face, as a right-click would.
        level.getBlockState(core).useItemOn(seed, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(core), Direction.NORTH, core, false));

        assertEquals(GenesisCoreBlockEntity.KINDLING, be.stage());
        // The boolean false makes this a real insert, not a simulation, so any positive return
        // shows the kindled core takes energy.
        assertTrue(be.energy().receiveLong(1_000_000L, false) > 0);
        player.discard();
    }
}
