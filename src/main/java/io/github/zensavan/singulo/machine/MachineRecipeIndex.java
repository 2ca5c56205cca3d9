package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.RecipeTweaks;
import io.github.zensavan.singulo.recipe.SyncedRecipes;
import io.github.zensavan.singulo.registry.SinguloRecipes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.Level;

/**
 * Per-Level machine recipe lists, rebuilt only when the recipe map instance or the recipe tweak
 * revision changes.
 */
public final class MachineRecipeIndex {
	/**
	 * Weak keys let unloaded levels drop their snapshot. WeakHashMap is not thread-safe, so every
	 * access goes through synchronized methods.
	 */
	private static final Map<Level, Snapshot> CACHE = new WeakHashMap<>();

	private record Snapshot(
			Object recipes,
			long adjustments,
			Map<MachineType, Lists> byType) {
	}

	private record Lists(
			List<RecipeHolder<MachineRecipe>> station,
			List<RecipeHolder<MachineRecipe>> mass,
			List<RecipeHolder<MachineRecipe>> selectable) {
	}

	private MachineRecipeIndex() {
	}

	/**
	 * The current snapshot object; a new one is made whenever the lists are rebuilt, so callers
	 * can use it to notice recipe changes.
	 */
	static synchronized Object snapshot(final Level level) {
		return cached(level);
	}

	private static Snapshot cached(final Level level) {
		// Servers read their own recipe map, while clients use the synced copy.
		RecipeMap recipes = level instanceof ServerLevel server
				? server.recipeAccess().recipeMap()
				: SyncedRecipes.recipes();
		long adjustments = RecipeTweaks.revision();
		Snapshot cached = CACHE.get(level);
		// Compares by identity: any new recipe map instance or tweak revision forces a rebuild.
		if (cached != null && cached.recipes == recipes && cached.adjustments == adjustments) {
			return cached;
		}

		Map<String, List<RecipeHolder<MachineRecipe>>> grouped = new HashMap<>();
		for (RecipeHolder<MachineRecipe> holder : recipes.byType(SinguloRecipes.MACHINE.get())) {
			// Recipes whose station string matches no MachineType id end up in no list.
			grouped.computeIfAbsent(holder.value().station(), station -> new ArrayList<>()).add(holder);
		}
		Map<MachineType, Lists> byType = new java.util.EnumMap<>(MachineType.class);
		for (MachineType type : MachineType.values()) {
			// Apply the recipe tweaks to the station's recipes before sorting and splitting.
			List<RecipeHolder<MachineRecipe>> all = RecipeTweaks.adjustAll(
					grouped.getOrDefault(type.id(), List.of()));
			all.sort(STATION_ORDER);
			List<RecipeHolder<MachineRecipe>> mass = new ArrayList<>();
			List<RecipeHolder<MachineRecipe>> selectable = new ArrayList<>();
			for (RecipeHolder<MachineRecipe> holder : all) {
				// Free recipes stay in the station list but are in neither the mass nor the
				// selectable list.
				if (holder.value().isMassRecipe()) {
					mass.add(holder);
				} else if (!MachineBlockEntity.isFree(holder.value())) {
					selectable.add(holder);
				}
			}
			mass.sort(ID_ORDER);
			selectable.sort(ID_ORDER);
			// Immutable copies, so callers cannot alter the cached lists.
			byType.put(type, new Lists(List.copyOf(all), List.copyOf(mass), List.copyOf(selectable)));
		}
		Snapshot snapshot = new Snapshot(recipes, adjustments, byType);
		CACHE.put(level, snapshot);
		return snapshot;
	}

	/**
	 * Automatic station recipes, highest priority and most-specific first.
	 */
	public static synchronized List<RecipeHolder<MachineRecipe>> station(
			final Level level,
			final MachineType type) {
		// byType holds every MachineType, so this lookup always finds an entry.
		return cached(level).byType.get(type).station;
	}

	/**
	 * The station's mass recipes, in id order.
	 */
	public static synchronized List<RecipeHolder<MachineRecipe>> mass(
			final Level level,
			final MachineType type) {
		return cached(level).byType.get(type).mass;
	}

	/**
	 * The recipes a player may pick: everything except free and mass recipes, in id order.
	 */
	public static synchronized List<RecipeHolder<MachineRecipe>> selectable(
			final Level level,
			final MachineType type) {
		return cached(level).byType.get(type).selectable;
	}

	/**
	 * Forget the per-Level snapshots.
	 */
	public static synchronized void clear() {
		CACHE.clear();
	}

	private static final java.util.Comparator<RecipeHolder<MachineRecipe>> ID_ORDER =
			java.util.Comparator.comparing(holder -> holder.id().identifier().toString());

	private static final java.util.Comparator<RecipeHolder<MachineRecipe>> STATION_ORDER =
			java.util.Comparator
					.<RecipeHolder<MachineRecipe>>comparingInt(h -> -h.value().priority())
					.thenComparingInt(h -> -(h.value().ingredients().size()
							+ h.value().fluidIngredients().size()
							+ (h.value().restore().isPresent() ? 1 : 0)))
					// id as the deterministic final tiebreak
					.thenComparing(ID_ORDER);

}
