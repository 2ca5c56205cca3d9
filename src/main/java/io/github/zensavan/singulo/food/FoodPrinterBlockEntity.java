package io.github.zensavan.singulo.food;

import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * The 3D Food Printer: three ingredient slots fill three paste cartridges, and paste is printed into
 * foods in the output slot. Automation may insert anywhere but the output and extracts only from the
 * output. It prints the selected food, else the food in the output slot, else the first printable one.
 */
public class FoodPrinterBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener {
	/**
	 * The slots are laid out as ingredients 0–2, cartridges 3–5 and output 6. A slot minus its
	 * base gives the paste kind.
	 */
	public static final int INGREDIENT = 0, CARTRIDGE = 3, OUTPUT = 6;
	public static final int SLOTS = 7;
	/**
	 * A print tick costs 20, so a full buffer covers 1,000 print ticks. The storage takes at most
	 * 200 per insert and gives nothing out.
	 */
	public static final int ENERGY_CAPACITY = 20_000, MAX_RECEIVE = 200;

	/** "No selection": the printer picks what to print itself. */
	public static final int AUTO = -1;

	/** Ticks between ingredient feeds. */
	static final int FEED_INTERVAL = 4;
	/**
	 * The server sends a full update every 20 progress ticks, and clientTick fills in the ticks
	 * between.
	 */
	static final int SYNC_INTERVAL = 20;

	/** Indices of the values synced through {@link #data()}. */
	public static final int D_ENERGY = 0, D_SELECTED = 1, D_PRINTING = 2, D_PROGRESS = 3, D_ENABLED = 4, D_STATE = 5;
	public static final int DATA = 6;

	private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(SLOTS) {
		@Override
		public int getSlotLimit(int slot) {
			return isCartridge(slot) ? 1 : 64;
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return accepts(slot, stack);
		}

		@Override
		protected void onContentsChanged(int slot) {
			// While loading, slot writes must not send block updates. loadAdditional sets this
			// flag around its writes.
			if (!loading) {
				sync();
			}
		}
	};

	/** Automation view: inserts go anywhere but the output, extraction only from the output. */
	private final IItemHandler automation = new IItemHandler() {
		@Override
		public int getSlots() {
			return SLOTS;
		}

		@Override
		public ItemStack getStackInSlot(int slot) {
			return items.getStackInSlot(slot);
		}

		@Override
		public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
			// Handing back the whole stack refuses any insert into the output.
			return slot == OUTPUT ? stack : items.insertItem(slot, stack, simulate);
		}

		@Override
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			// Extraction from any slot but the output yields nothing.
			return slot == OUTPUT ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
		}

		@Override
		public int getSlotLimit(int slot) {
			return items.getSlotLimit(slot);
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return slot != OUTPUT && accepts(slot, stack);
		}
	};
	private final SinguloEnergyStorage energy = new SinguloEnergyStorage(ENERGY_CAPACITY, MAX_RECEIVE, 0, this::setChanged);

	private int selected = AUTO;
	private int printing = AUTO;
	private int progress;
	private boolean enabled = true;
	/** The printer's reported condition, one of the {@code S_*} constants below. */
	public static final int S_IDLE = 0, S_RUNNING = 1, S_NO_POWER = 2, S_FULL = 3, S_OFF = 4, S_SHORT = 5;
	private int state = S_IDLE;
	private int feedTimer;
	private boolean loading;
	/** Migrated inputs that did not fit their ingredient slot; dropped on the next server tick. */
	private final List<ItemStack> overflow = new ArrayList<>();

	/** Values synced to the menu: energy, selection, print progress, power and state. */
	private final ContainerData data = new ContainerData() {
		@Override
		public int get(int index) {
			return switch (index) {
				case D_ENERGY -> energy.getEnergyStored();
				case D_SELECTED -> selected;
				case D_PRINTING -> printing;
				case D_PROGRESS -> progress;
				case D_ENABLED -> enabled ? 1 : 0;
				case D_STATE -> state;
				default -> 0;
			};
		}

		@Override
		public void set(int index, int value) {
			switch (index) {
				case D_ENERGY -> energy.setEnergy(value);
				case D_SELECTED -> selected = value;
				case D_PRINTING -> printing = value;
				case D_PROGRESS -> progress = value;
				case D_ENABLED -> enabled = value != 0;
				case D_STATE -> state = value;
			}
		}

		@Override
		public int getCount() {
			return DATA;
		}
	};

	public FoodPrinterBlockEntity(BlockPos pos, BlockState state) {
		super(SinguloBlockEntities.FOOD_PRINTER.get(), pos, state);
	}

	public static boolean isIngredient(int slot) {
		return slot >= INGREDIENT && slot < CARTRIDGE;
	}

	public static boolean isCartridge(int slot) {
		return slot >= CARTRIDGE && slot < OUTPUT;
	}

	public static boolean accepts(int slot, ItemStack stack) {
		if (isIngredient(slot)) {
			// Ingredient slot i accepts only items that make paste kind i.
			return FoodPaste.kindOf(stack) == slot - INGREDIENT;
		}
		if (isCartridge(slot)) {
			return FoodPaste.fitsSlot(stack, slot - CARTRIDGE);
		}
		return false;
	}

	public ItemStackHandler items() {
		return items;
	}

	public IItemHandler automation() {
		return automation;
	}

	public SinguloEnergyStorage energy() {
		return energy;
	}

	public ContainerData data() {
		return data;
	}

	public int selected() {
		return selected;
	}

	public int printing() {
		return printing;
	}

	public int progress() {
		return progress;
	}

	public boolean enabled() {
		return enabled;
	}

	public int state() {
		return state;
	}

	/** The paste a cartridge holds, or -1 when its slot is empty. */
	public int paste(int kind) {
		ItemStack cartridge = items.getStackInSlot(CARTRIDGE + kind);
		// -1 means no cartridge is present, which keeps it apart from a cartridge that holds 0.
		return cartridge.isEmpty() ? -1 : FoodPaste.amount(cartridge);
	}

	/** Set the print selection: a valid food index pins it, anything else becomes {@link #AUTO}. */
	public void select(int index) {
		this.selected = PrintedFood.byIndex(index) == null ? AUTO : index;
		sync();
	}

	/** Toggles power; the setting is saved with the block. */
	public void togglePower() {
		enabled = !enabled;
		sync();
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, FoodPrinterBlockEntity entity) {
		if (!entity.overflow.isEmpty()) {
			for (ItemStack stack : entity.overflow) {
				Block.popResource(level, pos, stack);
			}
			entity.overflow.clear();
		}
		// Each feed moves at most one ingredient, so a cartridge fills at up to one item per 4
		// ticks.
		if (++entity.feedTimer >= FEED_INTERVAL) {
			entity.feedTimer = 0;
			entity.feed();
		}

		// Starting spends the paste at once, so only a printer that is not already printing may
		// start.
		if (entity.enabled && entity.printing < 0) {
			entity.tryStart();
		}

		boolean running = false;
		var food = PrintedFood.byIndex(entity.printing);
		// Without 20 energy, or while switched off, progress pauses. The paste already spent stays
		// spent until the print finishes.
		if (entity.enabled && food != null && entity.energy.consume(20)) {
			running = true;
			entity.progress++;
			if (entity.progress >= food.ticks()) {
				entity.finish(food);
			} else if (entity.progress % SYNC_INTERVAL == 0) {
				entity.sync();
			}
		}

		int nextState = entity.computeState(running);
		// Writing the block only when LIT changes avoids a block update on every tick.
		if (state.getValue(AbstractMachineBlock.LIT) != running) {
			level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, running), Block.UPDATE_CLIENTS);
		}
		// The state is not pushed by sync(). The menu reads it through data.
		if (entity.state != nextState) {
			entity.state = nextState;
		}
	}

	/** Advances progress locally between syncs while the block is lit. */
	public static void clientTick(Level level, BlockPos pos, BlockState state, FoodPrinterBlockEntity entity) {
		var food = PrintedFood.byIndex(entity.printing);
		// The client stops one tick short, so completion only ever shows after the server's finish
		// update arrives.
		if (food != null && state.getValue(AbstractMachineBlock.LIT) && entity.progress < food.ticks() - 1) {
			entity.progress++;
		}
	}

	/** The printer's condition: off, running or unpowered while printing, output blocked, short of
	 * paste, or idle. */
	private int computeState(boolean running) {
		if (!enabled) {
			return S_OFF;
		}
		if (printing >= 0) {
			return running ? S_RUNNING : S_NO_POWER;
		}
		var want = PrintedFood.byIndex(selected);
		if (want != null) {
			return hasPaste(want) ? S_FULL : S_SHORT;
		}
		// Nothing started although some food has its paste: the output must be blocked.
		for (PrintedFood food : PrintedFood.values()) {
			if (hasPaste(food)) {
				return S_FULL;
			}
		}
		return S_IDLE;
	}

	/** Moves one ingredient into the cartridge that most needs it for the current goal. */
	void feed() {
		var goal = goal();
		var slots = new ArrayList<Integer>();
		// This loop uses CARTRIDGE, which is 3, as the kind count.
		for (int kind = 0; kind < CARTRIDGE; kind++) {
			ItemStack cartridge = items.getStackInSlot(CARTRIDGE + kind);
			// Missing cartridges, cartridges of another kind and full cartridges are skipped.
			if (FoodPaste.fitsSlot(cartridge, kind) && FoodPaste.amount(cartridge) < FoodPaste.CAPACITY) {
				slots.add(kind);
			}
		}
		// Largest shortfall first, then the emptiest cartridge.
		slots.sort(Comparator.comparingInt((Integer kind) -> -shortfall(goal, kind))
				.thenComparingInt(kind -> FoodPaste.amount(items.getStackInSlot(CARTRIDGE + kind))));
		for (int kind : slots) {
			ItemStack cartridge = items.getStackInSlot(CARTRIDGE + kind);
			int space = FoodPaste.CAPACITY - FoodPaste.amount(cartridge);
			ItemStack unit = items.getStackInSlot(INGREDIENT + kind);
			// Only feed when the ingredient's whole value fits.
			if (FoodPaste.kindOf(unit) == kind && FoodPaste.unitsOf(unit) <= space) {
				ItemStack grown = cartridge.copy();
				FoodPaste.set(grown, kind, FoodPaste.amount(cartridge) + FoodPaste.unitsOf(unit));
				items.setStackInSlot(CARTRIDGE + kind, grown);
				// A count of zero leaves the slot empty once the last item is used.
				items.setStackInSlot(INGREDIENT + kind, unit.copyWithCount(unit.getCount() - 1));
				if (level != null) {
					level.playSound(null, worldPosition, SoundEvents.COMPOSTER_FILL, SoundSource.BLOCKS, 0.5f, 1.2f);
				}
				return;
			}
		}
	}

	/** The food to fill for: the selection, else what's printing, else the food in the output slot. */
	private PrintedFood goal() {
		PrintedFood goal = PrintedFood.byIndex(selected);
		if (goal == null) {
			goal = PrintedFood.byIndex(printing);
		}
		if (goal == null && items.getStackInSlot(OUTPUT).getItem() instanceof PrintedFoodItem held) {
			goal = held.printedFood();
		}
		return goal;
	}

	/** Paste units a cartridge is short of {@code goal}'s cost (0 without a goal). */
	private int shortfall(PrintedFood goal, int kind) {
		// A missing cartridge counts as 0 units, so its whole cost is short.
		return goal == null ? 0 : Math.max(0, goal.cost(kind) - Math.max(0, paste(kind)));
	}

	/** The food to start next: the selection if printable, else the output slot's food if printable,
	 * else the first printable food; null if none. */
	PrintedFood next() {
		PrintedFood selection = PrintedFood.byIndex(selected);
		if (selection != null) {
			// A pinned selection that cannot print yet blocks printing anything else.
			return canPrint(selection) ? selection : null;
		}
		if (items.getStackInSlot(OUTPUT).getItem() instanceof PrintedFoodItem held && canPrint(held.printedFood())) {
			return held.printedFood();
		}
		for (PrintedFood food : PrintedFood.values()) {
			if (canPrint(food)) {
				return food;
			}
		}
		return null;
	}

	/** Starts a print, spending its paste up front. */
	void tryStart() {
		PrintedFood food = next();
		if (food == null) {
			return;
		}

		// next() has already checked hasPaste, so amount minus cost is never negative. An exact
		// cost clears the cartridge.
		for (int kind = 0; kind < CARTRIDGE; kind++) {
			if (food.cost(kind) > 0) {
				ItemStack cartridge = items.getStackInSlot(CARTRIDGE + kind).copy();
				FoodPaste.set(cartridge, kind, FoodPaste.amount(cartridge) - food.cost(kind));
				items.setStackInSlot(CARTRIDGE + kind, cartridge);
			}
		}
		// The print is stored as an ordinal, which byIndex maps back to a food.
		printing = food.ordinal();
		progress = 0;
		if (level != null) {
			level.playSound(null, worldPosition, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.25f, 1.8f);
		}
		sync();
	}

	public boolean hasPaste(PrintedFood food) {
		for (int kind = 0; kind < CARTRIDGE; kind++) {
			if (food.cost(kind) > 0) {
				ItemStack cartridge = items.getStackInSlot(CARTRIDGE + kind);
				// A cartridge holding another kind never pays for this one, whatever its amount.
				if (cartridge.isEmpty() || FoodPaste.kind(cartridge) != kind || FoodPaste.amount(cartridge) < food.cost(kind)) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean canPrint(PrintedFood food) {
		ItemStack output = items.getStackInSlot(OUTPUT);
		return hasPaste(food) && (output.isEmpty()
				|| output.is(food.item()) && output.getCount() < output.getMaxStackSize());
	}

	private void finish(PrintedFood food) {
		ItemStack output = items.getStackInSlot(OUTPUT);
		items.setStackInSlot(OUTPUT, output.isEmpty() ? new ItemStack(food.item()) : output.copyWithCount(output.getCount() + 1));
		printing = AUTO;
		progress = 0;
		if (level != null) {
			level.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.6f, 1.6f);
		}
		sync();
	}

	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			// This sends getUpdatePacket, whose tag is the saved fields, so clients also receive
			// the selection and progress.
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	public void openMenu(ServerPlayer player) {
		player.openMenu(new SimpleMenuProvider((id, inventory, p) ->
				new FoodPrinterMenu(id, inventory, worldPosition, items, data), Component.translatable(getBlockState().getBlock().getDescriptionId())),
				buf -> buf.writeBlockPos(worldPosition));
	}

	@Override
	public void onBroken(Level level) {
		for (int slot = 0; slot < SLOTS; slot++) {
			// Cartridges drop with their paste component, so their contents survive the break.
			Block.popResource(level, worldPosition, items.getStackInSlot(slot));
		}
	}

	public boolean stillValid(Player player) {
		// 64 is the squared distance, which means 8 blocks.
		return level != null && level.getBlockEntity(worldPosition) == this
				&& player.distanceToSqr(worldPosition.getCenter()) < 64;
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		super.saveAdditional(tag, provider);
		tag.put("items", NbtCompat.serialize(items, provider));
		tag.putInt("energy", energy.getEnergyStored());
		tag.putInt("selected", selected);
		tag.putInt("printing", printing);
		tag.putInt("progress", progress);
		tag.putBoolean("enabled", enabled);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		super.loadAdditional(tag, provider);
		if (tag.contains("items")) {
			// Loading into a separate handler exposes the saved slot count, which decides whether
			// migration is needed.
			var fresh = new ItemStackHandler();
			NbtCompat.deserialize(fresh, provider, tag.getCompoundOrEmpty("items"));
			// The flag keeps the per-slot change callback from syncing during load.
			loading = true;
			if (fresh.getSlots() == SLOTS) {
				for (int slot = 0; slot < SLOTS; slot++) {
					items.setStackInSlot(slot, fresh.getStackInSlot(slot));
				}
			} else {
				migrate(fresh);
			}
			loading = false;
		}
		energy.setEnergy(tag.getIntOr("energy", 0));
		// Without the key the selection falls back to AUTO. The default 0 is used only when the
		// key is present.
		selected = tag.contains("selected") ? tag.getIntOr("selected", 0) : AUTO;
		printing = tag.contains("printing") ? tag.getIntOr("printing", 0) : AUTO;
		// Saves without the key load as switched on.
		enabled = !tag.contains("enabled") || tag.getBooleanOr("enabled", false);
		// An index that no longer names a food falls back to AUTO.
		if (PrintedFood.byIndex(selected) == null) {
			selected = AUTO;
		}
		if (PrintedFood.byIndex(printing) == null) {
			printing = AUTO;
		}
		progress = Math.max(0, tag.getIntOr("progress", 0));
	}

	/** Converts older 5- and 13-slot layouts: their input slots (1 or 9) come first, followed by the
	 * three cartridges and the output. Pasteable inputs move into their ingredient slots. */
	private void migrate(ItemStackHandler old) {
		// The old layouts had 1 input slot (5 slots in all) or 9 input slots (13 in all). Any
		// other size copies no items.
		int paste = old.getSlots() == 5 ? 1 : old.getSlots() == 13 ? 9 : -1;
		if (paste < 0) {
			return;
		}
		for (int kind = 0; kind < CARTRIDGE; kind++) {
			items.setStackInSlot(CARTRIDGE + kind, old.getStackInSlot(paste + kind));
		}
		items.setStackInSlot(OUTPUT, old.getStackInSlot(paste + CARTRIDGE));
		for (int slot = 0; slot < paste; slot++) {
			ItemStack stack = old.getStackInSlot(slot);
			int kind = FoodPaste.kindOf(stack);
			if (kind >= 0) {
				// Inputs of the same kind merge into one ingredient slot, within its limit and
				// validity check. What does not fit is dropped on the next server tick.
				ItemStack rest = items.insertItem(INGREDIENT + kind, stack, false);
				if (!rest.isEmpty()) {
					overflow.add(rest);
				}
			}
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
		return saveCustomOnly(provider);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	/** Transfer-API view of the items: inserts anywhere but the output, extracts only from the output. */
	public ResourceHandler<ItemResource> transferItems() {
		// Each call builds a new view over the same handler.
		return new ItemTransferView(items,
				(slot, item) -> slot != OUTPUT,
				(slot, item) -> slot == OUTPUT);
	}
}
