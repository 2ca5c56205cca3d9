/*
 * Drives a cover through its full cycle on a copper wire. A cover frame and then a white panel are
 * used on the wire, which the state reads as FRAME and then BLOCK. A sneaking player's relocation
 * wrench then strips one layer per use, from BLOCK to FRAME to NONE. The helpers call the block
 * state's item use and the wrench's onItemUseFirst directly with one shared hit result. They run
 * one manual server tick between setting the panel and checking it.
 */
package io.github.zensavan.singulo.cable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloItems;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

class ConduitCoverTest {
    /** A frame and a panel inlay go onto a cable; the sneaking wrench takes them off one at a time. */
    @Test
    void coverIsSetOnCableAndWrenchStripsIt() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(4400, 1, 4000);
        level.setBlockAndUpdate(pos, SinguloBlocks.COPPER_WIRE.get().defaultBlockState());
        // A server player with a fresh random id acts as the user, and its inventory is where the
        // stripped layers are looked for at the end.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "cover"));
        // Every use aims at the top face at the wire's centre, and the last argument marks the hit
        // as not inside the block.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);

        use(level, player, hit, new ItemStack(SinguloItems.COVER_FRAME.get()));
        assertEquals(ConduitCover.State.FRAME, ConduitCover.of(level.getBlockState(pos)));
        use(level, player, hit, new ItemStack(SinguloBlocks.WHITE_PANEL.get()));
        // BLOCK is checked only after a full tick has run, not right after the panel's use.
        tick(level);
        assertEquals(ConduitCover.State.BLOCK, ConduitCover.of(level.getBlockState(pos)));

        // Sneaking is set before the wrench is first used and stays set for both uses.
        player.setShiftKeyDown(true);
        ItemStack wrench = new ItemStack(SinguloItems.RELOCATION_WRENCH.get());
        // The wrench goes into the main hand as well as into the context, so the stack the player
        // holds is the one the context names.
        player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        wrench.getItem().onItemUseFirst(wrench, new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        assertEquals(ConduitCover.State.FRAME, ConduitCover.of(level.getBlockState(pos)));
        wrench.getItem().onItemUseFirst(wrench, new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        assertEquals(ConduitCover.State.NONE, ConduitCover.of(level.getBlockState(pos)));
        // The cable stays, and both layers come back to the player.
        assertTrue(level.getBlockState(pos).is(SinguloBlocks.COPPER_WIRE.get()));
        assertTrue(player.getInventory().contains(new ItemStack(SinguloBlocks.WHITE_PANEL.get())));
        assertTrue(player.getInventory().contains(new ItemStack(SinguloItems.COVER_FRAME.get())));
    }

    /**
     * Puts the stack in the main hand and applies it to the block at the hit position through the
     * block state's own item-use call; the interaction result is not checked.
     */
    private static void use(ServerLevel level, ServerPlayer player, BlockHitResult hit, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        level.getBlockState(hit.getBlockPos()).useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
    }

    /**
     * Runs one server tick bracketed by the tick events: Pre, then the tick itself, then Post, so
     * handlers on either event run in that order.
     */
    private static void tick(ServerLevel level) {
        MinecraftServer server = level.getServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }
}
