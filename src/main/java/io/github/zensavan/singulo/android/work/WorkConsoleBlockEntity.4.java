package io.github.zensavan.singulo.android.work;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class WorkConsoleBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, MenuProvider, AndroidEyes.Holder {

	private final List<WorkOrder> orders = new ArrayList<>();
	private final List<WorkJob.Lease> leases = new ArrayList<>();
	private int nextJobId = 1;

	// crafts the android's tanks allow for one run of the recipe; a processing
	// recipe is bounded by its liquid inputs and its liquid outputs separately
	static long tankLimit(RuinAndroid android, RecipeData data) {
		List<ItemCount> fluids = new ArrayList<>();
		List<ItemCount> chemicals = new ArrayList<>();
		for (ItemCount input : data.inputs()) {
			if (FluidSamples.liquid(input.item)) {
				ItemCount.add(ChemicalSamples.is(input.item) ? chemicals : fluids, input.item, input.count);
			}
		}
		long limit = Long.MAX_VALUE;
		// A processing recipe checks its inputs against the tanks, then clears the lists so its
		// outputs are checked on their own. Any other recipe adds its outputs to the same lists as
		// its inputs.
		if (data.processing()) {
			limit = tankLimit(android, fluids, chemicals);
			fluids.clear();
			chemicals.clear();
		}
		for (ItemStack output : data.outputs()) {
			if (FluidSamples.liquid(output)) {
				ItemCount.add(ChemicalSamples.is(output) ? chemicals : fluids, FluidSamples.key(output), FluidSamples.amount(output));
			}
		}
		return Math.min(limit, tankLimit(android, fluids, chemicals));
	}

	private static boolean usesTanks(RecipeData data) {
		return data.inputs().stream().anyMatch(input -> FluidSamples.liquid(input.item)) || data.outputs().stream().anyMatch(FluidSamples::liquid) || data.steps().stream().anyMatch(step -> FluidSamples.liquid(step.item()));
	}

	// at most two kinds per tank family; none fit without capacity
	private static long tankLimit(RuinAndroid android, List<ItemCount> fluids, List<ItemCount> chemicals) {
		if (fluids.isEmpty() && chemicals.isEmpty()) {
			return Long.MAX_VALUE;
		}
		int fluidCapacity = android.fluidCapacity();
		int chemCapacity = android.chemCapacity();
		// && binds tighter than ||. The result is zero when fluids are needed but there is no
		// fluid capacity or more than two fluid kinds, or the same holds for chemicals.
		if (!fluids.isEmpty() && (fluidCapacity <= 0 || fluids.size() > 2) || !chemicals.isEmpty() && (chemCapacity <= 0 || chemicals.size() > 2)) {
			return 0;
		}
		long limit = Long.MAX_VALUE;
		for (ItemCount count : fluids) {
			// A count below one is treated as one to avoid dividing by zero. With a capacity of
			// 8000 and 1000 per craft, the tank allows 8 crafts.
			limit = Math.min(limit, fluidCapacity / Math.max(1L, count.count));
		}
		for (ItemCount count : chemicals) {
			limit = Math.min(limit, chemCapacity / Math.max(1L, count.count));
		}
		return limit;
	}

	private static boolean canDo(RuinAndroid android, RecipeData data) {
		return (!data.needsMining() || android.canMine()) && (!data.needsFelling() || android.canFell()) && (!data.needsFishing() || android.canFish()) && (!data.needsFarming() || android.canFarm()) && tankLimit(android, data) > 0;
	}

	private record BusyLocations(Map<BlockPos, Integer> parked, Set<BlockPos> leased) {
	}

	/**
	 * Picks the next job for the android: its current order first, then any other order it works on;
	 * {@link WorkJob.Type#DEPOSIT} while it carries anything, {@link WorkJob.Type#EXIT} when no order is left.
	 */
	public WorkJob requestJob(RuinAndroid android) {
		return requestJob(android, false);
	}

	// a probe skips the deposit check and the collect and deliver jobs
	public WorkJob requestJob(RuinAndroid android, boolean probe) {
		WorkOrder route = order(android.workOrder());
		// An escrow android exits while it is returning, when its route has no order, or when the
		// route's order belongs to a different escrow request.
		if (android.escrowRequest() != null && (escrowReturning(android) || route == null || !android.escrowRequest().equals(route.escrowRequest))) {
			return WorkJob.simple(WorkJob.Type.EXIT, android.workOrder());
		}
		// An order bound to an escrow request is left to the android holding that request.
		if (route != null && route.escrowRequest != null && !route.escrowRequest.equals(android.escrowRequest())) {
			return WorkJob.simple(WorkJob.Type.EXIT, android.workOrder());
		}
		WorkOrder order = route;
		if (order == null) {
			// carried leftovers go back before another order is picked
			if (!probe && !android.carryEmpty()) {
				return WorkJob.simple(WorkJob.Type.DEPOSIT, android.workOrder());
			}
			order = nextOrder(android);
			if (order == null) {
				return WorkJob.simple(WorkJob.Type.EXIT, android.workOrder());
			}
			android.switchOrder(order.id);
		}
		// Registering as a worker keeps this order among those the android may switch back to.
		order.workers.add(android.getUUID());
		// never hand out new craft or deliver work on top of leftovers
		if (!probe && !android.carryEmpty()) {
			return WorkJob.simple(WorkJob.Type.DEPOSIT, order.id);
		}
		BusyLocations busy = busyLocations();
		// the route's order first, otherwise any other order it works on
		WorkJob job = jobIn(order, android, probe, busy);
		if (job.type() != WorkJob.Type.WAIT) {
			return job;
		}
		for (WorkOrder candidate : orders) {
			// Only androids without escrow switch between orders, and only to orders without
			// escrow.
			if (android.escrowRequest() == null && candidate.escrowRequest == null && candidate != order && candidate.workers.contains(android.getUUID())) {
				WorkJob other = jobIn(candidate, android, probe, busy);
				if (other.type() != WorkJob.Type.WAIT) {
					android.switchOrder(candidate.id);
					return other;

				}
			}
		}
		return job;
	}

	// the first order without escrow that this android works on
	private @Nullable WorkOrder nextOrder(RuinAndroid android) {
		for (WorkOrder order : orders) {
			if (order.escrowRequest == null && order.workers.contains(android.getUUID())) {
				return order;
			}
		}
		return null;
	}

	private WorkJob jobIn(WorkOrder order, RuinAndroid android, boolean probe, BusyLocations busyAll) {
		long now = level.getGameTime();
		// parked outputs are settled or collected only outside a probe
		if (!probe) {
			for (int i = 0; i < order.steps.size(); i++) {
				WorkOrder.StepState step = order.steps.get(i);
				// With no parked outputs left to fetch, the parked crafts count as done.
				if (step.parked > 0) {
					if (step.parkedOut <= 0) {
						step.done += step.parked;
						step.parked = 0;
						setChanged();
					} else if (step.collectReady && !locationBusy(busyAll, step.location, step) && canDo(android, step.recipe) && !fuelBlocked(step)) {
						// fetch the parked outputs from the site
						step.collectReady = false;
						return lease(new WorkJob(WorkJob.Type.COLLECT, order.id, nextJobId++, step.parkedOut, List.of(), List.of(new WorkJob.Batch(i, step.parked, step.location, step.recipe)), true), android);
					}
				}
			}
		}
		// status 1 waits until retryAt
		if (order.status == 1 && now < order.retryAt) {
			return WorkJob.simple(WorkJob.Type.WAIT, order.id);
		}
		int capacity = android.carryCapacity();
		// first choice: several sites at once, if one trip's carry does them all
		WorkJob job = batchJob(order, capacity, android, busyAll);
		if (job != null) {
			return lease(job, android);
		}
		boolean stalled = false;
		int next = -1;
		long nextCrafts = 0;
		// among the sites that can run now, go for the nearest
		double bestDistance = Double.MAX_VALUE;
		// the order's ready steps when it lists them, otherwise every step
		List<Integer> batchable = order.readySteps();
		for (int r = 0; r < (batchable == null ? order.steps.size() : batchable.size()); r++) {
			int s = batchable == null ? r : batchable.get(r);
			WorkOrder.StepState step = order.steps.get(s);
			if (step.remaining() > 0 && (batchable != null || order.ready(step)) && !locationBusy(busyAll, step.location, step) && canDo(android, step.recipe) && !fuelBlocked(step)) {
				// escrow orders size the trip by the carry, others by the workbench;
				// tanks and tools cap it further
				long limit = Math.min(order.escrowRequest != null
					? maxCrafts(step.recipe, capacity, step.remaining())
					: workbenchCrafts(step, capacity), tankLimit(android, step.recipe));
				limit = Math.min(limit, MachineWatch.toolCraftLimit(level, step.location, step.recipe));
				// A ready step that fits no craft marks the order as stalled. Leasing any job on
				// the order later resets status 2 back to 0.
				if (limit <= 0) {
					stalled = true;
					continue;
				}
				double distance = android.distanceToSqr(Vec3.atCenterOf(step.location));
				if (distance < bestDistance) {
					bestDistance = distance;
					next = s;
					nextCrafts = limit;
				}
			}
		}
		if (next >= 0) {
			int s = next;
			long crafts = nextCrafts;
			WorkOrder.StepState step = order.steps.get(s);
			List<ItemCount> need = new ArrayList<>();
			for (ItemCount input : step.recipe.inputs()) {
				if (input.alt != null) {
					// any matching item serves
					ItemCount.addAlt(need, input.item, input.count * crafts, input.alt);
				} else {
					long amount = input.count * crafts;
					// the android's own tank holds this fluid already
					if (android.usesPersonalTanks() && FluidSamples.is(input.item)) {
						// The min keeps the amount from going below zero when the personal tank
						// holds more than is needed.
						amount -= Math.min(amount, android.personalLiquid(input.item));
					}
					ItemCount.add(need, input.item, amount);
				}
			}
			// The crafts are recorded as in progress before the job is leased.
			step.inProgress += crafts;
			return lease(new WorkJob(WorkJob.Type.CRAFT, order.id, nextJobId++, 0, need, List.of(new WorkJob.Batch(s, crafts, step.location, step.recipe)), false), android);
		}
		// deliver the target once no unfinished step still takes it as an input
		if (canDeliver(order) && !probe) {
			// Whatever is already delivered or out for delivery is not handed out again.
			long left = order.count - order.delivered - order.deliverInProgress;
			// before the steps finish, only the targets already held can go
			if (!order.stepsFinished()) {
				// Only the held targets not already out for delivery count. With 5 held and 3 in
				// progress, 2 can go.
				left = Math.min(left, Math.max(0, order.held(null, order.target) - order.deliverInProgress));
			}
			// a stock order counts the held targets as delivered
			if (order.toStock && left > 0) {
				// Held targets are counted as delivered straight away, without a trip.
				long delivered = Math.min(left, order.held(null, order.target));
				order.delivered += delivered;
				left -= delivered;
				if (left <= 0) {
					finishIfDone(order);
					return WorkJob.simple(WorkJob.Type.WAIT, order.id);
				}
			}
			if (left > 0) {
				// Solid targets are limited by carry slots times stack size, for example 9 slots ×
				// 64 = 576. Liquid targets are limited by free tank space.
				long run = FluidSamples.liquid(order.target) ? Math.min(left, android.liquidSpace(order.target)) : Math.min(left, (long) capacity * order.target.getMaxStackSize());
				if (run <= 0) {
					// no room to carry any of the target
					return WorkJob.simple(WorkJob.Type.WAIT, order.id);
				}
				order.deliverInProgress += run;
				List<ItemCount> payload = new ArrayList<>();
				ItemCount.add(payload, order.target, run);
				WorkJob deliver = new WorkJob(WorkJob.Type.DELIVER, order.id, nextJobId++, run, payload, List.of(), false);
				return lease(deliver, android);
			}
		}
		// a ready step that fit no craft moves status 0 to 2
		if (stalled && order.status == 0) {
			order.status = 2;
		}
		return WorkJob.simple(WorkJob.Type.WAIT, order.id);
	}

	/**
	 * A follow-up job for an android that is already out, using only what it carries: the next ready step
	 * it can craft, or a delivery of carried target items.
	 *
	 * @param android the worker taking the job
	 * @param order   the id of the order it works on
	 * @return the leased job, or null when nothing fits
	 */
	public @Nullable WorkJob chainJob(RuinAndroid android, int order) {
		BusyLocations busy = busyLocations();
		var book = order(order);
		if (book == null) {
			return null;
		}
		// an escrow order only chains for its own android while that one isn't returning
		if (book.escrowRequest != null && (!book.escrowRequest.equals(android.escrowRequest()) || escrowReturning(android))) {
			return null;
		}
		List<Integer> batchable = book.readySteps();
		int limit = batchable == null ? book.steps.size() : batchable.size();
		for (int r = 0; r < limit; r++) {
			int s = batchable == null ? r : batchable.get(r);
			WorkOrder.StepState step = book.steps.get(s);
			if (step.remaining() <= 0 || batchable == null && !book.ready(step) || locationBusy(busy, step.location, step) || !canDo(android, step.recipe) || fuelBlocked(step)) {
				continue;
			}
			// bounded by what remains, the tool limit and what is carried
			long crafts = Math.min(step.remaining(), MachineWatch.toolCraftLimit(level, step.location, step.recipe));
			for (ItemCount input : step.recipe.inputs()) {
				// Integer division counts whole crafts only. Carrying 7 with 3 needed per craft
				// allows 2 crafts.
				crafts = Math.min(crafts, carried(android, input) / input.count);
			}
			// a missing tool takes one carry slot
			boolean needsTool = MachineWatch.missingTool(level, step.location, step.recipe) != null;
			// The carry check is made against what the android already holds, with one slot kept
			// free for a missing tool. The capacity is clamped at zero.
			crafts = maxCrafts(step.recipe, Math.max(0, android.carryCapacity() - (needsTool ? 1 : 0)), crafts, carriedList(android));
			if (crafts <= 0) {
				continue;
			}
			List<ItemCount> need = new ArrayList<>();
			for (ItemCount input : step.recipe.inputs()) {
				if (input.alt != null) {
					ItemCount.addAlt(need, input.item, input.count * crafts, input.alt);
				} else {
					ItemCount.add(need, input.item, input.count * crafts);
				}
			}
			step.inProgress += crafts;
			return lease(new WorkJob(WorkJob.Type.CRAFT, book.id, nextJobId++, 0, need, List.of(new WorkJob.Batch(s, crafts, step.location, step.recipe)), true), android);
		}
		if (canDeliver(book)) {
			long left = book.count - book.delivered - book.deliverInProgress;
			// a pattern target is taken from the carried items as one entry
			if (left > 0 && WormholeOrders.pattern(book.target)) {
				List<ItemCount> basket = new ArrayList<>();
				WorkPlanner.take(carriedList(android), basket, book.target, left);
				if (basket.isEmpty()) {
					return null;
				}
				ItemCount hand = basket.getFirst();
				book.deliverInProgress += hand.count;
				return lease(new WorkJob(WorkJob.Type.DELIVER, book.id, nextJobId++, hand.count, List.of(hand), List.of(), true), android);
			}
			long carried = carried(android, book.target);
			if (left > 0 && carried > 0) {
				long run = Math.min(left, carried);
				book.deliverInProgress += run;
				List<ItemCount> payload = new ArrayList<>();
				ItemCount.add(payload, book.target, run);
				return lease(new WorkJob(WorkJob.Type.DELIVER, book.id, nextJobId++, run, payload, List.of(), true), android);
			}
		}
		return null;
	}

	// true when no unfinished step still takes the target as an input
	private static boolean canDeliver(WorkOrder order) {
		for (WorkOrder.StepState step : order.steps) {
			if (!step.finished()) {
				for (ItemCount input : step.recipe.inputs()) {
					if (input.matches(order.target)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	// all remaining steps in one craft trip, when every one is idle, tool-less,
	// tankless and ready once the earlier ones are done; at least two steps
	private @Nullable WorkJob batchJob(WorkOrder order, int carry, RuinAndroid android, BusyLocations busyAll) {
		List<Integer> ready = new ArrayList<>();
		BitSet claimed = new BitSet(order.steps.size());
		for (int s = 0; s < order.steps.size(); s++) {
			WorkOrder.StepState step = order.steps.get(s);
			if (step.remaining() <= 0) {
				continue;
			}
			// Batching is refused outright if any remaining step is already in progress, needs
			// tools, sits at a busy site, is beyond this android, or uses tanks. A step uses tanks
			// whenever its tank limit is not unbounded.
			if (step.inProgress > 0 || !step.recipe.tools().isEmpty() || locationBusy(busyAll, step.location, step) || !canDo(android, step.recipe) || tankLimit(android, step.recipe) != Long.MAX_VALUE) {
				return null;
			}
			// A prerequisite counts as claimed only if it appears earlier in the step list. A
			// prerequisite that comes later cancels the batch.
			for (int need : step.after) {
				if (!order.steps.get(need).finished() && !claimed.get(need)) {
					// a prerequisite neither finished nor in this batch
					return null;
				}
			}
			ready.add(s);
			claimed.set(s);
		}
		// A single step is left to the nearest-site choice below.
		if (ready.size() < 2) {
			return null;
		}
		// binary search on the fraction of each step's remaining crafts;
		// the whole remainder is tried first
		double lo = 0;
		double hi = 1;
		List<WorkJob.Batch> best = null;
		List<ItemCount> bestNeed = null;
		// The first pass tries every step's full remainder and stops on success. Otherwise this is
		// a bisection on one shared fraction: a fit raises lo, a miss lowers hi. Fourteen halvings
		// narrow the fraction to about 1/16384, and best keeps the last trial that fit.
		for (int i = 0; i < 14; i++) {
			double scale = i == 0 ? 1 : (lo + hi) / 2;
			List<WorkJob.Batch> trial = new ArrayList<>();
			for (int s : ready) {
				WorkOrder.StepState step = order.steps.get(s);
				// Each step gets at least one craft and never more than it has left. For example,
				// 10 remaining at scale 0.37 gives ceil(3.7) = 4 crafts.
				long crafts = Math.max(1, Math.min(step.remaining(), (long) Math.ceil(step.remaining() * scale)));
				trial.add(new WorkJob.Batch(s, crafts, step.location, step.recipe));
			}
			List<ItemCount> need = simulate(order, trial, carry);
			if (need != null) {
				best = trial;
				bestNeed = need;
				if (i == 0) {
					break;
				}
				lo = scale;
			} else {
				hi = scale;
			}
		}
		if (best == null) {
			return null;
		}
		for (WorkJob.Batch batch : best) {
			order.steps.get(batch.step()).inProgress += batch.crafts();
		}
		// The batch job is not leased here; the caller leases it.
		return new WorkJob(WorkJob.Type.CRAFT, order.id, nextJobId++, 0, bestNeed, best, false);
	}

	// runs the batches in order, earlier outputs feeding later inputs; returns
	// the items to fetch, or null when the order doesn't hold them or the
	// peak stacks (plus extra variants) exceed the carry
	private @Nullable List<ItemCount> simulate(WorkOrder order, List<WorkJob.Batch> trial, int carry) {
		List<ItemCount> carryNow = new ArrayList<>();
		List<ItemCount> served = new ArrayList<>();
		for (WorkJob.Batch batch : trial) {
			for (ItemCount input : batch.recipe().inputs()) {
				long want = input.count * batch.crafts();
				if (input.alt != null) {
					long got = 0;
					// An alternative input draws greedily from any matching carried entry, in list
					// order, until the wanted amount is reached.
					for (ItemCount have : carryNow) {
						if (have.count > 0 && got < want && input.matches(have.item)) {
							long take = Math.min(have.count, want - got);
							have.count -= take;
							got += take;
						}
					}
					if (want > got) {
						ItemCount.addAlt(served, input.item, want - got, input.alt);
					}
				} else {
					// A plain input is taken from earlier batch outputs first. Only the shortfall
					// must come from the order's holdings.
					long got = Math.min(ItemCount.get(carryNow, input.item), want);
					ItemCount.add(carryNow, input.item, -got);
					ItemCount.add(served, input.item, want - got);
				}
			}
			ItemCount.add(carryNow, batch.recipe().outputKey(), batch.recipe().outputCount() * batch.crafts());
		}
		int cost = 0;
		for (ItemCount entry : served) {
			if (entry.count <= 0) {
				continue;
			}
			if (entry.alt == null) {
				if (order.held(null, entry.item) < entry.count) {
					return null;
				}
				continue;
			}
			// each further held variant of an alternative takes its own slot
			long pool = 0;
			List<ItemStack> variants = new ArrayList<>();
			for (WorkOrder.Holding item : order.held) {
				if (entry.matches(item.item)) {
					pool += item.count;
					if (variants.stream().noneMatch(seen -> ItemStack.isSameItemSameComponents(seen, item.item))) {
						variants.add(item.item);
					}
				}
			}
			if (pool < entry.count) {
				return null;
			}
			// Every held variant beyond the first that can serve an alternative input costs one
			// more carry slot. Holding three matching variants adds 2 to the cost.
			cost += Math.max(0, variants.size() - 1);
		}
		served.removeIf(entry -> entry.count <= 0);
		// Alternative entries are merged here by their primary item, so the stack count uses that
		// item's stack size.
		List<ItemCount> pending = new ArrayList<>();
		for (ItemCount entry : served) {
			ItemCount.add(pending, entry.item, entry.count);
		}
		int peak = stacks(pending);
		for (WorkJob.Batch batch : trial) {
			// The carry is measured at its fullest point across the trip, not only at the start.
			// Before each batch runs, the peak is checked against what the batch takes in and
			// gives out.
			peak = Math.max(peak, peakStacks(batch.recipe(), batch.crafts(), rest(pending, batch.recipe(), batch.crafts())));
			for (ItemCount input : batch.recipe().inputs()) {
				ItemCount.add(pending, input.item, -input.count * batch.crafts());
				// An input that leaves a crafting remainder puts that remainder back into the
				// carry, so it keeps taking space for later batches.
				if (input.item.getItem().getCraftingRemainder(input.item) != null) {
					ItemCount.add(pending, input.item.getItem().getCraftingRemainder(input.item).create(), input.count * batch.crafts());
				}
			}
			ItemCount.add(pending, batch.recipe().outputKey(), batch.recipe().outputCount() * batch.crafts());
			for (ItemStack extra : batch.recipe().extras()) {
				if (!extra.isEmpty()) {
					ItemCount.add(pending, extra, extra.getCount() * batch.crafts());
				}
			}
		}
		// The trial fits only if the peak stacks plus the extra variant slots stay within the
		// carry.
		return peak + cost <= carry? served : null;
	}

	// the non-liquid items in the carry slots
	private static List<ItemCount> carriedList(RuinAndroid android) {
		List<ItemCount> carry = new ArrayList<>();
		for (int slot : android.carrySlots()) {
			ItemStack stack = android.inventory().getItem(slot);
			if (!stack.isEmpty() && !FluidSamples.liquid(stack)) {
				ItemCount.add(carry, stack, stack.getCount());
			}
		}
		return carry;
	}

	private static int stacks(List<ItemCount> pending) {
		int sum = 0;
		for (ItemCount entry : pending) {
			if (entry.count > 0) {
				sum += stacks(entry.item, entry.count);
			}
		}
		return sum;
	}

	private static long carried(RuinAndroid android, ItemCount ingredient) {
		if (ingredient.alt == null) {
			return carried(android, ingredient.item);
		}
		long sum = 0;
		for (int slot : android.carrySlots()) {
			if (ingredient.matches(android.inventory().getItem(slot))) {
				sum += android.inventory().getItem(slot).getCount();
			}
		}
		return sum;
	}

	private static long carried(RuinAndroid android, ItemStack target) {
		// Liquids are counted from the tanks, not from the carry slots.
		if (FluidSamples.liquid(target)) {
			return android.liquidAmount(target);
		}
		long sum = 0;
		for (int slot : android.carrySlots()) {
			if (WormholeOrders.matches(target, android.inventory().getItem(slot))) {
				sum += android.inventory().getItem(slot).getCount();
			}
		}
		return sum;
	}

	private WorkJob lease(WorkJob job, RuinAndroid android) {
		// Each lease records the android and the game time it was handed out.
		leases.add(new WorkJob.Lease(job, android.getUUID(), level.getGameTime()));
		setChanged();
		WorkOrder order = order(job.orderId());
		if (order != null && order.status == 2) {
			order.status = 0;
		}
		return job;
	}

}
