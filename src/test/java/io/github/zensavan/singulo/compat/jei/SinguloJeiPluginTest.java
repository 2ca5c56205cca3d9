package io.github.zensavan.singulo.compat.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.SyncedRecipes;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.host.JeiHost;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SinguloJeiPluginTest {
    private static final MachineRecipe KILN = new MachineRecipe("kiln", 1, 100, 10,
            List.of(new MachineRecipe.ItemInput(Ingredient.of(Items.COBBLESTONE), 2, 0)), List.of(), Optional.empty(),
            Optional.of(Ingredient.of(Items.BUCKET)), new ItemStack(Items.COAL), List.of(), 0, 0, ItemStack.EMPTY);

    private static RecipeHolder<MachineRecipe> holder(String path, MachineRecipe recipe) {
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Singulo.id(path)), recipe);
    }

    @AfterEach
    void clear() {
        SyncedRecipes.clear();
    }

    /** JEI finds the plug-in: a category and a transfer handler per machine type, the received recipes, the search box. */
    @Test
    void jeiRegistersEachMachineTypeWithItsReceivedRecipes() {
        Launcher.startForTests();
        SyncedRecipes.receive(RecipeMap.create(List.of(holder("kiln/coal", KILN),
                holder("nowhere/coal", new MachineRecipe("nowhere", 1, 100, 10, List.of(), List.of(), Optional.empty(),
                        Optional.empty(), new ItemStack(Items.COAL), List.of(), 0, 0, ItemStack.EMPTY)))));

        JeiHost.Started jei = JeiHost.start();

        assertTrue(jei.plugins().stream().anyMatch(SinguloJeiPlugin.class::isInstance));
        for (MachineType type : MachineType.values()) {
            assertInstanceOf(MachineRecipeCategory.class, jei.categories().get(SinguloJeiPlugin.TYPES.get(type)));
            assertInstanceOf(MachineTransferHandler.class, jei.transferHandlers().get(SinguloJeiPlugin.TYPES.get(type)));
        }
        assertTrue(jei.universalTransferHandlers().stream().anyMatch(WorkConsoleTransferHandler.class::isInstance));
        // The kiln recipe is shown under the kiln, with its id for the transfer; the one of an unknown station nowhere.
        List<Object> kiln = jei.recipes().get(SinguloJeiPlugin.TYPES.get(MachineType.KILN));
        assertEquals(1, kiln.size());
        assertEquals(Singulo.id("kiln/coal"), SinguloJeiPlugin.RECIPE_IDS.get((MachineRecipe) kiln.getFirst()));
        assertEquals(1, jei.recipes().values().stream().mapToInt(List::size).sum());

        JeiSearch.set("coal");
        assertEquals("coal", jei.runtime().getIngredientFilter().getFilterText());
        jei.stop();
        assertNull(JeiSearch.get());
    }

    /** The transfer handlers read inputs by slot name: each item input under its index, the spent original under "restore". */
    @Test
    void categoryNamesTheInputSlotsTheHandlersRead() {
        Launcher.startForTests();
        JeiHost.Started jei = JeiHost.start();
        IRecipeSlotsView slots = jei.layout(SinguloJeiPlugin.TYPES.get(MachineType.KILN), KILN);
        jei.stop();

        IRecipeSlotView input = slots.findSlotByName(MachineRecipeCategory.ingredientName(0)).orElseThrow();
        assertEquals(Items.COBBLESTONE, input.getDisplayedItemStack().orElseThrow().getItem());
        assertEquals(2, input.getDisplayedItemStack().orElseThrow().getCount());
        assertEquals(Items.BUCKET, slots.findSlotByName("restore").orElseThrow().getDisplayedItemStack().orElseThrow().getItem());
        assertEquals(List.of(Items.COAL), slots.getSlotViews(RecipeIngredientRole.OUTPUT).stream()
                .map(slot -> slot.getDisplayedItemStack().orElseThrow().getItem()).toList());
    }
}
