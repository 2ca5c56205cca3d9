// Stand-in for NeoForge's transfer FluidUtil; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;

/** Fluid helpers over the transfer API. */
public final class FluidUtil {
    private FluidUtil() {
    }

    /** The first non-empty fluid that the item's fluid capability holds, or EMPTY. */
    public static FluidStack getFirstStackContained(ItemStack stack) {
        if (stack.isEmpty()) {
            return FluidStack.EMPTY;
        }
        ResourceHandler<FluidResource> handler = ItemAccess.forStack(stack.copy()).getCapability(Capabilities.Fluid.ITEM);
        if (handler == null) {
            return FluidStack.EMPTY;
        }
        for (int i = 0; i < handler.size(); i++) {
            FluidResource resource = handler.getResource(i);
            if (!resource.isEmpty()) {
                return resource.toStack(handler.getAmountAsInt(i));
            }
        }
        return FluidStack.EMPTY;
    }
}
