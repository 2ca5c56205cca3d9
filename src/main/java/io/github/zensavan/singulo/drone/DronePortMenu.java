/*
 * Runs the container menu for a drone port block. It exposes port item slots, shown only on the
 * cargo page, alongside the player inventory, and syncs port integers, the selected and automatic
 * destination indices, and a packed shipment queue to the client. The server builds it with the
 * live item handler. The client factory rebuilds it from a buffer with a placeholder handler and
 * client-side int stores. The destination lists are parallel, and every destination index used by
 * data slots, ship rows and button ids points into targets. Button clicks and renames act only
 * after the block entity and mayOperate check pass.
 */
package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.machine.NotifyingItemSlot;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jspecify.annotations.Nullable;

public class DronePortMenu extends AbstractContainerMenu {
	public static final int WIDTH = 212, HEIGHT = 218;

	public static final int PAGE_CARGO = 0, PAGE_SEND = 1, PAGE_SHIPS = 2, PAGES = 3;

	public static final int PAGE_Y = 22;

	// Cargo page: crate, cargo, energy bar, arrived and received slots.
	public static final int CARGO_PAGE_Y = 18 + (GuiFrame.grooveY(HEIGHT) - 18 - 3 * 18 + 1) / 2 + 1;

	public static final int CRATE_X = 8, CRATE_Y = CARGO_PAGE_Y;
	public static final int CARGO_X = 30, CARGO_Y = CARGO_PAGE_Y;
	public static final int ENERGY_X = 97, ENERGY_Y = CARGO_PAGE_Y, ENERGY_H = 52;
	public static final int ARRIVED_X = 116, ARRIVED_Y = CARGO_PAGE_Y;
	public static final int ARROW_X = 138;
	public static final int RECEIVE_X = 150, RECEIVE_Y = CARGO_PAGE_Y;

	// Destination list (send page).
	public static final int LIST_X = 8, LIST_Y = PAGE_Y, LIST_W = 196, ROW_H = 13, ROWS = 6;

	public static final int BUTTON_Y = 103, BUTTON_H = 14, BUTTON_W = 48, AUTO_W = 58, REGISTER_W = 36, BUTTON_GAP = 2;

	// Shipment queue shown on the ships page.
	public static final int SHIP_X = 8, SHIP_Y = PAGE_Y, SHIP_W = 196, SHIP_ROW = 13, SHIP_ROWS = 6;

	// Ship status codes (DronePortMenu.ship).
	public static final int PHASE_WAITING = 1, PHASE_COMING = 2, PHASE_LOADING = 3, PHASE_FLYING = 4, PHASE_UNLOADING = 5, PHASE_NO_ROUTE = 6;
	/**
	 * Direction takes bits 4 and 5 of a packed ship word, above the phase codes, which fit in four
	 * bits.
	 */
	public static final int DIR_OUT = 1, DIR_IN = 2;
	/**
	 * Each queue row holds three ints: packed phase, direction and tier, then the partner index,
	 * then progress in permille.
	 */
	private static final int SHIP_INTS = 3;

	public static final int INV_X = GuiFrame.inventoryX(WIDTH), INV_Y = GuiFrame.inventoryY(HEIGHT), HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);

	private final BlockPos pos;
	private final SyncedInts data;
	private final SyncedInts ships;
	private final List<BlockPos> targets;
	private final List<String> names;
	private final List<String> dims;
	private final List<Integer> distances;
	/**
	 * In fluid mode the cargo and receive grids are hidden, and shift-clicks never fill cargo.
	 */
	private final boolean fluid;

	/**
	 * Client-local view state that is not synced; each PageSlot reads it to decide whether it is
	 * active.
	 */
	private int page = PAGE_CARGO;

	// Selected / automatic destination by index, or -1. Server-authoritative and synced
	// back to the client.
	private final DataSlot selected, autoTarget;

	/**
	 * Game time of the cached snapshot; -1 makes the first read build one.
	 */
	private long shipsAt = -1;
	private int[] shipSnapshot = new int[SHIP_ROWS * SHIP_INTS];

	public DronePortMenu(int id, Inventory inv, BlockPos pos, IItemHandler drone, SyncedInts data, List<BlockPos> targets, List<String> names, boolean fluid) {
		// Dimension strings default to empty, so indexOf matches these entries only for a null
		// dimension. Each distance is the rounded-up straight-line distance, e.g. a target 3 and 4
		// blocks off on two axes gives sqrt(25), which is 5.
		this(id, inv, pos, drone, data, targets, names, Collections.nCopies(targets.size(), ""), targets.stream().map(t -> (int) Math.ceil(Math.sqrt(t.distSqr(pos)))).toList(), fluid);
	}

	public DronePortMenu(int id, Inventory inv, BlockPos pos, IItemHandler drone, SyncedInts data, List<BlockPos> targets, List<String> names, List<String> dims, List<Integer> distances, boolean fluid) {
		super(SinguloMenus.DRONE_PORT.get(), id);
		this.fluid = fluid;
		this.dims = dims;
		this.distances = distances;
		this.pos = pos;
		this.data = data;
		this.targets = targets;
		this.names = names;
		// quickMoveStack uses the handler's SLOT_* constants as menu indices and treats
		// DronePortBlockEntity.SLOTS as the first player slot, so the port slots must be added
		// first and in handler order.
		addSlot(new PageSlot(drone, DronePortBlockEntity.SLOT_CRATES, CRATE_X, CRATE_Y, true));
		for (int i = 0; i < DronePortBlockEntity.CARGO; i++)
			addSlot(new PageSlot(drone, DronePortBlockEntity.SLOT_CARGO + i, CARGO_X + (i % 3) * 18, CARGO_Y + (i / 3) * 18, true));
		for (int i = 0; i < DronePortBlockEntity.ARRIVED; i++)
			addSlot(new PageSlot(drone, DronePortBlockEntity.SLOT_ARRIVED + i, ARRIVED_X, ARRIVED_Y + i * 18, false));
		for (int i = 0; i < DronePortBlockEntity.RECEIVE; i++)
			addSlot(new PageSlot(drone, DronePortBlockEntity.SLOT_RECEIVE + i, RECEIVE_X + (i % 3) * 18, RECEIVE_Y + (i / 3) * 18, false));

		// Main inventory rows use inventory indices 9 to 35.
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 9; c++)
				addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
		// The hotbar uses inventory indices 0 to 8.
		for (int c = 0; c < 9; c++)
			addSlot(new Slot(inv, c, INV_X + c * 18, HOTBAR_Y));
		// The client factory calls the same constructor, so data slots are registered in the same
		// order on both sides and sync by position.
		addDataSlots(data);

		// The selected destination, found by (pos, dimension) against the registered pads.
		// It is read from the block entity on the server and synced to the client.
		selected = addDataSlot(new DataSlot() {
			private int value = -1;

			@Override public int get() {
				// The client returns the last synced value. The server recomputes from the block
				// entity on every read, so a change at the port is sent without extra bookkeeping.
				if (inv.player.level().isClientSide()) return value;
				return inv.player.level().getBlockEntity(pos) instanceof DronePortBlockEntity port
						? indexOf(port.destination(), port.destinationDim()) : -1;
			}

			@Override public void set(int v) {
				value = v;
			}
		});
		autoTarget = addDataSlot(new DataSlot() {
			private int value = -1;

			@Override public int get() {
				if (inv.player.level().isClientSide()) return value;
				return inv.player.level().getBlockEntity(pos) instanceof DronePortBlockEntity port
						? indexOf(port.autoTo(), port.autoDim()) : -1;
			}

			@Override public void set(int v) {
				value = v;
			}
		});
		// Server reads go through the per-tick snapshot; the client store only receives values.
		ships = inv.player.level().isClientSide()
				? SyncedInts.client(SHIP_ROWS * SHIP_INTS)
				: SyncedInts.server(SHIP_ROWS * SHIP_INTS, i -> shipSnapshot(inv.player.level())[i]);
		addDataSlots(ships);
	}

	// The whole queue once per tick, shared by every slot read of this menu. The staged
	// drone waiting at the port is pinned to the top.
	private int[] shipSnapshot(Level level) {
		long now = level.getGameTime();
		// Every ship data slot is read during a sync, and this check lets all 18 reads in one tick
		// share a single build.
		if (now == shipsAt) return shipSnapshot;
		shipsAt = now;
		int[] snap = new int[SHIP_ROWS * SHIP_INTS];
		if (level.getBlockEntity(pos) instanceof DronePortBlockEntity port) {
			int n = 0;
			BlockPos staged = port.stagedTo();
			// When status() is 1 and a destination is staged, the staged crate takes row 0 as
			// waiting outbound with zero progress.
			if (staged != null && port.status() == 1)
				put(snap, n++, PHASE_WAITING, DIR_OUT, DroneCrateItem.tier(port.staged()), targets.indexOf(staged), 0);
			for (DroneNetwork.Flight f : port.shipments()) {
				// Flights beyond SHIP_ROWS are dropped. Unused rows stay zero, so their phase
				// reads 0.
				if (n >= SHIP_ROWS) break;
				boolean out = pos.equals(f.from);
				// A blocked non-virtual flight has no route. At stage 0 the phase is loading if
				// this port is handling it, otherwise coming. At later stages it is unloading if
				// docked or handled, otherwise flying.
				int phase = f.blocked && !f.virtual ? PHASE_NO_ROUTE
						: f.stage == 0 ? (port.handling(f) ? PHASE_LOADING : PHASE_COMING)
						: (f.docked || port.handling(f) ? PHASE_UNLOADING : PHASE_FLYING);
				// At stage 0 the tier comes from the crate staged at this port; after that it
				// comes from the flight's own crate.
				int tier = f.stage == 0 ? DroneCrateItem.tier(port.staged()) : DroneCrateItem.tier(f.crate);
				// List.indexOf gives -1 for a partner not in targets. Progress is scaled to
				// permille, with unloading pinned at 1000, e.g. progress 0.4567 becomes 457.
				put(snap, n++, phase, out ? DIR_OUT : DIR_IN, tier, targets.indexOf(out ? f.to : f.from),
						Math.round(1000 * (phase == PHASE_UNLOADING ? 1 : f.progress(now))));
			}
		}
		return shipSnapshot = snap;
	}

	private static void put(int[] snap, int row, int phase, int dir, int tier, int partner, int permille) {
		// Phase fills bits 0 to 3, direction bits 4 and up, tier bits 6 and up. For example phase
		// 4, direction 1, tier 2 packs to 4 | 16 | 128 = 148.
		snap[row * SHIP_INTS] = phase | dir << 4 | tier << 6;
		snap[row * SHIP_INTS + 1] = partner;
		snap[row * SHIP_INTS + 2] = permille;
	}

	/** One queued shipment as the ships page draws it. */
	public record Ship(int phase, int dir, int tier, int partner, int permille) {}

	/** One row of the shipment queue. {@code partner} is an index into
	 *  {@link #targets()}: the destination of something flying out, or the sender of
	 *  something flying in. */
	public Ship ship(int row) {
		// Unpacks with masks: 148 gives phase 148 & 0xF = 4, direction (148 >> 4) & 3 = 1 and tier
		// (148 >> 6) & 3 = 2.
		int packed = ships.getInt(row * SHIP_INTS);
		return new Ship(packed & 0xF, packed >> 4 & 0x3, packed >> 6 & 0x3,
				ships.getInt(row * SHIP_INTS + 1), ships.getInt(row * SHIP_INTS + 2));
	}

	public static DronePortMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		// Fields are read in a fixed order: position, fluid flag, count, then position, name,
		// dimension and distance for each destination.
		BlockPos pos = buf.readBlockPos();
		boolean fluid = buf.readBoolean();
		int count = buf.readVarInt();
		List<BlockPos> targets = new ArrayList<>();
		List<String> names = new ArrayList<>();
		List<String> dims = new ArrayList<>();
		List<Integer> distances = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			targets.add(buf.readBlockPos());
			names.add(buf.readUtf());
			dims.add(buf.readUtf());
			distances.add(buf.readVarInt());
		}
		// The empty handler only holds slot contents that arrive through menu sync.
		return new DronePortMenu(id, inv, pos, new ItemStackHandler(DronePortBlockEntity.SLOTS), SyncedInts.client(DronePortBlockEntity.COUNT), targets, names, dims, distances, fluid);
	}

	/** A port slot shown only on the cargo page. Output slots refuse placement, and
	 *  fluid mode hides the cargo and receive grids. */
	private final class PageSlot extends NotifyingItemSlot {
		private final boolean input;

		PageSlot(IItemHandler items, int index, int x, int y, boolean input) {
			super(items, index, x, y);
			this.input = input;
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			// Arrived and receive slots are created with input false, so players can take from
			// them but not place into them.
			return input && super.mayPlace(stack);
		}

		@Override
		public boolean isActive() {
			// && binds tighter than ||, so in fluid mode only slots below SLOT_CARGO or from
			// SLOT_ARRIVED up to SLOT_RECEIVE stay visible.
			return page == PAGE_CARGO && (!fluid || (getSlotIndex() < DronePortBlockEntity.SLOT_CARGO || getSlotIndex() >= DronePortBlockEntity.SLOT_ARRIVED) && getSlotIndex() < DronePortBlockEntity.SLOT_RECEIVE);
		}
	}

	public int page() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public boolean fluid() {
		return fluid;
	}

	public BlockPos pos() {
		return pos;
	}

	public int value(int index) {
		return data.getInt(index);
	}

	// The synced selection indices point into this list.
	public List<BlockPos> targets() {
		return targets;
	}

	public List<String> names() {
		return names;
	}

	public List<String> dims() {
		return dims;
	}

	public List<Integer> distances() {
		return distances;
	}

	public @Nullable ResourceKey<Level> dimKey(int index) {
		// An out-of-range index or an empty string gives an empty dimension, and a string that
		// does not parse also yields null.
		String dim = index >= 0 && index < dims.size() ? dims.get(index) : "";
		var id = dim.isEmpty() ? null : Identifier.tryParse(dim);
		return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
	}

	public int indexOf(@Nullable BlockPos pos, @Nullable ResourceKey<Level> dim) {
		if (pos == null) return -1;
		// A null dimension is compared as the empty string, the default from the shorter
		// constructor.
		String target = dim == null ? "" : dim.identifier().toString();
		for (int i = 0; i < targets.size(); i++)
			if (targets.get(i).equals(pos) && dims.get(i).equals(target)) return i;
		return -1;
	}

	public int selected() {
		return selected.get();
	}

	public int autoTarget() {
		return autoTarget.get();
	}

	public void rename(Player player, String name) {
		if (player.level().getBlockEntity(pos) instanceof DronePortBlockEntity port && port.mayOperate(player))
			port.setName(name);
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// Ids 0 to 3 are actions. An id from 100 up selects targets[id - 100], so 102 picks index
		// 2. Ids 4 to 99, and ids past the list, give a negative or out-of-range index and return
		// false.
		if (!(player.level().getBlockEntity(pos) instanceof DronePortBlockEntity port) || !port.mayOperate(player)) return false;
		if (id == 0) {
			port.send();
			return true;
		}
		if (id == 1) {
			port.cancel();
			return true;
		}
		if (id == 2) {
			port.cycleAuto();
			return true;
		}
		if (id == 3) {
			port.registerAuto();
			return true;
		}
		int index = id - 100;
		if (index < 0 || index >= targets.size()) return false;
		port.select(targets.get(index), dimKey(index));
		return true;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack copy = stack.copy();

		int playerStart = DronePortBlockEntity.SLOTS; // the player inventory
		// Items leave port slots into the player inventory, filling from the end first.
		if (index < playerStart) {
			if (!moveItemStackTo(stack, playerStart, slots.size(), true)) return ItemStack.EMPTY;
		} else if (DroneCrateItem.tier(stack) > 0 && !DroneCrateItem.packed(stack)) {
			if (!moveItemStackTo(stack, DronePortBlockEntity.SLOT_CRATES, DronePortBlockEntity.SLOT_CARGO, false)
					&& (fluid || !moveItemStackTo(stack, DronePortBlockEntity.SLOT_CARGO, DronePortBlockEntity.SLOT_ARRIVED, false))) return ItemStack.EMPTY;
		} else if (fluid || !moveItemStackTo(stack, DronePortBlockEntity.SLOT_CARGO, DronePortBlockEntity.SLOT_ARRIVED, false)) {
			return ItemStack.EMPTY;
		}
		// moveItemStackTo shrinks the stack in place, so an emptied source slot is cleared and a
		// partial move just marks it changed.
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		return copy;
	}

	@Override
	public boolean stillValid(Player player) {
		// The menu closes once the player is out of reach, the port block entity is gone, or
		// mayOperate denies the player.
		return Blueprints.withinMenuReach(player, pos)
				&& player.level().getBlockEntity(pos) instanceof DronePortBlockEntity port
				&& port.mayOperate(player);
	}
}
