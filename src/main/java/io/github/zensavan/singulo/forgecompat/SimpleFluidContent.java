/*
 * Holds one fluid stack as an immutable value. Every instance is built from a copy, and only
 * copies are handed out, so changes to outside stacks never reach it. Any empty stack collapses to
 * the shared EMPTY instance. The disk codec writes id, amount and an optional NBT tag, and the
 * network codec reuses the FluidStacks format.
 */
package io.github.zensavan.singulo.forgecompat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;

/**
 * Immutable one-tank fluid content, backed by a private {@link FluidStack} copy.
 */
public final class SimpleFluidContent {

    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);

    /**
     * Decoding goes through copyOf, so a stored amount of zero yields EMPTY rather than a new
     * instance.
     */
    public static final Codec<SimpleFluidContent> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(SimpleFluidContent::getFluid),
            Codec.INT.fieldOf("amount").forGetter(SimpleFluidContent::getAmount),
            CompoundTag.CODEC.optionalFieldOf("tag").forGetter(c -> Optional.ofNullable(c.fluid.getTag())))
            .apply(i, (fluid, amount, tag) -> copyOf(new FluidStack(fluid, amount, tag.orElse(null)))));

    /**
     * Encoding passes the internal stack straight to the writer, while decoding copies through
     * copyOf.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SimpleFluidContent> STREAM_CODEC =
            FluidStacks.STREAM_CODEC.map(SimpleFluidContent::copyOf, c -> c.fluid);

    private final FluidStack fluid;

    private SimpleFluidContent(FluidStack fluid) {
        this.fluid = fluid;
    }

    /** Copies {@code fluid} into an immutable content (so later mutation can't leak in). */
    public static SimpleFluidContent copyOf(FluidStack fluid) {
        return fluid.isEmpty() ? EMPTY : new SimpleFluidContent(fluid.copy());
    }

    /** A mutable copy of the stored fluid. */
    public FluidStack copy() {
        return fluid.copy();
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public Fluid getFluid() {
        // Empty content reports Fluids.EMPTY whatever stack it holds.
        return fluid.isEmpty() ? Fluids.EMPTY : fluid.getFluid();
    }

    public int getAmount() {
        return fluid.getAmount();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleFluidContent other && fluid.isFluidStackIdentical(other.fluid);
    }

    @Override
    public int hashCode() {
        // Hashes the fluid, amount and tag, the same parts isFluidStackIdentical compares, so
        // contents that are equal also hash alike.
        return Objects.hash(fluid.getFluid(), fluid.getAmount(), fluid.getTag());
    }
}
