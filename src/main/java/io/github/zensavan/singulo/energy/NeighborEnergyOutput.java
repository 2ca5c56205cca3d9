/*
 * Pushes a producer's energy into adjacent block energy handlers on all six faces. The caller
 * supplies the budget through available and pays for each accepted amount through spend. Available
 * is read again before each neighbour, so earlier transfers shrink later ones. pushFrom feeds
 * ordinary neighbours at once and queues pump inputs; sendSurplusToPumps then feeds the pumps from
 * what remains, so it runs after pushFrom.
 */
package io.github.zensavan.singulo.energy;

import io.github.zensavan.singulo.pipe.FluidPumpBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class NeighborEnergyOutput {
	private static final Direction[] FACES = Direction.values();

	private final Level level;
	private final LongSupplier available;
	private final LongConsumer spend;
	/**
	 * Stays null until the first pump input is found.
	 */
	private List<EnergyHandler> pumps;

	public NeighborEnergyOutput(Level level, LongSupplier available, LongConsumer spend) {
		this.level = level;
		this.available = available;
		this.spend = spend;
	}

	public void pushFrom(BlockPos pos, Predicate<BlockPos> sameCircuit) {
		for (Direction side : FACES) {
			long budget = available.getAsLong();
			if (budget <= 0L) return;
			BlockPos peer = pos.relative(side);
			if (!level.isLoaded(peer) || !sameCircuit.test(peer)) continue;
			// Queried from the face that points back at this block.
			EnergyHandler sink = level.getCapability(Capabilities.Energy.BLOCK, peer, side.getOpposite());
			// pumps are deferred so they only receive what is left after other neighbours
			if (sink instanceof FluidPumpBlockEntity.PowerInput) {
				if (pumps == null) pumps = new ArrayList<>();
				pumps.add(sink);
			} else if (sink != null) {
				send(sink, budget);
			}
		}
	}

	public void sendSurplusToPumps() {
		if (pumps == null) return;
		for (var sink : pumps) {
			long budget = available.getAsLong();
			if (budget <= 0L) return;
			send(sink, budget);
		}
	}

	private void send(EnergyHandler sink, long amount) {
		try (var tx = Transaction.openRoot()) {
			long accepted = LongEnergyHandler.insert(sink, amount, tx);
			// An accepted amount above the offer is rolled back; spend runs before the commit, so
			// if it throws, the insertion is rolled back too.
			if (accepted <= 0L || accepted > amount) return;
			spend.accept(accepted);
			tx.commit();
		}
	}
}
