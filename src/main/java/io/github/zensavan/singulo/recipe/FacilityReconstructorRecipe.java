/*
 * Wraps a shaped crafting recipe so that matching, the crafted result and the recipe-book display
 * all depend on a server config switch. Placement info always comes from the wrapped recipe. Both
 * codecs reuse the shaped recipe's own format and only wrap or unwrap the delegate, so the JSON
 * and network form is exactly that of a shaped recipe. The switch is read on every call rather
 * than stored in the recipe.
 */
package io.github.zensavan.singulo.recipe;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloRecipes;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.NormalCraftingRecipe;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

/**
 * 施設再建用のレシピ。内容は通常のシェイプドレシピに委譲するが、{@link ServerConfig#RECIPE_ENABLED} が false なら
 * 一致も完成品も表示も返さない。設定が未読込のときは有効として扱う。
 */
public final class FacilityReconstructorRecipe extends NormalCraftingRecipe {
  /**
   * The only state of the wrapper; both codecs encode by reading this field back out.
   */
  private final ShapedRecipe delegate;

  private FacilityReconstructorRecipe(final ShapedRecipe delegate) {
    // 委譲先のシェイプドレシピの通知・カテゴリ・グループを引き継ぐ。
    super(
        new Recipe.CommonInfo(delegate.showNotification()),
        new CraftingRecipe.CraftingBookInfo(delegate.category(), delegate.group()));
    this.delegate = delegate;
  }

  private static boolean enabled() {
    // When the spec is not loaded, the first operand is true and short-circuits, so RECIPE_ENABLED
    // is never read before loading.
    return !ServerConfig.SPEC.isLoaded() || ServerConfig.RECIPE_ENABLED.get();
  }

  @Override
  public boolean matches(final CraftingInput input, final Level level) {
    // The switch is checked before the delegate, so a disabled recipe never matches whatever the
    // grid holds.
    return enabled() && this.delegate.matches(input, level);
  }

  @Override
  public ItemStack assemble(final CraftingInput input) {
    // Also guarded here, so a call made while disabled yields an empty stack instead of the
    // delegate's result.
    return enabled() ? this.delegate.assemble(input) : ItemStack.EMPTY;
  }

  @Override
  protected PlacementInfo createPlacementInfo() {
    // Not gated, so the placement info stays that of the delegate even while disabled.
    return this.delegate.placementInfo();
  }

  @Override
  public List<RecipeDisplay> display() {
    return enabled() ? this.delegate.display() : List.of();
  }

  @Override
  public RecipeSerializer<FacilityReconstructorRecipe> getSerializer() {
    return SinguloRecipes.FACILITY_RECONSTRUCTOR.get();
  }

  /**
   * Decoding builds the wrapper through the private constructor; encoding just hands back the
   * delegate.
   */
  private static final MapCodec<FacilityReconstructorRecipe> CODEC =
      ShapedRecipe.MAP_CODEC.xmap(FacilityReconstructorRecipe::new, recipe -> recipe.delegate);
  private static final StreamCodec<RegistryFriendlyByteBuf, FacilityReconstructorRecipe> STREAM =
      ShapedRecipe.STREAM_CODEC.map(
          FacilityReconstructorRecipe::new, recipe -> recipe.delegate);

  /**
   * Pairs the datapack codec with the network codec, both in shaped-recipe form.
   */
  public static final RecipeSerializer<FacilityReconstructorRecipe> SERIALIZER =
      new RecipeSerializer<>(CODEC, STREAM);
}
