package io.github.zensavan.singulo.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.zensavan.singulo.item.CatalystHelper;
import io.github.zensavan.singulo.item.CreativeCatalystItem;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.registry.SinguloRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jspecify.annotations.Nullable;

/**
 * One recipe of a machine station: item and fluid inputs (items with uses are worn, not eaten),
 * an optional spent original to restore, an optional mass input, and the products. Stations find
 * their recipes by {@link #station}; the precision assembler may also lay a recipe out on its
 * 21-cell board through {@link #shape}.
 *
 * @param station   the {@code MachineType} id that runs this recipe
 * @param stage     progression stage, which picks the stage time and energy multipliers
 * @param time      ticks one run takes
 * @param energy    FE drawn each tick of the run
 * @param mass      mass input (mass synthesis), or empty
 * @param restore   a spent original that this recipe restores, or empty
 * @param minSize   the smallest formed structure size that runs it (0 = any)
 * @param priority  higher runs first among the station's automatic recipes
 * @param byproduct a second product, or empty
 * @param shape     board layout: per cell an ingredient index, -2 restore or -1 empty; empty = none
 */
public record MachineRecipe(
        String station,
        int stage,
        int time,
        int energy,
        List<ItemInput> ingredients,
        List<FluidInput> fluidIngredients,
        Optional<MassInput> mass,
        Optional<Ingredient> restore,
        ItemStack result,
        List<FluidStack> fluidResults,
        int minSize,
        int priority,
        ItemStack byproduct,
        List<Integer> shape) implements Recipe<RecipeInput> {

    /** Cells of the precision assembler's board. */
    public static final int BOARD_CELLS = 21;

    /** A recipe without a board layout. */
    public MachineRecipe(String station, int stage, int time, int energy, List<ItemInput> ingredients,
            List<FluidInput> fluidIngredients, Optional<MassInput> mass, Optional<Ingredient> restore,
            ItemStack result, List<FluidStack> fluidResults, int minSize, int priority, ItemStack byproduct) {
        this(station, stage, time, energy, ingredients, fluidIngredients, mass, restore, result, fluidResults,
                minSize, priority, byproduct, List.of());
    }

    /**
     * An item input. With {@code uses} 0 it consumes {@code count} items; otherwise one item of it
     * stays in the machine and loses {@code uses} uses. A {@code tier} above 0 accepts any
     * catalyst of at least that tier.
     */
    public record ItemInput(Ingredient ingredient, int count, int uses, int tier) {
        public static final Codec<ItemInput> CODEC = RecordCodecBuilder.create(i -> i.group(
                Ingredient.CODEC.fieldOf("ingredient").forGetter(ItemInput::ingredient),
                Codec.INT.optionalFieldOf("count", 1).forGetter(ItemInput::count),
                Codec.INT.optionalFieldOf("uses", 0).forGetter(ItemInput::uses),
                Codec.INT.optionalFieldOf("tier", 0).forGetter(ItemInput::tier)
        ).apply(i, ItemInput::new));

        public ItemInput(Ingredient ingredient, int count, int uses) {
            this(ingredient, count, uses, 0);
        }

        /** Whether the stack is what this input takes, by item or, for a tiered input, by tier. */
        public boolean accepts(ItemStack stack) {
            if (stack.isEmpty()) {
                return false;
            }
            return tier > 0 ? CatalystHelper.tierOf(stack) >= tier || ingredient.test(stack) : ingredient.test(stack);
        }

        /**
         * The uses the stack can give this input: its remaining uses when it is accepted (a
         * creative catalyst gives without end), else 0. Always 0 for a consumed input.
         */
        public int usesFrom(ItemStack stack) {
            if (uses <= 0 || !accepts(stack)) {
                return 0;
            }
            if (stack.getItem() instanceof CreativeCatalystItem) {
                return Integer.MAX_VALUE;
            }
            return UsesHelper.remaining(stack);
        }

        /** The uses one run costs with this stack: a catalyst above the tier asked for spends fewer. */
        public int usesWith(ItemStack stack) {
            return tier > 0 ? CatalystHelper.higherUses(uses, CatalystHelper.tierOf(stack) - tier) : uses;
        }
    }

    /** A fluid input, drained from the machine's input tanks. */
    public record FluidInput(Fluid fluid, int amount) {
        public static final Codec<FluidInput> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.FLUID.byNameCodec().fieldOf("fluid").forGetter(FluidInput::fluid),
                Codec.INT.fieldOf("amount").forGetter(FluidInput::amount)
        ).apply(i, FluidInput::new));

        public boolean matches(FluidStack stack) {
            return !stack.isEmpty() && stack.getFluid().isSame(fluid);
        }
    }

    /** A mass input: {@code amount} units of mass, from metals only when {@code metalOnly}. */
    public record MassInput(double amount, boolean metalOnly) {
        public static final Codec<MassInput> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("amount").forGetter(MassInput::amount),
                Codec.BOOL.optionalFieldOf("metal_only", false).forGetter(MassInput::metalOnly)
        ).apply(i, MassInput::new));
    }

    /**
     * How a set of input stacks runs the recipe: per input index the items consumed and the uses
     * spent, and the index of the spent original restored (-1 for none).
     */
    public record Plan(int[] consume, int[] uses, int restoreSlot) {
    }

    /** What a recipe takes; split from the record so that the codec stays within its field limit. */
    private record Inputs(List<ItemInput> ingredients, List<FluidInput> fluids, Optional<MassInput> mass,
            Optional<Ingredient> restore, List<Integer> shape) {
        static final MapCodec<Inputs> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ItemInput.CODEC.listOf().optionalFieldOf("ingredients", List.of()).forGetter(Inputs::ingredients),
                FluidInput.CODEC.listOf().optionalFieldOf("fluid_ingredients", List.of()).forGetter(Inputs::fluids),
                MassInput.CODEC.optionalFieldOf("mass").forGetter(Inputs::mass),
                Ingredient.CODEC.optionalFieldOf("restore").forGetter(Inputs::restore),
                Codec.INT.listOf().optionalFieldOf("shape", List.of()).forGetter(Inputs::shape)
        ).apply(i, Inputs::new));
    }

    /** What a recipe makes. */
    private record Outputs(ItemStack result, List<FluidStack> fluids, ItemStack byproduct) {
        static final MapCodec<Outputs> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ItemStack.CODEC.optionalFieldOf("result", ItemStack.EMPTY).forGetter(Outputs::result),
                FluidStack.CODEC.listOf().optionalFieldOf("fluid_results", List.of()).forGetter(Outputs::fluids),
                ItemStack.CODEC.optionalFieldOf("byproduct", ItemStack.EMPTY).forGetter(Outputs::byproduct)
        ).apply(i, Outputs::new));
    }

    /** The JSON form: station, stage, time, energy, min_size and priority beside the inputs and outputs. */
    public static final MapCodec<MachineRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("station").forGetter(MachineRecipe::station),
            Codec.INT.optionalFieldOf("stage", 1).forGetter(MachineRecipe::stage),
            Codec.INT.fieldOf("time").forGetter(MachineRecipe::time),
            Codec.INT.optionalFieldOf("energy", 0).forGetter(MachineRecipe::energy),
            Codec.INT.optionalFieldOf("min_size", 0).forGetter(MachineRecipe::minSize),
            Codec.INT.optionalFieldOf("priority", 0).forGetter(MachineRecipe::priority),
            Inputs.CODEC.forGetter(r -> new Inputs(r.ingredients(), r.fluidIngredients(), r.mass(), r.restore(),
                    r.shape())),
            Outputs.CODEC.forGetter(r -> new Outputs(r.result(), r.fluidResults(), r.byproduct()))
    ).apply(i, (station, stage, time, energy, minSize, priority, in, out) -> new MachineRecipe(station, stage,
            time, energy, in.ingredients(), in.fluids(), in.mass(), in.restore(), out.result(), out.fluids(),
            minSize, priority, out.byproduct(), in.shape())));

    /** The network form carries the same data as the JSON form. */
    public static final StreamCodec<RegistryFriendlyByteBuf, MachineRecipe> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());

    public static final RecipeSerializer<MachineRecipe> SERIALIZER = new RecipeSerializer<>(CODEC, STREAM_CODEC);

    /** Mass recipes are fed by mass synthesis instead of items. */
    public boolean isMassRecipe() {
        return mass.isPresent();
    }

    /** Whether the stack is a spent original that this recipe may restore. */
    public boolean canRestoreFrom(ItemStack stack) {
        return restore.isPresent() && !stack.isEmpty() && restore.get().test(stack) && UsesHelper.canRestore(stack);
    }

    /**
     * Assigns the stacks to the recipe's inputs, each stack to at most one input, or returns null
     * when some input is not covered. Item inputs with uses need one stack with enough uses left;
     * the others need {@code count} items in one stack.
     */
    public @Nullable Plan plan(List<ItemStack> inputs) {
        int[] consume = new int[inputs.size()];
        int[] uses = new int[inputs.size()];
        boolean[] taken = new boolean[inputs.size()];
        for (ItemInput input : ingredients) {
            int slot = -1;
            for (int i = 0; i < inputs.size() && slot < 0; i++) {
                ItemStack stack = inputs.get(i);
                if (taken[i] || stack.isEmpty()) {
                    continue;
                }
                if (input.uses() > 0 ? input.usesFrom(stack) >= input.usesWith(stack)
                        : input.ingredient().test(stack) && stack.getCount() >= input.count()) {
                    slot = i;
                }
            }
            if (slot < 0) {
                return null;
            }
            taken[slot] = true;
            if (input.uses() > 0) {
                uses[slot] = input.usesWith(inputs.get(slot));
            } else {
                consume[slot] = input.count();
            }
        }
        int restoreSlot = -1;
        if (restore.isPresent()) {
            for (int i = 0; i < inputs.size() && restoreSlot < 0; i++) {
                if (!taken[i] && canRestoreFrom(inputs.get(i))) {
                    restoreSlot = i;
                }
            }
            if (restoreSlot < 0) {
                return null;
            }
        }
        return new Plan(consume, uses, restoreSlot);
    }

    /** The product of a run; a restored original is folded in by the caller through UsesHelper.restore. */
    public ItemStack assemble(List<ItemStack> inputs, @Nullable Plan plan) {
        return result.copy();
    }

    /** Whether the ingredient goes into the assembler's catalyst slot rather than onto a board cell. */
    public boolean assemblyCatalyst(ItemInput input) {
        return input.uses() > 0 && (input.tier() > 0
                || input.ingredient().items().anyMatch(item -> CatalystHelper.tierOf(new ItemStack(item)) > 0));
    }

    public boolean hasAssemblyShape() {
        return shape.size() == BOARD_CELLS;
    }

    /**
     * Whether the recipe can be laid out on the board: no fluid or mass input, at most one
     * catalyst, and the board ingredients one item a cell within the 21 cells.
     */
    public boolean fitsAssemblyBoard() {
        if (!fluidIngredients.isEmpty() || mass.isPresent()) {
            return false;
        }
        if (ingredients.stream().filter(this::assemblyCatalyst).count() > 1) {
            return false;
        }
        return hasAssemblyShape() || boardLayout().length <= BOARD_CELLS;
    }

    /** The ingredient index a board cell takes: -2 the restore source, -1 nothing. */
    public int boardIngredientIndex(int cell) {
        if (hasAssemblyShape()) {
            return shape.get(cell);
        }
        int[] layout = boardLayout();
        return cell < layout.length ? layout[cell] : -1;
    }

    /** The ingredient a board cell takes, or null for an empty or restore cell. */
    public @Nullable ItemInput assemblyInput(int cell) {
        int index = boardIngredientIndex(cell);
        return index >= 0 ? ingredients.get(index) : null;
    }

    /**
     * A plan over the board: 21 cells then the catalyst slot. Each cell must hold exactly what
     * its layout cell takes; the catalyst ingredient is read from the last entry.
     */
    public @Nullable Plan assemblyPlan(List<ItemStack> board) {
        int[] consume = new int[board.size()];
        int[] uses = new int[board.size()];
        int restoreSlot = -1;
        for (int cell = 0; cell < BOARD_CELLS; cell++) {
            ItemStack stack = cell < board.size() ? board.get(cell) : ItemStack.EMPTY;
            int index = boardIngredientIndex(cell);
            if (index == -1) {
                if (!stack.isEmpty()) {
                    return null;
                }
            } else if (index == -2) {
                if (!canRestoreFrom(stack)) {
                    return null;
                }
                restoreSlot = cell;
            } else {
                ItemInput input = ingredients.get(index);
                if (input.uses() > 0) {
                    if (input.usesFrom(stack) < input.usesWith(stack)) {
                        return null;
                    }
                    uses[cell] = input.usesWith(stack);
                } else {
                    if (!input.ingredient().test(stack)) {
                        return null;
                    }
                    consume[cell] = 1;
                }
            }
        }
        return catalystPlanned(board, consume, uses, restoreSlot);
    }

    /** Like {@link #assemblyPlan}, but with the board's items in any cells. */
    public @Nullable Plan unorderedAssemblyPlan(List<ItemStack> board) {
        List<ItemStack> cells = new ArrayList<>();
        for (int cell = 0; cell < BOARD_CELLS && cell < board.size(); cell++) {
            cells.add(board.get(cell));
        }
        boolean[] taken = new boolean[cells.size()];
        int[] consume = new int[board.size()];
        int[] uses = new int[board.size()];
        int restoreSlot = -1;
        for (int cell = 0; cell < BOARD_CELLS; cell++) {
            int index = boardIngredientIndex(cell);
            if (index == -1) {
                continue;
            }
            int found = -1;
            for (int i = 0; i < cells.size() && found < 0; i++) {
                ItemStack stack = cells.get(i);
                if (taken[i] || stack.isEmpty()) {
                    continue;
                }
                boolean fits = index == -2 ? canRestoreFrom(stack)
                        : ingredients.get(index).uses() > 0
                                ? ingredients.get(index).usesFrom(stack) >= ingredients.get(index).usesWith(stack)
                                : ingredients.get(index).ingredient().test(stack);
                if (fits) {
                    found = i;
                }
            }
            if (found < 0) {
                return null;
            }
            taken[found] = true;
            if (index == -2) {
                restoreSlot = found;
            } else if (ingredients.get(index).uses() > 0) {
                uses[found] = ingredients.get(index).usesWith(cells.get(found));
            } else {
                consume[found] = 1;
            }
        }
        for (int i = 0; i < cells.size(); i++) {
            if (!taken[i] && !cells.get(i).isEmpty()) {
                return null;
            }
        }
        return catalystPlanned(board, consume, uses, restoreSlot);
    }

    /** Whether the board holds this recipe's materials, wherever they sit. */
    public boolean matchesAssemblyMaterials(List<ItemStack> board) {
        return unorderedAssemblyPlan(board) != null;
    }

    /** Adds the catalyst ingredient, read from the entry after the 21 cells, to a board plan. */
    private @Nullable Plan catalystPlanned(List<ItemStack> board, int[] consume, int[] uses, int restoreSlot) {
        for (ItemInput input : ingredients) {
            if (!assemblyCatalyst(input)) {
                continue;
            }
            ItemStack catalyst = board.size() > BOARD_CELLS ? board.get(BOARD_CELLS) : ItemStack.EMPTY;
            if (input.usesFrom(catalyst) < input.usesWith(catalyst)) {
                return null;
            }
            uses[BOARD_CELLS] = input.usesWith(catalyst);
        }
        return new Plan(consume, uses, restoreSlot);
    }

    /** Without a shape, board ingredients fill the cells in order, one item a cell, restore last. */
    private int[] boardLayout() {
        List<Integer> cells = new ArrayList<>();
        for (int index = 0; index < ingredients.size(); index++) {
            ItemInput input = ingredients.get(index);
            if (assemblyCatalyst(input)) {
                continue;
            }
            for (int n = 0; n < (input.uses() > 0 ? 1 : input.count()); n++) {
                cells.add(index);
            }
        }
        if (restore.isPresent()) {
            cells.add(-2);
        }
        int[] layout = new int[cells.size()];
        Arrays.setAll(layout, cells::get);
        return layout;
    }

    @Override
    public boolean matches(RecipeInput input, Level level) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            stacks.add(input.getItem(i));
        }
        return plan(stacks) != null;
    }

    @Override
    public ItemStack assemble(RecipeInput input) {
        return result.copy();
    }

    @Override
    public boolean isSpecial() {
        // Machines find their own recipes; the recipe book never shows them.
        return true;
    }

    @Override
    public RecipeSerializer<MachineRecipe> getSerializer() {
        return SinguloRecipes.MACHINE_SERIALIZER.get();
    }

    @Override
    public RecipeType<MachineRecipe> getType() {
        return SinguloRecipes.MACHINE.get();
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return null;
    }
}
