package io.github.zensavan.singulo.pipe;

import net.neoforged.neoforge.fluids.FluidStack;

public interface PipeFluidFilter {
    boolean pipeAccepts(FluidStack stack);

    /** Anything that is not a filter accepts every fluid. */
    static boolean accepts(Object owner, FluidStack stack) {
        // An owner of any other type, or null, never rejects a stack.
        return !(owner instanceof PipeFluidFilter filter) || filter.pipeAccepts(stack);
    }
}
