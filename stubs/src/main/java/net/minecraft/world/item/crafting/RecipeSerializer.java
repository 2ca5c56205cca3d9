// Stand-in for Minecraft's RecipeSerializer; the real record ships with the game.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** How a recipe kind is read from data and sent to clients. */
public record RecipeSerializer<T extends Recipe<?>>(MapCodec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
    /**
     * Only three serializers are registered in this stub; the game also registers serializers for
     * other recipe kinds such as blasting, smoking and stonecutting.
     */
    public static final RecipeSerializer<ShapedRecipe> SHAPED_RECIPE =
            register("crafting_shaped", new RecipeSerializer<>(ShapedRecipe.MAP_CODEC, ShapedRecipe.STREAM_CODEC));
    public static final RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE =
            register("crafting_shapeless", new RecipeSerializer<>(ShapelessRecipe.MAP_CODEC, ShapelessRecipe.STREAM_CODEC));
    public static final RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE =
            register("smelting", new RecipeSerializer<>(SmeltingRecipe.MAP_CODEC, SmeltingRecipe.STREAM_CODEC));

    private static <T extends Recipe<?>> RecipeSerializer<T> register(String name, RecipeSerializer<T> serializer) {
        return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, Identifier.withDefaultNamespace(name), serializer);
    }
}
