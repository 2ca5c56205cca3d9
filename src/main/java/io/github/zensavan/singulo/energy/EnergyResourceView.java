/*
 * Wraps a transactional EnergyHandler so it can be used through the LongEnergyStorage and legacy
 * IEnergyStorage calls. Each long receive or extract opens its own root transaction and passes the
 * amount through LongEnergyHandler's static helpers, so long-capable handlers get the full value.
 * It commits only when not simulating. The int methods and the capability probes all build on
 * those two long methods.
 */
package io.github.zensavan.singulo.energy;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * An {@link EnergyHandler} view adapted to the legacy FE API.
 *
 * <p>This bridges the old integer {@link IEnergyStorage} contract when required by existing APIs.</p>
 */
public final class EnergyResourceView implements LongEnergyStorage {
    private final EnergyHandler handler;

    private EnergyResourceView(EnergyHandler handler) {
        this.handler = handler;
    }

    /**
     * Returns null for a null handler, so a capability lookup result can be passed straight
     * through.
     */
    public static @Nullable EnergyResourceView of(@Nullable EnergyHandler handler) {
        return handler == null ? null : new EnergyResourceView(handler);
    }

    @Override
    public long receiveLong(long amount, boolean simulate) {
        if (amount <= 0L) return 0L;
        try (var transaction = Transaction.openRoot()) {
            long inserted = LongEnergyHandler.insert(handler, amount, transaction);
            // Closing the transaction without a commit rolls it back, which is how simulation
            // reports an amount without changing the handler.
            if (!simulate) transaction.commit();
            return inserted;
        }
    }

    @Override
    public long extractLong(long amount, boolean simulate) {
        if (amount <= 0L) return 0L;
        try (var transaction = Transaction.openRoot()) {
            long extracted = LongEnergyHandler.extract(handler, amount, transaction);
            if (!simulate) transaction.commit();
            return extracted;
        }
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        return (int) receiveLong(maxReceive, simulate);
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return (int) extractLong(maxExtract, simulate);
    }

    @Override
    public int getEnergyStored() {
        return handler.getAmountAsInt();
    }

    @Override
    public int getMaxEnergyStored() {
        return handler.getCapacityAsInt();
    }

    /**
     * Probes with a simulated 1 FE extraction rather than a flag, so an empty handler reports
     * false.
     */
    @Override
    public boolean canExtract() {
        return extractEnergy(1, true) > 0;
    }

    @Override
    public boolean canReceive() {
        return receiveEnergy(1, true) > 0;
    }
}
