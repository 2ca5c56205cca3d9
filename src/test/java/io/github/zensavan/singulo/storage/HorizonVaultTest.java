/*
 * Drives the vault block the way a player would, at a fixed spot in the launcher's overworld.
 * Using a held stack on the block moves all 40 cobblestone into the block entity and lifts the
 * comparator signal from 0. A single attack then returns all 40 to the player's inventory and
 * brings the signal back to 0. The test discards its player at the end.
 */
package io.github.zensavan.singulo.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The vault block in the loaded mod: use puts items in, hitting takes them out, comparators read it. */
class HorizonVaultTest {
    @Test
    void vaultStoresReturnsAndSignals() {
        ServerLevel level = Launcher.startForTests();
        BlockPos at = new BlockPos(6000, 10, -6000);
        level.setBlockAndUpdate(at, SinguloBlocks.HORIZON_VAULT.get().defaultBlockState());
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "keeper"));
        // The player stands 1.5 blocks north of the block, on the side of the NORTH face that the
        // hit uses.
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() - 1.5);
        level.addFreshEntity(player);
        ItemStack held = new ItemStack(Items.COBBLESTONE, 40);
        // The same stack object is held and passed to useItemOn, so the insert empties the stack
        // the player holds.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false);
        // The signal is read before anything is stored, as the baseline the later check compares
        // against.
        int empty = level.getBlockState(at).getAnalogOutputSignal(level, at, Direction.NORTH);

        level.getBlockState(at).useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
        HorizonVaultBlockEntity vault = (HorizonVaultBlockEntity) level.getBlockEntity(at);
        assertEquals(40, vault.count());
        assertTrue(held.isEmpty());
        assertTrue(empty == 0 && level.getBlockState(at).getAnalogOutputSignal(level, at, Direction.NORTH) > 0);

        // One attack takes out the whole count, not a single item.
        level.getBlockState(at).attack(level, at, player);
        assertEquals(0, vault.count());
        assertEquals(40, player.getInventory().countItem(Items.COBBLESTONE));
        assertEquals(0, level.getBlockState(at).getAnalogOutputSignal(level, at, Direction.NORTH));
        player.discard();
    }
}
