package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.data.MassValues;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.SmesUpgradeRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.RecipeMatcher;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The work console: holds the recipe encoder, the procedure builder state and an outbox
 * that is pushed out to neighbouring supply ports.
 */
public class WorkConsoleBlockEntity extends LegacyBlockEntity
        implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener,
        MenuProvider, AndroidEyes.Holder {

    protected final AndroidEyes eyes = new AndroidEyes();

    private static final int OUTBOX_SIZE = 27;
    private final SimpleContainer outbox = new SimpleContainer(OUTBOX_SIZE) {
        // Changes to the outbox also mark this block entity changed, so its contents are not lost.
        @Override public void setChanged() { super.setChanged(); WorkConsoleBlockEntity.this.setChanged(); }
    };
    private int mode; // 0 crafting, 1 processing, 2 procedure — the encoder's data-slot value.
    /** The step being appended in procedure mode — builder GUI state, kept out of ContainerData. */
    private int stepKind;
    private int stepOption;
    private final List<ProcedureStep> procSteps = new ArrayList<>();

    /** Result face settings; see {@link RecipeData#faceChoice}. Builder GUI state. */
    private int faces = RecipeData.DEFAULT_FACES;

    /** Per-slot "alternatives" toggle bits for grid slots 0-8. Builder GUI state. */
    private int variantMask;

    /** Tools and the extra-outputs flag taken from a machine recipe; written into processing
        cards — see {@link #setMachineProcess}. */
    private final List<RecipeData.Tool> encoderTools = new ArrayList<>();
    private boolean encoderGuaranteedExtras;

    /** Loads a machine recipe into the encoder as a processing-mode process, preferring the
        given slot items where they match the recipe's ingredients. */
    public void setMachineProcess(MachineRecipe recipe, List<ItemStack> slotItems) {
        List<ItemStack> inputs = new ArrayList<>();
        List<ItemStack> outputs = new ArrayList<>();
        if (recipe.mass().isPresent()) {
            MachineRecipe.MassInput massInput = recipe.mass().get();
            ItemStack prototype = new ItemStack(massInput.metalOnly() ? Items.IRON_BLOCK : Items.COBBLESTONE);
            double weight = MassValues.INSTANCE.massOf(prototype);
            // Rounds up so the prototype stacks carry at least the asked mass. For example, amount
            // 10 with weight 4 gives 3. A zero weight makes the double division infinite or NaN,
            // which the range checks below reject.
            int count = (int) Math.ceil(massInput.amount() / weight);
            // The process is only loaded when the whole input fits one stack of 1..64. Iron block
            // prototypes must also really count as metal.
            if (weight <= 0 || count < 1 || count > 64 || (massInput.metalOnly() && !MassValues.isMetal(prototype))) return;
            inputs.add(prototype.copyWithCount(count));
        }
        int slotIndex = 0;
        for (MachineRecipe.ItemInput entry : recipe.ingredients()) {
            ItemStack current = slotIndex < slotItems.size() ? slotItems.get(slotIndex) : ItemStack.EMPTY;
            slotIndex++;
            // Ingredient display lookups need a level.
            if (level == null) return;
            ItemStack item = !current.isEmpty() && entry.ingredient().test(current) ? current :
                    entry.ingredient().display().resolveForStacks(SlotDisplayContext.fromLevel(level))
                            .stream().filter(entry.ingredient()).findFirst().orElse(ItemStack.EMPTY);
            if (item.isEmpty()) return;
            inputs.add(item.copyWithCount(Math.max(1, entry.count())));
        }
        ItemStack result = recipe.result();
        if (recipe.restore().isPresent()) {
            ItemStack[] samples = recipe.restore().get().items().map(ItemStack::new).toArray(ItemStack[]::new);
            if (samples.length == 0) return;
            // The tool is read from the slot right after the last ingredient, and falls back to
            // the first sample.
            ItemStack tool = slotIndex < slotItems.size() && recipe.restore().get().test(slotItems.get(slotIndex))
                    ? slotItems.get(slotIndex).copyWithCount(1) : samples[0].copyWithCount(1);
            // A tool that cannot be restored as it is gets all its remaining uses consumed and is
            // checked again. If it still fails, the process is not loaded.
            if (!UsesHelper.canRestore(tool)) tool = UsesHelper.consume(tool, UsesHelper.remaining(tool));
            if (!UsesHelper.canRestore(tool)) return;
            inputs.add(tool);
            result = UsesHelper.restore(tool, result);
        }
        for (MachineRecipe.FluidInput entry : recipe.fluidIngredients()) {
            inputs.add(FluidSamples.of(new FluidStack(entry.fluid(), entry.amount())));
        }
        if (!result.isEmpty()) outputs.add(result);
        if (!recipe.byproduct().isEmpty()) outputs.add(recipe.byproduct());
        for (FluidStack entry : recipe.fluidResults()) outputs.add(FluidSamples.of(entry));
        setProcess(inputs, outputs);
        // Set after setProcess, from the outputs list before empty entries are filtered.
        encoderGuaranteedExtras = outputs.size() > 1;
        // Record the grid slot of every ingredient that is used as a tool.
        for (MachineRecipe.ItemInput entry : recipe.ingredients()) {
            if (entry.uses() == 0) continue;
            // A tool's slot is the first grid slot its ingredient accepts. Ingredients with zero
            // uses are not tools.
            for (int slot = 0; slot < 9; slot++)
                if (entry.ingredient().test(encoder.getItem(slot))) {
                    encoderTools.add(new RecipeData.Tool(slot, entry.uses(), entry.tier()));
                    break;
                }
        }
    }

    public void setProcess(List<ItemStack> inputs, List<ItemStack> outputs) {
        // Merge inputs that share item and components (fluid samples by their fluid key),
        // adding up their amounts; item stacks are capped at 64.
        mode = 1;
        List<ItemStack> consolidated = new ArrayList<>();
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            boolean merged = false;
            for (int i = 0; i < consolidated.size(); i++) {
                ItemStack existing = consolidated.get(i);
                // Fluid samples compare by fluid key, so two samples of one fluid merge even if
                // their other data differs.
                if (ItemStack.isSameItemSameComponents(FluidSamples.key(existing), FluidSamples.key(input))) {
                    consolidated.set(i, FluidSamples.withAmount(existing,
                            (int) (FluidSamples.amount(existing) + FluidSamples.amount(input))));
                    merged = true;
                    break;
                }
            }
            // The 64 cap applies when an input first enters the list. Fluid samples keep their
            // whole amount.
            if (!merged) consolidated.add(FluidSamples.liquid(input)
                    ? input.copy() : input.copyWithCount(Math.min(64, input.getCount())));
        }
        // Only the first nine merged inputs reach the grid; any more are dropped.
        for (int i = 0; i < 9; i++) encoder.setItem(i, i < consolidated.size() ? consolidated.get(i) : ItemStack.EMPTY);
        List<ItemStack> extraOutputs = outputs.stream().filter(stack -> !stack.isEmpty()).toList();
        // Slot 9 takes the first output and slots 12-13 the next two; outputs past the third are
        // dropped.
        encoder.setItem(9, extraOutputs.isEmpty() ? ItemStack.EMPTY : extraOutputs.get(0).copy());
        for (int i = 0; i < 2; i++) encoder.setItem(12 + i,
                i + 1 < extraOutputs.size() ? extraOutputs.get(i + 1).copy() : ItemStack.EMPTY);
        setChanged();
    }

    /** Outside crafting mode, steps a ghost slot's amount: items by {@code delta} (1..64),
        fluid samples by {@code delta * 100} (1..1,000,000). Slots 10, 11, 14 and 15 are skipped. */
    public void adjustGhost(int slot, int delta) {
        if (mode == 0 || slot < 0 || slot >= 18) return;
        // These are the card, workplace and area slots, whose contents are not amounts.
        if ((slot >= 10 && slot <= 11) || slot == 14 || slot == 15) return;
        ItemStack current = encoder.getItem(slot);
        if (FluidSamples.liquid(current)) {
            int capacity = (int) FluidSamples.amount(current);
            // For example, 1,000 with delta 3 becomes 1,300.
            encoder.setItem(slot, FluidSamples.withAmount(current, Math.max(1, Math.min(1_000_000, capacity + delta * 100))));
        } else if (!current.isEmpty()) {
            encoder.setItem(slot, current.copyWithCount(Math.max(1, Math.min(64, current.getCount() + delta))));
        }
    }

    /** Writes the grid into a blank card; the card's variant changes with the encoder mode. */
    public boolean encode() {
        ItemStack result = encoder.getItem(9);
        if (result.isEmpty() || level == null) return false;
        if (mode == 2) {
            // a procedure needs at least one step, and every step's place must be in this level
            if (procSteps.isEmpty() || !procedureLocationsValid()) return false;
        }
        ItemStack blank = encoder.getItem(10);
        if (blank.isEmpty()) {
            // no card in the input slot: take one from the output slot
            ItemStack offered = encoder.getItem(11);
            // The output slot only supplies a card whose procedure variant matches the current
            // mode.
            if (!RecipeCardItem.isCard(offered) || offered.isEmpty()
                    || ProcedureCardItem.isProcedureCard(offered) != (mode == 2)) return false;
            // split takes one card off the offered stack in place; the shrunk stack is written
            // back to slot 11.
            blank = offered.split(1);
            encoder.setItem(11, offered);
            encoder.setItem(10, blank);
        }
        if (!RecipeCardItem.isCard(blank)
                || ProcedureCardItem.isProcedureCard(blank) != (mode == 2)) return false;
        if (mode == 2) {
            RecipeData.procedure(procSteps, result.copy()).write(blank, level.registryAccess());
        } else {
            boolean processing = mode == 1;
            List<ItemStack> grid = new ArrayList<>();
            for (int i = 0; i < 9; i++) grid.add(processing
                    ? encoder.getItem(i).copy() : encoder.getItem(i).copyWithCount(1));
            if (processing) {
                List<ItemStack> byproducts = new ArrayList<>();
                for (int i = 0; i < 2; i++) {
                    if (!encoder.getItem(12 + i).isEmpty())
                        byproducts.add(encoder.getItem(12 + i).copy());
                }
                new RecipeData("processing", grid, result.copy(), byproducts,
                        List.of(), encoder.getItem(17).copy(),
                        faces, List.of(), 0, List.copyOf(encoderTools), encoderGuaranteedExtras)
                        .write(blank, level.registryAccess());
            } else if (variantMask != 0) {
                RecipeData.crafting(grid, result.copy(), alternatives(grid))
                        .write(blank, level.registryAccess());
            } else {
                new RecipeData(grid, result.copy()).write(blank, level.registryAccess());
            }
        }
        encoder.setChanged();
        level.playSound(null, worldPosition, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.BLOCKS, 0.7f, 1.4f);
        return true;
    }

    /** In procedure mode clears the steps, the required item and the result. Otherwise empties
        the grid; outside crafting mode the mode is kept and the result is cleared too. */
    public void clearGrid() {
        if (mode == 2) {
            procSteps.clear();
            encoder.setItem(16, ItemStack.EMPTY);
            encoder.setItem(9, ItemStack.EMPTY);
            setChanged();
            return;
        }
        // setGrid forces crafting mode, so the mode is restored afterwards.
        int keepMode = mode;
        setGrid(List.of());
        if (keepMode != 0) {
            mode = keepMode;
            encoder.setItem(9, ItemStack.EMPTY);
        }
    }

    public ContainerData modeData() {
        return modeData;
    }

    /** Switches to crafting mode and fills the grid with single items, clearing the byproduct slots. */
    public void setGrid(List<ItemStack> items) {
        mode = 0;
        for (int i = 0; i < 2; i++) encoder.setItem(12 + i, ItemStack.EMPTY);
        for (int i = 0; i < 9; i++) encoder.setItem(i, i < items.size() ? items.get(i).copyWithCount(1) : ItemStack.EMPTY);
        updateResult();
    }

    public List<ProcedureStep> procSteps() {
        return procSteps;
    }

    /** Every step's place still lies in this level. */
    boolean procedureLocationsValid() {
        return level != null && procSteps.stream().allMatch(step -> step.isIn(level));
    }

    /** Moves the step kind picker (-1 when {@code backward}, else +1); the option resets to the kind's default. */
    public void cycleStepKind(boolean backward) {
        // Twelve kinds; stepping back from 0 wraps to 11.
        stepKind = Math.floorMod(stepKind + (backward ? -1 : 1), 12);
        stepOption = ProcedureStep.defaultOption(stepKind);
    }

    /** Master switch for every "alternatives" toggle at once. */
    public void toggleVariants() {
        // All nine bits set clears them, while any other pattern sets all nine.
        variantMask = variantMask == (1 << 9) - 1 ? 0 : (1 << 9) - 1;
        setChanged();
    }

    /** Flips one slot's "alternatives" toggle. Does not check that the slot holds an item
        with substitutes. */
    public void toggleVariantSlot(int slot) {
        if (slot < 0 || slot >= 9) return;
        variantMask ^= 1 << slot;
        setChanged();
    }

    /** Flips the fuel-fill bit in the face settings. */
    public void toggleFuelFill() {
        faces ^= 0x200;
        setChanged();
    }

    /** Per-slot ingredient keys for the slots marked in {@link #variantMask}; a slot gets a key
        only if its ingredient accepts more than one item and every one of them still matches
        the crafting recipe. Other slots get an empty string. */
    private List<String> alternatives(List<ItemStack> base) {
        List<String> result = new ArrayList<>();
        CraftingRecipe selected = null;
        if (level instanceof ServerLevel serverLevel) {
            NonNullList<ItemStack> recipeGrid = NonNullList.withSize(9, ItemStack.EMPTY);
            for (int i = 0; i < 9; i++) recipeGrid.set(i, base.get(i).copyWithCount(1));
            CraftingInput probeInput = CraftingInput.of(3, 3, recipeGrid);
            // Recipes are only looked up on the server. Elsewhere there is no recipe, so every
            // slot maps to null and every key stays empty.
            selected = serverLevel.recipeAccess().getRecipeFor(RecipeType.CRAFTING, probeInput, serverLevel)
                    .map(holder -> (CraftingRecipe) holder.value()).orElse(null);
        }
        List<Ingredient> vanillaSlots = alternativeSlots(selected, base);
        for (int i = 0; i < base.size(); i++) {
            ItemStack item = base.get(i);
            String key = "";
            // Bit i of the mask is slot i's toggle.
            if (!item.isEmpty() && (variantMask >> i & 1) != 0) {
                Ingredient ingredient = vanillaSlots.get(i);
                if (ingredient != null && !ingredient.isEmpty()
                        // the item itself must be accepted and there must be at least one other option
                        && ingredient.test(item)
                        && ingredient.items().limit(2).count() > 1
                        && validAlternatives(selected, base, i, ingredient)) key = ItemCount.key(ingredient);
            }
            result.add(key);
        }
        return result;
    }

    /** Maps the grid slots to the ingredients of a shaped (also mirrored) or shapeless recipe;
        slots that cannot be mapped are {@code null}. */
    private static List<Ingredient> alternativeSlots(CraftingRecipe recipe, List<ItemStack> base) {
        List<Ingredient> slots = new ArrayList<>(Collections.nCopies(base.size(), null));
        // An upgrade recipe is mapped through its shaped form.
        if (recipe instanceof SmesUpgradeRecipe upgrade) recipe = upgrade.shapedRecipe();
        if (recipe instanceof ShapedRecipe shaped) {
            // Starting at 3 means an empty grid leaves both at 3, so every recipe cell falls
            // outside the grid and nothing maps. For example, items in slots 4, 5 and 7 give
            // column 1, row 1, so a 2x2 shape maps to slots 4, 5, 7 and 8.
            int firstColumn = 3, firstRow = 3;
            for (int i = 0; i < base.size(); i++) if (!base.get(i).isEmpty()) {
                firstColumn = Math.min(firstColumn, i % 3);
                firstRow = Math.min(firstRow, i / 3);
            }
            for (boolean mirrored : new boolean[]{false, true}) {
                boolean matches = true;
                for (int y = 0; y < shaped.getHeight(); y++) for (int x = 0; x < shaped.getWidth(); x++) {
                    int outputSlot = (firstRow + y) * 3 + firstColumn + x;
                    // The mirrored pass reads the recipe's columns right to left against the same
                    // grid cells.
                    int recipeIndex = y * shaped.getWidth() + (mirrored ? shaped.getWidth() - 1 - x : x);
                    Optional<Ingredient> ingredient = shaped.getIngredients().get(recipeIndex);
                    // A cell that falls past the grid or rejects its item fails this orientation,
                    // but the loop still checks the remaining cells.
                    if (outputSlot >= base.size() || !Ingredient.testOptionalIngredient(ingredient, base.get(outputSlot))) {
                        matches = false;
                    } else slots.set(outputSlot, ingredient.orElse(null));
                }
                if (matches) return slots;
                // Clears what a failed orientation mapped so it cannot leak into the mirrored pass
                // or the result.
                Collections.fill(slots, null);
            }
        } else if (recipe instanceof ShapelessRecipe) {
            List<Integer> indices = new ArrayList<>();
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < base.size(); i++) if (!base.get(i).isEmpty()) {
                indices.add(i);
                items.add(base.get(i));
            }
            // Each entry is the recipe ingredient index for the matching non-empty item, or null
            // when the items fit no assignment; null leaves every slot unmapped.
            int[] matches = RecipeMatcher.findMatches(items, recipe.placementInfo().ingredients());
            if (matches != null) for (int i = 0; i < matches.length; i++)
                slots.set(indices.get(i), recipe.placementInfo().ingredients().get(matches[i]));
        }
        return slots;
    }

    private boolean validAlternatives(CraftingRecipe selected, List<ItemStack> base, int slot, Ingredient ingredient) {
        if (selected == null || level == null) return false;
        List<ItemStack> grid = new ArrayList<>(base);
        // Every option is tried alone in the slot while the other cells keep their items. A single
        // option the recipe rejects drops the whole key.
        for (Iterator<ItemStack> iterator = ingredient.items().map(item -> new ItemStack(item)).toList().iterator(); iterator.hasNext();) {
            ItemStack option = iterator.next();
            grid.set(slot, option.copyWithCount(1));
            if (!selected.matches(CraftingInput.of(3, 3, grid), level)) return false;
        }
        return true;
    }

    /** Cycles the face choice for one slot through its 11 options (-1 when {@code backward}, else +1). */
    public void cycleFace(int slot, boolean backward) {
        int choice = Math.floorMod(RecipeData.faceChoice(faces, slot)
                + (backward ? -1 : 1), 11);
        faces = RecipeData.withFaceChoice(faces, slot, choice);
        setChanged();
    }

    /** Adjusts the picked step's option: kind 9 steps through three modes (wrapping),
        other kinds with an option clamp to 1..64, kinds without an option ignore this. */
    public void adjustStepOption(int delta) {
        if (stepKind == 9) {
            // signum moves one mode per call whatever the size of delta.
            stepOption = Math.floorMod(stepOption + Integer.signum(delta), 3);
        } else if (ProcedureStep.hasOption(stepKind)) {
            stepOption = Math.max(1, Math.min(64, stepOption + delta));
        }
    }

    /** Appends the step the encoder describes: the workplace card names the place, the
        optional area card an outer corner, the required item the thing used. Returns an
        error message, or {@code null} when the step was added. */
    public Component addStep() {
        // A procedure holds at most eight steps.
        if (procSteps.size() >= 8) {
            return Component.translatable("gui.singulo.recipe_encoder.step.full");
        }
        ItemStack workplace = encoder.getItem(14);
        BlockPos place = WorkLocationCardItem.pos(workplace);
        if (place == null || level == null || !WorkLocationCardItem.sameDimension(workplace, level)) {
            return Component.translatable("gui.singulo.recipe_encoder.step.no_place");
        }
        ItemStack item = encoder.getItem(16).copy();
        if (ProcedureStep.needsItem(stepKind) && item.isEmpty()) {
            return Component.translatable("gui.singulo.recipe_encoder.step.no_item");
        }
        BlockPos area = null;
        if (ProcedureStep.usesArea(stepKind)) {
            ItemStack areaCard = encoder.getItem(15);
            BlockPos corner = WorkLocationCardItem.pos(areaCard);
            if (corner != null) {
                if (!WorkLocationCardItem.sameDimension(areaCard, level)) {
                    return Component.translatable("gui.singulo.recipe_encoder.step.no_place");
                }
                // Each axis offset must be under 16; for example, a corner 15 blocks away is
                // accepted and 16 is refused.
                if (Math.abs(corner.getX() - place.getX()) >= 16
                        || Math.abs(corner.getY() - place.getY()) >= 16
                        || Math.abs(corner.getZ() - place.getZ()) >= 16) {
                    return Component.translatable("gui.singulo.recipe_encoder.step.too_big", 16);
                }
                area = corner;
            }
        }
        // Kinds without an option always get their default, whatever the picker holds.
        int option = ProcedureStep.hasOption(stepKind) ? stepOption : ProcedureStep.defaultOption(stepKind);
        procSteps.add(new ProcedureStep(stepKind, place, area,
                stepKind == 9 ? ItemStack.EMPTY : item, option).recordedIn(level));
        setChanged();
        return null;
    }

    public void removeStep(int index) {
        if (index >= 0 && index < procSteps.size()) {
            procSteps.remove(index);
            setChanged();
        }
    }

    /** Erases the card sitting in the card input slot (10). */
    public void clearCard() {
        ItemStack card = encoder.getItem(10);
        if (RecipeCardItem.isCard(card)) {
            RecipeData.clear(card);
            encoder.setChanged();
        }
    }

    /**
     * Server tick. Work is staggered by a position-based offset: maintenance runs every
     * 20 ticks, the outbox is pushed out every 10 ticks, 5 ticks apart from it.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, WorkConsoleBlockEntity be) {
        be.syncSupplyClaims();
        be.eyes.tick(level, pos, state);
        // floorMod keeps the offset in 0..19 even when the position hash is negative. For example,
        // with offset 7 maintenance runs at ticks 13, 33, 53 and the push at ticks 8, 18, 28, 38,
        // so the two never share a tick and sit 5 ticks apart.
        long maintenance = Math.floorMod(pos.hashCode(), 20);
        // Maintenance takes a ServerLevel, hence the cast.
        if ((level.getGameTime() + maintenance) % 20 == 0) be.tick((ServerLevel) level);
        if ((level.getGameTime() + maintenance + 5) % 10 == 0) SupplyPortBlockEntity.pushOut(level, pos, be.outbox);
    }
}
