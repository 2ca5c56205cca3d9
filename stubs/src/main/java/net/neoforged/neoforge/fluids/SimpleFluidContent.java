// Stand-in for NeoForge's SimpleFluidContent; the real class ships with NeoForge.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** An immutable fluid stack, fit to be a data component value. */
public final class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);
    public static final Codec<SimpleFluidContent> CODEC = FluidStack.OPTIONAL_CODEC.xmap(SimpleFluidContent::copyOf, c -> c.fluid);
    public static final StreamCodec<RegistryFriendlyByteBuf, SimpleFluidContent> STREAM_CODEC =
            FluidStack.OPTIONAL_STREAM_CODEC.map(SimpleFluidContent::copyOf, c -> c.fluid);

    private final FluidStack fluid;

    private SimpleFluidContent(FluidStack fluid) {
        this.fluid = fluid;
    }

    public static SimpleFluidContent copyOf(FluidStack fluid) {
        return fluid.isEmpty() ? EMPTY : new SimpleFluidContent(fluid.copy());
    }

    /** A fresh mutable copy. */
    public FluidStack copy() {
        return fluid.copy();
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public int getAmount() {
        return fluid.getAmount();
    }

    public net.minecraft.world.level.material.Fluid getFluid() {
        return fluid.getFluid();
    }

    public boolean matches(FluidStack other) {
        return FluidStack.matches(fluid, other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SimpleFluidContent that && FluidStack.matches(fluid, that.fluid);
    }

    @Override
    public int hashCode() {
        return 31 * FluidStack.hashFluidAndComponents(fluid) + fluid.getAmount();
    }

    @Override
    public String toString() {
        return "SimpleFluidContent[" + fluid + "]";
    }
}
