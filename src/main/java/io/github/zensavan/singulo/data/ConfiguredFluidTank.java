/*
 * Holds one fluid tank whose capacity is read from an IntSupplier on every query, so a changed
 * server setting applies without rebuilding the tank. fill first copies that live limit into the
 * parent, then delegates.
 */
package io.github.zensavan.singulo.data;

import io.github.zensavan.singulo.compat.TransactionalFluidTank;

import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Tank whose capacity comes from a server setting. */
public class ConfiguredFluidTank extends TransactionalFluidTank {
    private final IntSupplier limit;
    public ConfiguredFluidTank(IntSupplier limit, Predicate<FluidStack> validator) {
        super(1, validator);
        this.limit = limit;
    }

    @Override public int getCapacity() { return limit.getAsInt(); }

    @Override public int getTankCapacity(int tank) { return getCapacity(); }

    @Override public int getSpace() {
        // Clamped at zero because the limit can fall below what is already stored, e.g. a limit of
        // 4000 with 6000 stored gives 0, not -2000.
        return Math.max(0, getCapacity() - getFluidAmount());
    }

    @Override public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
        setCapacity(getCapacity()); // sync the backing field to the current limit
        // A full or over-full tank refuses the fill before the parent is reached.
        return getSpace()==0 ? 0 : super.fill(resource, action);
    }
}
