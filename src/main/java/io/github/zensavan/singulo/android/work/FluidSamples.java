package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.registry.SinguloComponents;
import io.github.zensavan.singulo.registry.SinguloItems;

import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.SimpleFluidContent;

/** Converts between FluidStacks and fluid sample items. */
public final class FluidSamples {
	private FluidSamples() {}

	public static ItemStack of(FluidStack fluid) {
		// Never creates a sample holding no fluid.
		if (fluid.isEmpty()) return ItemStack.EMPTY;
		ItemStack specimen = new ItemStack(SinguloItems.FLUID_SAMPLE.get());
		// Stores a copy, so later changes to the given FluidStack do not alter the sample.
		specimen.set(SinguloComponents.FLUID_SAMPLE.get(), SimpleFluidContent.copyOf(fluid));
		return specimen;
	}

	public static boolean is(ItemStack stack) {
		return !stack.isEmpty() && stack.getItem() instanceof FluidSampleItem;
	}

	public static FluidStack fluid(ItemStack stack) {
		if (!is(stack)) return FluidStack.EMPTY;
		SimpleFluidContent content = stack.get(SinguloComponents.FLUID_SAMPLE.get());
		// Returns a copy, so callers such as withAmount may change its amount freely.
		return content == null ? FluidStack.EMPTY : content.copy();
	}

	/** True for a fluid sample or a chemical sample. */
	public static boolean liquid(ItemStack stack) {
		return is(stack) || ChemicalSamples.is(stack);
	}

	/** The volume of a fluid or chemical sample; the stack count for any other item. */
	public static long amount(ItemStack stack) {
		if (is(stack)) return fluid(stack).getAmount();
		return ChemicalSamples.is(stack) ? ChemicalSamples.amount(stack) : stack.getCount();
	}

	/** Liquids are keyed by a sample of amount 1; other items by a copy of count 1. */
	public static ItemStack key(ItemStack item) {
		// For example, a 250 mB water sample becomes a 1 mB water sample, and 16 stone becomes 1
		// stone.
		return liquid(item) ? withAmount(item, 1) : item.copyWithCount(1);
	}

	public static ItemStack withAmount(ItemStack item, int amount) {
		// A chemical sample carries its volume itself rather than in the stack count,
		// so it is rebuilt with the new amount.
		if (ChemicalSamples.is(item)) return ChemicalSamples.of(ChemicalSamples.id(item), Math.max(1, amount));
		// Plain items are clamped to 1..64, so 100 becomes 64 and 0 becomes 1. Samples are only
		// raised to at least 1.
		if (!is(item)) return item.copyWithCount(Math.max(1, Math.min(64, amount)));
		FluidStack fluid = fluid(item);
		fluid.setAmount(Math.max(1, amount));
		return of(fluid);
	}

	public static ItemStack fromContainer(ItemStack container) {
		// Empty stacks and existing samples are returned as copies without conversion.
		if (container.isEmpty() || liquid(container)) return container.copy();
		FluidStack fluid = FluidUtil.getFluidContained(container).orElse(FluidStack.EMPTY);
		if (!fluid.isEmpty()) return of(fluid);
		// A container holding a chemical instead of a fluid becomes a chemical sample,
		// capped at 1000.
		Map.Entry<String, Long> volume = Chemicals.contained(container);
		// A container holding neither a fluid nor a chemical is returned as a plain copy.
		return volume != null
			? ChemicalSamples.of(volume.getKey(), Math.min(1_000L, volume.getValue()))
			: container.copy();
	}
}
