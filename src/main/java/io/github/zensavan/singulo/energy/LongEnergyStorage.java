/*
 * Adds long-sized receive and extract to IEnergyStorage, with a static receive helper that gives
 * long-capable storages the full amount and clamps it to an int for others.
 */
package io.github.zensavan.singulo.energy;

import net.neoforged.neoforge.energy.IEnergyStorage;

public interface LongEnergyStorage extends IEnergyStorage {
	long receiveLong(long maxReceive, boolean simulate);

	/**
	 * Unless overridden, extraction falls back to the int method, so at most Integer.MAX_VALUE
	 * moves per call.
	 */
	default long extractLong(long maxExtract, boolean simulate) {
		return extractEnergy((int) Math.min(Integer.MAX_VALUE, maxExtract), simulate);
	}

	static long receive(IEnergyStorage storage, long maxReceive, boolean simulate) {
		if (maxReceive <= 0L) return 0L;
		return storage instanceof LongEnergyStorage longStorage
				? longStorage.receiveLong(maxReceive, simulate)
				: storage.receiveEnergy((int) Math.min(Integer.MAX_VALUE, maxReceive), simulate);
	}
}
