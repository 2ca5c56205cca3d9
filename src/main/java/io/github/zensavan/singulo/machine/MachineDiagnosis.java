package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.item.UsesItem;
import io.github.zensavan.singulo.recipe.MachineRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jspecify.annotations.Nullable;

/**
 * Explains why an idle machine is not running: given the station, its inputs and its configured
 * recipe (if any), works out what the machine is missing.
 */
public final class MachineDiagnosis {
	private MachineDiagnosis() {
	}

	public enum Kind {
		EMPTY,      // nothing loaded
		NO_MATCH,   // loaded, but matches no recipe
		MISSING,    // closest recipe is incomplete
		TOO_SMALL,  // closest recipe only lacks machine size
		AMBIGUOUS,  // the inputs fit several recipes; one must be picked
		EXTRA,      // a fitting recipe cannot consume every input
		MISPLACED,  // the board holds the right parts on the wrong squares
	}

	/**
	 * One verdict: its kind and the lines of explanation to show.
	 */
	public record Result(Kind kind, List<Component> lines) {
	}

	/**
	 * Same as the full overload with no configured recipe.
	 */
	public static Result idle(final Level level, final MachineType station,
			final List<ItemStack> items, final List<FluidStack> fluids, final int size) {
		return idle(level, station, items, fluids, size, null);
	}

	public static Result idle(final Level level, final MachineType station,
			final List<ItemStack> items, final List<FluidStack> fluids, final int size,
			@Nullable final RecipeHolder<MachineRecipe> configured) {
		// The board is recognised only by exactly 22 inputs: squares 0-20 and a last slot at index
		// 21.
		boolean board = station == MachineType.PRECISION_ASSEMBLER && items.size() == 22;
		List<ItemStack> crafting = board ? items.subList(0, MachineRecipe.BOARD_CELLS) : items;
		boolean anyInput = crafting.stream().anyMatch(item -> !item.isEmpty());
		// Only the station's fluid input tanks count, and a shorter fluid list is tolerated.
		for (int tank = 0; tank < station.fluidInputs() && tank < fluids.size(); tank++) {
			anyInput |= !fluids.get(tank).isEmpty();
		}
		if (!anyInput) {
			return new Result(Kind.EMPTY, List.of(
					Component.translatable("gui.singulo.reason.empty")));
		}
		// With no recipe chosen, a selectable recipe that fits but leaves inputs unused, or
		// shares its inputs with other recipes, asks the player to pick one.
		if (station.selectsRecipe() && configured == null && !board) {
			// The first fitting candidate in id order decides the EXTRA or AMBIGUOUS verdict.
			for (RecipeHolder<MachineRecipe> candidate : RecipeSelection.selectable(level, station)) {
				MachineRecipe.Plan plan = candidate.value().plan(items);
				if (plan == null) {
					continue;
				}
				Component name = candidate.value().result().getHoverName();
				if (!RecipeSelection.usesEveryInput(station, items, plan)) {
					return new Result(Kind.EXTRA, List.of(
							Component.translatable("gui.singulo.reason.extra", name),
							Component.translatable("gui.singulo.reason.select_hint")));
				}
				if (RecipeSelection.ambiguous(level, station, candidate)) {
					return new Result(Kind.AMBIGUOUS, List.of(
							Component.translatable("gui.singulo.reason.ambiguous", name),
							Component.translatable("gui.singulo.reason.select_hint")));
				}
			}
		}
		// When a recipe is configured, the loop below skips every candidate, so this one is
		// diagnosed.
		MachineRecipe recipe = configured == null ? null : configured.value();
		double bestScore = 0.0;
		int bestBoardMatch = 0;
		// On the board, a recipe whose parts are all present but not on their squares is
		// reported as misplaced; the one with the most parts already in place is named.
		long occupiedSquares = board ? crafting.stream().filter(item -> !item.isEmpty()).count() : 0;
		MachineRecipe misplaced = null;
		int misplacedMatches = -1;

		for (RecipeHolder<MachineRecipe> holder : MachineBlockEntity.stationRecipes(level, station)) {
			MachineRecipe candidate = holder.value();
			// Mass and free recipes are never suggested.
			if (candidate.isMassRecipe() || MachineBlockEntity.isFree(candidate)) {
				continue;
			}
			// A configured recipe is diagnosed as is; the board only considers recipes that fit it.
			if (configured != null || board && !candidate.fitsAssemblyBoard()) {
				continue;
			}
			int needed = candidate.ingredients().size() + candidate.fluidIngredients().size();
			int present = 0;
			long recipeSquares = 0;
			boolean affordable = true;
			for (MachineRecipe.ItemInput input : candidate.ingredients()) {
				if (input.uses() == 0) {
					// Inputs with no uses are counted by item count, to compare with the occupied
					// squares.
					recipeSquares += input.count();
				}
				// On the board, a uses-input only counts when it sits in the last slot.
				boolean has = board && input.uses() > 0
						? input.usesFrom(items.get(MachineRecipe.BOARD_CELLS)) > 0
						: items.stream().anyMatch(item ->
								!item.isEmpty() && input.ingredient().test(item));
				if (has) {
					present++;
				}
			}
			for (MachineRecipe.FluidInput input : candidate.fluidIngredients()) {
				long onHand = availableFluid(fluids, input);
				if (onHand > 0) {
					present++;
				}
				if (onHand < input.amount()) {
					affordable = false;
				}
			}
			// The board matches when the item count fits and the materials match the recipe.
			boolean boardMatches = board && recipeSquares == occupiedSquares
					&& candidate.matchesAssemblyMaterials(items);
			if (board && candidate.hasAssemblyShape() && affordable && present == needed
					&& recipeSquares == occupiedSquares && (candidate.minSize() <= 0 || candidate.minSize() <= size)) {
				if (candidate.assemblyPlan(items) != null) {
					// An EMPTY result with no lines means nothing is wrong.
					return new Result(Kind.EMPTY, List.of()); // the board is already runnable
				}
				MachineRecipe.Plan misplacedPlan = candidate.unorderedAssemblyPlan(items);
				// Only plans that take nothing from the last slot are reported as misplaced.
				if (misplacedPlan != null && misplacedPlan.consume()[MachineRecipe.BOARD_CELLS] == 0) {
					int matching = 0;
					for (int i = 0; i < MachineRecipe.BOARD_CELLS; i++) {
						MachineRecipe.ItemInput line = candidate.assemblyInput(i);
						if (line != null && line.ingredient().test(items.get(i))) {
							matching++;
						}
					}
					// Strictly greater, so on a tie the earlier candidate in station order is
					// kept.
					if (matching > misplacedMatches) {
						misplacedMatches = matching;
						misplaced = candidate;
					}
				}
			}
			// Fraction present, plus a small bonus per present input. Complete recipes with more
			// inputs rank higher: 2 of 2 scores 1.002 and 1 of 1 scores 1.001.
			double score = needed == 0 ? 0.0 : (double) present / needed + present * 0.001;
			// && binds tighter than ||. The first board-matching candidate replaces any
			// non-matching best regardless of score. After that, only a candidate of the same kind
			// with a higher score and at least one present input wins.
			if (boardMatches && bestBoardMatch == 0 || boardMatches == (bestBoardMatch != 0)
					&& present > 0 && score > bestScore) {
				recipe = candidate;
				bestScore = score;
				bestBoardMatch = boardMatches ? 1 : 0;
			}
		}
		// A misplaced verdict is given only when no candidate matched the board's materials.
		if (misplaced != null && bestBoardMatch == 0) {
			return new Result(Kind.MISPLACED, List.of(
					Component.translatable("gui.singulo.reason.making",
							misplaced.result().getHoverName()),
					Component.translatable("gui.singulo.assembly.board_hint")));
		}
		if (recipe == null) {
			return new Result(Kind.NO_MATCH, List.of(
					Component.translatable("gui.singulo.reason.no_match")));
		}

		List<Component> lines = new ArrayList<>();
		// A recipe with only a fluid result has an empty item result: name the fluid, not the
		// "air" an empty stack's hover name would produce.
		Component product = recipe.result().isEmpty() && !recipe.fluidResults().isEmpty()
				? recipe.fluidResults().get(0).getHoverName()
				: recipe.result().getHoverName();
		lines.add(Component.translatable("gui.singulo.reason.making", product));
		Kind kind = Kind.MISSING;
		for (MachineRecipe.ItemInput need : recipe.ingredients()) {
			// Named after the ingredient's first item, or "?" when it lists none.
			ItemStack[] stacks = need.ingredient().items().map(ItemStack::new).toArray(ItemStack[]::new);
			Component name = stacks.length > 0 ? stacks[0].getHoverName() : Component.literal("?");
			if (need.uses() > 0) {
				boolean satisfied = items.stream().anyMatch(item -> need.usesFrom(item) >= need.usesWith(item));
				if (!satisfied) {
					boolean catalyst = stacks.length > 0 && UsesItem.isCatalyst(stacks[0]);
					lines.add(catalyst
							? Component.translatable("gui.singulo.reason.need_lifetime",
									name, UsesItem.lifetime(need.uses()))
							: Component.translatable("gui.singulo.reason.need_uses",
									name, need.uses()));
				}
				continue;
			}
			long have = items.stream()
					.filter(item -> !item.isEmpty() && need.ingredient().test(item))
					.mapToLong(item -> board ? 1 : item.getCount())
					.sum();
			if (have < need.count()) {
				lines.add(Component.translatable("gui.singulo.reason.need_item", name, need.count() - have));
			}
		}
		for (MachineRecipe.FluidInput need : recipe.fluidIngredients()) {
			long have = availableFluid(fluids, need);
			if (have < need.amount()) {
				lines.add(Component.translatable("gui.singulo.reason.need_fluid",
						need.fluid().getFluidType().getDescription(), need.amount() - have,
						need.amount()));
			}
		}
		if (recipe.minSize() > 0 && size < recipe.minSize()) {
			lines.add(Component.translatable("gui.singulo.reason.too_small", recipe.minSize(), size));
			// Two lines means the size line is the only problem after the "making" line.
			if (lines.size() == 2) {
				kind = Kind.TOO_SMALL;
			}
		}
		// Only the "making" line: every input is present, so the layout is what is wrong.
		if (lines.size() == 1) {
			lines.add(Component.translatable("gui.singulo.reason.arrange"));
		}
		return new Result(kind, lines);
	}


	/**
	 * Sums every matching stack in the list, across tanks.
	 */
	private static long availableFluid(final List<FluidStack> fluids, final MachineRecipe.FluidInput need) {
		return fluids.stream()
				.filter(stack -> !stack.isEmpty() && stack.getFluid().isSame(need.fluid()))
				.mapToLong(FluidStack::getAmount)
				.sum();
	}
}
