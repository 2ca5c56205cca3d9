/*
 * Each tank is treated as a one-slot handler addressed at slot 0, and each indexed call checks its
 * index against getTanks first. Validity and capacity come from the IFluidHandler side through
 * isFluidValid and getTankCapacity, insertion is clamped to free space, and the untargeted insert
 * fills matching tanks before empty ones.
 */
package io.github.zensavan.singulo.compat;

import java.util.Objects;

import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Exposes a set of transactional tanks as a fluid resource handler.
 *
 * Subtypes choose tanks and directional permissions; this interface supplies the array semantics.
 */
public interface TankFluidAccess extends IFluidHandler, ResourceHandler<FluidResource> {
    /** Returns the tank backing the given index. */
    TransactionalFluidTank tankAt(int index);

    default boolean allowsInsert(int index) { return true; }

    boolean allowsExtract(int index);

    @Override default int size() { return getTanks(); }

    @Override default FluidResource getResource(int index) {
        Objects.checkIndex(index, size());
        return tankAt(index).getResource(0);
    }

    @Override default long getAmountAsLong(int index) {
        Objects.checkIndex(index, size());
        return tankAt(index).getAmountAsLong(0);
    }

    @Override default boolean isValid(int index, FluidResource resource) {
        Objects.checkIndex(index, size());
        // Validity is asked with a one-unit stack of the resource.
        return !resource.isEmpty() && isFluidValid(index, resource.toStack(1));
    }

    @Override default long getCapacityAsLong(int index, FluidResource resource) {
        Objects.checkIndex(index, size());
        // An empty resource reports the full tank capacity, an invalid one 0.
        return (resource.isEmpty() || isValid(index, resource)) ? getTankCapacity(index) : 0;
    }

    @Override default int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        Objects.checkIndex(index, size());
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        if (!allowsInsert(index) || !isValid(index, resource)) return 0;
        // With capacity 1000, 600 stored and a request of 500, only 400 is offered; the int cast
        // cannot overflow because the minimum never exceeds amount.
        long space = Math.max(0, getCapacityAsLong(index, resource) - getAmountAsLong(index));
        return tankAt(index).insert(0, resource, (int) Math.min(amount, space), transaction);
    }

    /** Fills tanks already holding the resource first, then empty tanks. */
    @Override default int insert(FluidResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int inserted = 0;
        // Pass 0 tops up tanks already holding this fluid and pass 1 uses empty tanks; tanks
        // holding other fluids are skipped, and both loops stop once amount is reached.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < size() && inserted < amount; i++) {
                FluidResource current = getResource(i);
                if (pass == 0 ? current.equals(resource) : current.isEmpty()) {
                    inserted += insert(i, resource, amount - inserted, transaction);
                }
            }
        }
        return inserted;
    }

    @Override default int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        Objects.checkIndex(index, size());
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        // Extraction checks only the direction flag; matching the resource is left to the tank.
        return allowsExtract(index) ? tankAt(index).extract(0, resource, amount, transaction) : 0;
    }
}
