/*
 * Tests where the recipe rack puts each kind of card and how it pairs them into recipes. The first
 * test shift-clicks a recipe card and a location card from the hotbar into the rack. It checks
 * each card's slot, checks that entries pairs the recipe with the table's position, and checks the
 * pairing still holds after a save and a rebuilt block entity. The second test inserts a recipe
 * card straight into the item handler to show that location columns refuse it.
 */
package io.github.zensavan.singulo.android.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The recipe rack holds location cards at the head of each row and recipe cards after them. */
class RecipeRackTest {
    @Test
    void rackTakesCardsFromThePlayerAndListsTheirRecipes() {
        ServerLevel level = Workshops.level();
        BlockPos origin = Workshops.origin();
        ServerPlayer player = Workshops.player(level, "rack-user", origin.above());
        // The rack and the crafting table sit two and four blocks east of the origin, one block
        // up.
        BlockPos rackPos = origin.offset(2, 1, 0);
        BlockPos table = origin.offset(4, 1, 0);
        Workshops.set(level, rackPos, io.github.zensavan.singulo.registry.SinguloBlocks.ANDROID_RECIPE_RACK.get().defaultBlockState());
        Workshops.set(level, table, Blocks.CRAFTING_TABLE.defaultBlockState());
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) level.getBlockEntity(rackPos);
        RecipeRackMenu menu = new RecipeRackMenu(1, player.getInventory(), rackPos, rack.items());

        // Hotbar slots 0 and 1 are menu slots 81 and 82 (after the 54 rack slots and 27 inventory slots).
        player.getInventory().setItem(0, Workshops.recipeCard(level,
                Workshops.grid(new ItemStack(Items.OAK_LOG)), new ItemStack(Items.OAK_PLANKS, 4)));
        player.getInventory().setItem(1, Workshops.locationCard(level, table));
        // The recipe card is shift-clicked first yet must land in slot 1, while the later location
        // card takes slot 0. So the rack places cards by kind, not by the order they arrive.
        menu.quickMoveStack(player, 81);
        menu.quickMoveStack(player, 82);

        assertTrue(RecipeCardItem.isCard(rack.items().getStackInSlot(1)));
        assertTrue(WorkLocationCardItem.isCard(rack.items().getStackInSlot(0)));
        List<RecipeRackBlockEntity.Entry> entries = new ArrayList<>();
        // entries fills the given list. One row holding one location card and one recipe card
        // yields exactly one entry.
        rack.entries(level, entries);
        assertEquals(1, entries.size());
        assertEquals(table, entries.get(0).location());
        assertTrue(entries.get(0).recipe().output().is(Items.OAK_PLANKS));

        // The cards stay through a save and load.
        CompoundTag saved = rack.saveWithFullMetadata(level.registryAccess());
        // Setting air and then the rack again replaces the old block entity, so the reload below
        // starts from an empty rack.
        Workshops.set(level, rackPos, Blocks.AIR.defaultBlockState());
        Workshops.set(level, rackPos, io.github.zensavan.singulo.registry.SinguloBlocks.ANDROID_RECIPE_RACK.get().defaultBlockState());
        RecipeRackBlockEntity reloaded = (RecipeRackBlockEntity) level.getBlockEntity(rackPos);
        // Restoring the saved tag into the fresh block entity must bring the cards back, which the
        // single entry below confirms.
        reloaded.loadWithComponents(saved, level.registryAccess());
        List<RecipeRackBlockEntity.Entry> again = new ArrayList<>();
        reloaded.entries(level, again);
        assertEquals(1, again.size());
    }

    @Test
    void recipeCardNeverTakesALocationColumn() {
        ServerLevel level = Workshops.level();
        BlockPos rackPos = Workshops.origin().above();
        Workshops.set(level, rackPos, io.github.zensavan.singulo.registry.SinguloBlocks.ANDROID_RECIPE_RACK.get().defaultBlockState());
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) level.getBlockEntity(rackPos);
        ItemStack recipe = Workshops.recipeCard(level, Workshops.grid(new ItemStack(Items.OAK_LOG)), new ItemStack(Items.OAK_PLANKS, 4));

        // insertItem returns what it could not place, and simulate is false, so these inserts are
        // real. Getting the whole one-card stack back means slot 0 refused it.
        assertEquals(1, rack.items().insertItem(0, recipe, false).getCount());
        // Slot COLS is the head of the second row, so it is a location column as well and must
        // refuse the card too.
        assertEquals(1, rack.items().insertItem(RecipeRackBlockEntity.COLS, recipe, false).getCount());
        // Slot 1, the first slot after a row head, takes the card, and nothing is returned.
        assertTrue(rack.items().insertItem(1, recipe, false).isEmpty());
    }
}
