/*
 * Game tests checking that MachineBlockEntity's indexed recipe lists match a list rebuilt directly
 * from the recipe manager in legacy, for every machine type. The tests also check that repeated
 * queries return the same cached list, that lists follow recipe replacement and restoration, and
 * that they follow config changes after RecipeTweaks.invalidate. The reload and config tests run
 * in their own named batches, and both restore recipes or config in finally blocks.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.RecipeTweaks;
import io.github.zensavan.singulo.registry.SinguloRecipes;

import java.util.Comparator;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Proves indexed recipes are the previous selection after the same ordering and tweaks.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class RecipeIndexGameTests {
  /**
   * Rebuilds one station's list without the index: it filters recipes by station id, applies
   * RecipeTweaks, then sorts. Priority comes first, highest first. Ties go to the recipe with more
   * inputs, counting item and fluid ingredients plus 1 when restore is present; for example, 2
   * items and 1 fluid equals 2 items with restore at 3. Remaining ties are ordered by id text.
   */
  private static List<RecipeHolder<MachineRecipe>> legacy(final GameTestHelper h,
      final MachineType type) {
    final List<RecipeHolder<MachineRecipe>> raw = h.getLevel().recipeAccess()
        .recipeMap().byType(SinguloRecipes.MACHINE.get())
        .stream().filter(r -> r.value().station().equals(type.id())).toList();
    final List<RecipeHolder<MachineRecipe>> out = RecipeTweaks.adjustAll(raw);
    out.sort(Comparator
        .<RecipeHolder<MachineRecipe>>comparingInt(r -> -r.value().priority())
        .thenComparingInt(r -> -(r.value().ingredients().size()
            + r.value().fluidIngredients().size() + (r.value().restore().isPresent() ? 1 : 0)))
        .thenComparing(r -> r.id().toString()));
    return out;
  }

  @GameTest(template = "empty")
  public static void indexedOrderAndValuesMatchExistingSelection(final GameTestHelper h) {
    for (final MachineType type : MachineType.values()) {
      final List<RecipeHolder<MachineRecipe>> actual =
          MachineBlockEntity.stationRecipes(h.getLevel(), type);
      final List<RecipeHolder<MachineRecipe>> expected = legacy(h, type);
      h.assertTrue(actual.equals(expected), "Recipe priority, values or order changed for " + type);
      // Expected mass recipes are the subset of the legacy list marked as mass recipes, re-sorted
      // by id alone.
      h.assertTrue(MachineBlockEntity.massRecipes(h.getLevel(), type).equals(expected.stream()
          .filter(r -> r.value().isMassRecipe())
          .sorted(Comparator.comparing(r -> r.id().toString())).toList()),
          "Mass recipe order changed for " + type);
    }

    final MachineType type = MachineType.PRECISION_ASSEMBLER;
    final List<RecipeHolder<MachineRecipe>> cached =
        MachineBlockEntity.stationRecipes(h.getLevel(), type);
    // Each query must return the very same list instance, showing that lookups reuse the cached
    // list instead of building a new one.
    long start = System.nanoTime();
    for (int i = 0; i < 10_000; i++)
      h.assertTrue(MachineBlockEntity.stationRecipes(h.getLevel(), type) == cached,
          "Repeated queries rebuild lists");
    final long indexed = System.nanoTime() - start;
    start = System.nanoTime();
    for (int i = 0; i < 10_000; i++)
      legacy(h, type);
    // The two timings are only logged; no assertion depends on how fast either path is.
    Singulo.LOGGER.info("SINGULO_RECIPE_INDEX_BENCH queries=10000 indexedNs={} previousNs={}",
        indexed, System.nanoTime() - start);
    h.succeed();
  }

  @GameTest(template = "empty", batch = "recipe_reload")
  public static void indexedListsFollowReplacementAndRestoration(final GameTestHelper h) {
    final RecipeManager manager = h.getLevel().recipeAccess();
    // Copied before replacement so the full recipe set can be put back afterwards.
    final List<RecipeHolder<?>> original = List.copyOf(manager.getRecipes());
    final List<RecipeHolder<MachineRecipe>> before =
        MachineBlockEntity.stationRecipes(h.getLevel(), MachineType.KILN);
    h.assertTrue(!before.isEmpty(), "Missing kiln recipes");
    try {
      // Replacing with an empty set must empty the kiln list, so the index is rebuilt when the
      // recipe manager changes.
      manager.replaceRecipes(List.of());
      h.assertTrue(MachineBlockEntity.stationRecipes(h.getLevel(), MachineType.KILN).isEmpty(),
          "Reload kept removed recipes");
    } finally {
      // Restoring in finally keeps later tests from seeing an empty recipe set if an assertion
      // above fails.
      manager.replaceRecipes(original);
    }
    h.assertTrue(MachineBlockEntity.stationRecipes(h.getLevel(), MachineType.KILN).equals(before),
        "Recipes not restored");
    h.succeed();
  }

  @GameTest(template = "empty", batch = "recipe_index_config")
  public static void indexedValuesFollowConfigurationChanges(final GameTestHelper h) {
    final int old = ServerConfig.TIME_CRYSTAL_GROWTH_TICKS.get();
    try {
      final List<RecipeHolder<MachineRecipe>> before = MachineBlockEntity.stationRecipes(h.getLevel(),
          MachineType.TIME_CRYSTAL_INCUBATOR);
      // invalidate drops the cached tweaked values; the new list must be a fresh instance equal to
      // legacy's and must contain the 1234-tick growth time.
      ServerConfig.TIME_CRYSTAL_GROWTH_TICKS.set(1234);
      RecipeTweaks.invalidate();
      final List<RecipeHolder<MachineRecipe>> changed = MachineBlockEntity.stationRecipes(h.getLevel(),
          MachineType.TIME_CRYSTAL_INCUBATOR);
      h.assertTrue(changed != before && changed.equals(legacy(h, MachineType.TIME_CRYSTAL_INCUBATOR)),
          "Changed config kept old recipe values");
      h.assertTrue(changed.stream().anyMatch(r -> r.value().time() == 1234), "New growth time absent");
    } finally {
      // Restores the old config value and invalidates again so the cache returns to the original
      // values.
      ServerConfig.TIME_CRYSTAL_GROWTH_TICKS.set(old);
      RecipeTweaks.invalidate();
    }
    h.succeed();
  }
}
