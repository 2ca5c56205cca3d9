// Stand-in for NeoForge's FluidResource; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.resource.Resource;

import org.jspecify.annotations.Nullable;

/** A fluid with its data components, without an amount. */
public final class FluidResource implements Resource {
    public static final FluidResource EMPTY = new FluidResource(FluidStack.EMPTY);

    private final FluidStack template;

    private FluidResource(FluidStack template) {
        this.template = template;
    }

    public static FluidResource of(FluidStack stack) {
        return stack.isEmpty() ? EMPTY : new FluidResource(stack.copyWithAmount(1));
    }

    public static FluidResource of(Fluid fluid) {
        return of(new FluidStack(fluid, 1));
    }

    @Override
    public boolean isEmpty() {
        return template.isEmpty();
    }

    public Fluid getFluid() {
        return template.getFluid();
    }

    public FluidStack toStack(int amount) {
        return isEmpty() || amount <= 0 ? FluidStack.EMPTY : template.copyWithAmount(amount);
    }

    public boolean matches(FluidStack stack) {
        return isEmpty() ? stack.isEmpty() : FluidStack.isSameFluidSameComponents(template, stack);
    }

    public boolean is(Fluid fluid) {
        return template.is(fluid);
    }

    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return template.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        return template.getOrDefault(type, fallback);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FluidResource that
                && (isEmpty() ? that.isEmpty() : !that.isEmpty() && FluidStack.isSameFluidSameComponents(template, that.template));
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : getFluid().hashCode();
    }

    @Override
    public String toString() {
        return isEmpty() ? "FluidResource[empty]" : "FluidResource[" + template + "]";
    }
}
