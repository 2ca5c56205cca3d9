/*
 * Game tests for how a precision assembler picks a recipe: automatically from its inputs, or from
 * a recipe the player selected by index. Each test places assemblers whose energy is refilled
 * every tick, fills input slots directly, then checks status or the output slot at fixed tick
 * times. Several tests check timing: a set of inputs that could still be the start of another
 * recipe must leave the machine idle for a while, including right after it is reloaded from saved
 * data. Two tests swap the level's recipe set at runtime and restore the captured list in a
 * finally block, so a failing assertion does not leave the recipes changed.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineMenu;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.machine.RecipeSelection;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies how machines choose between automatic and selected recipes.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class RecipeSelectionGameTests {

	/** Structure used as an empty platform for these GameTests. */
	private static final String EMPTY = "empty";

	private RecipeSelectionGameTests() {
	}

	/**
	 * Looks up a mod item by path in the item registry; every fixture item in this class is
	 * resolved through here.
	 */
	private static Item item(String path) {
		return BuiltInRegistries.ITEM.getValue(Singulo.id(path));
	}

	/** Places an assembler whose energy never empties while the platform is being tested. */
	private static MachineBlockEntity assembler(GameTestHelper helper, BlockPos pos) {
		helper.setBlock(pos, SinguloBlocks.MACHINES.get(MachineType.PRECISION_ASSEMBLER).get());
		MachineBlockEntity machine = (MachineBlockEntity) helper.getBlockEntity(pos);
		// The refill runs on every tick for the life of the test, so lack of energy never decides
		// whether a machine idles or crafts.
		helper.onEachTick(() -> machine.energy().setEnergy(machine.energy().getMaxEnergyStored()));
		return machine;
	}

	/** Finds a precision assembler recipe's index by its path and fails the test if it is missing. */
	private static int indexOf(GameTestHelper helper, String path) {
		// The recipe is identified as "precision_assembler/<path>" in the mod namespace; the
		// assertion treats any negative index as "not found".
		int index = RecipeSelection.indexOf(helper.getLevel(), MachineType.PRECISION_ASSEMBLER,
				Singulo.id("precision_assembler/" + path));
		helper.assertTrue(index >= 0, "レシピがない: " + path);
		return index;
	}

	private static ItemStack output(MachineBlockEntity machine) {
		// Reads whichever slot the machine's own type names as its output, so the tests hold no
		// hard-coded output slot number.
		return machine.items().getStackInSlot(machine.type().outputSlot());
	}

	/**
	 * A reloaded machine must not bypass the input settling period.
	 */
	@GameTest(template = EMPTY, timeoutTicks = 120)
	public static void restoredInputsWaitBeforeCrafting(GameTestHelper helper) {
		var pos = new BlockPos(1, 1, 1);
		var source = assembler(helper, pos);
		// The snapshot is taken at tick 70, after the placed machine has already been ticking with
		// empty inputs for that long.
		helper.runAtTickTime(70, () -> {
			var level = helper.getLevel();
			source.items().setStackInSlot(0, new ItemStack(item("superconducting_coil"), 16));
			source.items().setStackInSlot(1, new ItemStack(item("steel_plate"), 32));
			// The coil and plate are written into the original machine first, so the saved tag
			// carries the inputs into the copy.
			var tag = source.saveWithoutMetadata(level.registryAccess());

			var absolute = helper.absolutePos(pos);
			var state = level.getBlockState(absolute);
			// A separate block entity is built at the same position and never placed in the world,
			// so only the manual tick below drives it.
			var restored = new MachineBlockEntity(absolute, state);
			restored.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
			// The saved data is loaded first, then the level is attached, then onLoad runs, in the
			// order a world load uses.
			restored.setLevel(level);
			restored.onLoad();
			// The helper's per-tick refill only covers the original machine, so the copy is filled
			// by hand before its one tick.
			restored.energy().setEnergy(restored.energy().getMaxEnergyStored());

			// Exactly one tick runs right after restore; if the settling state were not restored,
			// these inputs would start crafting here instead of leaving the machine IDLE.
			MachineBlockEntity.serverTick(level, absolute, state, restored);
			helper.assertTrue(restored.status() == MachineBlockEntity.Status.IDLE,
					"Reload bypassed the input settling period: " + restored.status());
			helper.succeed();
		});
	}

	/**
	 * Inputs that could still be the start of another recipe must not start automatic crafting; both the
	 * automatic and the selected machine craft once the inputs have settled.
	 */
	@GameTest(template = EMPTY, timeoutTicks = 300)
	public static void partialLoadWaitsBeforeCraftingAmbiguousRecipe(GameTestHelper helper) {
		var auto = assembler(helper, new BlockPos(1, 1, 1));
		var fixed = assembler(helper, new BlockPos(4, 1, 1));
		for (var machine : new MachineBlockEntity[] { auto, fixed }) {
			machine.items().setStackInSlot(0, new ItemStack(item("superconducting_coil"), 16));
			machine.items().setStackInSlot(1, new ItemStack(item("steel_plate"), 32));
		}

		// Precondition: the bearing recipe must count as ambiguous for these inputs, otherwise the
		// timing checks below would prove nothing.
		helper.assertTrue(RecipeSelection.ambiguous(helper.getLevel(), MachineType.PRECISION_ASSEMBLER,
				RecipeSelection.byIndex(helper.getLevel(), MachineType.PRECISION_ASSEMBLER,
				indexOf(helper, "tipler_bearing"))),
				"Tシリンダー軸受がほかのレシピの途中と判定されない");
		// Only the second machine gets a selection; the first stays on automatic choice with
		// identical inputs.
		fixed.selectRecipe(indexOf(helper, "tipler_bearing"));
		// At tick 30 the automatic machine must still be waiting, because its inputs could still
		// be the start of another recipe.
		helper.runAtTickTime(30, () -> helper.assertTrue(auto.status() == MachineBlockEntity.Status.IDLE,
				"入れている途中で自動が動き出した: " + auto.status()));

		// By tick 220 the inputs have been unchanged long enough, so both the automatic and the
		// selected machine must have produced a bearing.
		helper.runAtTickTime(220, () -> {
			helper.assertTrue(output(auto).is(item("tipler_bearing")),
					"入れ終わっても自動で作られない: " + output(auto));
			helper.assertTrue(output(fixed).is(item("tipler_bearing")),
					"指定したのに作られない: " + output(fixed));
			helper.succeed();
		});
	}

	/**
	 * Automatic crafting needs exactly the recipe's inputs; a selected recipe crafts despite extra items and
	 * leaves them in place.
	 */
	@GameTest(template = EMPTY, timeoutTicks = 400)
	public static void autoNeedsExactInputs(GameTestHelper helper) {
		var exact = assembler(helper, new BlockPos(1, 1, 1));
		var extra = assembler(helper, new BlockPos(4, 1, 1));
		var fixed = assembler(helper, new BlockPos(7, 1, 1));
		// All three machines get the same three recipe inputs in slots 0 to 2; they differ only in
		// slot 3 and in having a selection.
		for (var machine : new MachineBlockEntity[] { exact, extra, fixed }) {
			machine.items().setStackInSlot(0, new ItemStack(item("entangled_element"), 4));
			machine.items().setStackInSlot(1, new ItemStack(item("basic_circuit")));
			machine.items().setStackInSlot(2, new ItemStack(item("coolant_cartridge")));
		}
		// A single dirt block in slot 3 is not used by the recipe; it must block automatic
		// matching but not a selected recipe.
		extra.items().setStackInSlot(3, new ItemStack(Items.DIRT));
		fixed.items().setStackInSlot(3, new ItemStack(Items.DIRT));
		fixed.selectRecipe(indexOf(helper, "quantum_computing_module"));

		helper.runAtTickTime(300, () -> {
			helper.assertTrue(output(exact).is(item("quantum_computing_module")),
					"ぴったりの材料で作られない");
			helper.assertTrue(output(extra).isEmpty(), "使わない物が混ざっているのに自動で作られた");
			helper.assertTrue(output(fixed).is(item("quantum_computing_module")),
					"指定すると余分な物があっても作られるはず");
			// Crafting a selected recipe must consume only its own inputs, so the dirt must still
			// sit in slot 3.
			helper.assertTrue(fixed.items().getStackInSlot(3).is(Items.DIRT), "余分な物が消えた");
			helper.succeed();
		});
	}

	@GameTest(template = EMPTY)
	public static void selectionIsSavedAndCleared(GameTestHelper helper) {
		var machine = assembler(helper, new BlockPos(1, 1, 1));
		machine.selectRecipe(indexOf(helper, "tipler_bearing"));
		var tag = machine.saveWithoutMetadata(helper.getLevel().registryAccess());
		// The selection is stored as the full recipe id string under "selected_recipe"; a missing
		// key reads as "" and fails the comparison.
		helper.assertTrue("singulo:precision_assembler/tipler_bearing".equals(tag.getStringOr("selected_recipe", "")),
				"指定が保存されない");

		// An index of -1 clears the selection, which the next assertion checks as a null selected
		// recipe.
		machine.selectRecipe(-1);
		helper.assertTrue(machine.selectedRecipe() == null, "指定が外れない");
		// Reloading the tag saved before clearing must restore the selection on the same block
		// entity.
		machine.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), tag));
		helper.assertTrue(machine.selectedRecipe() != null, "指定が読み込まれない");
		helper.succeed();
	}

	/** Recipe ambiguity must be rebuilt whenever recipes are reloaded at runtime. */
	@GameTest(template = EMPTY, batch = "recipe_reload")
	public static void ambiguityCacheFollowsRecipeReload(GameTestHelper helper) {
		var manager = helper.getLevel().recipeAccess();
		// The full recipe list is copied before any change so the finally block can put it back.
		var original = java.util.List.copyOf(manager.getRecipes());
		var bearing = RecipeSelection.byIndex(helper.getLevel(), MachineType.PRECISION_ASSEMBLER,
				indexOf(helper, "tipler_bearing"));
		helper.assertTrue(RecipeSelection.ambiguous(helper.getLevel(), MachineType.PRECISION_ASSEMBLER, bearing),
				"Fixture recipe must initially be ambiguous");
		var machine = assembler(helper, new BlockPos(1, 1, 1));
		machine.items().setStackInSlot(0, new ItemStack(item("superconducting_coil"), 16));
		machine.items().setStackInSlot(1, new ItemStack(item("steel_plate"), 32));
		machine.energy().setEnergy(machine.energy().getMaxEnergyStored());
		// One manual tick with the ambiguous inputs must leave the machine IDLE, which is the
		// state the reload has to change.
		MachineBlockEntity.serverTick(helper.getLevel(), machine.getBlockPos(), machine.getBlockState(), machine);
		helper.assertTrue(machine.status() == MachineBlockEntity.Status.IDLE, "Ambiguous fixture should be idle");

		try {
			// Replacing the recipe set with the bearing alone removes every recipe that made it
			// ambiguous; the cached ambiguity must be rebuilt from this new set.
			manager.replaceRecipes(java.util.List.of(bearing));
			helper.assertFalse(RecipeSelection.ambiguous(helper.getLevel(), MachineType.PRECISION_ASSEMBLER, bearing),
					"Removed recipes still prevent automatic crafting after reload");
			// The inputs are not touched; a single tick after the reload must be enough to move
			// the machine to RUNNING.
			MachineBlockEntity.serverTick(helper.getLevel(), machine.getBlockPos(), machine.getBlockState(), machine);
			helper.assertTrue(machine.status() == MachineBlockEntity.Status.RUNNING,
					"Unchanged inputs do not resume after recipe reload removes ambiguity");
		} finally {
			manager.replaceRecipes(original);
		}
		helper.succeed();
	}

	/** A reload reindexes recipes; a player's saved choice must keep pointing to the same recipe. */
	@GameTest(template = EMPTY, batch = "recipe_reload")
	public static void selectedIndexFollowsRecipeReload(GameTestHelper helper) {
		var manager = helper.getLevel().recipeAccess();
		var original = java.util.List.copyOf(manager.getRecipes());
		var machine = assembler(helper, new BlockPos(1, 1, 1));
		int before = indexOf(helper, "quantum_computing_module");
		var selected = RecipeSelection.byIndex(helper.getLevel(), machine.type(), before);
		machine.selectRecipe(before);
		var player = helper.makeMockServerPlayerInLevel();
		var menu = new MachineMenu(1, player.getInventory(), machine);
		// Menu data slot 11 is expected to hold the selected index plus one, so index 3 would read
		// as 4.
		helper.assertTrue(menu.value(11) == before + 1,
				"Initial choice not synchronized");

		try {
			// With only the selected recipe left, its index becomes 0, so the menu must now show 1
			// while the stored recipe id stays the same.
			manager.replaceRecipes(java.util.List.of(selected));
			helper.assertTrue(menu.value(11) == 1,
					"Selected recipe keeps its obsolete GUI index after reload");
			helper.assertTrue(machine.selectedRecipe().equals(selected.id().identifier()),
					"Reload changed the selected recipe ID");
		} finally {
			manager.replaceRecipes(original);
			// The mock player is discarded alongside restoring recipes, so both clean-ups run even
			// when an assertion fails.
			player.discard();
		}
		helper.succeed();
	}
}
