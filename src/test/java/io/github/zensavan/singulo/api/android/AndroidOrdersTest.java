/*
 * Checks the public `AndroidOrders` facade against a workshop built by `Workshops`. Its owner gets
 * an AVAILABLE recipe snapshot listing the two rack recipes, planks and sticks, and an AVAILABLE
 * general snapshot. A random stranger is REJECTED at the console, and asking at the chest, which
 * is not a console, gives UNAVAILABLE.
 */
package io.github.zensavan.singulo.api.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.android.work.Workshops;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The public order facade answers for a work console. */
class AndroidOrdersTest {
    @Test
    void consoleListsItsRackRecipesToItsOwner() {
        ServerLevel level = Workshops.level();
        BlockPos origin = Workshops.origin();
        ServerPlayer owner = Workshops.player(level, "api-owner", origin.offset(2, 1, 6));
        Workshops.build(level, origin, 2, owner);
        BlockPos console = origin.offset(Workshops.CONSOLE);

        // Recipes are looked up by the console's position and the asking player's UUID.
        AndroidOrders.RecipeSnapshot recipes = AndroidOrders.recipes(level, console, owner.getUUID());
        assertEquals(AndroidOrders.SnapshotState.AVAILABLE, recipes.state());
        List<ItemStack> products = recipes.recipes().stream()
                .map(recipe -> recipe.outputs().get(0).sample()).toList();
        // Only the two recipe cards count; the table's location card in slot 0 adds no recipe.
        assertEquals(2, products.size());
        assertTrue(products.stream().anyMatch(stack -> stack.is(Items.STICK)));
        assertTrue(products.stream().anyMatch(stack -> stack.is(Items.OAK_PLANKS)));
        assertEquals(AndroidOrders.SnapshotState.AVAILABLE,
                AndroidOrders.snapshot(level, console, owner.getUUID()).state());
    }

    @Test
    void strangersAndEmptyPlacesGetNoRecipes() {
        ServerLevel level = Workshops.level();
        BlockPos origin = Workshops.origin();
        ServerPlayer owner = Workshops.player(level, "api-owner-2", origin.offset(2, 1, 6));
        Workshops.build(level, origin, 2, owner);

        // A random UUID is not the owner, so the console refuses it.
        assertEquals(AndroidOrders.SnapshotState.REJECTED,
                AndroidOrders.recipes(level, origin.offset(Workshops.CONSOLE), UUID.randomUUID()).state());
        // The chest is not a console, so no recipes are available there even for the owner.
        assertEquals(AndroidOrders.SnapshotState.UNAVAILABLE,
                AndroidOrders.recipes(level, origin.offset(Workshops.CHEST), owner.getUUID()).state());
    }
}
