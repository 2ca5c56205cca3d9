/*
 * Stores an item's energy in the ENERGY data component through ItemAccess and also exposes it as a
 * legacy IEnergyStorage. The int receive and extract methods each wrap the transactional insert or
 * extract in their own root transaction, committing only when not simulating.
 */
package io.github.zensavan.singulo.energy;

import io.github.zensavan.singulo.registry.SinguloComponents;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.ItemAccessEnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * ItemAccess-backed energy handler for a Singulo energy-carrying item
 */
public final class SinguloItemEnergy extends ItemAccessEnergyHandler implements IEnergyStorage {

	public SinguloItemEnergy(ItemAccess access, int capacity) {
		super(access, SinguloComponents.ENERGY.get(), capacity);
	}

	public SinguloItemEnergy(ItemStack stack, int capacity) {
		this(ItemAccess.forStack(stack), capacity);
	}

	@Override
	public int getEnergyStored() {
		return getAmountAsInt();
	}

	@Override
	public int getMaxEnergyStored() {
		return getCapacityAsInt();
	}

	@Override
	public boolean canExtract() {
		// Reports the per-operation limit inherited from the superclass, not whether any energy is
		// currently stored.
		return maxExtract > 0;
	}

	@Override
	public boolean canReceive() {
		return maxInsert > 0;
	}

	@Override
	public int receiveEnergy(int maxReceive, boolean simulate) {
		// A non-positive request returns 0 without opening a transaction.
		if (maxReceive <= 0) return 0;
		try (var transaction = Transaction.openRoot()) {
			int received = insert(maxReceive, transaction);
			if (!simulate) transaction.commit();
			return received;
		}
	}

	@Override
	public int extractEnergy(int maxExtract, boolean simulate) {
		if (maxExtract <= 0) return 0;
		try (var transaction = Transaction.openRoot()) {
			int extracted = extract(maxExtract, transaction);
			if (!simulate) transaction.commit();
			return extracted;
		}
	}
}
