/*
 * Describes an android recipe that is kept in an item's custom data under one key, in one of three
 * modes: crafting (a nine-slot grid with optional alternative ingredients and tank-bucket slots),
 * processing (grid, extras, fuel, machine tools and side settings) or procedure (a list of steps
 * with an empty label grid). save and load turn the record into NBT and back, and read, write and
 * clear do the same on a held item. A packed faces int stores the input, output and fuel sides,
 * and the face helpers turn it into menu choices, label keys and world directions. inputs sums
 * what one run consumes, for each mode.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.generated.GeneratedContent;
import io.github.zensavan.singulo.item.CatalystHelper;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.item.UsesItem;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jspecify.annotations.Nullable;

/**
 * grid is read by index 0 to 8 (gridList, returnedTool), and load always builds exactly nine
 * entries. tankBuckets is a nine-bit slot mask, and tools name grid slots that are used up but not
 * consumed.
 */
public record RecipeData(String mode,
        List<ItemStack> grid, ItemStack output, List<ItemStack> extras,
        List<ProcedureStep> steps, ItemStack fuel, int faces,
        List<String> alts,
        int tankBuckets,
        List<Tool> tools,
        boolean guaranteedExtras) {

    public static final String MODE_CRAFTING = "crafting";
    public static final String MODE_PROCESSING = "processing";
    public static final String MODE_PROCEDURE = "procedure";
    public static final int MAX_STEPS = 8;

    private static final String KEY = "android_recipe";

    /**
     * An access-ordered LinkedHashMap that drops its eldest entry once it holds more than 1024
     * entries, which makes it a least-recently-used cache. Results are wrapped in Optional so a
     * string that fails to parse is also cached and is not parsed again. The synchronized wrapper
     * makes the map usable from more than one thread.
     */
    private static final Map<String, Optional<Ingredient>> ALT_CACHE = Collections.synchronizedMap(new LinkedHashMap<>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Optional<Ingredient>> e) {
            return size() > 1024;
        }
    });

    /**
     * Describes a grid slot that holds a tool: uses is the wear charged per craft, and tier, when
     * above zero, lets any catalyst of that tier or higher stand in for the declared item.
     */
    public record Tool(int slot, int uses, int tier) {
        /**
         * With a tier, the stack only needs a high enough catalyst tier and at least one use left.
         * Without one, it must be the same item and have at least uses remaining.
         */
        public boolean accepts(ItemStack required, ItemStack stack) {
            if (stack.isEmpty()) return false;
            int provided = CatalystHelper.tierOf(stack);
            if (tier > 0) {
                return provided >= tier && UsesHelper.remaining(stack) > 0;
            }
            return ItemStack.isSameItem(required, stack) && UsesHelper.remaining(stack) >= uses;
        }

        public long crafts(ItemStack required, ItemStack stack) {
            if (!accepts(required, stack)) return 0;
            // A higher-tier catalyst passes the tier gap to higherUses to get its per-craft cost.
            // Math.max(1, needed) keeps the division off zero. Example without tier: uses 4 and 10
            // remaining gives 2 crafts.
            int needed = tier > 0 ? CatalystHelper.higherUses(uses, CatalystHelper.tierOf(stack) - tier) : uses;
            return UsesHelper.remaining(stack) / Math.max(1, needed);
        }
    }

    /**
     * Flattens the tools into slot, uses, tier triplets, for example two tools give six ints.
     * readTools reverses this.
     */
    static int[] saveTools(List<Tool> tools) {
        return tools.stream().flatMapToInt(t -> IntStream.of(t.slot, t.uses, t.tier)).toArray();
    }

    /**
     * Reports whether an item appearing in the output matches a tool rather than a product. A
     * catalyst counts when some tool has a tier, unless it matches the output or an extra.
     * Otherwise it counts when it is a declared tool item with no uses left, or the generated worn
     * form of one.
     */
    public boolean returnedTool(ItemStack item) {
        if (tools.isEmpty()) return false;

        if (UsesItem.isCatalyst(item)
                && tools.stream().anyMatch(t -> t.tier > 0)
                && !ItemStack.isSameItem(item, output)
                && extras.stream().noneMatch(extra -> ItemStack.isSameItem(item, extra))) {
            return true;
        }

        for (Tool tool : tools) {
            ItemStack decl = grid.get(tool.slot);

            if (ItemStack.isSameItem(decl, item) && UsesHelper.remaining(item) == 0) {
                return true;
            }

            var declId = BuiltInRegistries.ITEM.getKey(decl.getItem());
            // WORN_FORM is keyed by the declared item's registry path, and its value is resolved
            // as an id in this mod's namespace.
            String generated = GeneratedContent.WORN_FORM.get(declId.getPath());
            if (generated != null
                    && BuiltInRegistries.ITEM.get(Singulo.id(generated)).map(item::is).orElse(false)) {
                return true;
            }
        }
        return false;
    }

    static List<Tool> readTools(int[] raw) {
        List<Tool> tools = new ArrayList<>();
        // The i + 2 bound drops a trailing partial triplet, and the size check stops after nine
        // tools.
        for (int i = 0; i + 2 < raw.length && tools.size() < 9; i += 3) {
            // Skips any triplet whose slot is outside 0 to 8, whose uses are zero or less, or
            // whose tier is negative, so bad saved data cannot index past the grid.
            if (raw[i] < 0 || raw[i] >= 9 || raw[i + 1] <= 0 || raw[i + 2] < 0) continue;
            tools.add(new Tool(raw[i], raw[i + 1], raw[i + 2]));
        }
        // Returns an unmodifiable copy, so callers cannot change the tool list.
        return List.copyOf(tools);
    }

    /**
     * Builds a copy that differs only in the tank-bucket slot mask.
     */
    RecipeData withTankBuckets(int mask) {
        return new RecipeData(mode, grid, output, extras, steps, fuel,
                faces, alts, mask, tools, guaranteedExtras);
    }

    /**
     * The shorter constructors chain down to this one. Leaving out an argument means
     * guaranteedExtras false, no tools, tankBuckets 0, DEFAULT_FACES and no alternatives.
     */
    public RecipeData(String mode, List<ItemStack> grid, ItemStack output, List<ItemStack> extras,
            List<ProcedureStep> steps, ItemStack fuel, int faces, List<String> alts,
            int tankBuckets, List<Tool> tools) {
        this(mode, grid, output, extras, steps, fuel, faces, alts, tankBuckets, tools, false);
    }

    public RecipeData(String mode, List<ItemStack> grid, ItemStack output, List<ItemStack> extras,
            List<ProcedureStep> steps, ItemStack fuel, int faces, List<String> alts,
            int tankBuckets) {
        this(mode, grid, output, extras, steps, fuel, faces, alts, tankBuckets, List.of());
    }

    public RecipeData(String mode, List<ItemStack> grid, ItemStack output, List<ItemStack> extras,
            List<ProcedureStep> steps, ItemStack fuel, int faces, List<String> alts) {
        this(mode, grid, output, extras, steps, fuel, faces, alts, 0);
    }

    public RecipeData(List<ItemStack> grid, ItemStack output) {
        this(MODE_CRAFTING, grid, output, List.of(), List.of(), ItemStack.EMPTY, DEFAULT_FACES, List.of());
    }

    public RecipeData(String mode, List<ItemStack> grid, ItemStack output, List<ItemStack> extras) {
        this(mode, grid, output, extras, List.of(), ItemStack.EMPTY, DEFAULT_FACES, List.of());
    }

    /**
     * Copies alts so later changes to the caller's list do not reach the record.
     */
    public static RecipeData crafting(List<ItemStack> grid, ItemStack output, List<String> alts) {
        return new RecipeData(MODE_CRAFTING, grid, output, List.of(), List.of(), ItemStack.EMPTY, DEFAULT_FACES,
                List.copyOf(alts));
    }

    /**
     * True when at least one slot has a non-empty alternative string. save writes alts only in
     * that case.
     */
    public boolean variants() {
        for (String s : alts)
            if (!s.isEmpty())
                return true;
        return false;
    }

    /**
     * Returns null for a slot past the end of alts or with an empty string. Otherwise the string
     * is parsed by ItemCount.parse once and then served from ALT_CACHE, and a null parse result
     * stays null.
     */
    public @Nullable Ingredient alt(int slot) {
        if (slot >= alts.size() || alts.get(slot).isEmpty())
            return null;
        return ALT_CACHE.computeIfAbsent(alts.get(slot), s -> Optional.ofNullable(ItemCount.parse(s))).orElse(null);
    }

    /**
     * Empties the shared cache so the next alt call parses its strings again.
     */
    public static void clearAlternatives() {
        ALT_CACHE.clear();
    }

    public static final int FACE_AUTO = 7;
    /**
     * Each three-bit field set to 7 gives 7 | 56 | 448 = 511, so all three sides start on auto.
     */
    public static final int DEFAULT_FACES = faces(FACE_AUTO, FACE_AUTO, FACE_AUTO);

    // Three bits per side (input, output, fuel); bit 9 is the fuel-fill flag, bits 10+ mark relative sides.
    public static int faces(int input, int output, int fuel) {
        // Each value is masked to three bits before shifting. Example: faces(1, 0, 7) = 1 | 0 |
        // 448 = 449. The fuel-fill and relative flags are never set here.
        return (input & 7) | ((output & 7) << 3) | ((fuel & 7) << 6);
    }

    public static final int FUEL_FILL = 1 << 9;
    /**
     * Shifted left by the slot number, so slots 0, 1 and 2 use bits 10, 11 and 12.
     */
    public static final int RELATIVE = 1 << 10;

    public static final String[] RELATIVE_KEYS = { "front", "back", "left", "right" };

    // Choices: 0 auto, 1 up, 2 down, 3-6 relative sides, 7-10 absolute horizontal directions.
    public static int faceChoice(int faces, int slot) {
        // Works out which menu choice a slot's bits stand for. Non-relative bits are 3D direction
        // data values: 1 gives choice 1 (up), 0 gives choice 2 (down), 2 to 5 give choices 7 to
        // 10, and 6 or 7 give auto. Example: output bits 4 give choice 9. A relative slot returns
        // 3 plus its low two bits.
        int bits = faces >> (slot * 3) & 7;
        if ((faces & RELATIVE << slot) != 0)
            return 3 + (bits & 3);
        if (bits == FACE_AUTO || bits > 5)
            return 0;
        return bits == 1 ? 1 : bits == 0 ? 2 : 5 + bits;
    }

    public static final int FACE_CHOICES = 11;

    /**
     * The inverse of faceChoice. It clears the slot's three bits and its relative flag, then
     * writes the new bits. Choices 3 to 6 store 0 to 3 and set the flag, and choices 7 to 10 store
     * direction values 2 to 5. Example: fuel slot with choice 8 stores 3 << 6 = 192. FUEL_FILL and
     * the other slots are left alone.
     */
    public static int withFaceChoice(int faces, int slot, int choice) {
        int mask = 7 << (slot * 3);
        int mode = RELATIVE << slot;
        int bits = switch (choice) {
            case 0 -> FACE_AUTO;
            case 1 -> 1;
            case 2 -> 0;
            default -> choice <= 6 ? choice - 3 : choice - 5;
        };
        int next = faces & ~mask & ~mode | bits << (slot * 3);
        return choice >= 3 && choice <= 6 ? next | mode : next;
    }

    public static String faceChoiceKey(int choice) {
        return switch (choice) {
            case 0 -> "auto";
            case 1 -> "up";
            case 2 -> "down";
            case 3, 4, 5, 6 -> RELATIVE_KEYS[choice - 3];
            // Choices 7 to 10 map back to direction data values 2 to 5, the horizontal directions.
            default -> Direction.from3DDataValue(choice - 5).getName();
        };
    }

    /**
     * A relative slot turns the block's facing using its low two bits: 0 is the facing, 1 the
     * opposite, 2 clockwise and 3 counter-clockwise. Absolute bits 0 to 5 are direction data
     * values, and 6 or 7 give the fallback.
     */
    private Direction face(int slot, BlockState state, Direction fallback) {
        int bits = faces >> (slot * 3) & 7;
        if ((faces & RELATIVE << slot) != 0) {
            var facing = facing(state);
            return switch (bits & 3) {
                case 0 -> facing;
                case 1 -> facing.getOpposite();
                case 2 -> facing.getClockWise();
                default -> facing.getCounterClockWise();
            };
        }
        return bits < 6 ? Direction.from3DDataValue(bits) : fallback;
    }

    /**
     * Prefers HORIZONTAL_FACING, then FACING only when it is horizontal. A block facing up or
     * down, or one with neither property, is treated as facing north.
     */
    private static Direction facing(BlockState state) {
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        if (state.hasProperty(BlockStateProperties.FACING)) {
            var facing = state.getValue(BlockStateProperties.FACING);
            if (facing.getAxis().isHorizontal())
                return facing;
        }
        return Direction.NORTH;
    }

    /**
     * True only for a non-relative slot holding 7. Bits 6 also reach the fallback in face, but
     * they do not count as auto here.
     */
    private boolean auto(int slot) {
        return (faces & RELATIVE << slot) == 0 && (faces >> (slot * 3) & 7) == FACE_AUTO;
    }

    public Direction inputFace(BlockState state) {
        return face(0, state, Direction.UP);
    }

    public boolean inputAuto() {
        return auto(0);
    }

    public String inputFaceKey() {
        return faceChoiceKey(faceChoice(faces, 0));
    }

    /**
     * An auto output side resolves to DOWN, and an auto input side resolves to UP.
     */
    public Direction outputFace(BlockState state) {
        return face(1, state, Direction.DOWN);
    }

    public boolean outputAuto() {
        return auto(1);
    }

    public String outputFaceKey() {
        return faceChoiceKey(faceChoice(faces, 1));
    }

    /**
     * Bit 9 is set only by code that ORs FUEL_FILL into the faces value, since faces and
     * withFaceChoice never set it.
     */
    public boolean fuelFill() {
        return (faces & FUEL_FILL) != 0;
    }

    /**
     * Returns null when the fuel side is auto, so the caller picks the side. A stored 6 falls back
     * to NORTH.
     */
    public @Nullable Direction fuelFace(BlockState state) {
        return auto(2) ? null : face(2, state, Direction.NORTH);
    }

    public String fuelFaceKey() {
        return faceChoiceKey(faceChoice(faces, 2));
    }

    public static RecipeData processing(List<ItemStack> grid, ItemStack output, List<ItemStack> extras,
            ItemStack fuel) {
        return processing(grid, output, extras, fuel, DEFAULT_FACES);
    }

    public static RecipeData processing(List<ItemStack> grid, ItemStack output, List<ItemStack> extras,
            ItemStack fuel, int faces) {
        // Copies the fuel stack so later changes to the caller's stack do not reach the recipe.
        return new RecipeData(MODE_PROCESSING, grid, output, extras, List.of(), fuel.copy(), faces, List.of());
    }

    // A one-bucket lava sample is stored as a lava bucket.
    static ItemStack fuelItem(ItemStack fuel) {
        // Only a sample of exactly 1000 units of lava with matching components becomes a lava
        // bucket. Any other fuel, sample or item, is returned unchanged. load runs saved fuel
        // through this.
        if (FluidSamples.is(fuel)) {
            var drop = FluidSamples.fluid(fuel);
            var lava = new FluidStack(Fluids.LAVA, 1000);
            if (drop.getAmount() == lava.getAmount() && FluidStack.isSameFluidSameComponents(drop, lava))
                return new ItemStack(Items.LAVA_BUCKET);
        }
        return fuel;
    }

    public static RecipeData procedure(List<ProcedureStep> steps, ItemStack output) {
        // A procedure keeps nine empty label slots so grid-indexed code such as gridList still
        // works. The step count is capped only by load, not here.
        List<ItemStack> labels = new ArrayList<>();
        for (int i = 0; i < 9; i++)
            labels.add(ItemStack.EMPTY);
        return new RecipeData(MODE_PROCEDURE, labels, output, List.of(), List.copyOf(steps), ItemStack.EMPTY,
                DEFAULT_FACES, List.of());
    }

    public boolean processing() {
        return MODE_PROCESSING.equals(mode);
    }

    public boolean procedure() {
        return MODE_PROCEDURE.equals(mode);
    }

    public boolean needsMining() {
        return has(ProcedureStep.MINE);
    }

    public boolean needsFelling() {
        return has(ProcedureStep.FELL);
    }

    public boolean needsFishing() {
        return has(ProcedureStep.FISH);
    }

    public boolean needsFarming() {
        return has(ProcedureStep.PLANT);
    }

    private boolean has(int kind) {
        for (ProcedureStep step : steps)
            if (step.kind() == kind)
                return true;
        return false;
    }

    /**
     * FluidSamples.amount is clamped into 1 to Integer.MAX_VALUE, so an empty or huge output still
     * yields a usable count.
     */
    public int outputCount() {
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, FluidSamples.amount(output)));
    }

    public ItemStack outputKey() {
        return FluidSamples.key(output);
    }

    /**
     * Returns a new list with the main output first, then each non-empty extra.
     */
    public List<ItemStack> outputs() {
        List<ItemStack> out = new ArrayList<>();
        out.add(output);
        for (ItemStack s : extras)
            if (!s.isEmpty())
                out.add(s);
        return out;
    }

    /**
     * Swaps the main output with extras[index]. Example: output A with extras [B, C] and index 1
     * gives output C with extras [B, A].
     */
    RecipeData orderExtra(int index) {
        var extras = new ArrayList<>(this.extras);
        var hero = extras.set(index, output);
        return new RecipeData(mode, grid, hero, extras, steps, fuel, faces, alts, tankBuckets, tools,
                guaranteedExtras);
    }

    /**
     * Returns null when the item has no custom data or the data has no recipe key. A present key
     * still goes through load, which can also return null.
     */
    public static @Nullable RecipeData read(ItemStack head, HolderLookup.Provider registries) {
        var custom = head.get(DataComponents.CUSTOM_DATA);
        if (custom == null)
            return null;
        var tag = custom.copyTag();
        if (!tag.contains(KEY))
            return null;
        return load(tag.getCompoundOrEmpty(KEY), registries);
    }

    /**
     * Merges the recipe into existing custom data without touching other keys. A max stack size of
     * 1 keeps the stack from holding more than one recipe item.
     */
    public void write(ItemStack head, HolderLookup.Provider registries) {
        var data = save(registries);
        CustomData.update(DataComponents.CUSTOM_DATA, head, tag -> tag.put(KEY, data));
        head.set(DataComponents.MAX_STACK_SIZE, 1);
    }

    /**
     * Empty grid and extra slots are saved as empty compounds so positions in the lists are kept.
     * Steps, fuel, tools, guaranteedExtras, tankBuckets and alts are left out when they are empty
     * or default, and load puts the defaults back.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.putString("mode", mode);

        var grid = new ListTag();
        for (ItemStack stack : this.grid)
            grid.add(stack.isEmpty() ? new CompoundTag() : NbtCompat.save(stack, registries));
        tag.put("grid", grid);

        tag.put("output", NbtCompat.save(output, registries));

        var extras = new ListTag();
        for (ItemStack stack : this.extras)
            extras.add(stack.isEmpty() ? new CompoundTag() : NbtCompat.save(stack, registries));
        tag.put("extras", extras);

        if (!steps.isEmpty()) {
            var list = new ListTag();
            for (ProcedureStep step : steps)
                list.add(step.save(registries));
            tag.put("steps", list);
        }
        if (!fuel.isEmpty())
            tag.put("fuel", NbtCompat.save(fuel, registries));
        tag.putInt("faces", faces);
        if (!tools.isEmpty())
            tag.putIntArray("machine_tools", saveTools(tools));
        if (guaranteedExtras)
            tag.putBoolean("guaranteed_extras", true);
        if (tankBuckets != 0)
            tag.putInt("tank_buckets", tankBuckets);
        if (variants()) {
            var a = new ListTag();
            for (String s : alts)
                a.add(StringTag.valueOf(s));
            tag.put("alts", a);
        }
        return tag;
    }

    /**
     * Returns null when the output parses empty. Missing grid entries are padded to nine empties,
     * empty extras are dropped, and steps past MAX_STEPS are ignored. A missing mode becomes
     * crafting and missing faces become DEFAULT_FACES.
     */
    public static @Nullable RecipeData load(CompoundTag tag, HolderLookup.Provider registries) {
        List<ItemStack> grid = new ArrayList<>(9);
        ListTag input = tag.getListOrEmpty("grid");
        for (int i = 0; i < 9; i++) {
            var entry = i < input.size() ? input.getCompoundOrEmpty(i) : new CompoundTag();
            grid.add(entry.isEmpty() ? ItemStack.EMPTY : NbtCompat.parseOptional(registries, entry));
        }

        var output = NbtCompat.parseOptional(registries, tag.getCompoundOrEmpty("output"));

        List<ItemStack> extras = new ArrayList<>();
        for (Tag entry : tag.getListOrEmpty("extras")) {
            var stack = ((CompoundTag) entry).isEmpty() ? ItemStack.EMPTY
                    : NbtCompat.parseOptional(registries, (CompoundTag) entry);
            if (!stack.isEmpty())
                extras.add(stack);
        }

        List<ProcedureStep> steps = new ArrayList<>();
        for (Tag element : tag.getListOrEmpty("steps")) {
            if (steps.size() < MAX_STEPS)
                steps.add(ProcedureStep.load((CompoundTag) element, registries));
        }

        String mode = tag.contains("mode") ? tag.getStringOr("mode", "") : MODE_CRAFTING;
        var fuel = tag.contains("fuel")
                ? fuelItem(NbtCompat.parseOptional(registries, tag.getCompoundOrEmpty("fuel")))
                : ItemStack.EMPTY;
        int faces = tag.contains("faces") ? tag.getIntOr("faces", 0) : DEFAULT_FACES;
        List<String> alts = new ArrayList<>();
        for (var element : tag.getListOrEmpty("alts"))
            alts.add(element.asString().orElse(""));
        return output.isEmpty() ? null
                : new RecipeData(mode, grid, output, extras, steps, fuel, faces, alts,
                        MODE_CRAFTING.equals(mode) ? tag.getIntOr("tank_buckets", 0) & 0x1ff : 0,
                        MODE_PROCESSING.equals(mode)
                                ? readTools(tag.getIntArray("machine_tools").orElseGet(() -> new int[0]))
                                : List.of(),
                        MODE_PROCESSING.equals(mode) && tag.getBooleanOr("guaranteed_extras", false));
    }

    /**
     * Removes only the recipe key, drops the custom-data component once nothing else is left in
     * it, and restores the item's normal stack size that write overrode.
     */
    public static void clear(ItemStack head) {
        CustomData.update(DataComponents.CUSTOM_DATA, head, tag -> tag.remove(KEY));
        var custom = head.get(DataComponents.CUSTOM_DATA);
        if (custom != null && custom.isEmpty())
            head.remove(DataComponents.CUSTOM_DATA);
        head.set(DataComponents.MAX_STACK_SIZE, head.getItem().getDefaultMaxStackSize());
    }

    /**
     * Adds up what one run needs through ItemCount.add and addAlt.
     */
    public List<ItemCount> inputs() {
        var items = new ArrayList<ItemCount>();
        if (procedure()) {
            for (ProcedureStep step : steps) {
                // Steps of kind 0, 5 and 10 consume their item; kind 7 needs empty buckets.
                if ((step.kind() == ProcedureStep.INSERT || step.kind() == ProcedureStep.BREED
                        || step.kind() == ProcedureStep.PLANT)
                        && !step.item().isEmpty()) {
                    // Fluid samples are grouped by their key and counted in fluid amount, not item
                    // count.
                    ItemCount.add(items, FluidSamples.key(step.item()), FluidSamples.amount(step.item()));
                } else if (step.kind() == ProcedureStep.MILK) {
                    // A milking step with no item takes one bucket per unit of output.
                    int count = step.item().isEmpty() ? outputCount() : step.item().getCount();
                    ItemCount.add(items, new ItemStack(Items.BUCKET), count);
                }
            }
            return items;
        }
        for (int slot = 0; slot < grid.size(); slot++) {
            var stack = grid.get(slot);
            int slotIndex = slot;
            // Tool slots are skipped because tools are worn, not consumed.
            if (stack.isEmpty()
                    || !tools.isEmpty() && tools.stream().anyMatch(tool -> tool.slot == slotIndex))
                continue;
            // A tank-bucket slot asks for its fluid in place of the bucket. When no fluid is
            // found, the slot falls through to the normal item path.
            if ((tankBuckets & 1 << slot) != 0) {
                var fluid = BucketCrafting.fluid(stack);
                if (!fluid.isEmpty()) {
                    ItemCount.add(items, FluidSamples.key(fluid), FluidSamples.amount(fluid));
                    continue;
                }
            }
            // Alternative ingredients apply only outside processing mode.
            var alternative = processing() ? null : alt(slot);
            if (alternative != null)
                ItemCount.addAlt(items, stack, 1, alternative);
            else if (UsesItem.isCatalyst(stack)) {
                // Removing the USES component makes catalysts with different wear count as one
                // entry that any stack of the item can match. Processing charges the whole stack
                // count, while crafting charges one per slot.
                var base = stack.copyWithCount(1);
                base.remove(SinguloComponents.USES.get());
                ItemCount.addAlt(items, base, processing() ? stack.getCount() : 1, Ingredient.of(stack.getItem()));
            } else
                ItemCount.add(items, FluidSamples.key(stack), processing() ? FluidSamples.amount(stack) : 1);
        }
        return items;
    }

    /**
     * Builds a fresh nine-slot list of single-count copies, so changing it does not affect the
     * recipe's grid.
     */
    public NonNullList<ItemStack> gridList() {
        var grid = NonNullList.withSize(9, ItemStack.EMPTY);
        for (int i = 0; i < 9; i++)
            grid.set(i, this.grid.get(i).copyWithCount(1));
        return grid;
    }
}
