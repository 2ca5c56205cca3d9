package io.github.zensavan.singulo.compat.jei;

import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.recipe.MachineRecipe;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The JEI category of one {@link MachineType}: item inputs, the spent original to restore and the
 * fluid inputs in a grid on the left, the products in a column on the right.
 *
 * <p>Input slots are named, so that the transfer handlers can read a recipe's inputs by ingredient
 * index: {@link #ingredientName} for each item input, {@code "restore"} for the restore slot.</p>
 */
final class MachineRecipeCategory implements IRecipeCategory<MachineRecipe> {

  private static final int SLOT = 18;
  private static final int COLUMNS = 3;
  /** The products sit right of the input grid, past room for an arrow. */
  private static final int OUTPUT_X = COLUMNS * SLOT + 28;

  private final MachineType type;

  MachineRecipeCategory(MachineType type) {
    this.type = type;
  }

  /** The name of the slot that shows item input {@code index} of a recipe. */
  static String ingredientName(int index) {
    return "ingredient_" + index;
  }

  @Override
  public RecipeType<MachineRecipe> getRecipeType() {
    return SinguloJeiPlugin.TYPES.get(type);
  }

  /** The machine's block name: the type id is also its block id. */
  @Override
  public Component getTitle() {
    return Component.translatable("block.singulo." + type.id());
  }

  @Override
  public int getWidth() {
    return OUTPUT_X + SLOT;
  }

  /** Tall enough for the type's inputs (catalyst and restore included) and its three products. */
  @Override
  public int getHeight() {
    int cells = type.inputSlots() + (type.hasCatalystSlot() ? 1 : 0) + 1 + type.fluidInputs();
    return SLOT * Math.max((cells + COLUMNS - 1) / COLUMNS, 3);
  }

  @Override
  public void setRecipe(IRecipeLayoutBuilder builder, MachineRecipe recipe, IFocusGroup focuses) {
    int cell = 0;
    for (int i = 0; i < recipe.ingredients().size(); i++, cell++) {
      MachineRecipe.ItemInput input = recipe.ingredients().get(i);
      // An input with uses stays in the machine, so one item of it is shown.
      builder.addSlot(RecipeIngredientRole.INPUT, x(cell), y(cell)).setSlotName(ingredientName(i))
          .addItemStacks(stacks(input.ingredient(), input.uses() > 0 ? 1 : input.count()));
    }
    if (recipe.restore().isPresent()) {
      builder.addSlot(RecipeIngredientRole.INPUT, x(cell), y(cell)).setSlotName("restore")
          .addItemStacks(stacks(recipe.restore().get(), 1));
      cell++;
    }
    for (MachineRecipe.FluidInput fluid : recipe.fluidIngredients()) {
      builder.addSlot(RecipeIngredientRole.INPUT, x(cell), y(cell))
          .addIngredient(NeoForgeTypes.FLUID_STACK, new FluidStack(fluid.fluid(), fluid.amount()));
      cell++;
    }
    int row = 0;
    if (!recipe.result().isEmpty())
      builder.addSlot(RecipeIngredientRole.OUTPUT, OUTPUT_X, SLOT * row++).addItemStack(recipe.result());
    if (!recipe.byproduct().isEmpty())
      builder.addSlot(RecipeIngredientRole.OUTPUT, OUTPUT_X, SLOT * row++).addItemStack(recipe.byproduct());
    for (FluidStack fluid : recipe.fluidResults())
      builder.addSlot(RecipeIngredientRole.OUTPUT, OUTPUT_X, SLOT * row++)
          .addIngredient(NeoForgeTypes.FLUID_STACK, fluid.copy());
  }

  private static int x(int cell) {
    return SLOT * (cell % COLUMNS);
  }

  private static int y(int cell) {
    return SLOT * (cell / COLUMNS);
  }

  /** Every item the ingredient takes, {@code count} of each. */
  private static List<ItemStack> stacks(Ingredient ingredient, int count) {
    return ingredient.items().map(item -> new ItemStack(item, count)).toList();
  }
}
