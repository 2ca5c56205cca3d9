package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.item.CatalystHelper;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.recipe.MachineRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * One placement of a registered precision-assembler recipe, matched against a card.
 *
 * <p>Board cells 0-20 follow the recipe's pattern and cell 21 is the catalyst. The card
 * is reduced to one matched slot per cell, not merely to counts, so a recipe demanding
 * two items of the same kind must draw them from two distinct slots.</p>
 */
public final class AndroidAssembly {
    /**
     * Board pattern cells; index CELLS (21) is the catalyst, so every per-cell array has CELLS + 1
     * entries.
     */
    private static final int CELLS = 21;
    private final MachineRecipe recipe;
    /** Per cell (0-20 = pattern, 21 = catalyst), the card slot matched; -1 = empty cell. */
    private final int[] cardSlots;
    private final List<RecipeData.Tool> tools;

    /**
     * A cached match, or null, for the station recipe list it was computed from.
     */
    private record Cached(
            List<RecipeHolder<MachineRecipe>> recipes, @Nullable AndroidAssembly assembly) {
    }

    private AndroidAssembly(MachineRecipe recipe, int[] cardSlots, List<RecipeData.Tool> tools) {
        this.recipe = recipe;
        this.cardSlots = cardSlots;
        this.tools = List.copyOf(tools);
    }

    public static @Nullable MachineBlockEntity table(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MachineBlockEntity table
                && table.type() == MachineType.PRECISION_ASSEMBLER ? table : null;
    }

    // Matches are cached per card until the station's recipe list is replaced.
    private static final Map<RecipeData, Cached> CACHE = new WeakHashMap<>();

    /**
     * Synchronized because CACHE is a shared WeakHashMap. The first recipe in list order that
     * matches wins.
     */
    public static synchronized @Nullable AndroidAssembly find(Level level, RecipeData data) {
        List<RecipeHolder<MachineRecipe>> stationRecipes =
                MachineBlockEntity.stationRecipes(level, MachineType.PRECISION_ASSEMBLER);
        Cached cached = CACHE.get(data);
        // The recipe list is compared by identity, so any replaced list forces a fresh search.
        if (cached != null && stationRecipes == cached.recipes()) return cached.assembly();
        AndroidAssembly found = null;
        for (RecipeHolder<MachineRecipe> holder : stationRecipes) {
            MachineRecipe recipe = holder.value();
            // A recipe is a candidate when either its result or its byproduct is the wanted output.
            if (ItemStack.isSameItem(recipe.result(), data.output())
                    || ItemStack.isSameItem(recipe.byproduct(), data.output())) {
                found = match(recipe, data);
                if (found != null) break;
            }
        }
        // Failed searches are cached too, as a null assembly.
        CACHE.put(data, new Cached(stationRecipes, found));
        return found;
    }

    private static @Nullable AndroidAssembly match(MachineRecipe recipe, RecipeData data) {
        // Only recipes whose pattern fits the assembler's board can be placed.
        if (!recipe.fitsAssemblyBoard()) return null;
        // Each card item becomes one entry per copy; fluids cannot be placed cell by cell,
        // and more items than the board holds cannot fit.
        List<Integer> items = new ArrayList<>();
        for (int slot = 0; slot < data.grid().size(); slot++) {
            var stack = data.grid().get(slot);
            // Rejects a stack when its copies would overflow the 22 cells: with 20 copies listed,
            // a stack of 3 exceeds the 2 cells left.
            if (stack.getCount() > CELLS + 1 - items.size() || FluidSamples.liquid(stack)) return null;
            for (int copy = 0; copy < stack.getCount(); copy++) items.add(slot);
        }

        // Kuhn's matching assigns recipe cells to card items one copy at a time, so
        // identical items fill distinct cells.
        int[] assembly = new int[CELLS + 1];   // -2 restore source, -1 empty, otherwise an ingredient index
        int[] cardCell = new int[items.size()];
        int[] cells = new int[CELLS + 1];      // CELLS = the shared catalyst slot
        Arrays.fill(cardCell, -1);
        Arrays.fill(cells, -1);
        for (int cell = 0; cell < CELLS; cell++) assembly[cell] = recipe.boardIngredientIndex(cell);
        assembly[CELLS] = -1;
        // When several ingredients qualify as catalysts, the last one wins.
        for (int catalyst = 0; catalyst < recipe.ingredients().size(); catalyst++)
            if (recipe.assemblyCatalyst(recipe.ingredients().get(catalyst)))
                assembly[CELLS] = catalyst;

        for (int cell = 0; cell <= CELLS; cell++) {
            if (assembly[cell] == -1) continue;
            // Each cell starts a new augmenting search with a fresh visited array. Every pattern
            // cell must be filled; an unfilled catalyst cell is tolerated only when its ingredient
            // has uses.
            if (!assign(
                    recipe, data, assembly, cell, items, cardCell, new boolean[items.size()])
                    && (cell != CELLS || recipe.ingredients().get(assembly[cell]).uses() == 0))
                return null;
        }
        // Every card copy must end up in some cell.
        for (int card = 0; card < cardCell.length; card++) {
            if (cardCell[card] < 0) return null; // an item no requirement reads: not this recipe
            cells[cardCell[card]] = items.get(card);
        }

        ItemStack result = recipe.assemble(data.grid(), recipe.plan(data.grid()));
        List<RecipeData.Tool> tools = new ArrayList<>();
        // Restore sources fold their item into the result; ingredients with uses become tools,
        // recorded by card slot.
        for (int cell = 0; cell <= CELLS; cell++) {
            if (cells[cell] < 0) continue;
            int required = assembly[cell];
            if (required == -2)
                result = UsesHelper.restore(data.grid().get(cells[cell]), result);
            else if (recipe.ingredients().get(required).uses() > 0)
                tools.add(new RecipeData.Tool(cells[cell], recipe.ingredients().get(required).uses(),
                        recipe.ingredients().get(required).tier()));
        }
        // The output must be produced by the result or the byproduct; when the card
        // guarantees its extras, each of them must be produced too, counts included.
        boolean coreMatches = produces(result, data.output())
                || produces(recipe.byproduct(), data.output());
        if (!coreMatches) return null;
        if (data.guaranteedExtras())
            for (ItemStack extra : data.extras()) {
                if (!produces(result, extra) && !produces(recipe.byproduct(), extra))
                    return null;
            }
        return new AndroidAssembly(recipe, cells, tools);
    }

    /** Whether the result matches this stack's item and components with at least its count. */
    private static boolean produces(ItemStack result, ItemStack at) {
        // The wanted count may be lower than the result's: a result of 4 satisfies a wanted 2.
        return ItemStack.isSameItemSameComponents(result, at) && at.getCount() <= result.getCount();
    }
    /**
     * Tries to give this cell a card copy, moving an already seated copy to another cell it also
     * fits. cellItem maps each copy to its cell, -1 while unseated. visited keeps one search from
     * revisiting a copy.
     */
    private static boolean assign(
            MachineRecipe recipe, RecipeData data, int[] assembly, int cell, List<Integer> items,
            int[] cellItem, boolean[] visited) {
        int required = assembly[cell];
        for (int card = 0; card < items.size(); card++) {
            if (visited[card]) continue;
            ItemStack stack = data.grid().get(items.get(card));
            // A tiered input accepts any catalyst of at least that tier.
            boolean matches =
                    required == -2
                            ? recipe.canRestoreFrom(stack)
                            : recipe.ingredients().get(required).tier() > 0
                                    ? CatalystHelper.tierOf(stack)
                                            >= recipe.ingredients().get(required).tier()
                                    : recipe.ingredients().get(required).ingredient().test(stack);
            if (!matches) continue;
            visited[card] = true;
            // A free copy is taken at once; otherwise the copy's current cell must find another
            // copy.
            if (cellItem[card] < 0 || assign(
                    recipe, data, assembly, cellItem[card], items, cellItem, visited)) {
                cellItem[card] = cell;
                return true;
            }
        }
        return false;
    }

    List<RecipeData.Tool> tools() {
        return tools;
    }

    /**
     * A stack counts as a returned catalyst only when it has a tier, some tool is tiered, and it
     * is neither the output nor an extra.
     */
    public boolean returnedCatalyst(RecipeData data, ItemStack stack) {
        return CatalystHelper.tierOf(stack) > 0
                && tools.stream().anyMatch(tool -> tool.tier() > 0)
                && !ItemStack.isSameItem(stack, data.output())
                && data.extras().stream().noneMatch(extra -> ItemStack.isSameItem(extra, stack));
    }

    /**
     * Finds the first cell filled from the tool's card slot. Throws when no cell uses that slot.
     */
    private int toolCell(RecipeData.Tool tool) {
        for (int cell = 0; cell <= CELLS; cell++) if (cardSlots[cell] == tool.slot()) return cell;
        throw new IllegalArgumentException("Tool missing from the assembly card");
    }

    ItemStack loadedTool(MachineBlockEntity table, RecipeData.Tool tool) {
        int cell = toolCell(tool);
        // The catalyst cell reads the pooled magazine stock, not the grid.
        return cell == CELLS
                ? table.magazine().pooled(table.items(), table.type().catalystSlot())
                : table.assemblyGrid().getStackInSlot(cell);
    }

    /**
     * Moves one matching carried item into the tool's cell. A grid cell must accept it whole;
     * catalyst overflow goes to the magazine. The item leaves the android only after it is stored.
     */
    public boolean supplyTool(
            MachineBlockEntity table, RecipeData.Tool tool, RuinAndroid android, ItemStack image) {
        int cell = toolCell(tool);
        for (int slot : android.carrySlots()) {
            ItemStack carried = android.inventory().getItem(slot);
            if (ItemStack.isSameItemSameComponents(carried, image)) {
                ItemStack stored = carried.copyWithCount(1);
                if (cell < CELLS) {
                    if (!table.assemblyGrid().insertItem(cell, stored, false).isEmpty()) return false;
                } else {
                    int row = table.type().catalystSlot();
                    ItemStack rejected = table.items().insertItem(row, stored, false);
                    if (!rejected.isEmpty() && !table.magazine().absorb(rejected, table.items(), row, false))
                        return false;
                }
                android.inventory().removeItem(slot, 1);
                android.compactCarry();
                return true;
            }
        }
        return false;
    }

    /**
     * Items already on the grid are allowed only when they are tools of that cell's ingredient
     * with uses left.
     */
    public boolean canPlace(MachineBlockEntity table) {
        for (int cell = 0; cell < CELLS; cell++) {
            ItemStack placed = table.assemblyGrid().getStackInSlot(cell);
            if (placed.isEmpty()) continue;
            int ingredient = recipe.boardIngredientIndex(cell);
            if (ingredient < 0 || recipe.ingredients().get(ingredient).uses() <= 0
                    || recipe.ingredients().get(ingredient).usesFrom(placed) <= 0)
                return false;
        }
        return true;
    }
    public boolean place(
            MachineBlockEntity table, RecipeData data, RuinAndroid android) {
        if (!canPlace(table)) return false;
        // Work on a copy until every missing cell has a carried item and the plan is known
        // to be valid, so a failed delivery never reaches the real grid.
        ArrayList<ItemStack> finalInputs = new ArrayList<>(table.assemblyInputs());
        int[] carried = android.carrySlots();
        int[] consumed = new int[carried.length];
        // Only cells the card fills and the table still lacks need a carried item.
        for (int cell = 0; cell <= CELLS; cell++) {
            if (cardSlots[cell] < 0 || !finalInputs.get(cell).isEmpty()) continue;
            ItemStack required = data.grid().get(cardSlots[cell]);
            ItemStack supplied = ItemStack.EMPTY;
            for (int index = 0; index < carried.length; index++) {
                ItemStack stack = android.inventory().getItem(carried[index]);
                // consumed keeps a carry slot from being promised more than it holds: a slot of 2
                // can feed at most two cells.
                if (stack.getCount() > consumed[index] && WormholeOrders.matches(required, stack)) {
                    supplied = stack.copyWithCount(1);
                    consumed[index]++; // a matching slot for every requirement
                    break;
                }
            }
            if (supplied.isEmpty()) return false;
            // Simulated only; the grid is written after every check passes.
            if (cell < CELLS && !table.assemblyGrid().insertItem(cell, supplied, true).isEmpty()) return false;
            finalInputs.set(cell, supplied);
        }
        // The whole plan is validated before anything moves.
        if (recipe.assemblyPlan(finalInputs) == null) return false;
        if (cardSlots[CELLS] >= 0 && table.catalyst().isEmpty()
                && !table.items().insertItem(
                        table.type().catalystSlot(), finalInputs.get(CELLS), false).isEmpty()) return false;
        // Carried items are removed only after every check and the catalyst insert have succeeded.
        for (int index = 0; index < carried.length; index++)
            if (consumed[index] > 0) android.inventory().removeItem(carried[index], consumed[index]);
        // Cells that already hold items, such as tools, are left as they are.
        for (int cell = 0; cell < CELLS; cell++)
            if (table.assemblyGrid().getStackInSlot(cell).isEmpty()
                    && !finalInputs.get(cell).isEmpty())
                table.assemblyGrid().setStackInSlot(cell, finalInputs.get(cell));
        android.compactCarry();
        return true;
    }
}
