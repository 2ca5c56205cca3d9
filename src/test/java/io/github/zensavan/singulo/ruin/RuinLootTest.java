/*
 * Places a vault for every facility in RuinReconstruction.FACILITIES, fills it once, and checks
 * that it seals and holds items. For the final lab, it also checks that the vault holds exactly
 * one terminus record.
 */
package io.github.zensavan.singulo.ruin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class RuinLootTest {
    /**
     * Each facility's vault fills from its own {@code ruins/<ruin>} table when first due, and
     * seals; the final lab's vault always holds the terminus record that calls the Last Archivist.
     */
    @Test
    void everyFacilityVaultFillsFromItsTable() {
        ServerLevel level = Ruins.level();
        BlockPos floor = Ruins.floor(level).above();
        for (int i = 0; i < RuinReconstruction.FACILITIES.size(); i++) {
            String ruin = RuinReconstruction.FACILITIES.get(i);
            // Vaults are two blocks apart along x. The floor ends 20 blocks east, which is reached
            // at index 10.
            BlockPos pos = floor.east(2 * i);
            level.setBlockAndUpdate(pos, SinguloBlocks.RUIN_CACHE.get().defaultBlockState());
            RuinCacheBlockEntity vault = (RuinCacheBlockEntity) level.getBlockEntity(pos);
            vault.setRuin(ruin);

            // Passing the current game time makes a fresh vault due at once, and the ruin name
            // labels any failure.
            assertTrue(vault.refillIfDue(level, level.getGameTime()), ruin);
            assertTrue(vault.isSealed(), ruin);
            assertFalse(vault.isEmpty(), ruin + " rolled nothing");
            if (ruin.equals("final_lab")) {
                assertEquals(1, count(vault, new ItemStack(SealConsoleBlockEntity.terminusRecord())));
            }
        }
    }

    /**
     * Sums the counts of every slot whose item matches wanted. isSameItem compares items only, so
     * wanted's count and components do not matter, and empty slots never match.
     */
    private static int count(RuinCacheBlockEntity vault, ItemStack wanted) {
        int count = 0;
        for (int slot = 0; slot < vault.getContainerSize(); slot++) {
            ItemStack stack = vault.getItem(slot);
            if (ItemStack.isSameItem(stack, wanted)) count += stack.getCount();
        }
        return count;
    }
}
