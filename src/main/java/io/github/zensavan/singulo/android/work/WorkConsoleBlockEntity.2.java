package io.github.zensavan.singulo.android.work;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.api.android.AndroidOrders;
import io.github.zensavan.singulo.api.android.AndroidWorkEndpoint;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.item.UsesItem;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.wormhole.UnstableMouthItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;

import org.jspecify.annotations.Nullable;

public class WorkConsoleBlockEntity extends LegacyBlockEntity
		implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, MenuProvider, AndroidEyes.Holder {
	private @Nullable UUID owner;

	private final List<WorkOrder> orders = new ArrayList<>();
	private int nextOrderId = 1;
	private final Map<UUID, ExternalOrderLedger> externalOrders = new LinkedHashMap<>();

	/**
	 * Builds the stock at the linked supply points: the non-expired items of every supply
	 * source, ranked by priority, plus the stored liquids as their material samples.
	 */
	public List<ItemCount> stock() {
		List<ItemCount> out = new ArrayList<>();
		List<BlockPos> points = supplyPoints();
		for (ItemSupplyStores.Source source : ItemSupplyStores.sources(this, points)) {
			IItemHandler sink = source.handler();
			for (int slot = 0; slot < sink.getSlots(); slot++) {
				ItemStack stack = sink.getStackInSlot(slot);
				// Expired unstable-mouth items are left out of the stock.
				if (!stack.isEmpty() && !(UnstableMouthItem.expired(stack, this.level))) {
					ItemCount.addRanked(out, stack, stack.getCount(), priority(source.point(), stack, true));
				}
			}
		}
		// Liquid supplies are counted as their material samples.
		for (List<LiquidStores.Supply> sink : LiquidStores.supplies(this, points).values()) {
			for (LiquidStores.Supply supply : sink) {
				// Liquid samples are added without a take priority, unlike the ranked items above.
				ItemCount.add(out, supply.material().item, supply.material().count);
			}
		}
		return out;
	}

	/** Item stock less what's already held by running orders and claimed by others. */
	public List<ItemCount> available() {
		return available(stock());
	}

	private List<ItemCount> available(List<ItemCount> stock) {
		// Claims are synced first so that the foreign totals reflect the current supply points.
		syncSupplyClaims();
		Map<WorkPlanner.Key, Long> foreign = foreignClaims(null, stock);
		HashMap<WorkPlanner.Key, Long> held = new HashMap<>();
		for (WorkOrder order : this.orders) {
			// Orders tied to an escrow request do not reserve their held ingredients against this
			// stock.
			if (order.escrowRequest != null) {
				continue;
			}
			for (WorkOrder.Holding hold : order.held) {
				held.merge(WorkPlanner.Key.of(hold.item), hold.count, Long::sum);
			}
		}
		List<ItemCount> out = new ArrayList<>();
		for (ItemCount stocked : stock) {
			// Works on copies so the caller's stock list is left unchanged. The take priority is
			// carried over for ranking.
			ItemCount copy = new ItemCount(stocked.item, stocked.count);
			copy.takePriority = stocked.takePriority;
			WorkPlanner.Key key = WorkPlanner.Key.of(copy.item);
			copy.count -= foreign.getOrDefault(key, 0L);
			// Wormhole patterns are reduced by what the non-escrow orders still owe of them.
			if (WormholeOrders.pattern(copy.item)) {
				for (WorkOrder order : this.orders) {
					if (order.escrowRequest == null) {
						copy.count -= order.outstanding(copy.item);
					}
				}
			} else {
				// Ingredients already held by an order are not available to another.
				copy.count -= held.getOrDefault(key, 0L);
			}
			// Over-claimed stock reports zero rather than a negative count. For example, 5 stocked
			// less 8 claimed gives 0.
			copy.count = Math.max(0, copy.count);
			out.add(copy);
		}
		return out;
	}

	/** The entries of every linked recipe rack. */
	public List<RecipeRackBlockEntity.Entry> recipes() {
		List<RecipeRackBlockEntity.Entry> out = new ArrayList<>();
		for (RecipeRackBlockEntity rack : this.linked(RecipeRackBlockEntity.class))
			rack.entries(this.level, out);
		return out;
	}

	/**
	 * Wakes each linked rack holding an entry at `pos` whose recipe yields the output of
	 * `data`, as its main output or as an extra.
	 */
	public void wakeRacks(BlockPos pos, RecipeData data) {
		List<RecipeRackBlockEntity.Entry> found = new ArrayList<>();
		for (RecipeRackBlockEntity rack : this.linked(RecipeRackBlockEntity.class)) {
			// One list is reused for every rack and cleared before each fill.
			found.clear();
			rack.entries(this.level, found);
			for (RecipeRackBlockEntity.Entry entry : found)
				if (entry.location().equals(pos) && (ItemStack.isSameItemSameComponents(entry.recipe().output(), data.output()) || entry.recipe().extras().stream().anyMatch(extra -> ItemStack.isSameItemSameComponents(extra, data.output())))) {
					AndroidEyes.wake(this.level, rack.getBlockPos());
					break;
				}
		}
	}

	public WorkPlanner.Plan plan(ItemStack item, long count) {
		return this.plan(item, count, false);
	}

	/**
	 * Plans against the current stock. With excludeWormhole, stock that matches the
	 * requested item as a wormhole order is left out of the plan.
	 */
	public WorkPlanner.Plan plan(ItemStack item, long count, boolean excludeWormhole) {
		return this.plan(item, count, excludeWormhole, this.stock());
	}

	private WorkPlanner.Plan plan(ItemStack item, long count, boolean excludeWormhole, List<ItemCount> stock) {
		List<ItemCount> stock2 = this.available(stock);
		if (excludeWormhole) {
			stock2.removeIf(stocked -> WormholeOrders.matches(item, stocked.item));
		}
		// The count is clamped to 1..4096, so 0 plans 1 and 10000 plans 4096.
		return WorkPlanner.plan(item, Math.max(1, Math.min(4096, count)), this.recipes(), stock2, this.level);
	}

	private record WorkshopPlan(WorkPlanner.Plan plan,
								@Nullable RuinAndroid tankWorker) {
	}

	/** Read-only plan preview for the player's order. */
	public WorkPlanner.Plan preview(Player actor, ItemStack item, long count, boolean excludeWormhole) {
		return this.workshopPlan(actor, List.of(), item, count, excludeWormhole, this.stock())
				.plan();
	}

	/** Read-only plan preview for an external order, limited to the given workers. */
	public WorkPlanner.Plan previewExternalOrder(UUID owner, List<UUID> recipients, ItemStack item,
												 long count) {
		return this.workshopPlan(actorFor(this.level, owner), recipients, item, count, true,
				this.stock()).plan();
	}

	private WorkshopPlan workshopPlan(Player actor, List<UUID> recipients, ItemStack item,
										  long count, boolean excludeWormhole, List<ItemCount> stock) {
		WorkPlanner.Plan base = this.plan(item, count, excludeWormhole, stock);
		WorkshopPlan unchanged = new WorkshopPlan(base, null);
		// Worker tanks are only tried when the plain plan fails without being limited and the
		// requested item is not itself a liquid.
		if (base.ok() || base.limited || FluidSamples.liquid(item))
			return unchanged;
		ArrayList<ItemStack> liquids = new ArrayList<>();
		for (ItemCount missing : base.missing) {
			ItemStack liquid = FluidSamples.is(missing.item) ? missing.item : BucketCrafting.fluid(missing.item);
			if (!liquid.isEmpty())
				liquids.add(FluidSamples.key(liquid));
		}
		// If nothing missing maps to a liquid, the crafting grids are searched for bucket
		// ingredients as a fallback.
		if (liquids.isEmpty())
			for (WorkPlanner.Step step : base.steps)
				if ("crafting".equals(step.entry().recipe()
						.mode()))
					for (ItemStack ingredient : step.entry().recipe()
							.grid()) {
						ItemStack barrel = BucketCrafting.fluid(ingredient);
						if (!barrel.isEmpty())
							liquids.add(FluidSamples.key(barrel));
					}
		if (liquids.isEmpty())
			return unchanged;
		List<RecipeRackBlockEntity.Entry> recipes = this.recipes();
		for (RuinAndroid android : this.candidates(actor)) {
			// Skips workers committed to a console or an escrow, workers outside a non-empty
			// recipient list, and workers carrying none of the needed liquids. An empty recipient
			// list allows every candidate.
			if (android.workConsole() != null || android.escrowRequest() != null ||
					!(recipients.isEmpty() || recipients.contains(android.getUUID())) ||
					liquids.stream()
							.noneMatch(liquid -> android.liquidAmount(liquid) > 0))
				continue;
			// Each candidate gets a fresh copy of the available stock, since the previous
			// candidate's list was extended with its own liquids.
			List<ItemCount> androidStock = this.available(stock);
			if (excludeWormhole)
				androidStock.removeIf(stocked -> WormholeOrders.matches(item, stocked.item));
			for (java.util.Map.Entry<ItemStack, Long> liquid : android.liquids())
				if (FluidSamples.is(liquid.getKey()))
					ItemCount.add(androidStock, liquid.getKey(), liquid.getValue());
			// Uses base.count, the already clamped count, so the extended plan asks for the same
			// amount as the failed one.
			WorkPlanner.Plan extended = WorkPlanner.plan(item, base.count, recipes, androidStock, this.level);
			if (!extended.ok() || !extended.steps.stream()
					.allMatch(step -> canExecuteStep(android, step.entry().recipe())))
				continue;
			// Liquids the worker carries are taken from its own tanks; only the rest comes from stock.
			for (ItemCount source : extended.fromStock)
				if (FluidSamples.is(source.item)) {
					long amount = Math.min(source.count, android.liquidAmount(source.item));
					ItemCount.add(extended.fromWorker, source.item, amount);
					source.count -= amount;
				}
			// Drops stock entries that the worker's tanks cover completely.
			extended.fromStock.removeIf(source -> source.count <= 0);
			// The first candidate, in the order candidates() returns them, whose plan succeeds and
			// whose steps it can all execute gets the order.
			return new WorkshopPlan(extended, android);
		}
		return unchanged;
	}

	/**
	 * The living, printed guard Androids with work enabled within 64 blocks of the console
	 * that the player may operate.
	 */
	public List<RuinAndroid> candidates(Player player) {
		if (this.level == null)
			return List.of();
		// The search box reaches 64 blocks in every direction from the console's block.
		return this.level.getEntitiesOfClass(RuinAndroid.class, new AABB(this.worldPosition)
				.inflate(64),
				android -> android.isAlive() && android.isGuard() && android.printed() &&
						android.workEnabled() && android.mayOperate(player));
	}

	/** Busy = committed to another console, or to this one while using its personal tanks. */
	public boolean busy(RuinAndroid android) {
		// A worker committed to this console still counts as busy while it draws on its personal
		// tanks.
		return android.workConsole() != null &&
				(!this.worldPosition.equals(android.workConsole()) || android.usesPersonalTanks());
	}

	/** The order ledger. */
	public List<WorkOrder> orders() {
		return this.orders;
	}

	@Nullable
	public WorkOrder order(int id) {
		for (WorkOrder order : this.orders)
			if (order.id == id)
				return order;
		return null;
	}

	public AndroidOrders.Receipt submitExternalOrder(UUID actor, UUID requestId, ItemStack item, long count,
			List<UUID> androids, @Nullable BlockPos delivery) {
		return this.submitExternalOrder(actor, requestId, item, count, androids, delivery, null);
	}

	public AndroidOrders.Receipt submitExternalOrder(UUID actor, UUID requestId, ItemStack item, long count,
			List<UUID> androids, @Nullable BlockPos delivery, @Nullable BlockPos materialSource) {
		if (!this.externalAllowed(actor))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "not_console_owner");
		// A liquid request may not name a material source and needs a positive amount. The count
		// must lie in 1..4096, and no worker id may be null.
		if (item.isEmpty() || FluidSamples.liquid(item) && (materialSource != null || FluidSamples.amount(item) <= 0) || count < 1 || count > 4096 || androids.stream().anyMatch(java.util.Objects::isNull))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "invalid_item_count_or_workers");
		ItemStack request = FluidSamples.key(item);
		if (request.isEmpty())
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "invalid_sample");
		// A repeated request id is idempotent. The same actor with identical parameters gets the
		// current status back, and any difference is rejected as a conflict.
		ExternalOrderLedger known = this.externalOrders.get(requestId);
		if (known != null) {
			if (!known.actor.equals(actor) || !known.matches(request, count, androids, delivery, materialSource))
				return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "request_id_conflict");
			return this.externalOrderStatus(actor, requestId);
		}
		// Checked after the known-request lookup, so a repeated request still answers when the
		// ledger is full. Room is freed only by acknowledging terminal receipts.
		if (this.externalOrders.size() >= 256)
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "receipt_limit_acknowledge_terminal_orders");
		// The console itself is never a valid delivery target.
		if (delivery != null && (delivery.equals(this.worldPosition) || !this.validDelivery(delivery, request)))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "invalid_delivery_port");
		AndroidWorkEndpoint liquidEndpoint = materialSource == null ? null : workEndpoint(materialSource);
		// A named material source must resolve to an endpoint that exposes supply items.
		if (materialSource != null && (liquidEndpoint == null || liquidEndpoint.supplyItems() == null))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "source_endpoint_unavailable");
		// The id the order opened by start() will receive.
		int orderId = this.nextOrderId;
		Component startRejection = start(actorFor(this.level, actor), request.copy(), count,
				List.copyOf(androids), delivery, false, androids.isEmpty(), true,
				materialSource == null ? null : itemsAt(storagesAt(materialSource, new HashSet<>())),
				materialSource);
		if (startRejection != null)
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, startRejection.getString());
		ExternalOrderLedger ledger = new ExternalOrderLedger(requestId, actor, orderId, request,
				count, androids, delivery);
		// Stored as an immutable position, because the given position may be mutable.
		ledger.materialSource = materialSource == null ? null : materialSource.immutable();
		this.externalOrders.put(requestId, ledger);
		this.setChanged();
		return ledger.receipt();
	}

	public AndroidOrders.ConsoleSnapshot externalOrderSnapshot(UUID actor) {
		if (!this.externalAllowed(actor))
			return new AndroidOrders.ConsoleSnapshot(AndroidOrders.SnapshotState.REJECTED, List.of(), 0,
					0, 256, 0, 4096L);
		ArrayList<AndroidOrders.Receipt> rows = new ArrayList<>();
		int active = 0, terminal = 0;
		for (ExternalOrderLedger ledger : this.externalOrders.values()) {
			if (!ledger.actor.equals(actor))
				continue;
			AndroidOrders.Receipt receipt = ledger.receipt();
			if (ledger.state == AndroidOrders.State.RUNNING) {
				// A running receipt whose order no longer exists is reported as failed.
				WorkOrder order = this.order(ledger.order);
				// The failed state is only reported here and not stored; externalOrderStatus is
				// what writes it into the ledger.
				receipt = new AndroidOrders.Receipt(ledger.request,
						order == null ? AndroidOrders.State.FAILED : AndroidOrders.State.RUNNING, ledger.order, ledger.count,
						order == null ? ledger.delivered : order.delivered,
						order == null ? "order_missing_not_completed" : ledger.reason);
			}
			rows.add(receipt);
			if (receipt.state() == AndroidOrders.State.RUNNING)
				active++;
			else if (receipt.terminal())
				terminal++;
		}
		// Remaining capacity counts the receipts of every actor, while the rows and tallies cover
		// only this actor's requests.
		return new AndroidOrders.ConsoleSnapshot(AndroidOrders.SnapshotState.AVAILABLE, rows, active, terminal,
				256, 256 - this.externalOrders.size(), 4096L);
	}

	/**
	 * Whether a recipe step is a fuel-less crafting step whose outputs and inputs, including
	 * every alternative, hold no chemicals or catalysts, and liquids only when allowed.
	 */
	private static boolean restrictedStep(RecipeData data, boolean liquidsAllowed) {
		// Only fuel-less crafting steps can qualify.
		if (!"crafting".equals(data.mode()) || !data.fuel().isEmpty())
			return false;
		for (ItemStack output : data.outputs())
			if (ChemicalSamples.is(output) || !liquidsAllowed && FluidSamples.liquid(output))
				return false;
		for (ItemCount input : data.inputs()) {
			if (unsupportedMaterial(input.item, liquidsAllowed))
				return false;
			// Every alternative ingredient of the slot must be supported too.
			if (input.alt != null)
				for (ItemStack substitute : input.alt.items().map(
						holder -> new ItemStack(holder)).toList())
					if (unsupportedMaterial(substitute, liquidsAllowed))
						return false;
		}
		return true;
	}

	private static boolean unsupportedMaterial(ItemStack stack, boolean liquidsAllowed) {
		return UsesItem.isCatalyst(stack) || ChemicalSamples.is(stack)
				|| !liquidsAllowed && FluidSamples.liquid(stack);
	}

	private boolean externalAllowed(UUID actor) {
		// Only the console owner, on the server thread of a present console, may use external orders.
		if (!(this.level instanceof ServerLevel level &&
				level.getServer()
						.isSameThread()) ||
				this.isRemoved())
			return false;
		// With no owner set, no actor is allowed.
		return this.owner != null && this.owner.equals(actor) &&
				this.mayOperate(actorFor(this.level, actor));
	}

	/** The current receipt of an external request, refreshed from its order. */
	public AndroidOrders.Receipt externalOrderStatus(UUID actor, UUID requestId) {
		if (!this.externalAllowed(actor))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "not_console_owner");
		ExternalOrderLedger ledger = this.externalOrders.get(requestId);
		if (ledger == null) {
			return AndroidOrders.result(requestId, AndroidOrders.State.UNKNOWN, "unknown_request");
		}
		if (!ledger.actor.equals(actor))
			return AndroidOrders.result(requestId, AndroidOrders.State.REJECTED, "not_request_owner");
		if (ledger.state == AndroidOrders.State.RUNNING) {
			WorkOrder order = this.order(ledger.order);
			if (order == null) {
				// A running order that no longer exists has no verifiable outcome, so it fails.
				ledger.state = AndroidOrders.State.FAILED;
				ledger.reason = "order_missing_not_completed";
				this.setChanged();
			} else
				ledger.delivered = order.delivered;
		}
		return ledger.receipt();
	}

	/** Cancels a running external order and returns its refreshed receipt. */
	public AndroidOrders.Receipt cancelExternalOrder(UUID actor, UUID requestId) {
		AndroidOrders.Receipt current = this.externalOrderStatus(actor, requestId);
		if (current.state() == AndroidOrders.State.RUNNING)
			this.cancel(current.orderId(), null);
		// The status is queried again after cancelling so that the returned receipt shows the
		// state the cancel produced.
		return current.state() == AndroidOrders.State.RUNNING ? this.externalOrderStatus(actor, requestId)
				: current;
	}

	public boolean acknowledgeExternalOrder(UUID actor, UUID requestId) {
		// A request still known to the escrow data cannot be acknowledged yet.
		if (this.level instanceof ServerLevel server &&
				AndroidEscrowData.get(server).isKnown(requestId))
			return false;
		// A running order that has vanished is turned into a failed, terminal receipt by this call
		// and can therefore be acknowledged at once.
		if (!this.externalOrderStatus(actor, requestId).terminal())
			return false;
		this.externalOrders.remove(requestId);
		this.setChanged();
		return true;
	}

	/** Marks the order's escrow entry and its running external ledgers with the final state. */
	private void finishExternalOrder(WorkOrder order, AndroidOrders.State state, @Nullable Component reason) {
		AndroidEscrowData.Entry escrow = escrowEntry(order);
		if (escrow != null) {
			// The cast means this path must only run with a server level present.
			AndroidEscrowData.get(((ServerLevel) this.level)).markTerminal(escrow, state, order.delivered);
		}
		for (ExternalOrderLedger ledger : this.externalOrders.values()) {
			// Every running ledger bound to this order id is closed, with the order's final
			// delivered count.
			if (ledger.order == order.id && ledger.state == AndroidOrders.State.RUNNING) {
				ledger.state = state;
				ledger.delivered = order.delivered;
				ledger.reason = reason == null ? null : reason.getString();
				this.setChanged();
			}
		}
	}

	@Nullable
	public Component start(ServerPlayer player, ItemStack item, long count, List<UUID> androids,
						   @Nullable BlockPos port) {
		return this.start(player, item, count, androids, false, port);
	}

	@Nullable
	public Component start(ServerPlayer player, ItemStack item, long count, List<UUID> androids, boolean forced,
						   @Nullable BlockPos port) {
		return this.start(player, item, count, androids, forced, port, false);
	}

	/** Starts an order and, on success, marks the newest order to notify its orderer. */
	@Nullable
	public Component start(ServerPlayer player, ItemStack item, long count, List<UUID> androids, boolean forced,
						   @Nullable BlockPos port, boolean quiet) {
		Component err = this.start(player, item, count, androids, port, false, forced, quiet);
		// Relies on the started order being the last entry in the ledger. A failed start leaves
		// the flag untouched.
		if (err == null && !this.orders.isEmpty())
			this.orders.get(this.orders.size() - 1).notify = true;
		return err;
	}

	/** Sends the message to the orderer of a notifying order, if online. */
	private void tell(WorkOrder order, Component message) {
		// Only orders flagged to notify, with a known orderer who is online, produce a message.
		if (order.notify && order.orderer != null && this.level instanceof ServerLevel level) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(order.orderer);
			if (player != null)
				player.sendSystemMessage(Component.translatable("gui.singulo.work_console.notify",
						message));
		}
	}

	@Nullable
	private Component start(Player player, ItemStack item, long count, List<UUID> androids,
						   @Nullable BlockPos port, boolean bounty) {
		return this.start(player, item, count, androids, port, bounty, false, false);
	}

	@Nullable
	private Component start(Player player, ItemStack item, long count, List<UUID> androids,
							@Nullable BlockPos port, boolean bounty, boolean forced, boolean quiet) {
		return this.start(player, item, count, androids, port, bounty, forced, quiet, null);
	}

	@Nullable
	private Component start(Player player, ItemStack item, long count, List<UUID> androids,
							@Nullable BlockPos port, boolean bounty, boolean forced, boolean quiet,
							@Nullable List<ItemCount> antecedent) {
		return this.start(player, item, count, androids, port, bounty, forced, quiet, antecedent, null);
	}

	@Nullable
	private Component start(Player player, ItemStack item, long count, List<UUID> androids,
							@Nullable BlockPos port, boolean bounty, boolean forced, boolean quiet,
							@Nullable List<ItemCount> antecedent,
							@Nullable BlockPos materialSource) {
		return this.start(player, item, count, androids, port, bounty, forced, quiet, antecedent,
				materialSource, null);
	}
}
