// Stand-in for NeoForge's FluidStack; the real class ships with NeoForge.
package net.neoforged.neoforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/** An amount (in mB) of a fluid, with data components. Mutable like ItemStack. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    /** Non-empty stacks: {@code {id, amount}}. */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(FluidStack::getFluid),
            Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount)
    ).apply(i, FluidStack::new));

    /** Like {@link #CODEC}, but an empty stack reads and writes as amount 0 of the empty fluid. */
    public static final Codec<FluidStack> OPTIONAL_CODEC = CODEC;

    /** Fluid id and amount; the empty stack is written as amount 0. */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                // Only the amount and fluid id are written, not the components, so a stack read
                // back carries none; NeoForge's stream codec also sends the stack's component
                // patch.
                buf.writeVarInt(stack.getAmount());
                if (!stack.isEmpty()) {
                    buf.writeUtf(BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString());
                }
            },
            buf -> {
                int amount = buf.readVarInt();
                if (amount <= 0) {
                    return EMPTY;
                }
                Fluid fluid = BuiltInRegistries.FLUID.getValue(Identifier.parse(buf.readUtf()));
                return new FluidStack(fluid, amount);
            });

    /**
     * Here this is the same codec as STREAM_CODEC, which writes an empty stack as amount 0. In
     * NeoForge, only the optional codec accepts empty stacks, and STREAM_CODEC throws on one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = STREAM_CODEC;

    private final Fluid fluid;
    private int amount;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        this.amount = amount;
    }

    public FluidStack(Holder<Fluid> fluid, int amount) {
        this(fluid.value(), amount);
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    @SuppressWarnings("deprecation")
    public Holder<Fluid> getFluidHolder() {
        return getFluid().builtInRegistryHolder();
    }

    public FluidType getFluidType() {
        return getFluid().getFluidType();
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void grow(int amount) {
        this.amount += amount;
    }

    public void shrink(int amount) {
        this.amount -= amount;
    }

    public void limitSize(int max) {
        if (amount > max) {
            amount = max;
        }
    }

    /** Takes up to amount out of this stack. */
    public FluidStack split(int amount) {
        int taken = Math.min(amount, getAmount());
        FluidStack split = copyWithAmount(taken);
        shrink(taken);
        return split;
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0;
    }

    public boolean is(Fluid other) {
        return getFluid() == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return getFluidHolder().is(tag);
    }

    public boolean is(Holder<Fluid> holder) {
        return getFluid() == holder.value();
    }

    public boolean is(FluidType type) {
        return getFluidType() == type;
    }

    public FluidStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        FluidStack copy = new FluidStack(fluid, amount);
        copy.components.putAll(components);
        return copy;
    }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) {
            return EMPTY;
        }
        FluidStack copy = copy();
        copy.setAmount(amount);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public Component getHoverName() {
        return getFluidType().getDescription(this);
    }

    public static boolean isSameFluid(FluidStack first, FluidStack second) {
        return first.getFluid() == second.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() && second.isEmpty();
        }
        return isSameFluid(first, second) && first.components.equals(second.components);
    }

    /** Same fluid, components and amount. */
    public static boolean matches(FluidStack first, FluidStack second) {
        return first.getAmount() == second.getAmount() && isSameFluidSameComponents(first, second);
    }

    /** Hash of the fluid and components, ignoring the amount. */
    public static int hashFluidAndComponents(FluidStack stack) {
        return stack.isEmpty() ? 0 : Objects.hash(stack.getFluid(), stack.components);
    }

    @Override
    public String toString() {
        return getAmount() + " " + (isEmpty() ? "minecraft:empty" : BuiltInRegistries.FLUID.getKey(fluid));
    }
}
