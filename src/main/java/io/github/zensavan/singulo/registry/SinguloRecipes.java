/*
 * Declares one recipe type and three recipe serializers under the "singulo" namespace through two
 * deferred registers. The machine type is a simple type keyed by singulo:machine. Each serializer
 * supplier hands back the SERIALIZER constant of its recipe class, so the recipe formats are
 * defined in those classes. The holders resolve only after their register has run.
 */
package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.recipe.MachineRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's recipe types and recipe serializers. */
public final class SinguloRecipes {
    /**
     * Recipe types; MACHINE is the only entry added here.
     */
    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "singulo");
    /**
     * Serializers: machine, smes_upgrade and facility_reconstructor.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "singulo");

    /** Recipes that machine stations run, found by their {@code station}. */
    public static final DeferredHolder<RecipeType<?>, RecipeType<MachineRecipe>> MACHINE =
            TYPES.register("machine", () -> RecipeType.<MachineRecipe>simple(Singulo.id("machine")));
    /**
     * Uses the same path "machine" as the MACHINE type without clashing, because recipe types and
     * serializers are separate registries.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MachineRecipe>> MACHINE_SERIALIZER =
            SERIALIZERS.register("machine", () -> MachineRecipe.SERIALIZER);
    /** The SMES upgrade: a cell's charge carries over into the upgraded cell. */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<io.github.zensavan.singulo.recipe.SmesUpgradeRecipe>> SMES_UPGRADE =
            SERIALIZERS.register("smes_upgrade", () -> io.github.zensavan.singulo.recipe.SmesUpgradeRecipe.SERIALIZER);
    /** The facility reconstructor's crafting recipe. */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<io.github.zensavan.singulo.recipe.FacilityReconstructorRecipe>> FACILITY_RECONSTRUCTOR =
            SERIALIZERS.register("facility_reconstructor", () -> io.github.zensavan.singulo.recipe.FacilityReconstructorRecipe.SERIALIZER);

    private SinguloRecipes() {
    }
}
