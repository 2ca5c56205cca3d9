// Stand-in for NeoForge's FluidUtil (older fluid API); the real class ships with NeoForge.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.LegacyWrappers;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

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

    private static final class ItemView extends LegacyWrappers.FluidView implements IFluidHandlerItem {
        private final ItemStack stack;

        ItemView(ItemStack stack, ResourceHandler<FluidResource> handler) {
            super(handler);
            this.stack = stack;
        }

        @Override
        public ItemStack getContainer() {
            return stack;
        }
    }
}
