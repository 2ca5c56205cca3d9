package io.github.zensavan.singulo.cosmic;

import io.github.zensavan.singulo.energy.ItemCharging;
import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/** GUI for the Cosmic Chamber. Slot layout:
 *  <ul>
 *    <li>chamber mode, machine handler: 0 Billets, 1 Exotic, 2 Seed, 3 output;</li>
 *    <li>charging mode, machine handler: 0 charge input, 3 charge output;</li>
 *    <li>player inventory;</li>
 *    <li>data: {@link #COUNT} synced ints.</li>
 *  </ul> */
public final class CosmicMenu extends AbstractContainerMenu {

	/**
	 * The client allocates exactly this many synced ints, so it must match the server-side
	 * SyncedInts size.
	 */
	public static final int COUNT = 14;
	public static final int WIDTH = 212;
	public static final int HEIGHT = 206;
	public static final int SLOT_Y = 72;
	/** Slot X coordinates for drawing backgrounds in the screen (mirrors the slot placement). */
	public static final int SEED_X = 25;
	public static final int BILLET_X = 61;
	public static final int EXOTIC_X = 81;
	public static final int OUTPUT_X = 147;
	/** Charge slot positions in charging mode. */
	public static final int CHARGE_Y = 66;
	public static final int CHARGE_IN_X = 117;
	public static final int CHARGE_OUT_X = 163;

	private final BlockPos pos;
	private final SyncedInts data;
	/** Number of machine slots in this menu — the quick-move boundary with the player inventory. */
	private final int machineSlots;
	/** Machine slots shift-click may insert into, counted from slot 0. */
	private final int intoMachine;
	/** Server-side instance for live ownership checks; null on the client. */
	private final CosmicChamberBlockEntity owner;

	/** @param kind 0 = no machine slots, 1 = charging, 2 = chamber. */
	public CosmicMenu(int id, Inventory playerInv, BlockPos pos, IItemHandler machine,
			int kind, SyncedInts data) {
		this(id, playerInv, pos, machine, kind, data, null);
	}

	CosmicMenu(int id, Inventory playerInv, BlockPos pos, IItemHandler machine,
			int kind, SyncedInts data, CosmicChamberBlockEntity owner) {
		super(SinguloMenus.COSMIC.get(), id);
		this.pos = pos;
		this.data = data;
		addDataSlots(data);
		this.owner = owner;

		boolean chamber = kind == CosmicChamberBlockEntity.SPINDLE;
		boolean charging = kind == CosmicChamberBlockEntity.ACCUMULATOR;
		// This must equal the number of machine slots added below: chamber 4, charging 2 (handler
		// slots 0 and 3 only), otherwise 0. Player slots start at this menu index.
		machineSlots = chamber ? 4 : (charging ? 2 : 0);
		// This leaves out the output slot: chamber 3 inputs, charging 1 input. Shift-click only
		// targets menu indices below this.
		intoMachine = chamber ? 3 : (charging ? 1 : 0);

		if (charging) {
			// Charging layout: handler slot 0 is the input, slot 3 the output.
			for (int slot : new int[] { 0, 3 }) {
				addSlot(new SlotItemHandler(machine, slot, slot == 0 ? CHARGE_IN_X : CHARGE_OUT_X, CHARGE_Y) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						// The output position can only be taken from; the input position is
						// the only insertion point.
						return index == 0
								&& (owner == null || stillValid(playerInv.player))
								&& super.mayPlace(stack);
					}

					@Override
					public boolean mayPickup(Player player) {
						return (owner == null || stillValid(player)) && super.mayPickup(player);
					}
				});
			}
		}
		if (chamber) {
			// Slots 0..2 are inputs (Billets, Exotic, Seed); slot 3 is the output.
			for (int i = 0; i < 4; i++) {
				addSlot(new SlotItemHandler(machine, i, i == 0 ? BILLET_X : i == 1 ? EXOTIC_X
						: i == 2 ? SEED_X : OUTPUT_X, SLOT_Y) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						return index != 3
								&& (owner == null || stillValid(playerInv.player))
								&& super.mayPlace(stack);
					}

					@Override
					public boolean mayPickup(Player player) {
						return (owner == null || stillValid(player)) && super.mayPickup(player);
					}
				});
			}
		}
		int px = GuiFrame.inventoryX(WIDTH);
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Menu order is machine slots, then 27 main-inventory slots (player slots 9..35),
				// then the hotbar (0..8). quickMoveStack depends on this order.
				addSlot(new Slot(playerInv, col + row * 9 + 9, px + col * 18,
						GuiFrame.inventoryY(HEIGHT) + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			addSlot(new Slot(playerInv, col, px + col * 18, GuiFrame.hotbarY(HEIGHT)));
		}
	}

	/** Client factory: buffer is [pos, kind]. The handler mirrors the server handler's
	 *  constraints (Seed and charge input 1, rest 64) so shift-click predicts correctly. */
	public static CosmicMenu client(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
		// Read order must match what the server writes: position, then kind.
		BlockPos pos = buf.readBlockPos();
		int kind = buf.readVarInt();
		boolean chamber = kind == CosmicChamberBlockEntity.SPINDLE;
		boolean charging = kind == CosmicChamberBlockEntity.ACCUMULATOR;
		ItemStackHandler machine = new ItemStackHandler(4) {
			@Override
			public int getSlotLimit(int slot) {
				// The Seed slot holds 1 in every layout, and the charge input holds 1 in charging
				// mode, matching the server limits.
				return slot == 2 || (charging && slot == 0) ? 1 : 64;
			}

			@Override
			public boolean isItemValid(int slot, ItemStack stack) {
				if (chamber) {
					return CosmicChamberBlockEntity.acceptsSpindleItem(slot, stack);
				}
				// Kind 0 accepts nothing, and in charging mode only slot 0 accepts chargeable
				// items.
				return charging && slot == 0 && ItemCharging.chargeable(stack);
			}
		};
		return new CosmicMenu(id, playerInv, pos, machine, kind, SyncedInts.client(COUNT));
	}

	public BlockPos pos() {
		return pos;
	}

	public int value(int i) {
		return data.getInt(i);
	}

	/** Whether this instance belongs to the given chamber — a mismatch means it's a stale menu. */
	public boolean ownedBy(CosmicChamberBlockEntity chamber) {
		// Identity comparison, so a menu opened for a replaced or reloaded chamber reports a
		// mismatch.
		return owner == chamber;
	}

	@Override
	public boolean stillValid(Player player) {
		// The client always passes; only the server checks ownership and distance.
		return player.level().isClientSide()
				|| (owner != null
						&& owner.menuActive()
						&& owner.getLevel() == player.level()
						&& player.level().getBlockEntity(pos) == owner
						&& Blueprints.withinMenuReach(player, pos));
	}

	/** Only button ids 0 and 1 (port cycling) are accepted, and only on the server while the
	 *  menu is still valid. */
	@Override
	public boolean clickMenuButton(Player player, int id) {
		// On the client the owner is null, so buttons are refused there and only the server cycles
		// ports.
		if (owner == null || !stillValid(player) || id < 0 || id > 1) {
			return false;
		}
		owner.cyclePort(id);
		return true;
	}

	@Override
	public void clicked(int slotId, int button, ContainerInput input, Player player) {
		// Server-authoritative: never reach (let alone mutate) the machine or the player
		// inventory past a closed/expired screen.
		if (stillValid(player)) {
			super.clicked(slotId, button, input, player);
		}
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (!stillValid(player)) {
			return ItemStack.EMPTY;
		}
		// Guards against client-supplied indices outside the slot list.
		if (index < 0 || index >= slots.size()) {
			return ItemStack.EMPTY;
		}
		var slot = slots.get(index);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		ItemStack copy = stack.copy();
		boolean moved;
		if (index < machineSlots) {
			// Machine → player inventory.
			moved = moveItemStackTo(stack, machineSlots, slots.size(), true);
		} else {
			// Player items first try the machine inputs. If that fails or the menu has no inputs,
			// they move between main inventory and hotbar.
			moved = (intoMachine > 0) && moveItemStackTo(stack, 0, intoMachine, false);
			if (!moved && index >= machineSlots) {
				// Main inventory ↔ hotbar.
				int mainEnd = machineSlots + 27;
				// Example for a chamber: machineSlots 4, mainEnd 31. Indices 4..30 move to the
				// hotbar (31..39), and indices 31..39 move to the main inventory.
				if (index < mainEnd) {
					moved = moveItemStackTo(stack, mainEnd, slots.size(), false);
				} else {
					moved = moveItemStackTo(stack, machineSlots, mainEnd, false);
				}
			}
		}
		if (!moved) {
			return ItemStack.EMPTY;
		}
		// moveItemStackTo shrinks the stack in place. If it is fully moved, the slot is cleared.
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		slot.onTake(player, stack);
		// Returns the stack as it was before the move. An empty return tells the caller nothing
		// moved.
		return copy;
	}
}
