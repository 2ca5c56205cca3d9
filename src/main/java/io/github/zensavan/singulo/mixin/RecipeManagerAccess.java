/*
 * This is a mixin accessor: cast a RecipeManager to this interface and call singulo$recipes to
 * read its byName field directly.
 */
package io.github.zensavan.singulo.mixin;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the recipe manager's recipes keyed by id. */
@Mixin(RecipeManager.class)
public interface RecipeManagerAccess {
    @Accessor("byName")
    Map<ResourceLocation, Recipe<?>> singulo$recipes();
}
