/*
 * Loads the mod's recipes through the test launcher and checks them against the stations and
 * blueprints that use them. The first test collects the Jet Forge station and every machine type
 * id, and requires a machine recipe that names each one. The second requires every machine recipe
 * for a blueprint kind to ask for that kind's first listed size. The third builds an SMES cell
 * stack that carries stored energy and matches it on a one-slot crafting grid. It then assembles
 * the module and checks the module keeps the same energy.
 */
package io.github.zensavan.singulo.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.forge.JetForgeBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloRecipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The recipes the mod ships, as the server's recipe manager loads them. */
class StationRecipesTest {
    /** Every recipe station, the machines' and the Jet Forge's, has a recipe to run. */
    @Test
    void everyStationHasARecipe() {
        ServerLevel level = Launcher.startForTests();
        // List.of is wrapped in an ArrayList so the machine ids can be appended after the forge's
        // station.
        List<String> stations = new ArrayList<>(List.of(JetForgeBlockEntity.STATION));
        for (MachineType type : MachineType.values()) {
            stations.add(type.id());
        }
        // All machine recipes share one recipe type and are told apart only by their station
        // string.
        var recipes = level.recipeAccess().recipeMap().byType(SinguloRecipes.MACHINE.get());
        for (String station : stations) {
            // The first station without a recipe fails the test, and the message names that
            // station.
            assertTrue(recipes.stream().anyMatch(holder -> holder.value().station().equals(station)),
                    "no recipe for " + station);
        }
    }

    /** A blueprint kind's recipes need its smallest formed size, so an unformed controller (size 0) runs none. */
    @Test
    void blueprintRecipesNeedAFormedStructure() {
        ServerLevel level = Launcher.startForTests();
        for (Blueprints.Kind kind : Blueprints.Kind.values()) {
            for (var holder : level.recipeAccess().recipeMap().byType(SinguloRecipes.MACHINE.get())) {
                if (holder.value().station().equals(kind.id())) {
                    // sizes()[0] is taken as the smallest formed size, and the recipe id is the
                    // failure message.
                    assertEquals(kind.sizes()[0], holder.value().minSize(), holder.id().toString());
                }
            }
        }
    }

    /** An SMES cell on a crafting grid matches the upgrade recipe and becomes a module that keeps its energy. */
    @Test
    void smesCellUpgradesIntoAModule() {
        ServerLevel level = Launcher.startForTests();
        ItemStack cell = new ItemStack(SinguloBlocks.SMES_CELL.get().asItem());
        CompoundTag data = new CompoundTag();
        // The energy is written under "energy" into block entity data typed as the SMES cell's
        // block entity.
        data.putInt("energy", 5000);
        cell.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(SinguloBlockEntities.SMES_CELL.get(), data));
        CraftingInput grid = CraftingInput.of(1, 1, List.of(cell));
        // orElseThrow fails the test when no crafting recipe matches the lone cell.
        var recipe = level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level).orElseThrow();
        // assertInstanceOf checks that the matched recipe is the SMES upgrade and returns it cast,
        // so assemble can be called on it directly.
        ItemStack module = assertInstanceOf(SmesUpgradeRecipe.class, recipe.value()).assemble(grid);
        assertTrue(module.is(SinguloBlocks.SMES_MODULE.get().asItem()), "made " + module);
        // getIntOr falls back to 0, so a module missing the energy key fails the equality check
        // instead of throwing.
        assertEquals(5000, module.get(DataComponents.BLOCK_ENTITY_DATA).copyTagWithoutId().getIntOr("energy", 0));
    }
}
