package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.item.CatalystHelper;
import io.github.zensavan.singulo.recipe.MachineRecipe;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Plans and applies recipe transfers into machine menus. */
public final class MachineRecipeTransfer {
	private MachineRecipeTransfer() {
	}

	/// A validated plan: what goes into each menu slot `slots` plus a full post-fill player
	/// inventory. `apply` writes both.
	public record Plan(List<Integer> slots, List<ItemStack> items, List<ItemStack> inventory) {
	}

	/// One requirement: `count` items accepted by `matches` must end up in menu `slot`. Reusable
	/// needs are not multiplied by the batch size.
	private record Need(int slot, int count, boolean reusable, Predicate<ItemStack> matches) {
	}

	/// Plans a recipe fill, or `null` when nothing valid can be done.
	///
	/// Without [batchMode] one set is planned (or, on the assembly board, the sets already stocked
	/// plus one). [batchMode] instead targets the largest fully supplied equal batch and falls back to
	/// smaller batches while the search budget lasts.
	public static @Nullable Plan plan(MachineMenu menu, MachineRecipe recipe, boolean batchMode) {
		// Mass recipes and recipes for another station are never planned.
		if (!menu.type().id().equals(recipe.station()) || recipe.mass().isPresent()) return null;
		List<Integer> slots = new ArrayList<>();
		List<Need> needs = new ArrayList<>();
		boolean board = menu.type() == MachineType.PRECISION_ASSEMBLER;
		if (board) {
			if (!recipe.fitsAssemblyBoard()) return null;
			for (int s = 0; s < MachineRecipe.BOARD_CELLS; s++) {
				int slot = menu.assemblySlot(s);
				slots.add(slot);
				int ing = recipe.boardIngredientIndex(s);
				// -2 marks a board cell that takes the restore item
				if (ing == -2) needs.add(new Need(slot, 1, false, recipe::canRestoreFrom));
				else if (ing >= 0) {
					var item = recipe.ingredients().get(ing);
					needs.add(new Need(slot, 1, item.uses() > 0, item.uses() > 0
							? stack -> item.usesFrom(stack.copyWithCount(1)) > 0 : item.ingredient()::test));
				}
			}
		} else for (int s = 0; s < menu.type().inputSlots(); s++) slots.add(s);
		int cursor = 0;
		boolean magazine = false;
		for (var item : recipe.ingredients()) {
			if (board && !recipe.assemblyCatalyst(item)) continue;
			boolean magazineInput = board || (menu.type().hasCatalystSlot() && item.ingredient().items().map(ItemStack::new).anyMatch(stack -> CatalystHelper.tierOf(stack) > 0));
			if (!magazineInput) {
				if (cursor >= menu.type().inputSlots()) return null;
				int slot = cursor++;
				needs.add(new Need(slot, item.uses() > 0 ? 1 : Math.max(1, item.count()), item.uses() > 0, item.uses() > 0
						? stack -> item.usesFrom(stack.copyWithCount(1)) > 0 : item.ingredient()::test));
				continue;
			}
			if (magazine) return null; // only one catalyst slot
			magazine = true;
			int slot = menu.type().catalystSlot();
			ItemStack current = menu.getSlot(slot).getItem();
			// A catalyst already loaded, or one already in the slot, that still gives uses
			// satisfies the need. The slot is then left out of the plan and keeps its contents.
			if (item.uses() > 0 && (item.usesFrom(CatalystMagazine.pooled(menu.loadedCatalyst(), current)) > 0
					|| item.usesFrom(current.copyWithCount(1)) > 0)) continue;
			slots.add(slot);
			needs.add(new Need(slot, item.uses() > 0 ? 1 : Math.max(1, item.count()), item.uses() > 0, item.uses() > 0
					? stack -> item.usesFrom(stack.copyWithCount(1)) > 0 : item.ingredient()::test));
		}
		if (!board && recipe.restore().isPresent()) {
			if (cursor >= menu.type().inputSlots()) return null;
			// The restore item takes the next free input slot after the ingredients.
			needs.add(new Need(cursor, 1, true, recipe::canRestoreFrom));
		}
		if (needs.isEmpty()) return null;

		// The budget is held in an array so that every recursive call, across every batch size,
		// draws from one shared cap of 8192 calls. Once it is spent, planning gives up and returns
		// null.
		int[] budget = {8192};
		List<ItemStack> pool = new ArrayList<>();
		// Pool indices below slots.size() match the menu slots in `slots` order, and the 36 player
		// inventory copies follow them.
		for (int slot : slots) pool.add(menu.transferStack(slot));
		for (int i = 0; i < 36; i++) pool.add(menu.getSlot(menu.playerSlotStart() + i).getItem().copy());
		List<Integer> sourceOrder = new ArrayList<>();
		// On the board, inventory stacks are drained smallest first. The board cells come last, so
		// their contents are pulled only when the inventory runs short. Elsewhere, every source
		// keeps index order.
		if (board) for (int i = slots.size(); i < pool.size(); i++) if (!pool.get(i).isEmpty()) sourceOrder.add(i);
		sourceOrder.sort(Comparator.comparingInt(index -> pool.get(index).getCount()));
		int boardCellCount = board ? slots.size() : pool.size();
		for (int i = 0; i < boardCellCount; i++) {
			if (!pool.get(i).isEmpty()) sourceOrder.add(i);
		}
		int base = !board || batchMode ? 0 : stockedAssemblySets(menu, needs, pool);
		long max = batchMode ? batchLimit(menu, needs, pool, sourceOrder) : base + 1L;
		// The largest size is tried first, and the loop stops at the first one that fits. Without
		// batch mode on the board, this tries base + 1 and then base itself when base is at least
		// 1.
		for (int n = (int) Math.min(Integer.MAX_VALUE, max); n >= Math.max(1, base) && budget[0] > 0; n--) {
			Plan plan = allocate(menu, slots, needs, 0, n, pool, sourceOrder, new int[pool.size()], new ItemStack[slots.size()], budget);
			if (plan != null) return plan;
		}
		return null;
	}

	/// Returns the largest number of equal sets the sources can supply, or zero when a need cannot be met.
	private static int batchLimit(MachineMenu menu, List<Need> needs, List<ItemStack> pool, List<Integer> order) {
		int sets = Integer.MAX_VALUE;
		Map<BitSet, Long> costs = new HashMap<>();
		for (var need : needs) {
			BitSet sources = new BitSet(pool.size());
			long count = 0;
			int demand = 0;
			for (int index : order) {
				ItemStack stack = pool.get(index);
				if (!need.matches().test(stack) || !menu.getSlot(need.slot()).mayPlace(stack)) continue;
				sources.set(index);
				count += stack.getCount();
				demand = Math.max(demand, menu.stackLimit(need.slot(), stack));
			}
			// If the stack limit is below one set's count, not even a single set can be placed.
			if (Math.min(count, demand) < need.count()) return 0; // missing or not representable
			if (need.reusable()) continue;
			// Needs that match exactly the same sources share one supply. For example, two needs
			// of 2 over the same 10 items total 4 per set, so 10 / 4 gives 2 sets.
			long total = costs.merge(sources, (long) need.count(), Long::sum);
			sets = (int) Math.min(sets, Math.min(demand / need.count(), count / total));
		}
		// When every need is reusable, no count limits the batch, so one set is reported.
		return costs.isEmpty() ? 1 : sets;
	}

	/// Counts full sets already present in the assembly board's filled cells, or zero.
	private static int stockedAssemblySets(MachineMenu menu, List<Need> needs, List<ItemStack> pool) {
		int sets = Integer.MAX_VALUE;
		int present = 0;
		for (var need : needs) {
			if (need.slot() < menu.type().itemSlots()) continue;
			// Board cell k is at pool index k, so this relies on the assembly slots being
			// consecutive from assemblySlot(0).
			ItemStack stack = pool.get(need.slot() - menu.assemblySlot(0));
			if (stack.isEmpty() || !need.matches().test(stack)) return 0;
			++present;
			if (!need.reusable()) sets = Math.min(sets, stack.getCount());
		}
		// A filled cell that no need covers, or a need list that is all reusable, means there are
		// no stocked sets.
		return present == pool.subList(0, MachineRecipe.BOARD_CELLS).stream().filter(stack -> !stack.isEmpty()).count()
				&& sets != Integer.MAX_VALUE ? sets : 0;
	}

	/// Recursively assigns sources to each need for `sets` sets, backtracking on failure, and builds
	/// the plan once every need is satisfied and all leftovers fit back into the inventory.
	private static @Nullable Plan allocate(MachineMenu menu, List<Integer> slots, List<Need> needs, int index, int sets, List<ItemStack> pool,
	                                       List<Integer> order, int[] used, ItemStack[] separated, int[] budget) {
		if (--budget[0] < 0) return null;
		if (index == needs.size()) {
			List<ItemStack> slotLeftover = new ArrayList<>();
			for (int i = slots.size(); i < pool.size(); i++)
				slotLeftover.add(pool.get(i).copyWithCount(pool.get(i).getCount() - used[i]));
			List<ItemStack> targets = new ArrayList<>();
			for (ItemStack target : separated) targets.add(target == null ? ItemStack.EMPTY : target.copy());
			List<ItemStack> mainLeftover = new ArrayList<>();
			for (int i = 0; i < slots.size(); i++) mainLeftover.add(pool.get(i).copyWithCount(pool.get(i).getCount() - used[i]));
			// On the board, top up each target from what is left of the same item in its own cell.
			if (menu.type() == MachineType.PRECISION_ASSEMBLER) for (var need : needs) {
				// Topping up keeps in its cell what would otherwise have to go back to a possibly
				// full inventory.
				if (need.slot() < menu.type().itemSlots() || need.reusable()) continue;
				int target = need.slot() - menu.assemblySlot(0);
				ItemStack partial = mainLeftover.get(target);
				ItemStack exact = targets.get(target);
				if (!ItemStack.isSameItemSameComponents(partial, exact)) continue;
				int space = menu.stackLimit(need.slot(), exact) - exact.getCount();
				int transfer = Math.clamp(space, 0, partial.getCount());
				exact.grow(transfer);
				partial.shrink(transfer);
			}
			int limit = menu.getSlot(menu.playerSlotStart()).getMaxStackSize();
			for (ItemStack leftover : mainLeftover)
				if (!returnToInventory(leftover, slotLeftover, limit)) return null;
			return new Plan(List.copyOf(slots), targets, slotLeftover);
		}
		var need = needs.get(index);
		Slot target = menu.getSlot(need.slot());
		int board = slots.indexOf(need.slot());
		List<ItemStack> groups = new ArrayList<>();
		boolean onBoard = menu.type() == MachineType.PRECISION_ASSEMBLER;
		for (int offset = 0; offset < pool.size(); offset++) {
			// On the board, the scan starts at the need's own cell, so the item already there is
			// tried first.
			int item = onBoard ? (board + offset) % pool.size() : offset;
			ItemStack from = pool.get(item);
			if (from.getCount() - used[item] <= 0 || !need.matches().test(from) || !target.mayPlace(from)) continue;
			// Each distinct item and component combination is tried once. Its stacks across all
			// sources are pooled below.
			if (groups.stream().anyMatch(existing -> ItemStack.isSameItemSameComponents(existing, from))) continue;
			groups.add(from);
			long requestedWhole = (long) need.count() * (need.reusable() ? 1 : sets);
			ItemStack current = pool.get(board);
			// When the catalyst slot already holds this item, keep at least its current amount there.
			if (need.slot() == menu.type().catalystSlot() && menu.type().hasCatalystSlot()
					&& ItemStack.isSameItemSameComponents(current, from))
				requestedWhole = Math.max(requestedWhole, current.getCount());
			// A request larger than the slot can hold cannot be placed, so this item is skipped.
			if (requestedWhole > menu.stackLimit(need.slot(), from)) continue;
			int requested = (int) requestedWhole;
			int[] latest = new int[pool.size()];
			int left = requested;
			// On the board, draw from the target cell's own stack first, then from the other sources.
			if (onBoard && ItemStack.isSameItemSameComponents(current, from)) {
				latest[board] = Math.min(left, current.getCount() - used[board]);
				used[board] += latest[board];
				left -= latest[board];
			}
			for (int source : order) {
				if (left == 0) break;
				if (onBoard && source == board || !ItemStack.isSameItemSameComponents(pool.get(source), from)) continue;
				latest[source] = Math.min(left, pool.get(source).getCount() - used[source]);
				used[source] += latest[source];
				left -= latest[source];
			}
			if (left == 0) {
				separated[board] = from.copyWithCount(requested);
				Plan plan = allocate(menu, slots, needs, index + 1, sets, pool, order, used, separated, budget);
				if (plan != null) return plan;
				separated[board] = null;
			}
			// This undoes the attempt's draws before the next item group is tried. `latest`
			// records exactly what was taken.
			for (int i = 0; i < pool.size(); i++) used[i] -= latest[i];
		}
		return null;
	}

	/// Returns items to compatible partial player-inventory stacks first, then to empty ones.
	private static boolean returnToInventory(ItemStack stack, List<ItemStack> inventory, int limit) {
		for (ItemStack target : inventory) {
			if (target.isEmpty() || !ItemStack.isSameItemSameComponents(target, stack)) continue;
			// Partial stacks are capped by both the player slot limit and the item's own max stack
			// size.
			int moved = Math.min(stack.getCount(), Math.min(limit, target.getMaxStackSize()) - target.getCount());
			if (moved > 0) {
				target.grow(moved);
				stack.shrink(moved);
			}
		}
		for (int i = 0; i < inventory.size(); i++) {
			if (!stack.isEmpty() && inventory.get(i).isEmpty()) {
				int moved = Math.min(stack.getCount(), Math.min(limit, stack.getMaxStackSize()));
				inventory.set(i, stack.copyWithCount(moved));
				stack.shrink(moved);
			}
		}
		return stack.isEmpty();
	}

	/// Writes a validated plan to the menu's slots and player inventory, then broadcasts the changes.
	public static void apply(MachineMenu menu, Plan plan) {
		// Every planned slot is written, so slots without a need are set to empty. Their old
		// contents were already merged into the planned inventory.
		for (int i = 0; i < plan.slots().size(); i++)
			menu.setTransferStack(plan.slots().get(i), plan.items().get(i));
		for (int i = 0; i < 36; i++)
			menu.getSlot(menu.playerSlotStart() + i).set(plan.inventory().get(i));
		menu.broadcastChanges();
	}
}
