/*
 * Checks the sealed ruin container in a running level by placing tiers from
 * SinguloBlocks.SEALED_CONTAINERS and opening them through the block state's useWithoutItem, as a
 * player's click would. Each test then reads the block entity's slots directly. Ruins supplies the
 * level, a floor position and a player for each test, and each test discards its player at the
 * end.
 */
package io.github.zensavan.singulo.ruin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.drone.DroneKind;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SealedContainerTest {
    /**
     * The first opening breaks the seal and rolls the tier's table (the test data's
     * {@code ruins/sealed_container_2}: two rolls of three iron) into a chest menu; later openings
     * roll nothing more.
     */
    @Test
    void firstOpeningRollsTheTiersLootOnce() {
        ServerLevel level = Ruins.level();
        BlockPos pos = Ruins.floor(level).above();
        // The list is zero-based, so get(1) places the second tier.
        level.setBlockAndUpdate(pos, SinguloBlocks.SEALED_CONTAINERS.get(1).get().defaultBlockState());
        // This reference is taken once before opening and read again after each use, so the test
        // sees the seal and slot changes on the same block entity.
        SealedContainerBlockEntity container = (SealedContainerBlockEntity) level.getBlockEntity(pos);
        ServerPlayer player = Ruins.player(level, "looter", pos.east(2));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        assertTrue(container.isSealed());

        // This is the first opening, which breaks the seal, fills the slots and leaves the player
        // with a chest menu open.
        level.getBlockState(pos).useWithoutItem(level, player, hit);
        assertFalse(container.isSealed());
        assertInstanceOf(ChestMenu.class, player.containerMenu);
        // iron() adds up every slot, so the total does not depend on which slots the two rolls
        // landed in.
        assertEquals(6, iron(container));

        // The menu is closed so that the second use is a new opening and not a click into the menu
        // that is already open.
        player.closeContainer();
        level.getBlockState(pos).useWithoutItem(level, player, hit);
        // A total that is still 6 rather than 12 shows that the second opening rolled nothing.
        assertEquals(6, iron(container));
        player.discard();
    }

    /**
     * Beside its loot, an unsealed tier 3 container holds a drone memory as often as
     * {@code DroneKind} gives the tier: about 50 of 200 (25 %), jet and gravity ones among them.
     */
    @Test
    void unsealingRollsTheTiersDroneMemory() {
        ServerLevel level = Ruins.level();
        BlockPos floor = Ruins.floor(level);
        ServerPlayer player = Ruins.player(level, "memory_seeker", floor.above());
        List<DroneKind> memories = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // This lays the 200 containers out as a 20 by 10 grid with a distinct spot for each.
            // For example, i = 45 gives x = 45 % 20 - 10 = -5 and z = 45 / 20 * 2 - 10 = -6. x
            // runs from -10 to 9, and z runs from -10 to 8 in steps of 2.
            BlockPos pos = floor.offset(i % 20 - 10, 1, i / 20 * 2 - 10);
            // get(2) is the third entry of the zero-based list, the tier 3 container.
            level.setBlockAndUpdate(pos, SinguloBlocks.SEALED_CONTAINERS.get(2).get().defaultBlockState());
            level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            player.closeContainer();
            SealedContainerBlockEntity container = (SealedContainerBlockEntity) level.getBlockEntity(pos);
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                // Every slot is scanned, because the memory may sit in any of them beside the
                // loot; ofMemory gives null for items that are not memories.
                DroneKind kind = DroneKind.ofMemory(container.getItem(slot));
                if (kind != null) memories.add(kind);
            }
        }
        // The expected count is about 50, and the range of 25 to 80 leaves room for random spread
        // in 200 rolls.
        assertTrue(memories.size() >= 25 && memories.size() <= 80, "memories: " + memories.size());
        assertTrue(memories.contains(DroneKind.JET) && memories.contains(DroneKind.GRAVITY), "kinds: " + memories);
        player.discard();
    }

    /**
     * Sums the iron ingots over every slot of the container; empty or other stacks add nothing.
     */
    private static int iron(SealedContainerBlockEntity container) {
        int count = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.is(Items.IRON_INGOT)) count += stack.getCount();
        }
        return count;
    }
}
