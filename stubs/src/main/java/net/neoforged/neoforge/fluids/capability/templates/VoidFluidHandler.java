// Stand-in for NeoForge's VoidFluidHandler; the real class ships with NeoForge.
package net.neoforged.neoforge.fluids.capability.templates;

import net.neoforged.neoforge.fluids.FluidStack;

/** A fluid handler that takes any fluid and destroys it. */
public class VoidFluidHandler extends EmptyFluidHandler {
    public static final VoidFluidHandler INSTANCE = new VoidFluidHandler();

    public VoidFluidHandler() {
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        return resource.getAmount();
    }
}
