/*
 * Adapts the transfer API's fluid handlers to the IFluidHandler interface, so callers that use
 * tank indices and FluidAction can work with them. Queries read the handler directly. fill and
 * both drains open a root transaction, check the reported amount, and commit only on EXECUTE, so a
 * SIMULATE call is rolled back when the transaction closes. The pipe filter is delegated to the
 * wrapped handler when that handler has one.
 */
package io.github.zensavan.singulo.compat;

import io.github.zensavan.singulo.pipe.PipeFluidFilter;
import io.github.zensavan.singulo.pipe.PipeSplitTanks;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * transfer API の ResourceHandler&lt;FluidResource&gt; を IFluidHandler として見せる。
 * 各操作は1つのルート transaction 内で行い、EXECUTE のときだけ commit する。
 * PipeSplitTanks を実装する handler は Split として包み、その marker を保持する。
 */
public class FluidResourceView implements IFluidHandler, PipeFluidFilter {
    private final ResourceHandler<FluidResource> handler;

    public FluidResourceView(ResourceHandler<FluidResource> handler) {
        this.handler = Objects.requireNonNull(handler);
    }

    public static @Nullable IFluidHandler of(@Nullable ResourceHandler<FluidResource> h) {
        // A null handler yields null. A handler that implements PipeSplitTanks is wrapped in
        // Split, so instanceof checks on the returned view still find that marker.
        return h == null ? null : h instanceof PipeSplitTanks ? new Split(h) : new FluidResourceView(h);
    }

    /** 指定位置の fluid capability を探し、見つかれば view で包む。 */
    public static @Nullable IFluidHandler find(Level level, BlockPos pos, @Nullable Direction side) {
        return of(level.getCapability(Capabilities.Fluid.BLOCK, pos, side));
    }

    private static final class Split extends FluidResourceView implements PipeSplitTanks {
        Split(ResourceHandler<FluidResource> h) {
            super(h);
        }
    }

    @Override
    public boolean pipeAccepts(FluidStack fluid) {
        // Handlers without their own filter accept every fluid.
        return !(handler instanceof PipeFluidFilter f) || f.pipeAccepts(fluid);
    }

    @Override
    public int getTanks() {
        return handler.size();
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return handler.getResource(tank).toStack(handler.getAmountAsInt(tank));
    }

    @Override
    public int getTankCapacity(int tank) {
        // Capacity is asked with the empty resource, which gives the tank's limit without naming a
        // fluid.
        return handler.getCapacityAsInt(tank, FluidResource.EMPTY);
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack fluid) {
        return !fluid.isEmpty() && handler.isValid(tank, FluidResource.of(fluid));
    }

    @Override
    public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
        if (resource.isEmpty()) return 0;
        try (var transaction = Transaction.openRoot()) {
            // For example, filling 1000 mB into a tank with 400 mB free returns 400. With SIMULATE
            // that insert is then discarded.
            int inserted = handler.insert(FluidResource.of(resource), resource.getAmount(), transaction);
            checkAmount(inserted, resource.getAmount());
            if (action.execute()) transaction.commit();
            return inserted;
        }
    }

    @Override
    public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
        if (resource.isEmpty()) return FluidStack.EMPTY;
        var wanted = FluidResource.of(resource);
        try (var transaction = Transaction.openRoot()) {
            int extracted = handler.extract(wanted, resource.getAmount(), transaction);
            // The returned stack holds the requested fluid with the amount actually extracted, not
            // the amount asked for.
            checkAmount(extracted, resource.getAmount());
            if (action.execute()) transaction.commit();
            return wanted.toStack(extracted);
        }
    }

    @Override
    public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
        if (maxDrain <= 0) return FluidStack.EMPTY;
        try (var transaction = Transaction.openRoot()) {
            // Tanks are tried in index order within one transaction, and the first non-empty tank
            // that gives up any fluid decides the result. For example, tanks [empty, 500 water]
            // with maxDrain 1000 skip tank 0 and return 500 water. Each try uses the handler-wide
            // extract for that resource, not a per-index one.
            for (int tank = 0; tank < handler.size(); tank++) {
                var wanted = handler.getResource(tank);
                if (wanted.isEmpty()) continue;
                int extracted = handler.extract(wanted, maxDrain, transaction);
                checkAmount(extracted, maxDrain);
                if (extracted <= 0) continue;
                if (action.execute()) transaction.commit();
                return wanted.toStack(extracted);
            }
            return FluidStack.EMPTY;
        }
    }

    /**
     * Rejects a handler that reports a negative amount or more than was requested, since callers
     * rely on the result staying within the request.
     */
    private static void checkAmount(int returned, int requested) {
        if (returned < 0 || returned > requested) throw new IllegalStateException("Invalid transactional fluid transfer result");
    }
}
