/*
 * Checks the mixed glass slab on the shared test overworld. Placing one kind of glass slab onto
 * the top of a bottom slab of another kind gives a mixed slab. Its lower half is the first slab
 * and its upper half the placed one. An explosion just under a mixed slab destroys only the lower
 * half and leaves the upper glass as an ordinary top slab.
 */
package io.github.zensavan.singulo.block;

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
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class MixedSlabTest {
    /** A black glass slab placed onto a white glass slab makes one mixed slab holding both halves. */
    @Test
    void differentGlassSlabsPairIntoMixedSlab() {
        ServerLevel level = Launcher.startForTests();
        // This position is far from the spots `Workshops` hands out, so the test does not touch
        // any workshop.
        BlockPos pos = new BlockPos(4800, 1, 4000);
        Block white = SinguloBlocks.VARIANTS.get("white_glass_panel_slab").get();
        Block black = SinguloBlocks.VARIANTS.get("black_reinforced_glass_slab").get();
        // The slab already in place is set to the bottom half, which leaves the top half free.
        level.setBlockAndUpdate(pos, white.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "slab"));
        ItemStack held = new ItemStack(black);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);

        // The placement hits the existing slab's top face at its centre, as a player clicking down
        // onto it would.
        BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, held,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Only the state for the placement is computed; nothing is written to the level.
        BlockState placed = black.getStateForPlacement(context);

        assertTrue(placed.is(SinguloBlocks.MIXED_GLASS_SLAB.get()), "placed " + placed);
        // `half(placed, false)` is the lower half, which keeps the white slab that was already
        // there.
        assertEquals(white, MixedGlassSlab.half(placed, false).getBlock());
        // `half(placed, true)` is the upper half, which holds the black slab being placed.
        assertEquals(black, MixedGlassSlab.half(placed, true).getBlock());
    }

    /** A blast two blocks below a mixed slab breaks only the bottom half its rays reach; the top half stays a slab. */
    @Test
    void blastFromBelowBreaksOnlyTheBottomHalf() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(4820, 10, 4000);
        // The slab is built directly as a mixed slab, with white as the first glass and black as
        // the second.
        level.setBlockAndUpdate(pos, MixedGlassSlab.of(MixedGlassSlab.Glass.WHITE, MixedGlassSlab.Glass.BLACK));

        // The blast centre is 1.9375 blocks below the slab's base, and its power is 4, as with
        // TNT.
        level.explode(null, pos.getX() + 0.5, pos.getY() - 1.9375, pos.getZ() + 0.5, 4.0F, Level.ExplosionInteraction.TNT);

        BlockState left = level.getBlockState(pos);
        // After the blast only the black glass remains, turned back into its own slab.
        assertEquals(SinguloBlocks.VARIANTS.get("black_reinforced_glass_slab").get(), left.getBlock());
        // What remains is a top slab, so the upper half stayed where it was.
        assertEquals(SlabType.TOP, left.getValue(SlabBlock.TYPE));
    }
}
