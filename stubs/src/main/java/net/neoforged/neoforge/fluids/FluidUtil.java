// Stand-in for NeoForge's FluidUtil (older fluid API); the real class ships with NeoForge.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Item fluid helpers over the older interface, answered from the item fluid capability. */
public final class FluidUtil {
    private FluidUtil() {
    }

    /** The item's fluid handler; it changes the given stack in place. */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        // NeoForge gives vanilla buckets their own container handler.
        if (stack.getItem() instanceof net.minecraft.world.item.BucketItem) {
            return Optional.of(new net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper(stack));
        }
        ResourceHandler<FluidResource> handler = ItemAccess.forStack(stack).getCapability(Capabilities.Fluid.ITEM);
        if (handler == null) {
            return Optional.empty();
        }
        if (handler instanceof IFluidHandlerItem item) {
            return Optional.of(item);
        }
        return Optional.of(new ItemView(stack, handler));
    }

    /** The first fluid the item holds, if any. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        return getFluidHandler(container.copyWithCount(1)).map(handler -> {
            for (int i = 0; i < handler.getTanks(); i++) {
                FluidStack fluid = handler.getFluidInTank(i);
                if (!fluid.isEmpty()) {
                    return fluid;
                }
            }
            return FluidStack.EMPTY;
        }).filter(fluid -> !fluid.isEmpty());
    }

    private record ItemView(ItemStack stack, ResourceHandler<FluidResource> handler) implements IFluidHandlerItem {
        @Override
        public ItemStack getContainer() {
            return stack;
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
            return handler.getCapacityAsInt(tank, FluidResource.EMPTY);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack fluid) {
            return !fluid.isEmpty() && handler.isValid(tank, FluidResource.of(fluid));
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return 0;
            }
            try (Transaction tx = Transaction.openRoot()) {
                int moved = handler.insert(FluidResource.of(resource), resource.getAmount(), tx);
                if (action.execute()) {
                    tx.commit();
                }
                return moved;
            }
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return FluidStack.EMPTY;
            }
            FluidResource wanted = FluidResource.of(resource);
            try (Transaction tx = Transaction.openRoot()) {
                int moved = handler.extract(wanted, resource.getAmount(), tx);
                if (action.execute()) {
                    tx.commit();
                }
                return wanted.toStack(moved);
            }
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            for (int i = 0; i < handler.size(); i++) {
                FluidResource resource = handler.getResource(i);
                if (!resource.isEmpty()) {
                    return drain(resource.toStack(maxDrain), action);
                }
            }
            return FluidStack.EMPTY;
        }
    }
}
