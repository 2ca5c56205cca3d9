/*
 * Builds a crafting grid that belongs to no real menu. The grid is backed by an anonymous menu
 * with no type and id -1. That menu's quick-move returns an empty stack and its validity check
 * always passes. The static of method fills the slots in list order, and ofPositioned wraps the
 * result with a zero offset.
 */
package io.github.zensavan.singulo.compat;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;

public final class CraftingInput extends TransientCraftingContainer {
	private CraftingInput(int width, int height) {
		super(new LegacyConstructors.CraftingMenu(null, -1) {
			@Override
			public ItemStack m_7648_(Player player, int slot) {
				return ItemStack.f_41583_;
			}

			@Override
			public boolean m_6875_(Player player) {
				return true;
			}
		}, width, height);
	}

	public record Positioned(CraftingInput input, int left, int top) {}

	public static Positioned ofPositioned(int width, int height, List<ItemStack> stacks) {
		// The offsets are always zero, since the grid is not trimmed to its occupied area.
		return new Positioned(of(width, height, stacks), 0, 0);
	}

	public int width() {
		return m_39347_();
	}

	public int height() {
		return m_39346_();
	}

	public static CraftingInput of(int width, int height, List<ItemStack> stacks) {
		CraftingInput input = new CraftingInput(width, height);
		// List index i goes into slot i, so the list must follow the container's own slot order.
		for (int i = 0; i < stacks.size(); i++) {
			input.m_6836_(i, stacks.get(i));
		}
		return input;
	}
}
