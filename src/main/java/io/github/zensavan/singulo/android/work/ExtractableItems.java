package io.github.zensavan.singulo.android.work;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * A view of an item handler that hides every stack the backing handler will not
 * let be extracted. All other calls pass straight through.
 */
final class ExtractableItems implements IItemHandler {
	private final IItemHandler handler;

	private ExtractableItems(IItemHandler handler) {
		this.handler = handler;
	}

	static IItemHandler of(IItemHandler handler) {
		// Null passes through unchanged, and a view is never wrapped again, so source needs only
		// one unwrap step.
		return handler == null || handler instanceof ExtractableItems ? handler
			: new ExtractableItems(handler);
	}

	/** Unwraps a view back to the handler it was made from. */
	static IItemHandler source(IItemHandler handler) {
		return handler instanceof ExtractableItems live ? live.handler : handler;
	}

	@Override
	public int getSlots() {
		return handler.getSlots();
	}

	@Override
	public ItemStack getStackInSlot(int slot) {
		// Costs one simulated extract per non-empty slot. Only this method hides stacks; insert
		// and extract reach the backing handler unchanged.
		ItemStack stack = handler.getStackInSlot(slot);
		// A stack the backing handler cannot extract is reported as empty.
		return stack.isEmpty() || handler.extractItem(slot, 1, true).isEmpty()
			? ItemStack.EMPTY : stack;
	}

	@Override
	public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
		return handler.insertItem(slot, stack, simulate);
	}

	@Override
	public ItemStack extractItem(int slot, int amount, boolean simulate) {
		return handler.extractItem(slot, amount, simulate);
	}

	@Override
	public int getSlotLimit(int slot) {
		return handler.getSlotLimit(slot);
	}

	@Override
	public boolean isItemValid(int slot, ItemStack stack) {
		return handler.isItemValid(slot, stack);
	}
}
