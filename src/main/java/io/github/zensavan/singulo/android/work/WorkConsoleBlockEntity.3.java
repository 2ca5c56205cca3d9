package io.github.zensavan.singulo.android.work;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.api.android.AndroidOrders;
import io.github.zensavan.singulo.compat.ItemResourceView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class WorkConsoleBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, MenuProvider, AndroidEyes.Holder {
	private @Nullable UUID owner;

	private final List<WorkOrder> orders = new ArrayList<>();
	private int nextOrderId = 1;
	private final List<WorkJob.Lease> leases = new ArrayList<>();
	private final List<io.github.zensavan.singulo.android.work.StandingOrder> standing = new ArrayList<>();
	private int nextStandingId = 1;
	private boolean powered;
	private @Nullable Component message;

	/// A workshop plan together with the worker whose tank contents it counts on, if any
	private record WorkshopPlan(WorkPlanner.Plan plan, @Nullable RuinAndroid tankWorker) {}

	/// Plans and files a work order. A material source limits the order to one plain crafting
	/// step fed from that container; an escrow request binds a single empty-handed android.
	private @Nullable Component start(Player player, ItemStack target, long count, List<UUID> androids,
			@Nullable BlockPos destination, boolean toStock, boolean autoRecruit, boolean stockRun,
			@Nullable List<ItemCount> supply, @Nullable BlockPos source, @Nullable UUID escrowRequest) {
		if (!mayOperate(player)) return Component.translatable("gui.singulo.work_console.locked");
		RuinAndroid tankWorker = null;
		WorkPlanner.Plan plan;
		if (escrowRequest != null) {
			List<ItemCount> available = new ArrayList<>();
			for (ItemCount held : supply)
				if (!held.matches(target)) available.add(new ItemCount(held.item, held.count));
			plan = WorkPlanner.plan(target, count, recipes(), available, level);
		} else if (source == null) {
			WorkshopPlan workshop = workshopPlan(player, androids, target, count, toStock || stockRun,
					supply == null ? stock() : supply);
			plan = workshop.plan();
			tankWorker = workshop.tankWorker();
		} else {
			syncSupplyClaims();
			Map<WorkPlanner.Key, Long> claims = foreignClaims(List.of(source), supply);
			List<ItemCount> available = new ArrayList<>();
			for (ItemCount held : supply) {
				// Free count is held minus what other consoles claim minus what other orders here
				// hold at the source. For example, 10 held, 3 claimed and 2 held leaves 5.
				long free = held.count - claims.getOrDefault(WorkPlanner.Key.of(held.item), 0L);
				for (WorkOrder other : orders) free -= other.held(source, held.item);
				// The target itself is never offered as an input, so a plan cannot feed an item
				// into its own recipe.
				if (free > 0 && !held.matches(target)) available.add(new ItemCount(held.item, free));
			}
			plan = WorkPlanner.plan(target, count, recipes(), available);
		}
		if (!plan.ok()) return Component.translatable(plan.failureKey());
		if (source != null && (plan.steps.size() != 1
				|| plan.steps.stream().anyMatch(step -> !restrictedStep(step.entry().recipe(), false))))
			return Component.literal("source_restriction_requires_single_plain_crafting_step");
		if (escrowRequest != null && (plan.steps.isEmpty()
				|| plan.steps.stream().anyMatch(step -> !restrictedStep(step.entry().recipe(), true))))
			return Component.literal("escrow_requires_plain_crafting_steps_without_fuel_or_catalysts");
		// A stock job whose plan has no steps falls through to the missing-items error.
		if (!toStock && !stockRun || !plan.steps.isEmpty()) {
			plan.steps.stream().anyMatch(step -> step.entry().recipe().needsMining());
			plan.steps.stream().anyMatch(step -> step.entry().recipe().needsFelling());
			List<RuinAndroid> chosen = new ArrayList<>();
			for (RuinAndroid android : candidates(player)) {
				// A tank worker restricts the choice to that one android. An explicit list limits
				// it further. Busy or escrow-bound androids are skipped, and escrow also needs
				// empty carry and no console.
				if (tankWorker != null && android != tankWorker
						|| !androids.isEmpty() && !androids.contains(android.getUUID())
						|| busy(android) || android.escrowRequest() != null
						|| escrowRequest != null && (!android.carryEmpty() || android.workConsole() != null))
					continue;
				chosen.add(android);
			}
			// An escrow order binds exactly one android, the first found.
			if (escrowRequest != null && chosen.size() > 1) chosen.subList(1, chosen.size()).clear();
			if (chosen.isEmpty()) return Component.translatable("gui.singulo.work_console.error.no_android");
			WorkOrder order = WorkOrder.create(nextOrderId++, plan, player.getUUID());
			order.escrowRequest = escrowRequest;
			order.materialSource = source == null ? null : source.immutable();
			order.materialEndpointId = source == null ? null : workEndpoint(source).endpointId();
			// A destination at the console itself, or one that cannot take the target, is dropped.
			order.destination = destination != null && !destination.equals(worldPosition)
					&& validDelivery(destination, target) ? destination.immutable() : null;
			// A liquid with nowhere to go is sent to stock.
			order.toStock = toStock || FluidSamples.liquid(target) && order.destination == null;
			if (order.destination != null && workEndpoint(order.destination) != null)
				order.deliveryEndpointId = workEndpoint(order.destination).endpointId();
			for (WorkOrder.StepState step : order.steps) {
				boolean capable = false;
				// Each step needs at least one chosen android able to carry one craft of it.
				for (RuinAndroid android : chosen) capable |= canExecuteStep(android, step.recipe);
				if (!capable)
					return Component.translatable("gui.singulo.work_console.error.capacity",
							step.recipe.output().getHoverName());
				if (!step.recipe.processing() && !step.recipe.procedure() && !isWorkbench(step.block))
					return Component.translatable("gui.singulo.work_console.error.not_workbench",
							step.recipe.output().getHoverName());
				if (step.recipe.processing() && !isMachine(step.location, step.recipe))
					return Component.translatable("gui.singulo.work_console.error.not_machine",
							step.recipe.output().getHoverName());
				if (step.recipe.processing()) {
					ItemStack refused = MachineWatch.refusedInput(level, step.location, step.recipe);
					if (!refused.isEmpty())
						return Component.translatable("gui.singulo.work_console.error.wrong_face",
								step.recipe.output().getHoverName(), refused.getHoverName(),
								faceName(step.recipe.inputFaceKey()));
				}
				if (step.recipe.needsMining() && chosen.stream().noneMatch(RuinAndroid::canMine))
					return Component.translatable("gui.singulo.work_console.error.no_miner",
							step.recipe.output().getHoverName());
				if (step.recipe.needsFelling() && chosen.stream().noneMatch(RuinAndroid::canFell))
					return Component.translatable("gui.singulo.work_console.error.no_feller",
							step.recipe.output().getHoverName());
				if (step.recipe.needsFishing() && chosen.stream().noneMatch(RuinAndroid::canFish))
					return Component.translatable("gui.singulo.work_console.error.no_fisher",
							step.recipe.output().getHoverName());
				if (step.recipe.needsFarming() && chosen.stream().noneMatch(RuinAndroid::canFarm))
					return Component.translatable("gui.singulo.work_console.error.no_farmer",
							step.recipe.output().getHoverName());
			}
			if (escrowRequest == null && (androids.isEmpty() || autoRecruit)) chosen = recruit(order, chosen);
			if (escrowRequest != null) {
				AndroidEscrowData escrow = AndroidEscrowData.get((ServerLevel) level);
				// `chosen` is non-empty here because the empty case returned earlier, and
				// recruiting is skipped for escrow.
				escrow.bind(escrow.find(escrowRequest), order.id, chosen.get(0).getUUID());
			}
			// Idle workers with filled tanks keep them when no step of a solid order uses tanks
			boolean keepTanks = tankWorker == null && source == null && escrowRequest == null
					&& chosen.stream().anyMatch(a -> a.workConsole() == null && !a.tanksEmpty())
					&& !FluidSamples.liquid(target) && order.steps.stream().noneMatch(step -> usesTanks(step.recipe));
			// Escrow orders go ahead even if reservation falls short. Otherwise the partial claims
			// are released, and the order was never added.
			if (!reserveItems(order, plan.fromStock).isEmpty() && escrowRequest == null) {
				discardClaims(order);
				return Component.translatable("gui.singulo.work_console.error.missing");
			}
			// The order is added only after every check has passed, so a refusal leaves no state
			// behind.
			orders.add(order);
			for (RuinAndroid android : chosen) {
				order.workers.add(android.getUUID());
				// An android already on a live order of this console is listed as a worker but
				// keeps its current assignment.
				if (order(android.workOrder()) != null && worldPosition.equals(android.workConsole())) continue;
				if (android == tankWorker || keepTanks && android.workConsole() == null && !android.tanksEmpty())
					android.retainTanksForWork();
				android.assignWork(worldPosition, order.id);
				if (escrowRequest != null) android.bindEscrow(escrowRequest, player.getUUID());
			}
			message = null;
			setChanged();
			return null;
		}
		return Component.translatable("gui.singulo.work_console.error.missing");
	}

	/// Takes the nearest candidates up to the needed headcount, adds a capable android for
	/// every step left uncovered, then drops extras that no step depends on.
	private List<RuinAndroid> recruit(WorkOrder order, List<RuinAndroid> candidates) {
		int needed = workersNeeded(order, candidates.stream().mapToInt(RuinAndroid::carryCapacity).max().orElse(1));
		List<RuinAndroid> ordered = new ArrayList<>(candidates);
		// `false` sorts before `true`, so androids already on a live order of this console come
		// after all others. Ties are broken by distance to the console.
		ordered.sort(Comparator.comparing((RuinAndroid a) -> order(a.workOrder()) != null
				&& worldPosition.equals(a.workConsole())).thenComparingDouble(ai -> ai.distanceToSqr(Vec3.atCenterOf(worldPosition))));
		List<RuinAndroid> result = new ArrayList<>(ordered.subList(0, Math.min(needed, ordered.size())));
		for (WorkOrder.StepState step : order.steps)
			ensure(result, ordered, true, a -> canExecuteStep(a, step.recipe));
		// Stops as soon as the list is down to `needed`. An android is dropped only if every step
		// still has another capable one; otherwise the index moves on.
		for (int index = 0; index < result.size() && result.size() > needed;) {
			RuinAndroid removed = result.get(index);
			if (order.steps.stream().allMatch(step -> result.stream().anyMatch(a -> a != removed
					&& canExecuteStep(a, step.recipe)))) result.remove(index);
			else index++;
		}
		return result;
	}

	private static boolean canExecuteStep(RuinAndroid android, RecipeData recipe) {
		if (!canDo(android, recipe)) return false;
		// A working android is measured by its full capacity, an idle one only by its free carry.
		int carryRoom = android.isWorking() ? android.carryCapacity() : android.freeCarry();
		return maxCrafts(recipe, carryRoom, 1) >= 1;
	}

	private static void ensure(List<RuinAndroid> result, List<RuinAndroid> candidates, boolean needed,
			Predicate<RuinAndroid> matches) {
		if (!needed || result.stream().anyMatch(matches)) return;
		candidates.stream().filter(matches).findFirst().ifPresent(result::add);
	}

	/// The widest dependency level (distinct locations) capped by the total number of
	/// carry-limited operations the order takes, at least one
	static int workersNeeded(WorkOrder order, int maxCarry) {
		// An order with no steps still takes one worker.
		if (order.steps.isEmpty()) return 1;
		int count = order.steps.size();
		int[] depths = new int[count];
		Map<Integer, Set<BlockPos>> levels = new HashMap<>();
		long operations = 0;
		for (int index = 0; index < count; index++) {
			WorkOrder.StepState step = order.steps.get(index);
			depths[index] = depth(order, index, depths);
			levels.computeIfAbsent(depths[index], ignored -> new HashSet<>()).add(step.location);
			// A capacity of at least 1 keeps the division below from dividing by zero.
			long capacity = Math.max(1, maxCrafts(step.recipe, maxCarry, Math.max(1, step.total)));
			// Ceiling division gives trips per step. For example, 100 crafts at 32 per trip take 4
			// operations. Totals of zero count as one.
			operations += (Math.max(1, step.total) + capacity - 1) / capacity;
		}
		int byLevel = levels.values().stream().mapToInt(Set::size).max().orElse(1);
		// More workers than either the widest level or the number of trips would have nothing to
		// do.
		return (int) Math.max(1, Math.min(byLevel, operations));
	}

	private static int depth(WorkOrder order, int index, int[] known) {
		int depth = 0;
		for (int dependency : order.steps.get(index).after)
			if (dependency != index && dependency >= 0 && dependency < index)
				depth = Math.max(depth, known[dependency] + 1);
		return depth;
	}

	// ---- Standing rules
	public List<io.github.zensavan.singulo.android.work.StandingOrder> standing() {
		return standing;
	}

	public boolean powered() {
		return powered;
	}

	/// Adds a standing rule; at most 16 rules, each count clamped to 1..4096
	public @Nullable Component register(ServerPlayer player, ItemStack target, long count,
	                                    int trigger, @Nullable BlockPos destination, List<UUID> androids) {
		if (!mayOperate(player)) return Component.translatable("gui.singulo.work_console.locked");
		if (standing.size() >= 16)
			return Component.translatable("gui.singulo.work_console.standing.full", 16);
		BlockPos dest = destination != null && !destination.equals(worldPosition)
				&& deliveryPort(destination) != null ? destination : null;
		// The count is clamped to 1..4096, so zero or negative counts become 1.
		standing.add(new io.github.zensavan.singulo.android.work.StandingOrder(nextStandingId++, target,
				Math.max(1L, Math.min(4096L, count)), trigger, dest, androids,
				player.getUUID()));
		message = Component.translatable("gui.singulo.work_console.standing.added", target.getHoverName());
		setChanged();
		return null;
	}

	public void unregister(int id) {
		standing.removeIf(s -> s.id == id);
		setChanged();
	}

	/// The redstone trigger: a rising edge queues every pulse rule that has no running order
	public void onSignal(boolean on) {
		// Only a rising edge queues pulses. A rule with a running order is not queued again.
		if (on && !powered) for (io.github.zensavan.singulo.android.work.StandingOrder s : standing)
			if (s.trigger == 1 && s.activeOrder < 0) s.pending = true;
		if (powered != on) {
			powered = on;
			setChanged();
		}
	}

	/// Files queued pulses and tops keep-stock rules up to their target count
	private void runStanding(ServerLevel level) {
		List<ItemCount> stock = null;
		for (io.github.zensavan.singulo.android.work.StandingOrder s : standing) {
			// Work owns the rule while something it commissioned is still running
			if (s.activeOrder >= 0) {
				if (order(s.activeOrder) != null) {
					s.state = 1;
					continue;
				}
				s.activeOrder = -1;
			}
			long need;
			if (s.trigger == 1)
				// A queued pulse survives waiting for androids or materials
				need = s.pending ? s.count : 0;
			else {
				// Rules with trigger 2 run only while the console is powered.
				if (s.trigger == 2 && !powered) {
					s.state = 3;
					s.reason = null;
					continue;
				}
				// One stock snapshot is shared by every rule in this pass. It is not refreshed
				// after earlier rules reserve items.
				if (stock == null) stock = stock();
				long have = WormholeOrders.pattern(s.target)
						? WormholeOrders.inStock(level, stock, s.target, s.count)
						: ItemCount.get(stock, s.target);
				need = Math.max(0, s.count - have);
			}
			if (need <= 0) {
				s.state = 0;
				s.reason = null;
				continue;
			}
			Player owner = actorFor(level, s.registrant);
			// `start` files the new order under `nextOrderId` and then increments it, so on
			// success the new order's id is this value.
			int previous = nextOrderId;
			if (stock == null) stock = stock();
			var refusal = start(owner, s.target, need, s.androids, s.destination,
					s.toStock(), s.androids.isEmpty(), false, stock);
			if (refusal == null) {
				// The rule owns the order until it ends, and is not re-run while the order is
				// live.
				s.activeOrder = previous;
				s.pending = false;
				s.state = 1;
				s.reason = null;
				setChanged();
			} else {
				s.state = 2;
				s.reason = refusal;
			}
		}
	}

	// ---- Orders

	public void cancel(int id, @Nullable Component failure) {
		WorkOrder order = order(id);
		if (order == null) return;
		finishExternalOrder(order, (failure == null ? AndroidOrders.State.CANCELLED : AndroidOrders.State.FAILED),
				failure);
		discardClaims(order);
		orders.remove(order);
		// Leases of the cancelled order are dropped with it.
		leases.removeIf(lease -> lease.job.orderId() == id);
		message = failure != null ? failure
				: Component.translatable("gui.singulo.work_console.cancelled", order.target.getHoverName());
		// Players are told only of failures, not of plain cancellations.
		if (failure != null) tell(order, failure);
		setChanged();
	}


	/// A loaded machine that takes the recipe's input and gives its output
	private boolean isMachine(BlockPos position, RecipeData recipe) {
		return level != null && level.isLoaded(position)
				&& MachineWatch.handlesInput(level, position, recipe)
				&& MachineWatch.handlesOutput(level, position, recipe);
	}

	private boolean handles(BlockPos position, Direction side) {
		return ItemResourceView.findAndroid(level, position, side) != null || LiquidStores.handles(level, position, side);
	}

	/// Any crafting table block or any Android Workbench tier
	public static boolean isWorkbench(Block block) {
		return block instanceof CraftingTableBlock
				|| AndroidWorkbenchBlockEntity.tier(block) > 0;
	}

	static long maxCrafts(RecipeData recipe, int carryCapacity, long limit) {
		return maxCrafts(recipe, carryCapacity, limit, List.of());
	}

	/// The largest craft count up to the limit whose peak carry, after the given supply,
	/// fits the carry capacity, found by binary search
	static long maxCrafts(RecipeData recipe, int carryCapacity, long limit, List<ItemCount> supply) {
		long capacity = 0;
		for (ItemStack output : recipe.outputs()) {
			if (output.isEmpty() || FluidSamples.liquid(output)) continue;
			// Caps crafts by how many output stacks fit the carry. For example, 9 slots with a max
			// stack of 64 and 4 outputs per craft allow 9 * 64 / 4 = 144 crafts.
			limit = Math.min(limit, (long) carryCapacity * Math.max(1, output.getMaxStackSize())
					/ Math.max(1, output.getCount()));
		}
		while (capacity < limit) {
			// Rounds the midpoint up so the search always moves when `capacity` is one below
			// `limit`; rounding down would loop forever there.
			long candidate = (capacity + limit + 1) / 2;
			if (peakStacks(recipe, candidate, rest(supply, recipe, candidate)) <= carryCapacity) capacity = candidate;
			else limit = candidate - 1;
		}
		return capacity;
	}

	/// Crafts per trip for a step. A missing tool costs one carry slot; at an Android
	/// Workbench the empty buffer slots raise the bound while the inputs must still fit
	/// the carry.
	private long workbenchCrafts(WorkOrder.StepState step, int carryCapacity) {
		RecipeData recipe = step.recipe;
		// A tool the machine lacks has to be carried, so it takes one slot. The result never goes
		// below zero.
		if (level != null && MachineWatch.missingTool(level, step.location, recipe) != null)
			carryCapacity = Math.max(0, carryCapacity - 1);
		if (recipe.processing() || recipe.procedure() || recipe.variants() || level == null
				|| !level.isLoaded(step.location)
				|| !(level.getBlockEntity(step.location) instanceof AndroidWorkbenchBlockEntity bench)) {
			return maxCrafts(recipe, carryCapacity, step.remaining());
		}
		int empty = 0;
		for (int s = 0; s < bench.buffer().getSlots(); s++)
			if (bench.buffer().getStackInSlot(s).isEmpty()) empty++;
		long capacity = 0;
		long operation = maxCrafts(recipe, carryCapacity + empty, step.remaining());
		List<ItemCount> inputs = recipe.inputs();
		while (capacity < operation) {
			// Rounds up for the same reason as the plain search. The bound found here counts only
			// the inputs against the real carry, while `operation` already allows for the empty
			// buffer slots.
			long candidate = capacity + (operation - capacity + 1) / 2;
			int slots = 0;
			for (ItemCount required : inputs) slots += stacks(required.item, required.count * candidate);
			if (slots <= carryCapacity) capacity = candidate;
			else operation = candidate - 1;
		}
		return capacity;
	}

	/// The supply left after the step's inputs for the given number of crafts are taken from it
	private static List<ItemCount> rest(List<ItemCount> fromStock, RecipeData recipe,
	                                    long nthCraft) {
		List<ItemCount> remaining = new ArrayList<>();
		for (ItemCount held : fromStock) ItemCount.add(remaining, held.item, held.count);
		for (ItemCount required : recipe.inputs())
			ItemCount.add(remaining, required.item,
					-Math.min(ItemCount.get(remaining, required.item), required.count * nthCraft));
		return remaining;
	}

	/// Peak stacks held at once over a run of crafts: unused inputs, crafting remainders,
	/// outputs and extras, sampled in at most about 256 strides
	static int peakStacks(RecipeData recipe, long nthCraft) {
		return peakStacks(recipe, nthCraft, List.of());
	}
	static int peakStacks(RecipeData recipe, long nthCraft, List<ItemCount> fromStock) {
		int peak = 0;
		List<ItemCount> inputs = recipe.inputs();
		long stride = Math.max(1, nthCraft / 256);
		// Samples the run at `stride` steps and always takes a final sample at exactly `nthCraft`;
		// jumping to `nthCraft + 1` ends the loop. For example, 1000 crafts give a stride of 3 and
		// samples 0, 3, ..., 999, 1000.
		for (long processed = 0; processed <= nthCraft; processed = processed == nthCraft ? nthCraft + 1
				: Math.min(nthCraft, processed + stride)) {
			long pending = nthCraft - processed;
			List<ItemCount> held = new ArrayList<>();
			for (ItemCount free : fromStock) ItemCount.add(held, free.item, free.count);
			for (ItemCount required : inputs) {
				ItemCount.add(held, required.item, required.count * pending);
				if (required.item.getItem().getCraftingRemainder(required.item) != null)
					ItemCount.add(held, required.item.getItem().getCraftingRemainder(required.item).create(),
							required.count * processed);
			}
			ItemCount.add(held, recipe.output(), recipe.outputCount() * processed);
			for (ItemStack extra : recipe.extras())
				if (!extra.isEmpty()) ItemCount.add(held, extra, (long) extra.getCount() * processed);
			peak = Math.max(peak, stacks(held));
		}
		// When crafts are skipped between samples the true peak may fall between two of them, so
		// one extra stack is added as margin.
		return peak + (nthCraft > 256 ? 1 : 0);
	}

	private static int stacks(ItemStack stack, long count) {
		if (FluidSamples.liquid(stack)) return 0;
		int max = Math.max(1, stack.getMaxStackSize());
		// Ceiling division gives stacks. For example, 130 items with a max of 64 take 3 stacks.
		// Liquids take no slot.
		return (int) ((count + max - 1) / max);
	}

	/// The orderer of the given order, else the console owner
	public @Nullable UUID actorFor(int orderId) {
		WorkOrder order = order(orderId);
		// Falls back to the console owner, which may itself be null.
		return order != null && order.orderer != null ? order.orderer : owner;
	}
}
