/*
 * Controls one of three cosmic chamber multiblocks, picking its behaviour from the block's
 * registry path: a reservoir that holds and pushes out fluid, an accumulator that stores, outputs
 * and item-charges energy, or a spindle that spends energy to run machine recipes. Each server
 * tick first rolls over the per-tick transfer budgets, then checks formation through
 * CosmicLayouts, plays the formation effect, links the two side ports, and runs the kind's own
 * work. The energy, fluid and item views all read and write the shared stored energy, tank and
 * item slots, and most of them refuse to act unless ready() confirms the structure is formed.
 * Energy changes are recorded in a SnapshotJournal so an aborted transaction rolls them back. Port
 * modes choose which of these views each side port exposes, and all state is saved to NBT and
 * synced to clients.
 */
package io.github.zensavan.singulo.cosmic;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TankFluidAccess;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.data.ConfiguredFluidTank;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.EnergyTransfers;
import io.github.zensavan.singulo.energy.ItemCharging;
import io.github.zensavan.singulo.energy.LongEnergyHandler;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.MachineReport;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.multiblock.FormationEffect;
import io.github.zensavan.singulo.multiblock.MultiblockPortBlockEntity;
import io.github.zensavan.singulo.multiblock.PortAccess;
import io.github.zensavan.singulo.multiblock.PortBlockEntity;
import io.github.zensavan.singulo.multiblock.ShapeSpec;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.RecipeNumbers;
import io.github.zensavan.singulo.recipe.RecipeTweaks;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloFluids;
import io.github.zensavan.singulo.registry.SinguloRecipes;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class CosmicChamberBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener, MenuProvider,
    MachineReport.Source,
    PortAccess, MultiblockPortBlockEntity.Outputs {
  /**
   * Kind codes returned by kind(), sent to the menu and used in every kind switch below.
   */
  public static final int RESERVOIR = 0;
  public static final int ACCUMULATOR = 1;
  public static final int SPINDLE = 2;
  /**
   * Energy limits are applied separately to input and output within one game tick, through tickIn
   * and tickOut. An empty accumulator taking the full rate fills in 8e12 / 2e9 = 4000 ticks. The
   * spindle's core activation costs half of its capacity.
   */
  public static final int FLUID_CAPACITY = 16_000_000;
  public static final long PASTA_CAPACITY = 8_000_000_000_000L;
  public static final long PASTA_RATE = 2_000_000_000L;
  public static final long SPINDLE_CAPACITY = 20_000_000_000L;
  public static final long SPINDLE_RATE = 200_000_000L;
  public static final long CORE_COST = 10_000_000_000L;
  /**
   * Port 0 starts as input and port 1 as output; cyclePort steps each through 0, 1, 2 and back to
   * 0.
   */
  public static final int PORT_INPUT = 0, PORT_OUTPUT = 1, PORT_BOTH = 2;
  private final int[] portModes = {PORT_INPUT, PORT_OUTPUT};

  /**
   * Stored energy in raw units, clamped to capacity() on load.
   */
  private long stored;
  /**
   * Reserved energy that lowers the room insertLong will accept; it is saved and restored with the
   * energy journal.
   */
  private long pendingOutput;
  /**
   * Starts below any game time, so the first budgets() call always resets the counters.
   */
  private long budgetTick = Long.MIN_VALUE;
  /**
   * Energy moved in and out during the current game tick; budgets() turns them into lastIn and
   * lastOut, counted in millions.
   */
  private long tickIn;
  private long tickOut;
  private int lastIn, lastOut;
  private int progress;
  private int duration;
  private int cost;
  /**
   * 0 means formed, 1 not formed, 2 chunks not loaded, as set by ready(); a new chamber starts as
   * not formed.
   */
  private int status = 1;
  /**
   * The spindle must consume a singularity seed to set this before it will run any recipe.
   */
  private boolean core;
  private boolean retired;
  /**
   * Result of a started recipe, held here until progress reaches duration and the output slot has
   * room.
   */
  private ItemStack reserved = ItemStack.EMPTY;
  /**
   * Four slots: 0 and 1 are recipe inputs (slot 0 on the accumulator is the charging slot), 2
   * holds the seed and 3 is output. insertItem refuses slot 3, so output only arrives through
   * setStackInSlot in process().
   */
  private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(4) {
    @Override
    protected void onContentsChanged(int slot) {
      setChanged();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      // The reservoir falls through both conditions, so it accepts no item in any slot.
      return kind() == SPINDLE ? CosmicChamberBlockEntity.acceptsSpindleItem(slot, stack)
          : kind() == ACCUMULATOR && slot == 0 && ItemCharging.chargeable(stack);
    }

    @Override
    public int getSlotLimit(int slot) {
      return slot == 2 || (kind() == ACCUMULATOR && slot == 0) ? 1 : 64;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      return slot == 3 ? stack : super.insertItem(slot, stack, simulate);
    }
  };
  /**
   * Capacity is read from tankCapacity() on every call, so it follows the kind. Any fluid passes
   * here, and the Fluids views do the per-kind filtering for outside callers.
   */
  private final TransactionalFluidTank tank = new ConfiguredFluidTank(this::tankCapacity, stack -> true) {
    @Override
    protected void onContentsChanged() {
      setChanged();
    }
  };
  /**
   * Every view shares the same stored energy and tank; the flags only limit the direction each one
   * allows.
   */
  private final Energy input = new Energy(true, false), output = new Energy(false, true), both = new Energy(true, true);
  private final Fluids fluidInput = new Fluids(true, false), fluidOutput = new Fluids(false, true), fluidBoth = new Fluids(true, true);
  /**
   * Automation view of the slots: inserts are refused and returned whole while the structure is
   * unformed, and extraction is allowed only from output slot 3.
   */
  private final IItemHandler automation = new IItemHandler() {
    public int getSlots() {
      return 4;
    }

    public ItemStack getStackInSlot(int slot) {
      return items.getStackInSlot(slot);
    }

    public int getSlotLimit(int slot) {
      return slot == 2 ? 1 : 64;
    }

    public boolean isItemValid(int slot, ItemStack stack) {
      return items.isItemValid(slot, stack);
    }

    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      return ready() ? items.insertItem(slot, stack, simulate) : stack;
    }

    public ItemStack extractItem(int slot, int amount, boolean simulate) {
      return slot == 3 && ready() ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
    }
  };
  private final IItemHandler itemInput = new ItemsOneWay(true), itemOutput = new ItemsOneWay(false);

  public CosmicChamberBlockEntity(BlockPos pos, BlockState state) {
    super(SinguloBlockEntities.COSMIC_CHAMBER.get(), pos, state);
  }

  /**
   * Slot 0 takes the feedstock tag or a collapsar billet, slot 1 exotic matter and slot 2 a
   * singularity seed; every other slot is refused.
   */
  public static boolean acceptsSpindleItem(int slot, ItemStack stack) {
    if (slot == 0) return stack.is(SPINDLE_FEEDSTOCK)
        || stack.is(BuiltInRegistries.ITEM.getValue(Singulo.id("collapsar_billet")));
    return (slot == 1 || slot == 2) && stack.is(BuiltInRegistries.ITEM.getValue(Singulo.id(slot == 1
        ? "exotic_matter" : "singularity_seed")));
  }

  /**
   * Resolved from the block's registry path on every call; any path other than the reservoir's or
   * the accumulator's counts as a spindle.
   */
  public int kind() {
    String p = BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).getPath();
    return p.equals("suspension_reservoir") ? RESERVOIR : p.equals("pasta_accumulator") ? ACCUMULATOR : SPINDLE;
  }

  public Direction back() {
    return getBlockState().getValue(AbstractMachineBlock.FACING).getOpposite();
  }

  public long stored() {
    return stored;
  }

  public long capacity() {
    return kind() == ACCUMULATOR ? PASTA_CAPACITY : SPINDLE_CAPACITY;
  }

  public long rate() {
    return kind() == ACCUMULATOR ? PASTA_RATE : SPINDLE_RATE;
  }

  public TransactionalFluidTank tank() {
    return tank;
  }

  public ItemStackHandler items() {
    return items;
  }

  public boolean menuActive() {
    return !retired && !isRemoved();
  }

  /**
   * Can be called more than once, since only the first call acts. On the server it unlinks both
   * ports, then closes the menu of every player viewing this chamber. The iteration runs over a
   * copy of the player list.
   */
  public void retireForRemoval() {
    if (retired) return;
    retired = true;
    if (level != null && !level.isClientSide()) linkPorts(false);
    if (!(level instanceof ServerLevel server)) return;
    for (var player : List.copyOf(server.players()))
      if (player.containerMenu instanceof CosmicMenu menu && menu.ownedBy(this)) player.closeContainer();
  }

  public int status() {
    return status;
  }

  /**
   * Active means a non-empty tank, at least one million stored energy, or a live core, depending
   * on kind. Status 0 maps to RUN or IDLE, 2 to IDLE and anything else to BROKEN. The input figure
   * is lastIn scaled back up by one million and capped at Integer.MAX_VALUE; the accumulator
   * reports 0.
   */
  public MachineReport report() {
    boolean active = switch (kind()) {
      case RESERVOIR -> tank.getFluidAmount() > 0;
      case ACCUMULATOR -> stored >= 1_000_000L;
      default -> core;
    };
    return new MachineReport(
        switch (status) {
          case 0 -> active ? MachineReport.State.RUN : MachineReport.State.IDLE;
          case 2 -> MachineReport.State.IDLE;
          default -> MachineReport.State.BROKEN;
        },
        Component.translatable("gui.singulo.cosmic.state." + status), List.of(),
        progress, duration, stored, capacity(), kind() == ACCUMULATOR ? 0
            : (int) Math.min(Integer.MAX_VALUE, lastIn * 1_000_000L),
        0, ItemStack.EMPTY, 0, List.of(), 0);
  }

  public boolean core() {
    return core;
  }

  public int progress() {
    return progress;
  }

  public int duration() {
    return duration;
  }

  /**
   * Returns -1 when no recipe is running and never less than 1 while one is; with duration 100 and
   * progress 100 it still reports 1 until process() delivers the output.
   */
  public int remainingTicks() {
    return duration > 0 ? Math.max(1, duration - progress) : -1;
  }

  public int lastIn() {
    return lastIn;
  }

  public int lastOut() {
    return lastOut;
  }

  public ItemStack reserved() {
    return reserved;
  }

  /**
   * The reservoir's base is 16,000,000 and the other kinds' is 16000, both passed through
   * PackBalance.dedicatedTank.
   */
  public int tankCapacity() {
    return PackBalance.dedicatedTank(kind() == RESERVOIR ? FLUID_CAPACITY : 16000);
  }

  /**
   * A null side gets the two-way view. The accumulator's front face, the side opposite back(),
   * gets the output-only view, and every other side gets input-only. The reservoir's input view
   * still accepts nothing, because insertLong refuses that kind.
   */
  public LongEnergyHandler energyFor(Direction side) {
    return side == null ? both : kind() == ACCUMULATOR && side == back().getOpposite() ? output : input;
  }

  public TankFluidAccess fluidFor(Direction side) {
    return side == null ? fluidBoth : kind() == RESERVOIR && side == back().getOpposite() ? fluidOutput : fluidInput;
  }

  public IItemHandler automation() {
    return automation;
  }

  /**
   * Checks only the bottom layer's positions for loaded chunks. Any unloaded position sets status
   * 2 and skips the shape match; otherwise the match sets status 0 or 1. Transfer views call this
   * too, so status is also refreshed from outside the tick.
   */
  public boolean ready() {
    if (level == null || level.isClientSide() || isRemoved()) return false;
    var spec = CosmicLayouts.of(kind());
    for (int x = 0; x < spec.width(); x++) for (int z = 0; z < spec.depth(); z++)
      if (!level.isLoaded(spec.pos(worldPosition, back(), x, 0, z))) {
        status = 2;
        return false;
      }
    boolean formed = spec.matches(level, worldPosition, back(), getBlockState().getBlock(),
        new ArrayList<>());
    status = formed ? 0 : 1;
    return formed;
  }

  /**
   * Cleared when a full save with items is loaded, so a chamber that comes back formed does not
   * replay the formation effect on its first tick.
   */
  private boolean checked = true;

  private void formationEffect(ServerLevel level, boolean formed) {
    // Leaves wasFormed and checked unchanged, so the first real check after the chunks load still
    // decides.
    if (status == 2) return; // unchecked; ready() decides once the chunks load
    // Plays only on the transition to formed. Right after a load, checked is false, so that tick
    // only records the state.
    if (formed && !wasFormed && checked) {
      var spec = CosmicLayouts.of(kind());
      var cells = new ArrayList<BlockPos>();
      for (int x = 0; x < spec.width(); x++) for (int y = 0; y < spec.height(); y++) for (int z = 0;
           z < spec.depth(); z++) {
        var kind = spec.slot(x, y, z).kind();
        if (kind == ShapeSpec.Kind.PART || kind
            == ShapeSpec.Kind.PANEL) cells.add(spec.pos(worldPosition,
            back(), x, y, z));
      }
      // Sorted nearest first, so the effect spreads outward from the controller.
      cells.sort(Comparator.comparingDouble(pos -> pos.distSqr(worldPosition)));
      FormationEffect.play(level, worldPosition, cells);
    }
    wasFormed = formed;
    checked = true;
  }

  private boolean wasFormed;

  /**
   * Runs at most once per game tick and is called lazily from every transfer, so the first
   * transfer in a new tick rolls the counters over. For example, 3,500,000 units moved in during
   * the last tick becomes lastIn 3.
   */
  private void budgets() {
    long now = level == null ? 0 : level.getGameTime();
    if (now != budgetTick) {
      budgetTick = now;
      lastIn = (int) (tickIn / 1_000_000L);
      lastOut = (int) (tickOut / 1_000_000L);
      tickIn = 0;
      tickOut = 0;
    }
  }

  /**
   * budgets() runs before anything moves energy, so this tick's limits start from zero. linkPorts
   * runs every tick with the current formed state, so ports are unlinked as soon as the structure
   * breaks.
   */
  public static void serverTick(Level level, BlockPos pos, BlockState state, CosmicChamberBlockEntity be) {
    be.budgets();
    boolean ready = be.ready();
    be.formationEffect((ServerLevel) level, ready);
    be.linkPorts(ready);
    if (ready) {
      if (be.kind() == ACCUMULATOR) {be.pushPower();
        be.chargeItems();} else if (be.kind() == RESERVOIR && !be.tank.isEmpty()) {
        Direction dir = be.back().getOpposite();
        BlockPos neighbor = pos.relative(dir);
        if (level.isLoaded(neighbor)) MultiblockPortBlockEntity.pushFluids(level, neighbor,
            dir.getOpposite(), be.tank);
      } else if (be.kind() == SPINDLE) be.process((ServerLevel) level);
    }
    // The lit state needs a formed structure plus a non-empty tank, stored energy or a live core,
    // depending on kind.
    boolean lit = be.status == 0 && switch (be.kind()) {
      case RESERVOIR -> !be.tank.isEmpty();
      case ACCUMULATOR -> be.stored > 0;
      default -> be.core;
    };
    if (state.getValue(AbstractMachineBlock.LIT) != lit) level.setBlock(pos, state.setValue(
        AbstractMachineBlock.LIT, lit), Block.UPDATE_CLIENTS);
    // Every 20 ticks the chamber marks itself dirty and resends its update tag, so clients see
    // progress, energy and tank changes.
    if (level.getGameTime() % 20 == 0) {
      be.setChanged();
      level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
    }
  }

  /**
   * Pushes to the block in front; skipped when empty, when that chunk is unloaded, or when the
   * neighbour has no energy capability on the facing side.
   */
  private void pushPower() {
    Direction dir = back().getOpposite();
    BlockPos neighbor = worldPosition.relative(dir);
    if (stored <= 0 || !level.isLoaded(neighbor)) return;
    var target = level.getCapability(Capabilities.Energy.BLOCK, neighbor, dir.getOpposite());
    if (target == null) return;
    sendPower(target);
  }

  /**
   * Offers at most the stored energy and the rest of this tick's output budget. The transfer goes
   * through the output view, so extractLong applies the same limits and records the change in the
   * journal.
   */
  private void sendPower(EnergyHandler target) {
    budgets();
    long amount = Math.min(stored, Math.max(0, rate() - tickOut));
    EnergyTransfers.moveLong(output, target, amount);
  }

  /**
   * Three stages: activate the core, advance a running recipe, or look for a new one every 10
   * ticks.
   */
  private void process(ServerLevel level) {
    // Activation needs 10e9 stored energy and a seed in slot 2; until both are present the spindle
    // does nothing.
    if (!core) {
      if (stored < CORE_COST || !items.getStackInSlot(2).is(BuiltInRegistries.ITEM.getValue(Singulo.id(
          "singularity_seed")))) return;
      stored -= CORE_COST;
      items.extractItem(2, 1, false);
      core = true;
      setChanged();
      this.level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
      SinguloSounds.playAt(this.level, worldPosition,
          "wormhole_generator_open", 0.7F, 1.5F);
    }
    // Each tick spends cost and adds one progress step only if enough energy is stored, otherwise
    // progress stalls. A finished result waits until fits() allows it into slot 3. The early
    // return keeps a new recipe from starting while one is reserved.
    if (!reserved.isEmpty()) {
      if (progress < duration && stored >= cost) {
        stored -= cost;
        progress++;
        setChanged();
      }
      if (progress >= duration && fits(reserved)) {
        ItemStack stack = items.getStackInSlot(3);
        if (stack.isEmpty()) items.setStackInSlot(3, reserved.copy());
        else {
          stack.grow(reserved.getCount());
          items.setStackInSlot(3, stack);
        }
        reserved = ItemStack.EMPTY;
        progress = 0;
        duration = 0;
        setChanged();
      }
      return;
    }
    if (level.getGameTime() % 10 != 0) return;
    for (var holder : RecipeTweaks.adjustAll(level.recipeAccess().recipeMap().byType(
        SinguloRecipes.MACHINE.get()))) {
      MachineRecipe recipe = holder.value();
      // Accepts only tidal_spindle recipes with plain item inputs, positive fluid amounts,
      // non-negative energy and a single item result; everything else is skipped.
      if (!recipe.station().equals("tidal_spindle") || recipe.mass().isPresent() || recipe.restore()
          .isPresent() || !recipe.byproduct().isEmpty() || !recipe.fluidResults().isEmpty()
          || recipe.energy() < 0 || recipe.ingredients().stream().anyMatch(input -> input.count() <= 0
          || input.uses() > 0 || input.tier() > 0) || recipe.fluidIngredients().stream().anyMatch(
          input -> input.amount() <= 0)) continue;
      // Greedy matching across slots 0 and 1. The available array stops two ingredients from
      // claiming the same items. For example, an ingredient needing 3 with 2 matching items in
      // slot 0 and 5 in slot 1 takes 2 from slot 0 and 1 from slot 1.
      int[] available = {items.getStackInSlot(0).getCount(), items.getStackInSlot(1).getCount()};
      int[] taken = new int[2];
      boolean matched = true;
      for (var input : recipe.ingredients()) {
        int need = input.count();
        for (int slot = 0; slot < 2 && need > 0; slot++) if (input.ingredient().test(items.getStackInSlot(slot))) {
          int move = Math.min(available[slot], need);
          available[slot] -= move;
          taken[slot] += move;
          need -= move;
        }
        if (need > 0) matched = false;
      }
      // The tank holds one fluid, so every fluid ingredient must match it, and their amounts are
      // summed into one drain.
      long fluid = 0;
      for (var input : recipe.fluidIngredients()) {
        if (!input.matches(tank.getFluid())) matched = false;
        fluid += input.amount();
      }
      // Starting only needs stored energy for one tick's cost; later ticks wait for energy as it
      // arrives.
      if (!matched || fluid > tank.getFluidAmount() || fluid < 0 || stored < RecipeNumbers.energy(recipe
          .energy()) || !fits(recipe.result())) continue;
      // Inputs are consumed when the recipe starts. The result is copied into reserved and
      // duration is at least 1 tick.
      for (int slot = 0; slot < 2; slot++) items.extractItem(slot, taken[slot], false);
      tank.drain((int) fluid, IFluidHandler.FluidAction.EXECUTE);
      reserved = recipe.result().copy();
      progress = 0;
      duration = Math.max(1, recipe.time());
      cost = RecipeNumbers.energy(recipe.energy());
      setChanged();
      return;
    }
  }

  /**
   * True only when the stack is non-empty, within its own stack size, and slot 3 is empty or holds
   * the same item and components with room for the whole count.
   */
  private boolean fits(ItemStack stack) {
    ItemStack output = items.getStackInSlot(3);
    return !stack.isEmpty() && stack.getCount() <= stack.getMaxStackSize() && (output.isEmpty()
        || ItemStack.isSameItemSameComponents(output, stack) && output.getCount() + stack.getCount() <= output.getMaxStackSize());
  }

  public static final TagKey<Item> SPINDLE_FEEDSTOCK = TagKey.create(Registries.ITEM, Singulo.id(
      "tidal_spindle_feedstock"));

  /**
   * Snapshots every energy and budget field, so aborting a transaction also restores the per-tick
   * counters. setChanged fires only on the outermost commit, and only if stored changed.
   */
  private final SnapshotJournal<long[]> energyJournal = new SnapshotJournal<>() {
    protected long[] createSnapshot() {
      return new long[]{stored, budgetTick, tickIn, tickOut, lastIn, lastOut, pendingOutput};
    }

    protected void revertToSnapshot(long[] snapshot) {
      stored = snapshot[0];
      budgetTick = snapshot[1];
      tickIn = snapshot[2];
      tickOut = snapshot[3];
      lastIn = (int) snapshot[4];
      lastOut = (int) snapshot[5];
      pendingOutput = snapshot[6];
    }

    protected void onRootCommit(long[] original) {
      if (stored != original[0]) setChanged();
    }
  };

  private final class Energy implements LongEnergyHandler {
    private final boolean receive, extract;

    Energy(boolean r, boolean e) {
      receive = r;
      extract = e;
    }

    public long insertLong(long amount, TransactionContext transaction) {
      if (amount < 0) throw new IllegalArgumentException("Negative energy insertion");
      // The snapshot is taken before budgets() and the mutation, so a rollback also undoes a
      // counter rollover. Accepted is the smallest of the request, the free room less
      // pendingOutput, and the rest of the input budget. For example, a spindle with 19.9e9 stored
      // accepts 1e8 of a 5e8 offer.
      if (!receive || amount == 0 || kind() == RESERVOIR || !ready()) return 0;
      energyJournal.updateSnapshots(transaction);
      budgets();
      long accepted = Math.min(amount, Math.min(Math.max(0, capacity() - stored - pendingOutput), Math.max(
          0, rate() - tickIn)));
      stored += accepted;
      tickIn += accepted;
      return accepted;
    }

    public long extractLong(long amount, TransactionContext transaction) {
      if (amount < 0) throw new IllegalArgumentException("Negative energy extraction");
      // Only the accumulator releases energy, limited by what is stored and by the rest of this
      // tick's output budget.
      if (!extract || kind() != ACCUMULATOR || amount == 0 || !ready()) return 0;
      energyJournal.updateSnapshots(transaction);
      budgets();
      long accepted = Math.min(amount, Math.min(stored, Math.max(0, rate() - tickOut)));
      stored -= accepted;
      tickOut += accepted;
      return accepted;
    }

    public long getAmountAsLong() {
      return stored;
    }

    public long getCapacityAsLong() {
      return capacity();
    }

    public boolean canReceive() {
      return receive && kind() != RESERVOIR;
    }

    public boolean canExtract() {
      return extract && kind() == ACCUMULATOR;
    }
  }

  private final class Fluids implements TankFluidAccess {
    private final boolean fill, drain;

    Fluids(boolean f, boolean d) {
      fill = f;
      drain = d;
    }

    /**
     * The accumulator exposes no tank at all.
     */
    public int getTanks() {
      return kind() == ACCUMULATOR ? 0 : 1;
    }

    public FluidStack getFluidInTank(int tank) {
      return tank == 0 ? CosmicChamberBlockEntity.this.tank.getFluid().copy() : FluidStack.EMPTY;
    }

    public int getTankCapacity(int tank) {
      return tank == 0 ? tankCapacity() : 0;
    }

    /**
     * The reservoir accepts any fluid, while the spindle takes only liquid helium.
     */
    public boolean isFluidValid(int tank, FluidStack stack) {
      return tank == 0 && kind() != ACCUMULATOR && (kind() == RESERVOIR
          || stack.getFluid() == SinguloFluids.get("liquid_helium"));
    }

    public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
      if (!fill || !isFluidValid(0, resource) || !ready()) return 0;
      // The fill is trimmed to the free space under tankCapacity() before it reaches the tank.
      int room = Math.max(0, tankCapacity() - tank.getFluidAmount());
      return tank.fill(resource.copyWithAmount(Math.min(resource.getAmount(), room)), action);
    }

    public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
      // Only a formed reservoir can be drained.
      return drain && kind() == RESERVOIR && ready() ? tank.drain(resource, action) : FluidStack.EMPTY;
    }

    public FluidStack drain(int amount, IFluidHandler.FluidAction action) {
      return drain && kind() == RESERVOIR && ready() ? tank.drain(amount, action) : FluidStack.EMPTY;
    }

    /**
     * The single tank is returned for every index.
     */
    public TransactionalFluidTank tankAt(int tank) {
      return CosmicChamberBlockEntity.this.tank;
    }

    public boolean allowsInsert(int tank) {
      return fill && ready();
    }

    public boolean allowsExtract(int tank) {
      return drain && kind() == RESERVOIR && ready();
    }
  }

  /**
   * Port 0 sits counter-clockwise of back(), port 1 clockwise, both next to the controller.
   */
  public BlockPos portPos(int port) {
    return worldPosition.relative(port == 0 ? back().getCounterClockWise() : back().getClockWise());
  }

  public int portMode(int port) {
    return portModes[port];
  }

  /**
   * Notifies the port's neighbours so that connected blocks query the changed capabilities again.
   */
  public void cyclePort(int port) {
    portModes[port] = (portModes[port] + 1) % 3;
    setChanged();
    if (level != null && !level.isClientSide()) {
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
      level.updateNeighborsAt(portPos(port), level.getBlockState(portPos(port)).getBlock());
    }
  }

  private int modeOf(BlockPos port) {
    // Any position that is not port 0 uses port 1's mode.
    return port.equals(portPos(0)) ? portModes[0] : portModes[1];
  }

  /**
   * Linking claims the port on every tick. Unlinking only clears a port that still names this
   * controller.
   */
  private void linkPorts(boolean on) {
    for (int i = 0; i < 2; i++) {
      BlockPos p = portPos(i);
      // A port another controller has linked since is left to it.
      if (level.isLoaded(p) && level.getBlockEntity(p) instanceof PortBlockEntity port
          && (on || worldPosition.equals(port.controllerPos()))) port.link(on ? worldPosition : null);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T portCapability(BlockPos port, BlockCapability<T, Direction> capability) {
    int mode = modeOf(port);
    if (capability == Capabilities.Energy.BLOCK) return kind() == RESERVOIR ? null : (T) (mode == 0
        ? input : mode == 1 ? output : both);
    if (capability == Capabilities.Fluid.BLOCK) return kind() == ACCUMULATOR ? null : (T) (mode == 0 ? fluidInput
        : mode == 1 ? fluidOutput : fluidBoth);
    if (capability == Capabilities.Item.BLOCK) return kind() != SPINDLE ? null : (T) transferItems(mode != 1,
        mode != 0);
    return null;
  }

  @Override
  public IItemHandler ejectItems(BlockPos port) {
    // Output ejection happens only from a spindle port in output or two-way mode.
    return kind() == SPINDLE && modeOf(port) != 0 ? itemOutput : null;
  }

  @Override
  public IFluidHandler ejectFluids(BlockPos port) {
    return kind() == RESERVOIR && modeOf(port) != 0 ? fluidOutput : null;
  }

  /**
   * Runs after pushPower in the same tick and shares the same output budget and stored energy, so
   * charging only gets what the push left over.
   */
  private void chargeItems() {
    long moved = ItemCharging.tick(items, 0, 3, Math.min(stored, Math.max(0, rate() - tickOut)));
    if (moved > 0) {
      stored -= moved;
      tickOut += moved;
      setChanged();
    }
  }

  @Override
  public void openMenu(ServerPlayer player) {
    // The client menu is built from the position and kind written here.
    player.openMenu(this, buf -> {
      buf.writeBlockPos(worldPosition);
      buf.writeVarInt(kind());
    });
  }

  @Override
  public Component getDisplayName() {
    return Component.translatable(getBlockState().getBlock().getDescriptionId());
  }

  @Override
  public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
    // Energy values are sent in millions to fit in an int. The fluid id is offset by one, so 0
    // means an empty tank.
    return new CosmicMenu(id, inventory, worldPosition, items, kind(), SyncedInts.server(CosmicMenu.COUNT, index -> switch (index) {
      case 0 -> kind();
      case 1 -> status;
      case 2 -> (int) (stored / 1_000_000L);
      case 3 -> (int) (capacity() / 1_000_000L);
      case 4 -> lastIn;
      case 5 -> lastOut;
      case 6 -> tank.getFluidAmount();
      case 7 -> tankCapacity();
      case 8 -> progress;
      case 9 -> duration;
      case 10 -> core ? 1 : 0;
      case 11 -> tank.isEmpty() ? 0 : BuiltInRegistries.FLUID.getId(tank.getFluid().getFluid()) + 1;
      case 12 -> portModes[0];
      case 13 -> portModes[1];
      default -> 0;
    }), this);
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.put("items", NbtCompat.serialize(items, registries));
    write(tag, registries);
  }

  private void write(CompoundTag tag, HolderLookup.Provider registries) {
    tag.putLong("stored", stored);
    tag.put("tank", NbtCompat.writeTank(tank, registries, new CompoundTag()));
    tag.putInt("progress", progress);
    tag.putInt("duration", duration);
    tag.putInt("cost", cost);
    tag.putBoolean("core", core);
    tag.putInt("status", status);
    tag.putInt("in", lastIn);
    tag.putInt("out", lastOut);
    tag.putIntArray("ports", portModes);
    if (!reserved.isEmpty()) tag.put("reserved", NbtCompat.save(reserved, registries));
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // Only a full save contains items, so update tags never clear checked.
    if (tag.contains("items")) checked = false;
    if (tag.contains("items")) NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
    // Values are clamped on load: stored to 0 through capacity(), progress to 0 through duration,
    // and the others to at least 0.
    stored = Math.max(0, Math.min(capacity(), tag.getLongOr("stored", 0)));
    NbtCompat.readTank(tank, registries, tag.getCompoundOrEmpty("tank"));
    duration = Math.max(0, tag.getIntOr("duration", 0));
    progress = Math.max(0, Math.min(duration, tag.getIntOr("progress", 0)));
    cost = Math.max(0, tag.getIntOr("cost", 0));
    core = tag.getBooleanOr("core", false);
    status = tag.getIntOr("status", 0);
    lastIn = tag.getIntOr("in", 0);
    lastOut = tag.getIntOr("out", 0);
    int[] loadedPorts = tag.getIntArray("ports").orElseGet(() -> new int[0]);
    // Port modes are taken only from an array of exactly two entries, and floorMod keeps each in
    // the range 0 to 2.
    if (loadedPorts.length == 2) for (int i = 0; i < 2; i++) portModes[i] = Math.floorMod(loadedPorts[i], 3);
    reserved = tag.contains("reserved") ? NbtCompat.parseOptional(registries, tag.getCompoundOrEmpty(
        "reserved")) : ItemStack.EMPTY;
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    CompoundTag tag = new CompoundTag();
    write(tag, registries);
    return tag;
  }

  @Override
  public Packet<ClientGamePacketListener> getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }

  public ResourceHandler<ItemResource> transferItems() {
    return transferItems(true, true);
  }

  /**
   * Insertion works on slots 0 to 2 and extraction only on slot 3, and both need a formed
   * structure.
   */
  private ResourceHandler<ItemResource> transferItems(boolean in, boolean out) {
    return new ItemTransferView(items, (slot, resource) -> in && ready() && slot != 3, (slot, resource) -> out && ready()
        && slot == 3);
  }

  /**
   * One-direction wrapper over automation, used by ejectItems: the output form refuses every
   * insert, and the input form refuses every extraction.
   */
  private final class ItemsOneWay implements IItemHandler {
    private final boolean in;

    ItemsOneWay(boolean i) {
      in = i;
    }

    public int getSlots() {
      return automation.getSlots();
    }

    public ItemStack getStackInSlot(int slot) {
      return automation.getStackInSlot(slot);
    }

    public int getSlotLimit(int slot) {
      return automation.getSlotLimit(slot);
    }

    public boolean isItemValid(int slot, ItemStack stack) {
      return in && automation.isItemValid(slot, stack);
    }

    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      return in ? automation.insertItem(slot, stack, simulate) : stack;
    }

    public ItemStack extractItem(int slot, int amount, boolean simulate) {
      return in ? ItemStack.EMPTY : automation.extractItem(slot, amount, simulate);
    }
  }
}
