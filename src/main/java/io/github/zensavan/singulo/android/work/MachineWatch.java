/*
 * Judges, from what an android can observe through a machine's inventories, liquid stores and
 * block state, whether a work step is ready to collect. It also answers related questions: which
 * faces take input and give output, how much input is held, how long work remains, and whether
 * fuel or tools are missing. watch is the central entry. It folds held output, held input and the
 * remaining-tick estimate into a signature kept on the step state, and readiness rests on output
 * thresholds, a full output slot, fuel, or how long that signature has stayed unchanged. Ports
 * resolve to their controller for progress and tool queries, and assembly tables take their own
 * branch in most face and input checks.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.api.machine.MachineReports;
import io.github.zensavan.singulo.compat.ItemResourceView;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.CosmicMuonCollectorBlockEntity;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.SideConfig;
import io.github.zensavan.singulo.multiblock.PortBlockEntity;
import io.github.zensavan.singulo.wormhole.UnstableMouthItem;
import io.github.zensavan.singulo.wormhole.WormholeStabilizerBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jspecify.annotations.Nullable;

/** Infers machine progress and readiness from observable inventories and state. */
public final class MachineWatch {
  /**
   * Resolves a multiblock port to its controller's block entity; any other block entity, or null,
   * is returned as found. A port with no controller, or with its controller in an unloaded chunk,
   * yields null, so callers treat it as having no machine.
   */
  public static @Nullable BlockEntity controller(Level level, BlockPos pos) {
    var block = level.getBlockEntity(pos);
    if (!(block instanceof PortBlockEntity port)) return block;
    var controller = port.controllerPos();
    return controller != null && level.isLoaded(controller) ? level.getBlockEntity(controller) : null;
  }

  /** Watches only durable facts: slot contents, known remaining ticks, and current mod-owned state. */
  static void watch(Level level, WorkOrder.StepState state, long gameTime, boolean fuelApplied) {
    var target = state.location;
    // An unloaded target can't be observed, so it is not reported ready while unloaded.
    if (!level.isLoaded(target)) {
      state.collectReady = false;
      return;
    }
    var recipe = state.recipe;
    // outputFace only returns a face that already offers extractable product. Until something has
    // been made, machine and outputHandler stay null and the output count below is 0.
    var machine = outputFace(level, target, recipe);
    var outputHandler = machine == null ? null : ItemResourceView.findAndroid(level, target, machine);
    // With no usable input or output face there is nothing to watch, so the step is marked ready
    // at once rather than waiting.
    if (!handlesInput(level, target, recipe) || !handlesOutput(level, target, recipe)) {
      state.collectReady = true;
      return;
    }
    var output = machine == null
        ? 0L
        : FluidSamples.liquid(recipe.output())
            ? LiquidStores.machine(level, target, machine).amount(recipe.output())
            : output(outputHandler, recipe.output());
    var input = held(level, target, recipe);
    state.eta = eta(level, target);
    // Folds output, input and eta into one number so that a change in any of them restarts the
    // quiet timer; output 5, input 3 and eta 100 give (5 × 1,000,003 + 3) × 31 + 100 =
    // 155,000,658.
    var signature = (output * 1_000_003L + input) * 31L + state.eta;
    if (signature != state.watchSig) {
      state.watchSig = signature;
      state.watchChanged = gameTime;
    }
    // Ticks since the observed signature last changed.
    var quiet = gameTime - state.watchChanged;
    var fuel = outOfFuel(level, target, recipe);
    // Ready when any of these holds: output reached the parked amount; an output slot is full;
    // fuel ran out after fuel was given; inputs are gone with no remaining time and 200 quiet
    // ticks have passed; or 2400 quiet ticks have passed while fuel is not the blocker.
    state.collectReady = output >= state.parkedOut
        || outputFull(outputHandler, recipe.output())
        || (fuel && fuelApplied)
        || input == 0 && state.eta <= 0 && !recipe.inputs().isEmpty() && quiet >= SETTLE_TICKS
        || quiet >= QUIET_TICKS && (!fuel || fuelApplied);
  }

  /** Known remaining game ticks, or -1 when the machine does not reveal truthful progress. */
  public static int eta(Level level, BlockPos pos) {
    // Resolved through the controller so that a port reports its multiblock's progress. The
    // collector's own count comes first, and a negative report from the source falls through to
    // the furnace estimate.
    var block = controller(level, pos);
    if (block instanceof CosmicMuonCollectorBlockEntity collector) return collector.remainingTicks();
    var source = MachineReports.source(block);
    if (source != null) {
      var remaining = source.remainingTicks();
      if (remaining >= 0) return remaining;
    }
    // Vanilla furnaces: estimate from cooking progress and the queued input count.
    if (block instanceof AbstractFurnaceBlockEntity furnace) {
      var input = furnace.getItem(0);
      // No queued input means no work left.
      if (input.isEmpty()) return 0;
      // Unlit with no fuel waiting, the furnace will not progress, so no truthful estimate exists.
      if (furnace.litTimeRemaining <= 0 && furnace.getItem(1).isEmpty()) return -1;
      var total = Math.max(1, furnace.cookingTotalTime);
      // Time left on the current item plus one full cook for each further item: total 200, timer
      // 50 and three items give 150 + 2 × 200 = 550. Math.max(1, …) keeps a zero cook time from
      // collapsing every estimate.
      return Math.max(0, total - furnace.cookingTimer) + (input.getCount() - 1) * total;
    }
    return -1;
  }

  /** An unlit furnace with input waiting, for a fuelled recipe, whose fuel slot is empty or holds only a leftover container. */
  public static boolean outOfFuel(Level level, BlockPos pos, RecipeData recipe) {
    // Reads the block entity at pos itself, not a port's controller, so only a furnace at the
    // target qualifies; recipes without fuel never report out of fuel.
    if (recipe.fuel().isEmpty()
        || !(level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace)) {
      return false;
    }
    var machine = level.getBlockState(pos);
    // A block without a LIT property counts as unlit.
    var lit = machine.hasProperty(AbstractFurnaceBlock.LIT)
        && machine.getValue(AbstractFurnaceBlock.LIT);
    return !lit && (furnace.getItem(1).isEmpty() || removableFuelContainer(furnace, recipe))
        && !furnace.getItem(0).isEmpty();
  }

  /** Whether the fuel slot holds a container that may be taken out of the furnace. */
  public static boolean removableFuelContainer(AbstractFurnaceBlockEntity furnace, RecipeData recipe) {
    var container = furnace.getItem(1);
    // An empty bucket is removable except while a lit furnace is drying a wet sponge, since
    // vanilla fills that bucket with the sponge's water.
    if (container.is(Items.BUCKET)) {
      return !furnace.getItem(0).is(Items.WET_SPONGE) || !furnace.getBlockState().getOptionalValue(AbstractFurnaceBlock.LIT).orElse(false);
    }
    // A water bucket, or an item matching the recipe fuel's crafting remainder, is what spent fuel
    // leaves in the slot and may be taken out.
    var remainder = recipe.fuel().getItem().getCraftingRemainder(recipe.fuel());
    return container.is(Items.WATER_BUCKET)
        || !container.isEmpty() && remainder != null && ItemStack.isSameItemSameComponents(container, remainder.create());
  }

  /**
   * Returns the first tool that cannot craft even once, or null. On an assembly table, tools come
   * from the matched layout and are checked against what the table has loaded, and no layout gives
   * null. On a machine controller, each recipe tool needs at least one stored input stack that can
   * craft with it.
   */
  public static RecipeData.@Nullable Tool missingTool(Level level, BlockPos pos, RecipeData recipe) {
    var table = AndroidAssembly.table(level, pos);
    if (table != null) {
      var layout = AndroidAssembly.find(level, recipe);
      if (layout != null) for (var tool : layout.tools())
        if (tool.crafts(recipe.grid().get(tool.slot()), layout.loadedTool(table, tool)) == 0) return tool;
      return null;
    }
    if (!recipe.tools().isEmpty() && controller(level, pos) instanceof MachineBlockEntity machine) {
      var held = machine.inputStacks();
      for (var tool : recipe.tools())
        if (held.stream().noneMatch(stored -> tool.crafts(recipe.grid().get(tool.slot()), stored) > 0)) return tool;
    }
    return null;
  }

  /** A tool's useful crafts (with its slot item) bound the batch; board and inventory tools bind equally. */
  public static long toolCraftLimit(Level level, BlockPos pos, RecipeData recipe) {
    // Starts unbounded, so a recipe with no tools yields Long.MAX_VALUE.
    long limit = Long.MAX_VALUE;
    var table = AndroidAssembly.table(level, pos);
    if (table != null) {
      var layout = AndroidAssembly.find(level, recipe);
      if (layout != null) for (var tool : layout.tools())
        limit = Math.min(limit, tool.crafts(recipe.grid().get(tool.slot()), layout.loadedTool(table, tool)));
      // The result is at least 1 even when a tool can craft nothing; missingTool is what reports
      // that case.
      return Math.max(1, limit);
    }
    if (!recipe.tools().isEmpty() && controller(level, pos) instanceof MachineBlockEntity machine) {
      var held = machine.inputStacks();
      for (var tool : recipe.tools())
        limit = Math.min(limit, held.stream().mapToLong(stored -> tool.crafts(recipe.grid().get(tool.slot()), stored)).max().orElse(0));
    }
    return Math.max(1, limit);
  }

  /** True when the handler has no slots, or is empty and no slot accepts one of the item. */
  public static boolean refuses(IItemHandler target, ItemStack stack) {
    if (target.getSlots() == 0) return true;
    // Any non-empty slot makes the handler count as accepting, even if that stack is unrelated;
    // only a fully empty handler is probed with simulated single-item inserts.
    for (int i = 0; i < target.getSlots(); i++) if (!target.getStackInSlot(i).isEmpty()) return false;
    for (int i = 0; i < target.getSlots(); i++)
      if (target.insertItem(i, stack.copyWithCount(1), true).isEmpty()) return false;
    return true;
  }

  public static boolean handlesOutput(Level level, BlockPos pos, RecipeData recipe) {
    // An assembly table hands out items only through faces its side config allows extracting from.
    var table = AndroidAssembly.table(level, pos);
    if (table != null) {
      // Side config is relative to the table's facing, so each world direction is turned into the
      // table's own face before the extract check.
      var table_facing = table.getBlockState().getValue(AbstractMachineBlock.FACING);
      return outputFaces(level, pos, recipe).stream()
          .anyMatch(machine -> table.itemSides().canExtract(SideConfig.faceOf(table_facing, machine)));
    }
    // Other machines handle output if any candidate face exposes an item handler or liquid store,
    // whatever it holds.
    for (var machine : outputFaces(level, pos, recipe))
      if (ItemResourceView.findAndroid(level, pos, machine) != null
          || LiquidStores.handles(level, pos, machine)) return true;
    return false;
  }

  /** The concrete face a take-out lane would use without taking. This chooses no alternate product. */
  public static @Nullable Direction outputFace(Level level, BlockPos pos, RecipeData recipe) {
    // Both probes are simulations, so nothing is drained or extracted; the first face in
    // outputFaces order that can yield at least one unit wins.
    for (var machine : outputFaces(level, pos, recipe))
      if (FluidSamples.liquid(recipe.output())) {
        var drained = LiquidStores.machine(level, pos, machine).drain(recipe.output(), 1, true);
        if (drained > 0) return machine;
      } else if (output(ItemResourceView.find(level, pos, machine), recipe.output()) > 0)
        return machine;
    return null;
  }

  public static java.util.List<Direction> outputFaces(Level level, BlockPos pos, RecipeData recipe) {
    // A fixed setting uses the face derived from the current block state.
    if (!recipe.outputAuto()) return java.util.List.of(recipe.outputFace(level.getBlockState(pos)));
    // Furnaces are probed only from below.
    if (level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity) return java.util.List.of(Direction.DOWN);
    // Otherwise probe the bottom first, then the sides, then the top.
    return OUT_ORDER;
  }

  /**
   * Input probing order: top first, then the four sides, then the bottom. The array is shared by
   * every caller and is only read.
   */
  private static final Direction[] AUTO_ORDER =
      {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.DOWN};
  /**
   * Held in an immutable list, so callers of outputFaces cannot alter it.
   */
  private static final java.util.List<Direction> OUT_ORDER =
      java.util.List.of(Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP);

  /** Auto mode probes every face in a fixed order; otherwise only the configured face. */
  private static Direction[] inputFaces(Level level, BlockPos pos, RecipeData recipe) {
    // The auto branch hands out the shared AUTO_ORDER array itself rather than a copy.
    return recipe.inputAuto()
        ? AUTO_ORDER
        : new Direction[] {recipe.inputFace(level.getBlockState(pos))};
  }

  public static boolean handlesInput(Level level, BlockPos pos, RecipeData recipe) {
    // An assembly table takes input only when a layout matches the recipe; elsewhere any face with
    // an item handler or liquid store is enough.
    if (AndroidAssembly.table(level, pos) != null) return AndroidAssembly.find(level, recipe) != null;
    for (var face : inputFaces(level, pos, recipe))
      if (ItemResourceView.findAndroid(level, pos, face) != null
          || LiquidStores.handles(level, pos, face)) return true;
    return false;
  }

  /** The configured input face, or in auto mode the first face that accepts one of the item. */
  public static @Nullable Direction inputFace(Level level, BlockPos pos, RecipeData recipe, ItemStack grouped) {
    // A configured face is returned without checking that it accepts the item, so null arises only
    // in auto mode.
    if (!recipe.inputAuto()) return recipe.inputFace(level.getBlockState(pos));
    for (var face : AUTO_ORDER) if (accepts(level, pos, face, grouped)) return face;
    return null;
  }

  private static boolean accepts(Level level, BlockPos pos, Direction face, ItemStack grouped) {
    // Liquids are tested with a simulated fill of one unit.
    if (FluidSamples.liquid(grouped))
      return LiquidStores.machine(level, pos, face).fill(grouped, 1, true) > 0;
    // A sided inventory that refuses the item through this face does not accept it.
    if (level.getBlockEntity(pos) instanceof WorldlyContainer sided
        && !placeable(sided, face, grouped)) return false;
    // After the sided check, a simulated insert of one item into some slot must leave nothing
    // over.
    var handler = ItemResourceView.findAndroid(level, pos, face);
    if (handler == null) return false;
    for (int slot = 0; slot < handler.getSlots(); slot++)
      if (handler.insertItem(slot, grouped.copyWithCount(1), true).isEmpty()) return true;
    return false;
  }

  private static boolean placeable(WorldlyContainer container, Direction face, ItemStack item) {
    // The face check and the slot's general validity must both pass for the same slot.
    for (int slot : container.getSlotsForFace(face))
      if (container.canPlaceItemThroughFace(slot, item, face) && container.canPlaceItem(slot, item)) return true;
    return false;
  }

  /** The first non-liquid input that no input face accepts, or empty when all are accepted. */
  public static ItemStack refusedInput(Level level, BlockPos pos, RecipeData recipe) {
    // An assembly table with no matching layout returns the recipe output as the refused item.
    if (AndroidAssembly.table(level, pos) != null)
      return AndroidAssembly.find(level, recipe) == null ? recipe.output() : ItemStack.EMPTY;
    for (var need : recipe.inputs()) {
      if (FluidSamples.liquid(need.item)) continue;
      boolean accepted = false;
      for (var face : inputFaces(level, pos, recipe)) {
        // A sided inventory is judged only by its slot rules for the face. Other inventories count
        // as accepting when refuses is false, which includes any handler already holding
        // something.
        if (level.getBlockEntity(pos) instanceof WorldlyContainer sided) {
          accepted |= placeable(sided, face, need.item);
        } else {
          var handler = ItemResourceView.findAndroid(level, pos, face);
          // An unstable mouth item carrying a wormhole pattern is also accepted when the
          // controller is a stabilizer, even if the handler refuses it.
          accepted |= handler != null && (!refuses(handler, need.item)
              || need.item.getItem() instanceof UnstableMouthItem
                  && WormholeOrders.pattern(need.item)
                  && controller(level, pos) instanceof WormholeStabilizerBlockEntity);
        }
      }
      if (!accepted) return need.item;
    }
    return ItemStack.EMPTY;
  }

  /**
   * Sums the input held by the target. An assembly table counts every item in its grid, whatever
   * the recipe; otherwise each input is counted on the first face that shows any of it.
   */
  public static long held(Level level, BlockPos pos, RecipeData recipe) {
    long total = 0;
    var custom = AndroidAssembly.table(level, pos);
    if (custom != null) {
      var grid = custom.assemblyGrid();
      for (int slot = 0; slot < grid.getSlots(); slot++) total += grid.getStackInSlot(slot).getCount();
      return total;
    }
    for (var need : recipe.inputs())
      for (var facing : inputFaces(level, pos, recipe)) {
        long held = 0;
        if (FluidSamples.liquid(need.item))
          held = LiquidStores.machine(level, pos, facing).amount(need.item);
        else {
          var pull = ItemResourceView.findAndroid(level, pos, facing);
          if (pull != null) held = heldInputs(pull, java.util.List.of(need));
        }
        if (held > 0) {
          total += held;
          // Stopping at the first face keeps an inventory reachable from several faces from being
          // counted once per face: 10 matching items seen from top and north add 10, not 20.
          break;
        }
      }
    return total;
  }

  /**
   * Counts matching product only in slots that allow a simulated extraction, so slots that refuse
   * extraction are ignored; a null handler gives 0.
   */
  private static long output(IItemHandler handler, ItemStack wanted) {
    long total = 0;
    for (int slot = 0; handler != null && slot < handler.getSlots(); slot++)
      if (WormholeOrders.matches(wanted, handler.getStackInSlot(slot))
          && !handler.extractItem(slot, 1, true).isEmpty())
        total += handler.getStackInSlot(slot).getCount();
    return total;
  }

  /**
   * A matching slot is full at the lower of the item's stack size and the slot's limit, so a
   * 64-stack item in a slot limited to 16 is full at 16.
   */
  private static boolean outputFull(IItemHandler handler, ItemStack wanted) {
    for (int slot = 0; handler != null && slot < handler.getSlots(); slot++) {
      var held = handler.getStackInSlot(slot);
      if (WormholeOrders.matches(wanted, held)
          && held.getCount() >= Math.min(held.getMaxStackSize(), handler.getSlotLimit(slot)))
        return true;
    }
    return false;
  }

  /**
   * Each non-empty slot is counted once, on its first matching non-liquid input, so a slot
   * matching two inputs is not added twice.
   */
  private static long heldInputs(IItemHandler handler, java.util.List<ItemCount> inputs) {
    long total = 0;
    for (int slot = 0; slot < handler.getSlots(); slot++) {
      var held = handler.getStackInSlot(slot);
      for (var input : inputs)
        if (!held.isEmpty() && !FluidSamples.liquid(input.item)
            && WormholeOrders.matchesInput(input, held)) {
          total += held.getCount();
          break;
        }
    }
    return total;
  }

  /**
   * Quiet time before a step with drained inputs and no remaining time is ready; 200 ticks is 10
   * seconds at 20 ticks per second.
   */
  static final int SETTLE_TICKS = 200;
  /**
   * Quiet time after which a step is ready whatever its inputs, unless it waits on fuel not yet
   * given; 2400 ticks is two minutes.
   */
  static final int QUIET_TICKS = 2400;

  private MachineWatch() {}
}
