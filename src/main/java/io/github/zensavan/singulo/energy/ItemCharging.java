/*
 * Charges and inspects energy items through a one-slot staging handler that holds a copy of the
 * stack, so capability lookups and transactions never touch the real slot. Only tick writes back.
 * It either moves a finished item to the output slot, or inserts up to the budget into the copy
 * and then replaces the slot's stack with the charged copy.
 */
package io.github.zensavan.singulo.energy;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Helpers to charge item-carried {@link EnergyHandler}s
 */
public final class ItemCharging {
	private ItemCharging() {}

	private static EnergyHandler capability(ItemStack stack) {
		if (stack.isEmpty()) return null;
		var container = NonNullList.<ItemStack>withSize(1, ItemStack.EMPTY);
		container.set(0, stack.copy());
		var handler = new ItemStacksResourceHandler(container);
		return ItemAccess.forHandlerIndexStrict(handler, 0).getCapability(Capabilities.Energy.ITEM);
	}

	/**
	 * The root transaction is never committed, so this only reports how much would be accepted.
	 */
	private static int accepts(EnergyHandler energy, int amount) {
		try (var tx = Transaction.openRoot()) {
			return energy.insert(amount, tx);
		}
	}

	/**
	 * @return true if the stack carries an energy storage with capacity that is either full or accepts energy
	 */
	public static boolean chargeable(ItemStack stack) {
		EnergyHandler energy = capability(stack);
		return energy != null && energy.getCapacityAsLong() > 0
				&& (energy.getAmountAsLong() >= energy.getCapacityAsLong() || accepts(energy, 1) > 0);
	}

	public static boolean full(ItemStack stack) {
		EnergyHandler energy = capability(stack);
		// A stack with no energy capability counts as full, so tick passes it straight to the
		// output slot.
		return energy == null || energy.getAmountAsLong() >= energy.getCapacityAsLong() || accepts(energy, 1) == 0;
	}

	public static float fraction(ItemStack stack) {
		EnergyHandler energy = capability(stack);
		// Items without capacity report 0 rather than dividing by zero.
		return (energy == null || energy.getCapacityAsLong() <= 0)
				? 0f : (float) ((double) energy.getAmountAsLong() / energy.getCapacityAsLong());
	}

	public static long tick(IItemHandlerModifiable slots, int slot, int outputSlot, long budget) {
		var stack = slots.getStackInSlot(slot);
		if (stack.isEmpty()) return 0L;

		// Checked before the budget so finished items still move out when no energy is available;
		// if the output slot is occupied, the item stays where it is.
		if (full(stack)) {
			if (slots.getStackInSlot(outputSlot).isEmpty()) {
				// 充電完了済み
				slots.setStackInSlot(outputSlot, stack);
				slots.setStackInSlot(slot, ItemStack.EMPTY);
			}
			return 0L;
		}
		if (budget <= 0L) return 0L;

		var staging = NonNullList.<ItemStack>withSize(1, ItemStack.EMPTY);
		staging.set(0, stack.copy());
		var handler = new ItemStacksResourceHandler(staging);
		var energy = ItemAccess.forHandlerIndexStrict(handler, 0).getCapability(Capabilities.Energy.ITEM);

		if (energy == null) return 0L;
		int accepted;
		try (var tx = Transaction.openRoot()) {
			// The budget is clamped to an int because EnergyHandler.insert takes an int;
			// committing here changes only the staged copy.
			accepted = energy.insert((int) Math.min(Integer.MAX_VALUE, budget), tx);
			tx.commit();
		}
		if (accepted > 0) {
			// Rebuilds the stack from the staging handler, so the energy written into the copy's
			// data reaches the real slot.
			slots.setStackInSlot(slot, handler.getResource(0).toStack(handler.getAmountAsInt(0)));
		}
		return accepted;
	}
}
