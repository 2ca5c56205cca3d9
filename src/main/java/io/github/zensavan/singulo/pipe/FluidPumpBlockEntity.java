/*
 * Runs a fluid pump that moves fluid from its intake side to its open output faces and charges
 * energy for each delivery. Fluid comes from the intake neighbour's fluid handler. Failing that,
 * it comes from a water, lava or waterlogged source block in the world, which is claimed and then
 * held as a pending bucket. A pass starts from tick, using stored or prepaid energy, or from
 * energy pushed into PowerInput. It walks the faces in turn and moves fluid through each face's
 * Outlet into that face's neighbour, and Outlets can also be drained from outside, with energy
 * borrowed from an adjacent store. Pump counters and pending fluid change only under a snapshot
 * journal, so aborted transactions roll them back, while the busy and transfer fields refuse
 * re-entrant calls.
 */
package io.github.zensavan.singulo.pipe;

import io.github.zensavan.singulo.compat.FluidResourceView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.machine.DeviceMenu;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * The fluid pump draws from exactly one space: the cell behind its intake
 * face. A water or lava source block (or a waterlogged block) there is offered
 * as one bucket; taking it replaces the block with air or removes the
 * waterlogging.
 */
public final class FluidPumpBlockEntity extends LegacyBlockEntity implements DeviceMenu.Host {

	/**
	 * Direction.values() order matches each face's 3D data value (DOWN 0 to EAST 5), so an index
	 * here is also the face's bit in closedMask and the id onButton accepts.
	 */
	private static final Direction[] FACES = Direction.values();

	/**
	 * Energy sink whose insert runs a pump pass; the energy accepted is the part of that pass's
	 * charge not covered by stored legacy energy, so nothing is stored and amount and capacity
	 * read zero.
	 */
	public final class PowerInput implements EnergyHandler, IEnergyStorage {

		@Override
		public long getAmountAsLong() {
			return 0;
		}

		@Override
		public long getCapacityAsLong() {
			return 0;
		}

		@Override
		public int insert(int amount, TransactionContext transaction) {
			TransferPreconditions.checkNonNegative(amount);
			// A zero request is answered without a pass; tick runs its zero-amount passes by
			// calling pump directly.
			return amount == 0 ? 0 : pump(amount, transaction);
		}

		@Override
		public int receiveEnergy(int maxReceive, boolean simulate) {
			if (maxReceive <= 0) {
				return 0;
			}
			// A simulated receive runs the whole pass in a root transaction and closes it
			// uncommitted, so moved fluid and counters roll back while the accepted amount is
			// still reported.
			try (Transaction transaction = Transaction.openRoot()) {
				int accepted = insert(maxReceive, transaction);
				if (!simulate) {
					transaction.commit();
				}
				return accepted;
			}
		}

		@Override
		public boolean canReceive() {
			return true;
		}

		@Override
		public boolean canExtract() {
			return false;
		}

		@Override
		public int extract(int amount, TransactionContext transaction) {
			TransferPreconditions.checkNonNegative(amount);
			return 0;
		}

		@Override
		public int extractEnergy(int maxExtract, boolean simulate) {
			return 0;
		}

		@Override
		public int getEnergyStored() {
			return 0;
		}

		@Override
		public int getMaxEnergyStored() {
			return 0;
		}
	}

	private final PowerInput energy = new PowerInput();
	/**
	 * Stored energy, added to each pass's budget and spent first by settle, which subtracts at
	 * most its current value so it never goes negative.
	 */
	private int legacyFe;
	/** Non-null while a pump pass is distributing fluid. */
	@Nullable
	private Transfer transfer;
	/**
	 * Capability caches for each face's neighbouring fluid handler, created on first use and
	 * reused afterwards.
	 */
	private final EnumMap<Direction, BlockCapabilityCache<ResourceHandler<FluidResource>, Direction>> neighbours = new EnumMap<>(Direction.class);
	/**
	 * One Outlet per face, built in the constructor; outlet() hides the intake's and those of
	 * closed faces.
	 */
	private final EnumMap<Direction, Outlet> outlets = new EnumMap<>(Direction.class);
	/**
	 * Remainder of a bucket taken from a world source; while non-empty it is the only fluid the
	 * intake offers.
	 */
	private FluidStack pending = FluidStack.EMPTY;
	/**
	 * One bit per face, indexed by 3D data value; a set bit closes that output.
	 */
	private int closedMask;
	/**
	 * Index into FACES where the next pass begins its round.
	 */
	private int nextFace;
	/**
	 * Credit carried between deliveries when the price is fixed; loading clamps it to 0..999.
	 */
	private int prepaidMilliFe;
	/** The game tick of the most recent delivery. */
	private long lastDelivery = Long.MIN_VALUE;
	/**
	 * Fluid moved and energy charged during the tick of lastDelivery; settle resets both on a new
	 * tick.
	 */
	private long movedThisTick;
	private long spentThisTick;
	/**
	 * Credit carried within one tick when the price is not fixed; -1 means none, and price passes
	 * -1 on any tick other than lastDelivery's.
	 */
	private int tickCredit = -1;
	/**
	 * Set by Outlet methods while they query or draw from the intake, so nested calls through
	 * neighbours find every outlet unavailable and pump refuses to start.
	 */
	private boolean busy;

	public FluidPumpBlockEntity(BlockPos pos, BlockState state) {
		super(SinguloBlockEntities.FLUID_PUMP.get(), pos, state);
		for (Direction face : FACES) {
			outlets.put(face, new Outlet(face));
		}
	}

	public PowerInput energy() {
		return energy;
	}

	/**
	 * Every field the journal restores; closedMask is not in it, so valve toggles are not rolled
	 * back.
	 */
	private record PumpState(
			FluidStack pending,
			int legacyFe,
			int nextFace,
			int prepaidMilliFe,
			int tickCredit,
			long lastDelivery,
			long movedThisTick,
			long spentThisTick) {}

	/**
	 * Captures pump state before the first change at each transaction level; pending is copied
	 * because draw shrinks the stack in place and would otherwise alter the snapshot too.
	 */
	private final SnapshotJournal<PumpState> journal = new SnapshotJournal<>() {
		@Override
		protected PumpState createSnapshot() {
			return new PumpState(
					pending.copy(),
					legacyFe,
					nextFace,
					prepaidMilliFe,
					tickCredit,
					lastDelivery,
					movedThisTick,
					spentThisTick);
		}

		@Override
		protected void revertToSnapshot(PumpState snapshot) {
			pending = snapshot.pending;
			legacyFe = snapshot.legacyFe;
			nextFace = snapshot.nextFace;
			prepaidMilliFe = snapshot.prepaidMilliFe;
			tickCredit = snapshot.tickCredit;
			lastDelivery = snapshot.lastDelivery;
			movedThisTick = snapshot.movedThisTick;
			spentThisTick = snapshot.spentThisTick;
		}

		@Override
		protected void onRootCommit(PumpState state) {
			// Runs once when the outermost transaction commits, not on nested commits.
			setChanged();
		}
	};

	/**
	 * One pump pass's amount allowance, shared by all outputs.
	 */
	private static final class Transfer {
		final long limit;
		long moved;

		Transfer(long limit) {
			this.limit = limit;
		}

		/**
		 * moved grows by each amount sendTo delivers; the long difference is clamped to int so it
		 * can be passed as a request size.
		 */
		int remaining() {
			return (int) Math.min(Integer.MAX_VALUE, limit - moved);
		}
	}

	/**
	 * Identifies a source block that may be claimed by a pump.
	 */
	private record WorldPosition(ServerLevel level, BlockPos pos) {
	}

	/**
	 * Claims on world source cells keyed by level and position; a claim lasts from take until its
	 * transaction's root commit or revert, and worldSource skips claimed cells, so only one pump
	 * can take a given source block.
	 */
	private static final Map<WorldPosition, SnapshotJournal<Boolean>> WORLD_CLAIMS = new ConcurrentHashMap<>();

	/**
	 * Virtual access to the source block behind the intake. The block is
	 * replaced only at root commit.
	 */
	private record WorldSource(WorldPosition key, BlockState state, BlockState replacement, FluidResource fluid) {
		boolean take(TransactionContext transaction) {
			ServerLevel level = key.level;
			BlockPos position = key.pos;
			// Refuses if the cell is unloaded or its state changed since this WorldSource was
			// made.
			if (!level.isLoaded(position) || level.getBlockState(position) != state) {
				return false;
			}
			// Reverting drops the claim; root commit applies the replacement only if this claim is
			// still registered and the state is unchanged, and the finally block releases the
			// claim after that check.
			SnapshotJournal<Boolean> claim = new SnapshotJournal<>() {
				@Override
				protected Boolean createSnapshot() {
					return false;
				}

				@Override
				protected void revertToSnapshot(Boolean snapshot) {
					WORLD_CLAIMS.remove(key, this);
				}

				@Override
				protected void onRootCommit(Boolean snapshot) {
					if (WORLD_CLAIMS.get(key) != this) {
						return;
					}
					try {
						if (level.isLoaded(position) && level.getBlockState(position) == state) {
							level.setBlockAndUpdate(position, replacement);
						}
					} finally {
						WORLD_CLAIMS.remove(key, this);
					}
				}
			};
			// The claim joins the transaction before registration; if putIfAbsent finds another
			// claim, this one is never registered, and its later revert or commit finds nothing of
			// its own to remove or apply.
			claim.updateSnapshots(transaction);
			return WORLD_CLAIMS.putIfAbsent(key, claim) == null;
		}
	}

	@Nullable
	private WorldSource worldSource() {
		if (!(level instanceof ServerLevel serverLevel)) {
			return null;
		}
		// The cell behind the intake; cells that are claimed, unloaded or hold a block entity are
		// not offered.
		BlockPos position = worldPosition.relative(intake());
		WorldPosition key = new WorldPosition(serverLevel, position);
		if (WORLD_CLAIMS.containsKey(key) || !serverLevel.isLoaded(position) || serverLevel.getBlockEntity(position) != null) {
			return null;
		}
		BlockState state = serverLevel.getBlockState(position);
		FluidState fluid = state.getFluidState();
		if (!fluid.isSource()) {
			return null;
		}
		BlockState replacement;
		// Only plain water or lava blocks become air, and only waterlogged SimpleWaterloggedBlocks
		// lose their water; any other source-fluid state offers nothing.
		if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) {
			replacement = Blocks.AIR.defaultBlockState();
		} else if (state.getBlock() instanceof SimpleWaterloggedBlock && state.hasProperty(BlockStateProperties.WATERLOGGED)) {
			replacement = state.setValue(BlockStateProperties.WATERLOGGED, false);
		} else {
			return null;
		}
		return new WorldSource(key, state, replacement, FluidResource.of(fluid.getType()));
	}

	private PumpPowerCost price() {
		// Tick credit counts only on the same game tick as the last delivery; on any other tick -1
		// is passed along with the prepaid credit.
		return PumpPowerCost.current(level.getGameTime() == lastDelivery ? tickCredit : -1, prepaidMilliFe);
	}

	public Direction intake() {
		return getBlockState().getValue(FluidPumpBlock.INTAKE);
	}

	/** Whether the face is an open output. */
	public boolean open(Direction face) {
		// Example: with closedMask 0b000100, NORTH (value 2) is closed and every other face but
		// the intake is open; the intake is never open, whatever its bit.
		return face != intake() && (closedMask & 1 << face.get3DDataValue()) == 0;
	}

	/** The extraction view for one open output face; closed faces are absent. */
	@Nullable
	public Outlet outlet(@Nullable Direction face) {
		return face != null && open(face) ? outlets.get(face) : null;
	}

	@Nullable
	private ResourceHandler<FluidResource> neighbour(Direction face) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return null;
		}
		BlockPos neighbourPos = worldPosition.relative(face);
		// Unloaded neighbours are not queried.
		if (!serverLevel.isLoaded(neighbourPos)) {
			return null;
		}
		BlockCapabilityCache<ResourceHandler<FluidResource>, Direction> neighbour = neighbours.get(face);
		if (neighbour == null) {
			// Queried from the side facing the pump; the cache stays valid until this block entity
			// is removed, and its invalidation listener does nothing.
			neighbour = BlockCapabilityCache.create(Capabilities.Fluid.BLOCK, serverLevel, neighbourPos, face.getOpposite(), () -> !isRemoved(), () -> {
			});
			neighbours.put(face, neighbour);
		}
		return neighbour.getCapability();
	}

	public static void tick(Level level, BlockPos pos, BlockState state, FluidPumpBlockEntity pump) {
		// Pump on its own only while stored or prepaid energy can pay for a delivery.
		if (pump.legacyFe > 0 || (pump.prepaidMilliFe > 0 && pump.price().affordable(0) > 0)) {
			// Each automatic pass commits its own root transaction, so a world source it takes is
			// replaced during that commit.
			try (Transaction transaction = Transaction.openRoot()) {
				pump.pump(0, transaction);
				transaction.commit();
			}
		}
	}

	/**
	 * Records a delivery: resets the per-tick counters on a new tick, keeps the
	 * leftover credit, and spends stored legacy energy first.
	 */
	private void settle(long moved, PumpPowerCost cost, int charge) {
		long tick = level.getGameTime();
		// A new game tick starts the per-tick counters over before this delivery is added.
		if (tick != lastDelivery) {
			movedThisTick = 0;
			spentThisTick = 0;
		}
		int credit = cost.remainingCredit(moved, charge);
		// Leftover credit goes to prepaidMilliFe when the price is fixed and to tickCredit
		// otherwise, with the other cleared, so only one kind of credit is carried at a time.
		prepaidMilliFe = cost.fixedPrice() ? credit : 0;
		tickCredit = cost.fixedPrice() ? -1 : credit;
		movedThisTick += moved;
		spentThisTick += charge;
		// Stored energy pays first; whatever of the charge remains is the shortfall that pump or
		// extract obtains from inserted or borrowed energy.
		legacyFe -= Math.min(legacyFe, charge);
		lastDelivery = tick;
	}

	private int pump(int amount, TransactionContext transaction) {
		// Re-entrant calls are refused while a pass or an extraction is running.
		if (transfer != null || busy || isRemoved() || !(level instanceof ServerLevel)) {
			return 0;
		}
		PumpPowerCost cost = price();
		// The budget is the fluid amount that offered plus stored energy can pay for; a pass with
		// no budget or nothing to draw from returns before any snapshot.
		long budget = cost.affordable((long) amount + legacyFe);
		if (budget == 0
				|| (pending.isEmpty() && neighbour(intake()) == null && worldSource() == null)) {
			return 0;
		}

		// Snapshot before nextFace or the counters change, so an aborted caller transaction
		// restores them.
		journal.updateSnapshots(transaction);
		Transfer transfer = new Transfer(budget);
		this.transfer = transfer;
		try {
			int start = nextFace;
			// Start at the face after the last one served, so outputs take turns.
			for (int offset = 0; offset < FACES.length && transfer.remaining() > 0; offset++) {
				// Example: with nextFace 4 the order is WEST, EAST, DOWN, UP, NORTH, SOUTH; a
				// delivery through DOWN (index 0) sets nextFace to 1.
				int index = (start + offset) % FACES.length;
				Direction face = FACES[index];
				if (!open(face)) {
					continue;
				}
				ResourceHandler<FluidResource> destination = neighbour(face);
				// A destination that is itself a pump outlet is never fed.
				if (destination == null || destination instanceof Outlet) {
					continue;
				}
				Outlet output = outlets.get(face);
				// Skip outputs whose network also feeds the intake.
				if (FluidPipeNetwork.ownerOf(level, worldPosition.relative(face)).equals(output.sourceOwner())) {
					continue;
				}
				// Each intake slot is offered in turn with whatever allowance the shared Transfer
				// has left.
				for (int slot = 0; slot < output.size() && transfer.remaining() > 0; slot++) {
					FluidResource resource = output.getResource(slot);
					if (!resource.isEmpty() && output.sendTo(destination, resource, transfer.remaining(), transaction) > 0) {
						// Only a successful delivery moves the rotation past this face.
						nextFace = (index + 1) % FACES.length;
					}
					// A drawn bucket remainder now stands in for the intake's slots.
					if (!pending.isEmpty()) {
						break;
					}
				}
			}
			// The charge covers everything moved in the pass; the caller's energy pays only what
			// stored energy cannot, and that shortfall is returned as the energy accepted.
			int charge = cost.charge(transfer.moved);
			int shortfall = Math.max(0, charge - legacyFe);
			if (transfer.moved > 0) {
				settle(transfer.moved, cost, charge);
			}
			return shortfall;
		} finally {
			// Cleared in finally, so an exception from a destination cannot leave later passes
			// refused.
			this.transfer = null;
		}
	}

	/**
	 * Draws from the neighbour handler when nothing is pending, otherwise from the pending bucket,
	 * which a world source refills. A source is taken only for a request of at least one bucket of
	 * its fluid; taking it sets pending to a full bucket, and this same call then shrinks that
	 * bucket by the amount asked. Example: drawing 1000 water from a source block empties pending
	 * again at once.
	 */
	private int draw(FluidResource resource, int amount, TransactionContext transaction) {
		if (amount <= 0) {
			return 0;
		}
		if (pending.isEmpty()) {
			ResourceHandler<FluidResource> neighbour = neighbour(intake());
			if (neighbour != null) {
				return neighbour.extract(resource, amount, transaction);
			}
			WorldSource source = worldSource();
			if (source == null || !source.fluid.equals(resource) || amount < FluidType.BUCKET_VOLUME) {
				return 0;
			}
			journal.updateSnapshots(transaction);
			if (!source.take(transaction)) {
				return 0;
			}
			// The unused rest of the bucket stays pending for later draws.
			pending = resource.toStack(FluidType.BUCKET_VOLUME);
		}
		// Pending fluid blocks every other fluid until it is used up.
		if (!resource.equals(FluidResource.of(pending))) {
			return 0;
		}
		journal.updateSnapshots(transaction);
		int moved = Math.min(amount, pending.getAmount());
		pending.shrink(moved);
		return moved;
	}

	/** Extraction-only view of the intake, exposed on one output face. */
	public final class Outlet implements IFluidHandler, ResourceHandler<FluidResource> {
		private final Direction face;
		private final FluidResourceView synchronous = new FluidResourceView(this);

		Outlet(Direction face) {
			this.face = face;
		}

		private boolean available() {
			// busy makes every outlet unavailable during another outlet call on this pump, so
			// nested queries through neighbours get nothing.
			return !busy && !isRemoved() && level instanceof ServerLevel && open(face);
		}

		// The network owner of the intake's neighbour, or its position when unloaded.
		BlockPos sourceOwner() {
			// pump compares this with each output's network owner to skip outputs on the intake's
			// own network; when the intake cell is unloaded, the bare position is returned without
			// a network lookup.
			BlockPos source = worldPosition.relative(intake());
			return level.isLoaded(source) ? FluidPipeNetwork.ownerOf(level, source) : source;
		}

		@Override
		public int size() {
			if (!available()) {
				return 0;
			}
			// A pending bucket shows as a single slot, whatever the neighbour holds.
			if (!pending.isEmpty()) {
				return 1;
			}
			busy = true;
			try {
				ResourceHandler<FluidResource> neighbour = neighbour(intake());
				// A world source shows as one slot holding one bucket.
				return neighbour != null ? neighbour.size() : worldSource() == null ? 0 : 1;
			} finally {
				busy = false;
			}
		}

		@Override
		public FluidResource getResource(int index) {
			if (!available()) {
				return FluidResource.EMPTY;
			}
			busy = true;
			try {
				if (!pending.isEmpty()) {
					return index == 0 ? FluidResource.of(pending) : FluidResource.EMPTY;
				}
				ResourceHandler<FluidResource> neighbour = neighbour(intake());
				if (neighbour != null) {
					return index < neighbour.size() ? neighbour.getResource(index) : FluidResource.EMPTY;
				}
				WorldSource source = worldSource();
				return source != null && index == 0 ? source.fluid : FluidResource.EMPTY;
			} finally {
				busy = false;
			}
		}

		@Override
		public long getAmountAsLong(int index) {
			if (!available()) {
				return 0;
			}
			busy = true;
			try {
				if (!pending.isEmpty()) {
					return index == 0 ? pending.getAmount() : 0;
				}
				ResourceHandler<FluidResource> neighbour = neighbour(intake());
				if (neighbour != null) {
					return index < neighbour.size() ? neighbour.getAmountAsLong(index) : 0;
				}
				return index == 0 && worldSource() != null ? FluidType.BUCKET_VOLUME : 0;
			} finally {
				busy = false;
			}
		}

		@Override
		public long getCapacityAsLong(int index, FluidResource resource) {
			// Capacity equals the current amount, leaving no room to fill.
			return getAmountAsLong(index);
		}

		@Override
		public boolean isValid(int index, FluidResource resource) {
			return false;
		}

		@Override
		public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
			return 0;
		}

		@Override
		public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
			// The slot's resource is checked first; the draw itself ignores the index.
			return resource.equals(getResource(index)) ? extract(resource, amount, transaction) : 0;
		}

		@Override
		public int extract(FluidResource resource, int amount, TransactionContext transaction) {
			TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
			// During a pump pass, fluid leaves only through sendTo, so outside extraction is
			// refused.
			if (!available() || transfer != null || amount == 0) {
				return 0;
			}
			busy = true;
			try {
				PumpPowerCost cost = price();
				int drawn;
				// A trial draw finds how much could come out; closing without commit undoes it,
				// including any source claim.
				try (Transaction simulation = Transaction.open(transaction)) {
					drawn = draw(resource, amount, simulation);
				}
				if (drawn <= 0) {
					return 0;
				}
				// Look for a neighbouring energy store only while stored energy cannot
				// already pay for the draw; the one offering the most is used.
				EnergyHandler borrowed = null;
				int borrowableEnergy = 0;
				for (Direction candidate : FACES) {
					if (cost.affordable((long) legacyFe + borrowableEnergy) >= drawn) {
						break;
					}
					BlockPos position = worldPosition.relative(candidate);
					if (!level.isLoaded(position)) {
						continue;
					}
					// Power inputs of pumps are skipped; each candidate's offer is measured by a
					// simulated extract of all it holds.
					EnergyHandler neighbour = level.getCapability(Capabilities.Energy.BLOCK, position, candidate.getOpposite());
					if (neighbour == null || neighbour instanceof PowerInput) {
						continue;
					}
					int available;
					try (Transaction simulation = Transaction.open(transaction)) {
						available = neighbour.extract(Integer.MAX_VALUE, simulation);
					}
					if (available > borrowableEnergy) {
						borrowableEnergy = available;
						borrowed = neighbour;
					}
				}
				// The draw is cut to what stored plus borrowed energy can pay for.
				int budget = (int) Math.min(drawn, cost.affordable((long) legacyFe + borrowableEnergy));
				if (budget <= 0) {
					return 0;
				}

				// The real draw, payment and settlement share one nested transaction; any early
				// return closes it uncommitted and rolls the draw back.
				try (Transaction total = Transaction.open(transaction)) {
					drawn = draw(resource, budget, total);
					if (drawn <= 0 || drawn > budget) {
						return 0;
					}
					int charge = cost.charge(drawn);
					int shortfall = Math.max(0, charge - legacyFe);
					// The borrowed store must supply the whole shortfall, or nothing is drawn.
					if (shortfall > 0 && (borrowed == null || borrowed.extract(shortfall, total) != shortfall)) {
						return 0;
					}
					journal.updateSnapshots(total);
					settle(drawn, cost, charge);
					total.commit();
					return drawn;
				}
			} finally {
				busy = false;
			}
		}

		/**
		 * Moves fluid from the intake to one destination during a pump pass, within the pass's
		 * remaining allowance.
		 */
		int sendTo(
				ResourceHandler<FluidResource> destination,
				FluidResource resource,
				int amount,
				TransactionContext transaction) {
			if (!available()
					|| transfer == null
					// Apply fluid filters before drawing.
					|| !PipeFluidFilter.accepts(destination, resource.toStack(1))) {
				return 0;
			}
			int attempt = Math.min(amount, transfer.remaining());
			if (attempt <= 0) {
				return 0;
			}
			// Pipe inlets route the fluid themselves.
			if (destination instanceof FluidPipeBlockEntity.Inlet inlet) {
				return inlet.route(resource, attempt, transaction, this);
			}
			busy = true;
			try {
				int accepted;
				// Trial: draw the attempt, offer it to the destination, then abort, to learn how
				// much the destination takes.
				try (Transaction offered = Transaction.open(transaction)) {
					accepted = destination.insert(resource, draw(resource, attempt, offered), offered);
				}
				if (accepted <= 0 || accepted > attempt) {
					return 0;
				}

				try (Transaction moved = Transaction.open(transaction)) {
					// Then draw exactly that amount and insert it again, committing only if both
					// sides match, so no fluid is drawn that the destination refuses.
					if (draw(resource, accepted, moved) != accepted || destination.insert(resource, accepted, moved) != accepted) {
						return 0;
					}
					moved.commit();
				}
				// The accepted amount counts against the pass allowance and later sets the pass
				// charge.
				transfer.moved += accepted;
				return accepted;
			} finally {
				busy = false;
			}
		}

		// Legacy fluid handler view; filling is never accepted.
		@Override
		public int getTanks() {
			return size();
		}

		@Override
		public FluidStack getFluidInTank(int tank) {
			// Reads and drains go through the FluidResourceView built on this outlet.
			return synchronous.getFluidInTank(tank);
		}

		@Override
		public int getTankCapacity(int tank) {
			return getCapacityAsInt(tank, FluidResource.EMPTY);
		}

		@Override
		public boolean isFluidValid(int tank, FluidStack stack) {
			return false;
		}

		@Override
		public int fill(FluidStack resource, FluidAction action) {
			return 0;
		}

		@Override
		public FluidStack drain(int maxDrain, FluidAction action) {
			return synchronous.drain(maxDrain, action);
		}

		@Override
		public FluidStack drain(FluidStack resource, FluidAction action) {
			return synchronous.drain(resource, action);
		}
	}

	/** Per-tick rates count only if the last delivery was this tick or the previous one. */
	private long recent(long value) {
		// Example: a delivery on tick 100 still shows on tick 101 and reads zero from tick 102.
		return lastDelivery >= level.getGameTime() - 1 ? value : 0;
	}

	public void open(ServerPlayer player) {
		DeviceMenu.open(player, this, DeviceMenu.Kind.FLUID_PUMP, new ItemStackHandler(0), slot -> switch (slot) {
			case 0 -> intake().get3DDataValue();
			case 1 -> closedMask;
			// 1 while the last delivery was under 20 ticks ago; MIN_VALUE means no delivery yet.
			case 2 -> lastDelivery != Long.MIN_VALUE && level.getGameTime() - lastDelivery < 20L ? 1 : 0;
			// The long counters are split into low and high 32-bit halves; 5,000,000,000 gives
			// 705,032,704 in slot 3 and 1 in slot 4.
			case 3 -> (int) recent(movedThisTick);
			case 4 -> (int) (recent(movedThisTick) >>> 32);
			case 5 -> (int) recent(spentThisTick);
			case 6 -> (int) (recent(spentThisTick) >>> 32);
			default -> 0;
		}, this);
	}

	@Override
	public boolean onButton(ServerPlayer player, int id) {
		// Revalidate the face, the block entity and the player's reach before toggling.
		if (id < 0 || id >= FACES.length || Direction.from3DDataValue(id) == intake()
				|| isRemoved()
				|| level != player.level()
				|| level.getBlockEntity(worldPosition) != this
				|| !Blueprints.withinMenuReach(player, worldPosition)) {
			return false;
		}
		// The id is the face's 3D data value, so this flips that face's bit; the intake was
		// refused above.
		closedMask ^= 1 << id;
		setChanged();
		refreshOutlets();
		return true;
	}

	/** Make capabilities, neighbours and clients observe a change of open faces. */
	private void refreshOutlets() {
		if (level == null) {
			return;
		}
		// Outlet capabilities depend on the mask, so cached lookups are invalidated before
		// neighbours and clients are told.
		level.invalidateCapabilities(worldPosition);
		if (!level.isClientSide()) {
			BlockState state = getBlockState();
			level.updateNeighborsAt(worldPosition, state.getBlock());
			level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Only the closed faces are sent to the client.
		CompoundTag tag = new CompoundTag();
		tag.putInt("closed", closedMask);
		return tag;
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		savePumpContents(tag, provider);
		// Per-tick counters are written only on the delivery tick itself; a save on a later tick
		// leaves them out, and loading then resets lastDelivery.
		if (level != null && lastDelivery == level.getGameTime()) {
			tag.putLong("deliveryTick", lastDelivery);
			tag.putLong("movedThisTick", movedThisTick);
			tag.putLong("spentThisTick", spentThisTick);
			tag.putInt("tickCredit", tickCredit);
		}
	}

	/**
	 * Persistent state shared by world saves and the item: stored energy when positive, prepaid
	 * credit, mask and pending fluid.
	 */
	private void savePumpContents(CompoundTag tag, HolderLookup.Provider provider) {
		super.saveAdditional(tag, provider);
		if (legacyFe > 0) {
			tag.putInt("energy", legacyFe);
		}
		tag.putInt("prepaidMilliFe", prepaidMilliFe);
		tag.putInt("closed", closedMask);
		// A partly drawn bucket is saved with the contents.
		if (!pending.isEmpty()) {
			tag.put("pending", NbtCompat.save(pending, provider));
		}
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		super.loadAdditional(tag, provider);
		// The per-tick counters are only present when saved on the delivery tick.
		lastDelivery = tag.contains("deliveryTick") ? tag.getLongOr("deliveryTick", 0L) : Long.MIN_VALUE;
		// Counters are clamped so a tag cannot restore negative values or out-of-range credit.
		movedThisTick = Math.max(0L, tag.getLongOr("movedThisTick", 0L));
		spentThisTick = Math.max(0L, tag.getLongOr("spentThisTick", 0L));
		tickCredit = Math.clamp(tag.getIntOr("tickCredit", 0), -1, 2099999998);
		legacyFe = Math.max(0, tag.getIntOr("energy", 0));
		prepaidMilliFe = Math.clamp(tag.getIntOr("prepaidMilliFe", 0), 0, 999);
		// A missing or unreadable pending tag leaves no pending fluid.
		pending = FluidStack.CODEC
				.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag.getCompoundOrEmpty("pending"))
				.result()
				.orElse(FluidStack.EMPTY);
		// Only the six face bits are kept, and outlets are refreshed only when the mask actually
		// changed.
		int closed = tag.getIntOr("closed", 0) & 0b111111;
		if (closedMask != closed) {
			closedMask = closed;
			refreshOutlets();
		}
	}

	@Override
	protected void collectImplicitComponents(DataComponentMap.Builder components) {
		super.collectImplicitComponents(components);
		// Keep stored energy, prepaid milli-FE, valve closure and pending fluid
		// on the item as block entity data.
		if (level != null && (legacyFe != 0 || prepaidMilliFe != 0 || closedMask != 0 || !pending.isEmpty())) {
			CompoundTag data = new CompoundTag();
			savePumpContents(data, level.registryAccess());
			components.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(getType(), data));
		}
	}
}
