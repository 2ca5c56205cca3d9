/*
 * An item that stacks to 1 and displays the FluidStack held in its sample component. Both its name
 * and its tooltip read the fluid through FluidSamples.fluid. If there is no fluid, it keeps the
 * default item name and adds no tooltip line.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.LegacyItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Item standing for one FluidStack. It is named after the fluid it holds and shows
 * the amount in its tooltip.
 */
public class FluidSampleItem extends LegacyItem {
	public FluidSampleItem(Item.Properties props) {
		// With a stack size of 1, each sample's volume sits in its component, never in the stack
		// count.
		super(props.stacksTo(1));
	}

	@Override
	public Component getName(ItemStack stack) {
		FluidStack fluid = FluidSamples.fluid(stack);
		return fluid.isEmpty() ? super.getName(stack) : fluid.getHoverName();
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tips,
	                            TooltipFlag flag) {
		FluidStack fluid = FluidSamples.fluid(stack);
		if (!fluid.isEmpty()) {
			// The tooltip shows only the amount and is styled gray.
			tips.add(Component.translatable("tooltip.singulo.fluid_sample", fluid.getAmount())
				.withStyle(ChatFormatting.GRAY));
		}
	}
}
