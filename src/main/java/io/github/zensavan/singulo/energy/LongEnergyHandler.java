/*
 * Extends the transactional EnergyHandler with long insert and extract, and derives every int and
 * boolean-simulate method from those two. The static helpers accept any EnergyHandler:
 * long-capable handlers get the full amount, and others get it clamped to Integer.MAX_VALUE.
 */
package io.github.zensavan.singulo.energy;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * An internal energy handler contract that can move more than 2^31 FE at once.
 *
 * <p>
 * Integer-only external APIs expose a lossy legacy view of values accepted by this type.
 * </p>
 */
public interface LongEnergyHandler extends EnergyHandler, LongEnergyStorage {
	/**
	 * Transactional long counterparts of insert and extract; every default method below funnels
	 * into these two.
	 */
	long insertLong(long amount, TransactionContext transaction);

	long extractLong(long amount, TransactionContext transaction);

	@Override
	default long receiveLong(long maxReceive, boolean simulate) {
		if (maxReceive <= 0L) return 0L;
		// Opens its own root transaction and commits only when not simulating, so a simulated call
		// is rolled back when the block closes.
		try (var transaction = Transaction.openRoot()) {
			long received = insertLong(maxReceive, transaction);
			if (!simulate) transaction.commit();
			return received;
		}
	}

	@Override
	default long extractLong(long maxExtract, boolean simulate) {
		if (maxExtract <= 0L) return 0L;
		try (var transaction = Transaction.openRoot()) {
			long extracted = extractLong(maxExtract, transaction);
			if (!simulate) transaction.commit();
			return extracted;
		}
	}

	@Override
	default int receiveEnergy(int maxReceive, boolean simulate) {
		return (int) receiveLong(maxReceive, simulate);
	}

	@Override
	default int extractEnergy(int maxExtract, boolean simulate) {
		return (int) extractLong(maxExtract, simulate);
	}

	@Override
	default int getEnergyStored() {
		return getAmountAsInt();
	}

	@Override
	default int getMaxEnergyStored() {
		return getCapacityAsInt();
	}

	@Override
	default int insert(int amount, TransactionContext transaction) {
		// Math.toIntExact throws ArithmeticException if insertLong reports more than an int holds,
		// instead of wrapping to a wrong value.
		return Math.toIntExact(insertLong(amount, transaction));
	}

	@Override
	default int extract(int amount, TransactionContext transaction) {
		return Math.toIntExact(extractLong(amount, transaction));
	}

	static long insert(EnergyHandler handler, long amount, TransactionContext transaction) {
		if (amount < 0L) throw new IllegalArgumentException("Negative energy insertion");
		// A plain handler gets the amount clamped to an int, so 3_000_000_000 becomes
		// 2_147_483_647 and the result can be less than asked even when there is room.
		return handler instanceof LongEnergyHandler longHandler
				? longHandler.insertLong(amount, transaction)
				: handler.insert((int) Math.min(Integer.MAX_VALUE, amount), transaction);
	}

	static long extract(EnergyHandler handler, long amount, TransactionContext transaction) {
		if (amount < 0L) throw new IllegalArgumentException("Negative energy extraction");
		return handler instanceof LongEnergyHandler longHandler
				? longHandler.extractLong(amount, transaction)
				: handler.extract((int) Math.min(Integer.MAX_VALUE, amount), transaction);
	}
}
