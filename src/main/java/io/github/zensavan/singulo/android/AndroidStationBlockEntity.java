/*
 * Runs a station block that prints android entities and keeps up to two of them in service, each
 * tracked by UUID in a numbered unit slot (0 or 1). Each server tick refreshes every unit's
 * health, charge and status and pushes the station's orders to live androids once a second. When a
 * unit is free, the tick either offers a nearby orphan android for linking or prints a new one,
 * once memory core, kit, energy and space above allow. Menu buttons change the shared orders
 * through press, and a SyncedInts view shows the selected unit's figures. Androids call back by
 * UUID to hand over their inventory, work and health, or to report death. All of this is saved and
 * loaded with the block.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.work.AndroidEyes;
import io.github.zensavan.singulo.android.work.PathRule;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;
import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.item.ShieldPermitItem;
import io.github.zensavan.singulo.item.TeamSharing;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/** Prints and sustains up to two androids from a memory core and kits. */
public class AndroidStationBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, MenuProvider {
	/**
	 * Size of the energy buffer; the storage below is built with a receive rate of MAX_RECEIVE and
	 * an extract rate of 0.
	 */
	public static final int CAPACITY = 400_000;
	public static final int MAX_RECEIVE = 4000;
	/**
	 * Base printing cost, multiplied by the memory core kind's printCost in printFe.
	 */
	public static final int PRINT_FE = 40_000;
	public static final int FE_PER_CHARGE_TICK = 100;
	/**
	 * Ticks a dead unit waits before it is reprinted; reprintDelay halves it to 50 with a print
	 * unit.
	 */
	public static final int REPRINT_DELAY = 100;
	public static final int SLOT_MEMORY = 0;
	public static final int SLOT_KIT = 1;
	public static final int SLOT_UPGRADE = 2;
	public static final int SLOT_REPAIR_STOCK = 3;
	public static final int SLOT_PERMIT = 4;
	public static final int SLOT_PRODUCTION = 5;
	public static final int SLOT_ROUTE = 6;
	public static final int ROUTE_SLOTS = 8;
	/**
	 * Rule slots start at 6 + 8 = 14 and run up to 29, since the print unit takes slot 30.
	 */
	public static final int SLOT_RULES = SLOT_ROUTE + ROUTE_SLOTS;
	public static final int SLOT_PRINT_UNIT = 30;
	public static final int SLOT_WEAPON = SLOT_PRINT_UNIT + 1;
	/**
	 * 31 + 1 = 32 slots in total.
	 */
	public static final int SLOTS = SLOT_WEAPON + 1;
	/**
	 * Indexed by the dwell field, whose default of 2 gives 5 seconds; sync multiplies by 20 to get
	 * ticks, so 100.
	 */
	public static final int[] DWELL_SECONDS = {0, 3, 5, 10, 20};
	public static final int ALARM_TICKS = 100;
	public static final int MAX_UNITS = 2;

	public static final int D_ENERGY = 0, D_CAPACITY = 1, D_MODE = 2, D_RETREAT = 3;
	/**
	 * Indices into the SyncedInts view; the per-unit ones (status, hp, charge, delay) always show
	 * the selected unit.
	 */
	public static final int D_STATUS = 4, D_HP = 5, D_CHARGE = 6, D_KIND = 7, D_DELAY = 8, D_ESCORT = 9, D_LEADER = 10, D_SELECTED = 11, D_UNITS = 12, D_PATROL = 13, D_DWELL = 14, D_PRINT_FE = 15;
	public static final int COUNT = 16;
	/**
	 * Bit flags packed into D_PATROL; back-and-forth with an alarm running reads 1 | 4 = 5.
	 */
	public static final int PATROL_BACK_AND_FORTH = 1, PATROL_NIGHT = 2, PATROL_ALARM = 4;
	public static final int MODE_FOLLOW_ONLY = 9;

	/**
	 * Unit states shown in the menu, chosen once per tick in tick().
	 */
	public static final int S_NO_MEMORY = 0, S_NO_KIT = 1, S_NO_ENERGY = 2, S_PRINTING = 3, S_ACTIVE = 4, S_RETURNING = 5,
		S_CHARGING = 6, S_WAITING = 7, S_BLOCKED = 8, S_AWAY = 9, S_LOW_POWER = 10, S_ORPHAN = 11;
	/** Orphan search radius. */
	public static final double ORPHAN_RANGE = 24.0;
	/**
	 * The three mode buttons share their values with the mode they set (0, 1, 2); press maps the
	 * patrol button to mode 3.
	 */
	public static final int BUTTON_MODE_GUARD = 0, BUTTON_MODE_WANDER = 1, BUTTON_MODE_FOLLOW = 2;
	public static final int BUTTON_RETREAT_DOWN = 3, BUTTON_RETREAT_UP = 4, BUTTON_RECALL = 5;
	public static final int BUTTON_LINK = 6, BUTTON_FOLLOW_ONLY = 7, BUTTON_ESCORT = 8, BUTTON_LEADER = 9;
	/**
	 * Takes one button id per unit, so 10 and 11 with MAX_UNITS of 2, which is why the next id is
	 * 12.
	 */
	public static final int BUTTON_SELECT = 10; // + unit
	public static final int BUTTON_MODE_PATROL = 12, BUTTON_ROUTE_ORDER = 13, BUTTON_NIGHT = 14;
	public static final int BUTTON_DWELL = 15;
	public static final int BUTTON_RECALL_ALL = 16;
	public static final int RECALL_ALL_RANGE = 64;

	private final SinguloEnergyStorage energy = new SinguloEnergyStorage(CAPACITY, MAX_RECEIVE, 0, this::setChanged);
	/**
	 * One 42-slot pouch per unit; print copies pouch slot i into the new android's inventory slot
	 * i.
	 */
	private final SimpleContainer[] kept = {new SimpleContainer(42), new SimpleContainer(42)};
	private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(SLOTS) {
		@Override
		protected void onContentsChanged(int slot) {
			AndroidStationBlockEntity.this.setChanged();
		}
		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			// Automation and the menu both go through this check, so each slot only takes its own
			// kind of item.
			return switch (slot) {
				case SLOT_MEMORY -> memoryKind(stack) != null;
				case SLOT_KIT -> isKit(stack);
				case SLOT_UPGRADE -> isTransferUpgrade(stack);
				case SLOT_REPAIR_STOCK -> RuinAndroid.isRepairKit(stack);
				case SLOT_PERMIT -> isPermit(stack);
				case SLOT_PRODUCTION -> isProductionUpgrade(stack);
				case SLOT_PRINT_UNIT -> isPrintUnit(stack);
				case SLOT_WEAPON -> RuinAndroid.isWeaponModule(stack);
				// The fallback covers route slots 6 to 13 (location cards) and rule slots 14 to
				// 29, where (slot - 14) % 4 gives the position within a group of four; slot 19 is
				// position 1.
				default -> slot >= SLOT_RULES
					? PathRule.fits((slot - SLOT_RULES) % 4, stack)
					: WorkLocationCardItem.isCard(stack);
			};
		}
		@Override
		public int getSlotLimit(int slot) {
			// Only kits and repair stock stack to 64; every other slot holds a single item.
			return slot == SLOT_KIT || slot == SLOT_REPAIR_STOCK ? 64 : 1;
		}
	};

	private @Nullable UUID owner;
	/**
	 * A null entry marks a free unit that may be filled by printing or by linking an orphan.
	 */
	private final UUID[] androids = new UUID[MAX_UNITS];
	private int mode = 0;
	private int retreat = 30;
	private boolean escort = true;
	private @Nullable UUID leader;
	/**
	 * Ticks left before a free unit may print; tick counts each one down by one per tick while the
	 * unit is free.
	 */
	private final int[] delays = new int[MAX_UNITS];
	private final int[] statuses = new int[MAX_UNITS];
	private final int[] hps = new int[MAX_UNITS];
	private final int[] charges = new int[MAX_UNITS];
	/**
	 * Per-unit comparator level, 1 to 15 while an android is tracked and 0 once the unit is freed.
	 */
	private final int[] signals = new int[MAX_UNITS];
	private final String[] names = {"", ""};
	private int selected;
	private int signal;
	private boolean backAndForth;
	private boolean nightOnly;
	private int dwell = 2;
	/**
	 * Game time at which the alarm ends; 0 means no alarm is running.
	 */
	private long alarmUntil;
	/**
	 * UUID of a linkable orphan android found near the station, kept only while some unit is free.
	 */
	private @Nullable UUID orphan;
	/**
	 * Values are read live on each request, so the menu never holds a stale copy of these fields.
	 */
	private final SyncedInts data = SyncedInts.server(COUNT, index -> switch (index) {
		case D_ENERGY -> energy.getEnergyStored();
		case D_CAPACITY -> energy.getMaxEnergyStored();
		case D_MODE -> mode;
		case D_RETREAT -> retreat;
		case D_STATUS -> statuses[selected];
		case D_HP -> hps[selected];
		case D_CHARGE -> charges[selected];
		case D_KIND -> {
			AndroidKind kind = memoryKind(items.getStackInSlot(SLOT_MEMORY));
			// -1 tells the menu that no valid memory core is loaded.
			yield kind == null ? -1 : kind.ordinal();
		}
		case D_DELAY -> delays[selected];
		case D_ESCORT -> escort ? 1 : 0;
		case D_LEADER -> leaderIndex();
		case D_SELECTED -> selected;
		case D_UNITS -> units();
		case D_PATROL -> (backAndForth ? PATROL_BACK_AND_FORTH : 0) | (nightOnly ? PATROL_NIGHT : 0) | (alarming() ? PATROL_ALARM : 0);
		case D_DWELL -> DWELL_SECONDS[dwell];
		case D_PRINT_FE -> printFe();
		default -> 0;
	});

	public AndroidStationBlockEntity(BlockPos pos, BlockState state) {
		super(SinguloBlockEntities.ANDROID_STATION.get(), pos, state);
	}

	public static @Nullable AndroidKind memoryKind(ItemStack stack) {
		// Matches only on the item's registry path against each kind's memoryId, so the namespace
		// is not compared.
		if (stack.isEmpty()) return null;
		String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
		for (AndroidKind kind : AndroidKind.values()) if (path.equals(kind.memoryId())) return kind;
		return null;
	}

	public static boolean isTransferUpgrade(ItemStack stack) {
		return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Singulo.id("android_transfer_upgrade"));
	}

	public static boolean isProductionUpgrade(ItemStack stack) {
		return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Singulo.id("android_production_upgrade"));
	}

	/** The print unit: halves the printing cost and the reprint delay. */
	public static boolean isPrintUnit(ItemStack stack) {
		return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Singulo.id("android_factory_print_unit"));
	}

	public boolean hasPrintUnit() {
		return isPrintUnit(items.getStackInSlot(SLOT_PRINT_UNIT));
	}

	/** Printing power for the loaded memory core; halved with a print unit. */
	public int printFe() {
		AndroidKind kind = memoryKind(items.getStackInSlot(SLOT_MEMORY));
		// Without a core the base 40,000 is used; a kind with printCost 2 needs 80,000, or 40,000
		// with a print unit.
		int cost = PRINT_FE * (kind == null ? 1 : kind.printCost);
		return hasPrintUnit() ? cost / 2 : cost;
	}

	/** Ticks to wait before reprinting a lost unit. */
	public int reprintDelay() {
		return hasPrintUnit() ? REPRINT_DELAY / 2 : REPRINT_DELAY;
	}

	// How many androids the station fields at once — bought with a production upgrade.
	public int units() {
		// Unit 1 only takes part while a production upgrade is loaded; its android is still
		// tracked if the upgrade is removed.
		return isProductionUpgrade(items.getStackInSlot(SLOT_PRODUCTION)) ? MAX_UNITS : 1;
	}

	private int unitOf(UUID id) {
		// Returns -1 for a UUID this station does not track, which every caller treats as
		// "ignore".
		for (int i = 0; i < MAX_UNITS; i++) if (id.equals(androids[i])) return i;
		return -1;
	}

	@Override
	public void onBroken(Level level) {
		// Entities can only be looked up on the server, so the androids are told about the lost
		// station only there.
		if (level instanceof ServerLevel server) {
			for (UUID id : androids) {
				if (id != null && server.getEntity(id) instanceof RuinAndroid android) android.loseStation();
			}
		}
		// Drops the machine slots and both pouches at the station's position.
		for (int slot = 0; slot < items.getSlots(); slot++) Block.popResource(level, worldPosition, items.getStackInSlot(slot));
		for (SimpleContainer pouch : kept) for (int slot = 0; slot < pouch.getContainerSize(); slot++) Block.popResource(level, worldPosition, pouch.getItem(slot));
	}

	public boolean hasTransfer() {
		return isTransferUpgrade(items.getStackInSlot(SLOT_UPGRADE));
	}

	/**
	 * Stores an item for the android's unit and returns what did not fit; unknown androids and
	 * slots past 41 get the stack back untouched.
	 */
	public ItemStack keep(UUID owner, int slot, ItemStack stack) {
		int unit = unitOf(owner);
		if (unit < 0) return stack;
		if (slot >= kept[unit].getContainerSize()) return stack;
		ItemStack kept = this.kept[unit].getItem(slot);
		// An empty pouch slot takes the whole stack as given, so the caller gets EMPTY back.
		if (kept.isEmpty()) {
			this.kept[unit].setItem(slot, stack);
			setChanged();
			return ItemStack.EMPTY;
		}
		if (ItemStack.isSameItemSameComponents(kept, stack)) {
			// Merges only identical items up to the max stack size: 60 kept of 64 and 10 offered
			// moves 4 and returns 6; a different item is returned unchanged.
			int moved = Math.min(stack.getCount(), kept.getMaxStackSize() - kept.getCount());
			kept.grow(moved);
			stack.shrink(moved);
			setChanged();
		}
		return stack;
	}

	private final @Nullable BlockPos[] keptConsole = new BlockPos[MAX_UNITS];
	private final int[] keptOrder = new int[MAX_UNITS];
	private final CompoundTag[] keptWork = new CompoundTag[MAX_UNITS];

	/** Holds a unit's work assignment and state until its next print. */
	public void keepWork(UUID owner, @Nullable BlockPos console, int order, CompoundTag work) {
		int unit = unitOf(owner);
		if (unit < 0) return;
		keptConsole[unit] = console;
		keptOrder[unit] = order;
		// The tag is copied so later changes by the caller do not reach the stored work.
		keptWork[unit] = work.copy();
		setChanged();
	}

	/**
	 * Returns the live pouch, not a copy, so changes through it affect what the next print
	 * receives.
	 */
	public SimpleContainer kept(int unit) {
		return kept[unit];
	}

	public static boolean isPermit(ItemStack stack) {
		return stack.getItem() instanceof ShieldPermitItem;
	}

	public List<UUID> members() {
		return ShieldPermitItem.members(items.getStackInSlot(SLOT_PERMIT)).stream().map(ShieldPermitItem.Member::id).toList();
	}

	/** Open to anyone with no permit set or no owner, the owner, listed members, and the owner's team. */
	public boolean mayOperate(Player player) {
		List<UUID> members = members();
		// A permit with no members leaves the station open to everyone; otherwise the permit list
		// and the owner's team decide.
		return members.isEmpty() || owner == null || owner.equals(player.getUUID()) || members.contains(player.getUUID()) || TeamSharing.sameTeam(level, owner, player);
	}

	/** The permit's members other than the owner, in order. */
	public static List<ShieldPermitItem.Member> leaders(ItemStack permit, @Nullable UUID owner) {
		return ShieldPermitItem.members(permit).stream().filter(m -> !m.id().equals(owner)).toList();
	}

	/**
	 * Gives the leader's 1-based position in the leaders list, or 0 when there is no leader or it
	 * is no longer listed.
	 */
	private int leaderIndex() {
		if (leader == null) return 0;
		List<ShieldPermitItem.Member> all = leaders(items.getStackInSlot(SLOT_PERMIT), owner);
		for (int i = 0; i < all.size(); i++) if (all.get(i).id().equals(leader)) return i + 1;
		return 0;
	}
	public @Nullable UUID owner() {
		return owner;
	}

	/** Recalls every live android of this station; returns how many. */
	public int recallAll() {
		int count = 0;
		if (level instanceof ServerLevel server) {
			for (UUID candidate : androids) {
				// Only androids that are loaded and alive are recalled and counted; units in
				// unloaded chunks are skipped.
				if (candidate != null && server.getEntity(candidate) instanceof RuinAndroid android && android.isAlive()) {
					android.recall();
					count++;
				}
			}
		}
		return count;
	}

	/** Stations in loaded chunks within the radius that the player may operate. */
	public static List<AndroidStationBlockEntity> nearby(Level level, BlockPos at, int radius, Player who) {
		List<AndroidStationBlockEntity> out = new ArrayList<>();
		// Turns the block radius into a chunk margin: radius 64 gives 64 >> 4 = 4, plus 1, so 5
		// chunks on each side, an 11 by 11 square.
		int chunks = (radius >> 4) + 1;
		for (int cx = (at.getX() >> 4) - chunks; cx <= (at.getX() >> 4) + chunks; cx++) for (int cz = (at.getZ() >> 4) - chunks; cz <= (at.getZ() >> 4) + chunks; cz++) {
			// Skips unloaded chunks so the search never loads them.
			if (!level.hasChunk(cx, cz)) continue;
			for (BlockEntity entity : level.getChunk(cx, cz).getBlockEntities().values()) {
				// The chunk square is wider than the radius, so each station is also checked by
				// squared distance and by permission.
				if (entity instanceof AndroidStationBlockEntity station && station.getBlockPos().distSqr(at) <= (double) radius * radius && station.mayOperate(who)) out.add(station);
			}
		}
		return out;
	}

	public boolean escort() {
		return escort;
	}

	public void setEscort(boolean escort) {
		if (this.escort != escort) {
			this.escort = escort;
			setChanged();
		}
	}

	/** The patrol route from the route cards in this dimension, read live. */
	public java.util.List<net.minecraft.core.BlockPos> route() {
		java.util.List<net.minecraft.core.BlockPos> route = new java.util.ArrayList<>();
		for (int slot = 0; slot < ROUTE_SLOTS; slot++) {
			ItemStack card = items.getStackInSlot(SLOT_ROUTE + slot);
			net.minecraft.core.BlockPos at = WorkLocationCardItem.pos(card);
			// Keeps only cards with a position in this station's dimension, in slot order; empty
			// or foreign cards leave no gap.
			if (at != null && level != null && WorkLocationCardItem.sameDimension(card, level)) route.add(at);
		}
		return route;
	}

	/** Raises the alarm for a while; rings and updates neighbours when it starts. */
	public void alarm() {
		if (level == null) return;
		// Only the start of an alarm rings and updates neighbours; further calls just push the end
		// time forward by ALARM_TICKS.
		boolean first = !alarming();
		alarmUntil = level.getGameTime() + ALARM_TICKS;
		if (first) {
			level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
			level.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 1.0F, 0.7F);
		}
		setChanged();
	}

	public boolean alarming() {
		// Compares with the current game time, so an expired alarm reads false even before tick()
		// resets alarmUntil to 0.
		return alarmUntil != 0 && level != null && level.getGameTime() < alarmUntil;
	}

	/** Pushes the station's orders to an android. */
	private void sync(RuinAndroid android) {
		android.configure(mode, retreat);
		// Dwell is sent in ticks: index 2 gives 5 seconds, so 100 ticks.
		android.setPatrol(route(), backAndForth, nightOnly, DWELL_SECONDS[dwell] * 20);
		// Rules are read from the 16 rule slots starting at SLOT_RULES; with no level an empty
		// list is sent.
		android.setPatrolRules(level == null ? java.util.List.of() : PathRule.read(items, SLOT_RULES, level));
		// A pending escort change on the android is not overwritten.
		if (!android.escortPending()) android.setEscort(escort);
		android.setMembers(members());
		// A leader who has left the permit is sent as no leader.
		android.setLeader(leaderIndex() > 0 ? leader : null);
	}

	public static boolean isKit(ItemStack stack) {
		return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Singulo.id("android_kit"));
	}

	public SinguloEnergyStorage energy() {
		return energy;
	}

	public ItemStackHandler items() {
		return items;
	}

	/** Insert-only view for automation. */
	public IItemHandler automationItems() {
		// Reads, inserts and checks go through the main handler, so slot rules and limits still
		// apply; extraction always returns EMPTY, so automation cannot pull items out.
		return new IItemHandler() {
			@Override
			public int getSlots() {
				return items.getSlots();
			}

			@Override
			public ItemStack getStackInSlot(int slot) {
				return items.getStackInSlot(slot);
			}

			@Override
			public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
				return items.insertItem(slot, stack, simulate);
			}

			@Override
			public ItemStack extractItem(int slot, int amount, boolean simulate) {
				return ItemStack.EMPTY;
			}

			@Override
			public int getSlotLimit(int slot) {
				return items.getSlotLimit(slot);
			}

			@Override
			public boolean isItemValid(int slot, ItemStack stack) {
				return items.isItemValid(slot, stack);
			}
		};
	}

	/** Moves a weapon module onto the android if its weapon slot is free. */
	boolean equipWeapon(RuinAndroid android) {
		// Does nothing unless the weapon slot holds a module and the android's slot 41 is empty;
		// print calls this after restoring the pouch, so a kept item in pouch slot 41 keeps the
		// module in the station.
		if (!RuinAndroid.isWeaponModule(items.getStackInSlot(SLOT_WEAPON))) return false;
		if (!android.inventory().getItem(41).isEmpty()) return false;
		android.inventory().setItem(41, items.extractItem(SLOT_WEAPON, 1, false));
		return true;
	}

	/** Tops up the android's first slot from the repair stock. */
	public void refill(RuinAndroid android) {
		// Slot 0 of the android is filled from the repair stock: an empty slot takes up to a full
		// stack, and a matching partial stack is topped up.
		ItemStack repair = items.getStackInSlot(SLOT_REPAIR_STOCK);
		if (repair.isEmpty()) return;
		ItemStack mine = android.inventory().getItem(0);
		if (mine.isEmpty()) {
			android.inventory().setItem(0, items.extractItem(SLOT_REPAIR_STOCK, repair.getMaxStackSize(), false));
		} else if (ItemStack.isSameItemSameComponents(mine, repair) && mine.getCount() < mine.getMaxStackSize()) {
			// grow changes the stack in place without notifying the container, so setChanged is
			// called by hand; 10 of a 16-stack asks for 6 more.
			mine.grow(items.extractItem(SLOT_REPAIR_STOCK, mine.getMaxStackSize() - mine.getCount(), false).getCount());
			android.inventory().setChanged();
		}
	}

	public void setOwner(UUID owner) {
		this.owner = owner;
		setChanged();
		// The block update sends the new owner to clients through getUpdateTag.
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}

	public boolean drawCharge(int fe) {
		return energy.consume(fe);
	}

	public String name(int unit) {
		return names[unit];
	}

	/**
	 * Called back by an android; names from unknown UUIDs are ignored, and the update sends the
	 * names to clients.
	 */
	public void rememberName(UUID android, String name) {
		int unit = unitOf(android);
		if (unit < 0) return;
		names[unit] = name;
		setChanged();
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}

	/** Renames the selected android, or remembers the name for its next print. */
	public void rename(String name) {
		UUID current = androids[selected];
		// A loaded android is renamed directly; otherwise the stripped name is kept for the unit's
		// next print.
		if (current != null && level instanceof ServerLevel server && server.getEntity(current) instanceof RuinAndroid android) {
			android.rename(name);
		} else {
			names[selected] = name.strip();
			setChanged();
			if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}

	/** Whether the android is one of this station's units. */
	public boolean manages(UUID id) {
		return unitOf(id) >= 0;
	}

	/** Records a unit's health as a comparator level from 1 to 15; the station outputs the weakest. */
	public void reportHealth(UUID android, float fraction) {
		int unit = unitOf(android);
		if (unit < 0) return;
		// Maps health to a comparator level of at least 1: 0.5 gives ceil(7.5) = 8, 0 still gives
		// 1, and anything above 1 stops at 15.
		signals[unit] = Math.max(1, (int) Math.ceil(15.0F * Math.min(1.0F, fraction)));
		updateSignal();
	}

	private void updateSignal() {
		// Starts at 0, meaning "no unit yet", which is also the output when no android is tracked.
		int weakest = 0;
		for (int unit = 0; unit < MAX_UNITS; unit++) {
			if (androids[unit] == null) continue;
			// Free units are skipped, so the output is the lowest level among tracked androids.
			weakest = weakest == 0 ? signals[unit] : Math.min(weakest, signals[unit]);
		}
		setSignal(weakest);
	}

	public int signal() {
		return signal;
	}

	private void setSignal(int value) {
		// Neighbours are only notified when the level changes, not on every report.
		if (value == signal) return;
		signal = value;
		setChanged();
		if (level != null) level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
	}

	public void onAndroidDismantled(UUID android) {
		// A dismantled unit comes back after a fixed 10 ticks rather than the reprint delay.
		release(android, 10);
	}

	/** Frees the unit; it is reprinted after the reprint delay. */
	public void onAndroidDied(UUID android) {
		release(android, reprintDelay());
	}

	private void release(UUID android, int delay) {
		int unit = unitOf(android);
		if (unit < 0) return;
		// Clearing the UUID frees the unit; the delay holds back printing, and the signal is
		// recomputed without it.
		androids[unit] = null;
		signals[unit] = 0;
		delays[unit] = delay;
		updateSignal();
		setChanged();
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, AndroidStationBlockEntity station) {
		// The eye state follows whether any energy is stored; the cast means this is only called
		// with a server level.
		AndroidEyes.setLit(level, pos, state, station.energy.getEnergyStored() > 0);
		station.tick((ServerLevel) level);
	}

	private void tick(ServerLevel level) {
		// Ends an expired alarm and updates neighbours once more so they see it end.
		if (alarmUntil != 0 && level.getGameTime() >= alarmUntil) {
			alarmUntil = 0;
			level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
		}
		// Moves the selection back to unit 0 once a unit beyond the current count has no android.
		if (selected >= units() && androids[selected] == null) selected = 0;
		// While a unit is missing, look for an orphaned android of the same kind to link.
		AndroidKind kind = memoryKind(items.getStackInSlot(SLOT_MEMORY));
		boolean need = false;
		// Only units within the current count are checked for a free place.
		for (int unit = 0; unit < units(); unit++) need |= androids[unit] == null;
		if (!need) orphan = null;
		else if (kind != null && level.getGameTime() % 20 == 0) orphan = findOrphan(level, kind);
		// Set after the first print so a second free unit shows blocked this tick and prints on a
		// later one.
		boolean printed = false;
		for (int unit = 0; unit < MAX_UNITS; unit++) {
			if (androids[unit] != null) {
				if (level.getEntity(androids[unit]) instanceof RuinAndroid android && android.isAlive()) {
					// Health and charge are stored as whole percentages: 15 of 20 health gives 75.
					hps[unit] = Math.round(100.0F * android.getHealth() / android.getMaxHealth());
					charges[unit] = Math.round(100.0F * android.chargeFraction());
					int state = android.state();
					// An android still being printed shows printing; otherwise its own state()
					// code picks the status.
					statuses[unit] = !android.printed() ? S_PRINTING : state == 5 ? S_RETURNING
						: state == 1 ? S_LOW_POWER
						: RuinAndroid.charging(state) ? S_CHARGING : S_ACTIVE;
					// Resync orders once a second.
					if (level.getGameTime() % 20 == 0) sync(android);
				} else if (level.getEntity(androids[unit]) == null) {
					// Chunk unloaded — clearing it would print a duplicate.
					statuses[unit] = S_AWAY;
				} else {
					// Loaded but dead: free the unit for reprinting.
					release(androids[unit], reprintDelay());
				}
			} else {
				// A free unit reports zero health and charge; units beyond the count keep their
				// last status.
				hps[unit] = 0;
				charges[unit] = 0;
				if (unit >= units()) continue; // units beyond the current count stay idle
				// The checks run in order and the first that holds sets the status, so an orphan
				// on offer holds back printing altogether.
				if (orphan != null) statuses[unit] = S_ORPHAN;
				else if (delays[unit] > 0) { delays[unit]--; statuses[unit] = S_WAITING; }
				else if (kind == null) statuses[unit] = S_NO_MEMORY;
				else if (!isKit(items.getStackInSlot(SLOT_KIT))) statuses[unit] = S_NO_KIT;
				else if (energy.getEnergyStored() < printFe()) statuses[unit] = S_NO_ENERGY;
				else if (printed || !topClear(level)) statuses[unit] = S_BLOCKED;
				else if (level.getGameTime() % 10 == 0) { print(level, kind, unit); printed = true; }
			}
		}
	}

	private @Nullable UUID findOrphan(ServerLevel level, AndroidKind kind) {
		// Searches 24 blocks around the station's block for a live orphan of the loaded kind; with
		// no owner any android's owner matches, and the first match wins.
		return level.getEntitiesOfClass(RuinAndroid.class, new AABB(worldPosition).inflate(ORPHAN_RANGE), android -> android.isAlive() && android.orphan() && android.kind() == kind && (owner == null || owner.equals(android.owner())))
			.stream().findFirst().map(Entity::getUUID).orElse(null);
	}

	/** Whether a missing unit is waiting for the space above the station to clear. */
	public boolean wantsTop() {
		// Reads the statuses from the last tick, so it reflects the state as of then.
		for (int unit = 0; unit < units(); unit++) if (androids[unit] == null && statuses[unit] == S_BLOCKED) return true;
		return false;
	}

	private boolean topClear(ServerLevel level) {
		// The two blocks above must hold no blocks and no non-spectator entities.
		AABB column = new AABB(worldPosition.above()).expandTowards(0, 1, 0).deflate(0.05);
		return level.noCollision(column) && level.getEntitiesOfClass(Entity.class, column, entity -> !entity.isSpectator()).isEmpty();
	}

	private void print(ServerLevel level, AndroidKind kind, int unit) {
		RuinAndroid android = (RuinAndroid) kind.type().create(level, EntitySpawnReason.TRIGGERED);
		// The entity is created before anything is taken, so a failed create or too little energy
		// leaves the kit and pouch untouched.
		if (android == null || !energy.consume(printFe())) return;
		items.extractItem(SLOT_KIT, 1, false);
		SimpleContainer pouch = kept[unit];
		// Moves every kept item into the same slot of the new android and empties the pouch.
		for (int slot = 0; slot < pouch.getContainerSize(); slot++) {
			if (!pouch.getItem(slot).isEmpty()) android.inventory().setItem(slot, pouch.removeItemNoUpdate(slot));
		}
		refill(android);
		equipWeapon(android);
		// Start with a full charge.
		android.setCharge(android.maxCharge());
		// The work is loaded before birth, so the frame's first act is the job.
		if (keptConsole[unit] != null) {
			android.assignWork(keptConsole[unit], keptOrder[unit]);
			keptConsole[unit] = null;
		}
		// Restore the work state kept from the previous unit.
		if (keptWork[unit] != null) {
			android.restoreWorkState(keptWork[unit]);
			keptWork[unit] = null;
		}
		Vec3 spawn = Vec3.atBottomCenterOf(worldPosition.above());
		android.snapTo(spawn.x, spawn.y, spawn.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
		android.startPrinting();
		// With a print unit the printing starts 30 further along, on top of the halved cost and
		// delay.
		if (hasPrintUnit()) android.skipPrinting(30);
		android.makeGuard(owner, worldPosition, mode, retreat);
		// Orders are pushed before the android enters the world, so it starts with the current
		// mode, patrol and rules.
		sync(android);
		// A remembered name carries over to the new print.
		if (!names[unit].isEmpty()) android.setCustomName(Component.literal(names[unit]));
		level.addFreshEntity(android);
		// The UUID is recorded after adding, so the next tick tracks this android as the unit's
		// own.
		androids[unit] = android.getUUID();
		statuses[unit] = S_PRINTING;
		// A new print starts at full strength, the top comparator level.
		signals[unit] = 15;
		updateSignal();
		level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8F, 1.6F);
		setChanged();
	}

	public int mode() {
		return mode;
	}

	public int retreat() {
		return retreat;
	}

	public void press(int button) {
		switch (button) {
			// Mode buttons 0 to 2 set the same mode number; patrol is mode 3, the highest value
			// loadAdditional accepts.
			case BUTTON_MODE_GUARD, BUTTON_MODE_WANDER, BUTTON_MODE_FOLLOW -> mode = button;
			case BUTTON_MODE_PATROL -> mode = 3;
			// Retreat moves in steps of 10 within 0 to 90: 30 goes to 20 or 40, and 90 stays at
			// 90.
			case BUTTON_RETREAT_DOWN -> retreat = Mth.clamp(retreat - 10, 0, 90);
			case BUTTON_RETREAT_UP -> retreat = Mth.clamp(retreat + 10, 0, 90);
			case BUTTON_RECALL -> {
				if (androids[selected] != null && level instanceof ServerLevel server && server.getEntity(androids[selected]) instanceof RuinAndroid android) android.recall();
			}
			case BUTTON_LINK -> {
				// Link the orphan into the selected free unit, or else the first free one.
				int slot = selected < units() && androids[selected] == null ? selected : -1;
				for (int unit = 0; slot < 0 && unit < units(); unit++) if (androids[unit] == null) slot = unit;
				// The orphan is checked again here because it may have been linked elsewhere since
				// the last search.
				if (slot >= 0 && orphan != null && level instanceof ServerLevel server && server.getEntity(orphan) instanceof RuinAndroid android && android.orphan()) {
					android.link(worldPosition, mode, retreat);
					sync(android);
					androids[slot] = android.getUUID();
					orphan = null;
					// The comparator starts from the linked android's current health.
					signals[slot] = Math.max(1, (int) Math.ceil(15.0F * android.getHealth() / android.getMaxHealth()));
					updateSignal();
					// The android's current custom name becomes the unit's remembered name, or an
					// empty one if it has none.
					rememberName(android.getUUID(), android.hasCustomName() ? android.getCustomName().getString() : "");
					selected = slot;
					level.playSound(null, worldPosition, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.8F, 1.6F);
				}
			}
			case BUTTON_FOLLOW_ONLY -> escort = false;
			case BUTTON_ESCORT -> escort = true;
			case BUTTON_LEADER -> {
				// Cycle through the permit's members, then back to none.
				List<ShieldPermitItem.Member> all = leaders(items.getStackInSlot(SLOT_PERMIT), owner);
				// Cycles none, then each leader, then none again: with two leaders the index goes
				// 0, 1, 2, 0.
				int next = (leaderIndex() + 1) % (all.size() + 1);
				leader = next == 0 ? null : all.get(next - 1).id();
			}
			case BUTTON_ROUTE_ORDER -> backAndForth = !backAndForth;
			case BUTTON_NIGHT -> nightOnly = !nightOnly;
			case BUTTON_DWELL -> dwell = (dwell + 1) % DWELL_SECONDS.length;
			default -> {
				if (button >= BUTTON_SELECT && button < BUTTON_SELECT + MAX_UNITS) {
					// A unit can be selected if it is within the current count or still has an
					// android.
					if (button - BUTTON_SELECT < units() || androids[button - BUTTON_SELECT] != null) selected = button - BUTTON_SELECT;
					// Selection and unknown buttons return here, so they neither push orders nor
					// mark the station changed.
					return;
				}
				return;
			}
		}
		// Push the new orders to every tracked android.
		if (level instanceof ServerLevel server) for (UUID id : androids) if (id != null && server.getEntity(id) instanceof RuinAndroid android) sync(android);
		setChanged();
	}

	@Override
	public void openMenu(ServerPlayer player) {
		// The first player to open an unowned station becomes its owner before the permission
		// check.
		if (owner == null) setOwner(player.getUUID());
		if (!mayOperate(player)) {
			player.sendOverlayMessage(Component.translatable("gui.singulo.android_station.locked"));
			return;
		}
		player.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable(getBlockState().getBlock().getDescriptionId());
	}

	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
		// The menu gets the live handler and data view, so changes made in it act on this station
		// directly.
		return new AndroidStationMenu(containerId, playerInventory, worldPosition, items, data);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putInt("energy", energy.getEnergyStored());
		tag.put("items", NbtCompat.serialize(items, registries));
		if (owner != null) tag.store("owner", UUIDUtil.CODEC, owner);
		for (int unit = 0; unit < MAX_UNITS; unit++) {
			// Per-unit values are saved under keys with the unit number appended, such as android0
			// and delay1.
			if (androids[unit] != null) tag.store("android" + unit, UUIDUtil.CODEC, androids[unit]);
			tag.putInt("delay" + unit, delays[unit]);
			tag.putString("name" + unit, names[unit]);
			tag.putInt("signal" + unit, signals[unit]);
			NonNullList<ItemStack> stored = NonNullList.withSize(42, ItemStack.EMPTY);
			for (int slot = 0; slot < stored.size(); slot++) stored.set(slot, kept[unit].getItem(slot));
			// Each pouch is written as a full list of 42 stacks, empty ones included.
			tag.put("kept" + unit, NbtCompat.saveAllItems(new CompoundTag(), stored, registries));
		}
		tag.putInt("selected", selected);
		for (int unit = 0; unit < MAX_UNITS; unit++) {
			if (keptConsole[unit] != null) {
				tag.put("kept_console" + unit, NbtCompat.writeBlockPos(keptConsole[unit]));
				// The work order is only saved when a console is kept, so on load it defaults to 0
				// without one.
				tag.putInt("kept_order" + unit, keptOrder[unit]);
			}
			if (keptWork[unit] != null) tag.put("kept_work" + unit, keptWork[unit]);
		}
		tag.putInt("mode", mode);
		tag.putInt("retreat", retreat);
		tag.putBoolean("escort", escort);
		if (leader != null) tag.store("leader", UUIDUtil.CODEC, leader);
		tag.putInt("signal", signal);
		tag.putBoolean("back_and_forth", backAndForth);
		tag.putBoolean("night_only", nightOnly);
		tag.putInt("dwell", dwell);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Only the unit names and the owner go to clients; energy, items and orders reach the menu
		// through the data view and slots.
		CompoundTag tag = super.getUpdateTag(registries);
			for (int unit = 0; unit < MAX_UNITS; unit++) tag.putString("name" + unit, names[unit]);
		if (owner != null) tag.store("owner", UUIDUtil.CODEC, owner);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		energy.setEnergy(tag.getIntOr("energy", 0));
		CompoundTag items = tag.getCompoundOrEmpty("items");
		// Sets Size to SLOTS so the handler is deserialized with the current slot count whatever
		// was stored.
		items.putInt("Size", SLOTS);
		NbtCompat.deserialize(this.items, registries, items);
		owner = tag.read("owner", UUIDUtil.CODEC).isPresent() ? tag.read("owner", UUIDUtil.CODEC).orElseThrow() : null;
		for (int unit = 0; unit < MAX_UNITS; unit++) {
			androids[unit] = savedUnit(tag, unit);
			delays[unit] = tag.getIntOr("delay" + unit, 0);
			names[unit] = tag.getStringOr("name" + unit, "");
			signals[unit] = tag.getIntOr("signal" + unit, 0);
			// Each pouch is cleared first so a missing key loads as an empty pouch rather than
			// keeping old items.
			kept[unit].clearContent();
			if (tag.contains("kept" + unit)) {
				NonNullList<ItemStack> stored = NonNullList.withSize(42, ItemStack.EMPTY);
				NbtCompat.loadAllItems(tag.getCompoundOrEmpty("kept" + unit), stored, registries);
				for (int slot = 0; slot < stored.size(); slot++) kept[unit].setItem(slot, stored.get(slot));
			}
		}
		// Migrate the single-unit era's loose fields into unit 0.
		if (tag.contains("name")) names[0] = tag.getStringOr("name", "");
		if (tag.contains("delay")) delays[0] = tag.getIntOr("delay", 0);
		for (Tag stored : tag.getListOrEmpty("kept")) {
			// Old pouch: armor plates go to slot 1, anything else to slot 0.
			NbtCompat.parse(registries, stored).ifPresent(item -> kept[0].setItem(RuinAndroid.isArmorPlate(item) ? 1 : 0, item));
		}
		// A bad selected value is clamped into 0 to MAX_UNITS - 1.
		selected = Mth.clamp(tag.getIntOr("selected", 0), 0, MAX_UNITS - 1);
		for (int unit = 0; unit < MAX_UNITS; unit++) {
			keptConsole[unit] = NbtCompat.readBlockPos(tag, "kept_console" + unit).orElse(null);
			keptOrder[unit] = tag.getIntOr("kept_order" + unit, 0);
			keptWork[unit] = tag.contains("kept_work" + unit) ? tag.getCompoundOrEmpty("kept_work" + unit).copy() : null;
		}
		// Missing or out-of-range values fall back to sane ones: mode 0 to 3, retreat 30 when
		// absent and 0 to 90 when present.
		mode = Mth.clamp(tag.getIntOr("mode", 0), 0, 3);
		retreat = tag.contains("retreat") ? Mth.clamp(tag.getIntOr("retreat", 0), 0, 90) : 30;
		// A missing escort key means escort is on, matching the field's default.
		escort = !tag.contains("escort") || tag.getBooleanOr("escort", false);
		leader = tag.read("leader", UUIDUtil.CODEC).isPresent() ? tag.read("leader", UUIDUtil.CODEC).orElseThrow() : null;
		signal = tag.getIntOr("signal", 0);
		backAndForth = tag.getBooleanOr("back_and_forth", false);
		nightOnly = tag.getBooleanOr("night_only", false);
		// A missing dwell loads as index 2, and stored values are clamped to the table's bounds.
		dwell = tag.contains("dwell") ? Mth.clamp(tag.getIntOr("dwell", 0), 0, DWELL_SECONDS.length - 1) : 2;
	}

	/** The saved android of a unit; unit 0 prefers the single-unit era's key when present. */
	static @Nullable UUID savedUnit(CompoundTag tag, int unit) {
		// Unit 1 always reads android1; unit 0 reads android when that key decodes and android0
		// otherwise.
		return tag.read(unit == 0 && tag.read("android", UUIDUtil.CODEC).isPresent() ? "android" : "android" + unit, UUIDUtil.CODEC).orElse(null);
	}

	public ResourceHandler<ItemResource> transferItems() {
		// Wraps the handler in an ItemTransferView with two fixed predicates: the first accepts
		// every slot and stack, the second refuses every one.
		return new ItemTransferView(items, (slot, stack) -> true, (slot, stack) -> false);
	}
}
