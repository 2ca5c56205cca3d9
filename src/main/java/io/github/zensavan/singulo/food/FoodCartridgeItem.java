/*
 * Shows a food paste cartridge's fill state, reading kind and amount through FoodPaste. The name
 * gains the paste's name, and a bar tinted per kind appears only while paste is present. The
 * tooltip gives amount over capacity, or just capacity when empty.
 */
package io.github.zensavan.singulo.food;

import io.github.zensavan.singulo.item.SinguloItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A paste tank for the 3D Food Printer; stacks to 16. Its name, fill bar and tooltip follow the
 * paste it holds.
 */
public class FoodCartridgeItem extends SinguloItem {
	public FoodCartridgeItem(Properties properties, int tier) {
		super(properties.stacksTo(16), tier, false);
	}

	@Override
	public Component getName(ItemStack stack) {
		int kind = FoodPaste.kind(stack);
		return kind < 0 ? super.getName(stack) : Component.translatable("item.singulo.food_cartridge.filled", FoodPaste.name(kind));
	}

	@Override
	public boolean isBarVisible(ItemStack stack) {
		return FoodPaste.kind(stack) >= 0;
	}

	@Override
	public int getBarWidth(ItemStack stack) {
		// Scales the fill to the 13-pixel bar. For example, 32 of 64 gives 6.5, which rounds to 7.
		return Math.round(13f * FoodPaste.amount(stack) / FoodPaste.CAPACITY);
	}

	@Override
	public int getBarColor(ItemStack stack) {
		int kind = FoodPaste.kind(stack);
		// White is only a fallback for empty cartridges, whose bar isVisible hides anyway.
		return kind < 0 ? 0xFFFFFF : FoodPaste.COLORS[kind];
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltip, flag);
		int kind = FoodPaste.kind(stack);
		tooltip.add((kind < 0
				? Component.translatable("tooltip.singulo.food_cartridge.empty", FoodPaste.CAPACITY)
				: Component.translatable("tooltip.singulo.food_cartridge.amount", FoodPaste.name(kind), FoodPaste.amount(stack), FoodPaste.CAPACITY))
				.withStyle(ChatFormatting.GRAY));
	}
}
