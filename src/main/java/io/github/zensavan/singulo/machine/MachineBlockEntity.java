package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.FluidResourceView;
import io.github.zensavan.singulo.compat.ItemResourceView;
import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.generated.GeneratedContent;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.multiblock.MultiblockPortBlockEntity;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.registry.LegacyIds;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * A recipe machine of one {@link MachineType}: it runs its station's recipes on what its input
 * slots and tanks hold, or the precision assembler's board holds, paying each run tick in FE. A
 * player may pin one selectable recipe; otherwise the station's recipes are tried in their index
 * order, and on stations that let the player choose, automatic crafting needs inputs that one
 * recipe uses exactly and, when other recipes share those inputs, that the inputs have settled.
 */
public class MachineBlockEntity extends LegacyBlockEntity
        implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, MenuProvider,
        SideConfig.Holder, MultiblockPortBlockEntity.Outputs, MachineReport.Source {
    /** Base FE buffer before the buffer multiplier. */
    private static final int BASE_BUFFER = 100_000;
    /** Ticks between two auto-eject pushes. */
    private static final int EJECT_INTERVAL = 10;
    /** Upgrade slots: a capacity upgrade, an overclock chip and, on the precision assembler, stock upgrades. */
    public static final int UPGRADE_CAPACITY = 0, UPGRADE_OVERCLOCK = 1, UPGRADE_STOCK = 2;

    /** What the machine is doing, for menus, reports and androids. */
    public enum Status {
        IDLE, RUNNING, NO_POWER, OUTPUT_FULL
    }

    private final MachineType type;
    private final TransactionalItemStackHandler items;
    private final ItemStackHandler grid;
    private final ItemStackHandler upgrades;
    /** The buffer without a capacity upgrade. */
    private final int buffer;
    private final TransactionalFluidTank[] tanks;
    private final SinguloEnergyStorage energy;
    private final CatalystMagazine magazine = new CatalystMagazine(this::setChanged);
    private final SideConfig sides = new SideConfig();

    private @Nullable Identifier selected;
    private @Nullable Identifier running;
    private int progress;
    /** The current run's length in ticks (at its speed) and FE per tick; 0 while idle. */
    private int runTime, draw;
    private Status status = Status.IDLE;
    /** Ticks the inputs have stayed unchanged; restarts on load, so a reload never skips settling. */
    private int settled;
    /** A spent original worn out here, waiting in its input slot for the output to clear. */
    private ItemStack returning = ItemStack.EMPTY;
    private int returningSlot = -1;
    /** True while the machine itself writes its slots, so its own changes do not unsettle inputs. */
    private boolean working;

    public MachineBlockEntity(BlockPos pos, BlockState state) {
        this(SinguloBlockEntities.MACHINE.get(), pos, state);
    }

    public MachineBlockEntity(BlockEntityType<?> blockEntityType, BlockPos pos, BlockState state) {
        super(blockEntityType, pos, state);
        this.type = typeOf(state);
        int slotLimit = (int) Math.min(Integer.MAX_VALUE, 64L * PackBalance.value(ServerConfig.MACHINE_SLOT_STACKS));
        this.items = new TransactionalItemStackHandler(type.itemSlots()) {
            @Override
            protected void onContentsChanged(int slot) {
                inputsChanged(slot);
            }

            @Override
            public int getSlotLimit(int slot) {
                return slotLimit;
            }

            @Override
            protected int getStackLimit(int slot, ItemStack stack) {
                // An original with uses works alone: an input slot holds one of it.
                return UsesHelper.hasUses(stack) && slot != type.catalystSlot() && slot < type.outputSlot() ? 1 : Math.min(slotLimit, stack.getMaxStackSize() * (slotLimit / 64));
            }

            @Override
            public long getCapacityAsLong(int slot, ItemResource resource) {
                // Pipes and hoppers meet the same per-stack limit as direct insertion.
                return resource.isEmpty() || !isValid(slot, resource) ? super.getCapacityAsLong(slot, resource)
                        : getStackLimit(slot, resource.toStack());
            }
        };
        this.grid = type == MachineType.PRECISION_ASSEMBLER ? new AssemblyGrid() {
            @Override
            protected void onContentsChanged(int slot) {
                inputsChanged(-1);
            }

            @Override
            public int getSlotLimit(int slot) {
                return limit(64, upgrades.getStackInSlot(UPGRADE_STOCK));
            }

            @Override
            protected int getStackLimit(int slot, ItemStack stack) {
                return limit(stack, upgrades.getStackInSlot(UPGRADE_STOCK));
            }
        } : new ItemStackHandler(0);
        this.upgrades = new ItemStackHandler(type == MachineType.PRECISION_ASSEMBLER ? 3 : 2) {
            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
            }

            @Override
            public int getSlotLimit(int slot) {
                return slot == UPGRADE_STOCK ? AssemblyGrid.upgradeLimit() : 1;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return switch (slot) {
                    case UPGRADE_CAPACITY -> CapacityUpgrades.tier(stack) > 0;
                    case UPGRADE_OVERCLOCK -> stack.is(BuiltInRegistries.ITEM.getValue(Singulo.id("overclock_chip")));
                    default -> AssemblyGrid.isUpgrade(stack);
                };
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Stock upgrades stay in while a board cell holds more than an ordinary stack.
                return slot == UPGRADE_STOCK && grid instanceof AssemblyGrid board && board.locksUpgrade()
                        ? ItemStack.EMPTY : super.extractItem(slot, amount, simulate);
            }
        };
        this.tanks = new TransactionalFluidTank[type.fluidInputs() + 1];
        for (int i = 0; i < tanks.length; i++) {
            tanks[i] = new TransactionalFluidTank(MachineType.tankCapacity()) {
                @Override
                protected void onContentsChanged() {
                    inputsChanged(-1);
                }
            };
        }
        this.buffer = (int) Math.min(Integer.MAX_VALUE,
                (long) BASE_BUFFER * PackBalance.value(ServerConfig.MACHINE_BUFFER_MULTIPLIER));
        this.energy = new SinguloEnergyStorage(buffer, buffer, 0, this::setChanged);
    }

    /** The machine type a block state's block stands for; multiblock controllers name theirs by block id. */
    private static MachineType typeOf(BlockState state) {
        for (var entry : io.github.zensavan.singulo.registry.SinguloBlocks.MACHINES.entrySet()) {
            if (state.is(entry.getValue().get())) {
                return entry.getKey();
            }
        }
        MachineType named = MachineType.byId(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
        return named != null ? named : MachineType.KILN;
    }

    /**
     * The buffer a capacity upgrade grants, else the base buffer; energy above it is cut to it. Run as the machine
     * ticks and loads, not on each change of the slot: a menu click's size check empties the slot for a moment.
     */
    private void applyCapacity() {
        int tier = CapacityUpgrades.tier(upgrades.getStackInSlot(UPGRADE_CAPACITY));
        energy.resizeCapacity(tier > 0 ? CapacityUpgrades.capacity(tier) : buffer);
        energy.setEnergy(energy.getEnergyStored());
    }

    private void inputsChanged(int slot) {
        setChanged();
        if (working) {
            return;
        }
        if (slot < 0 || slot < type.outputSlot()) {
            settled = 0;
        }
        if (slot >= 0 && slot == returningSlot && !ItemStack.matches(items.getStackInSlot(slot), returning)) {
            // Anything put in place of the worn original is not flagged for return.
            returning = ItemStack.EMPTY;
            returningSlot = -1;
        }
    }

    // ---------- recipe lists ----------

    /** The station's automatic recipes in run order; the same list while recipes are unchanged. */
    public static List<RecipeHolder<MachineRecipe>> stationRecipes(Level level, MachineType type) {
        return MachineRecipeIndex.station(level, type);
    }

    /** The station's mass recipes, in id order. */
    public static List<RecipeHolder<MachineRecipe>> massRecipes(Level level, MachineType type) {
        return MachineRecipeIndex.mass(level, type);
    }

    /** A free recipe takes nothing at all: no items, fluids, mass or original to restore. */
    public static boolean isFree(MachineRecipe recipe) {
        return recipe.ingredients().isEmpty() && recipe.fluidIngredients().isEmpty()
                && recipe.mass().isEmpty() && recipe.restore().isEmpty();
    }

    // ---------- accessors ----------

    public MachineType type() {
        return type;
    }

    public Status status() {
        return status;
    }

    /** Ticks into the current run. */
    public int progress() {
        return progress;
    }

    /** The current run's length in ticks; 0 while nothing runs. */
    public int runTime() {
        return runTime;
    }

    /** Every item slot: inputs, catalyst, output and byproduct. */
    public ItemStackHandler items() {
        return items;
    }

    /** The precision assembler's 21 board cells (no cells on other types). */
    public ItemStackHandler assemblyGrid() {
        return grid;
    }

    /** The upgrade slots, {@code UPGRADE_*}. */
    public ItemStackHandler upgrades() {
        return upgrades;
    }

    public CatalystMagazine magazine() {
        return magazine;
    }

    /** The loaded catalyst, or one from the catalyst slot when none is loaded. */
    public ItemStack catalyst() {
        return type.hasCatalystSlot() ? magazine.current(items, type.catalystSlot()) : ItemStack.EMPTY;
    }

    public SinguloEnergyStorage energy() {
        return energy;
    }

    public SideConfig itemSides() {
        return sides;
    }

    /** The board as recipes read it: the 21 cells, then the pooled catalyst. */
    public List<ItemStack> assemblyInputs() {
        List<ItemStack> inputs = new ArrayList<>();
        for (int cell = 0; cell < grid.getSlots(); cell++) {
            inputs.add(grid.getStackInSlot(cell));
        }
        inputs.add(type.hasCatalystSlot() ? magazine.pooled(items, type.catalystSlot()) : ItemStack.EMPTY);
        return inputs;
    }

    /** What the input slots and board hold, for androids watching the machine. */
    public Collection<ItemStack> inputStacks() {
        List<ItemStack> held = new ArrayList<>(inputs());
        for (int cell = 0; cell < grid.getSlots(); cell++) {
            held.add(grid.getStackInSlot(cell));
        }
        return held;
    }

    /** The input slots, then the pooled catalyst where the type has a catalyst slot. */
    private List<ItemStack> inputs() {
        List<ItemStack> inputs = new ArrayList<>();
        for (int slot = 0; slot < type.inputSlots(); slot++) {
            inputs.add(items.getStackInSlot(slot));
        }
        if (type.hasCatalystSlot()) {
            inputs.add(magazine.pooled(items, type.catalystSlot()));
        }
        return inputs;
    }

    /** The formed structure size for a multiblock controller; 1 for a single-block machine. */
    public int structureSize() {
        if (level == null) {
            return 0;
        }
        Blueprints.Kind kind = Blueprints.kindOf(getBlockState().getBlock());
        return kind == null ? 1 : Blueprints.formedSize(level, worldPosition, kind);
    }

    // ---------- recipe choice ----------

    /** Pins the selectable recipe at {@code index}; -1 (or any index outside the list) clears it. */
    public void selectRecipe(int index) {
        RecipeHolder<MachineRecipe> holder = level == null ? null : RecipeSelection.byIndex(level, type, index);
        selected = holder == null ? null : holder.id().identifier();
        progress = 0;
        running = null;
        setChanged();
    }

    /** The pinned recipe's id, or null for automatic choice. */
    public @Nullable Identifier selectedRecipe() {
        return selected;
    }

    /** Pins the selectable recipe that makes {@code output} from (at least) these ingredients. */
    public void selectFor(ItemStack output, List<ItemStack> ingredients) {
        if (level == null) {
            return;
        }
        List<RecipeHolder<MachineRecipe>> list = RecipeSelection.selectable(level, type);
        for (int i = 0; i < list.size(); i++) {
            MachineRecipe recipe = list.get(i).value();
            if (!ItemStack.isSameItem(recipe.result(), output)) {
                continue;
            }
            boolean covers = true;
            for (ItemStack stack : ingredients) {
                if (!stack.isEmpty() && recipe.ingredients().stream().noneMatch(in -> in.accepts(stack))
                        && recipe.restore().map(restore -> !restore.test(stack)).orElse(true)) {
                    covers = false;
                }
            }
            if (covers) {
                if (!list.get(i).id().identifier().equals(selected)) {
                    selectRecipe(i);
                }
                return;
            }
        }
    }

    // ---------- ticking ----------

    public static void serverTick(Level level, BlockPos pos, BlockState state, MachineBlockEntity machine) {
        machine.tick((ServerLevel) level);
    }

    private void tick(ServerLevel level) {
        applyCapacity();
        working = true;
        try {
            if (type.hasCatalystSlot()) {
                magazine.tick(items, type.catalystSlot(), this::toOutput);
            }
            returnSpentOriginal();
            if (settled < Integer.MAX_VALUE) {
                settled++;
            }
            Status next = run(level);
            if (next != status) {
                status = next;
                boolean lit = next == Status.RUNNING;
                BlockState state = getBlockState();
                if (state.hasProperty(AbstractMachineBlock.LIT) && state.getValue(AbstractMachineBlock.LIT) != lit) {
                    level.setBlock(worldPosition, state.setValue(AbstractMachineBlock.LIT, lit), Block.UPDATE_CLIENTS);
                }
            }
        } finally {
            working = false;
        }
        if (sides.ejectEnabled() && level.getGameTime() % EJECT_INTERVAL == 0) {
            autoEject(level);
        }
    }

    /** Moves a spent original into the output slot once that slot is empty. */
    private void returnSpentOriginal() {
        if (returningSlot < 0 || !items.getStackInSlot(type.outputSlot()).isEmpty()) {
            return;
        }
        items.setStackInSlot(type.outputSlot(), items.getStackInSlot(returningSlot));
        items.setStackInSlot(returningSlot, ItemStack.EMPTY);
        returning = ItemStack.EMPTY;
        returningSlot = -1;
    }

    private Status run(ServerLevel level) {
        RecipeHolder<MachineRecipe> holder = choose(level);
        if (holder == null) {
            progress = 0;
            running = null;
            runTime = 0;
            return Status.IDLE;
        }
        if (!holder.id().identifier().equals(running)) {
            running = holder.id().identifier();
            progress = 0;
        }
        MachineRecipe recipe = holder.value();
        List<ItemStack> inputs = inputsFor(recipe);
        MachineRecipe.Plan plan = planOf(recipe, inputs);
        ItemStack product = recipe.assemble(inputs, plan);
        if (plan != null && plan.restoreSlot() >= 0) {
            product = UsesHelper.restore(inputs.get(plan.restoreSlot()), product);
        }
        if (!fits(type.outputSlot(), product) || !fits(type.byproductSlot(), recipe.byproduct())
                || !fluidsFit(recipe)) {
            return Status.OUTPUT_FULL;
        }
        boolean overclocked = !upgrades.getStackInSlot(UPGRADE_OVERCLOCK).isEmpty();
        int cost = (int) BigDecimal.valueOf(PackBalance.value(ServerConfig.MACHINE_ENERGY_MULTIPLIER))
                .multiply(BigDecimal.valueOf(overclocked ? PackBalance.value(ServerConfig.OVERCLOCK_POWER_MULTIPLIER) : 1.0))
                .multiply(BigDecimal.valueOf(recipe.energy())).setScale(0, RoundingMode.CEILING).doubleValue();
        draw = cost;
        if (cost > 0 && !energy.consume(cost)) {
            return Status.NO_POWER;
        }
        // The compressor runs at its configured speed, and a running Tipler cylinder's field and
        // an overclock chip speed any machine up by their multipliers.
        double speed = (type == MachineType.COMPRESSOR ? PackBalance.value(ServerConfig.COMPRESSOR_SPEED_MULTIPLIER) : 1.0)
                * (TimeFields.state(level, worldPosition) > 0 ? PackBalance.value(ServerConfig.TIPLER_SPEED_MULTIPLIER) : 1.0)
                * (overclocked ? PackBalance.value(ServerConfig.OVERCLOCK_SPEED_MULTIPLIER) : 1.0);
        long time = Math.max(1, Math.round(recipe.time() / speed));
        runTime = (int) Math.min(Integer.MAX_VALUE, time);
        if (++progress < time) {
            return Status.RUNNING;
        }
        progress = 0;
        finish(recipe, plan, product);
        // Up to machineBatchLimit runs finish in one step; each extra run needs its inputs, room
        // for its products and one run's energy in the buffer.
        for (int run = 1; run < PackBalance.value(ServerConfig.MACHINE_BATCH_LIMIT); run++) {
            inputs = inputsFor(recipe);
            plan = runnable(recipe, inputs) ? planOf(recipe, inputs) : null;
            product = recipe.assemble(inputs, plan);
            if (plan != null && plan.restoreSlot() >= 0) {
                product = UsesHelper.restore(inputs.get(plan.restoreSlot()), product);
            }
            if (plan == null || !fits(type.outputSlot(), product) || !fits(type.byproductSlot(), recipe.byproduct())
                    || !fluidsFit(recipe) || !energy.consume((int) Math.min(Integer.MAX_VALUE, cost * time))) {
                break;
            }
            finish(recipe, plan, product);
        }
        return Status.RUNNING;
    }

    /** The pinned recipe, or the first station recipe the inputs run automatically; null for none. */
    private @Nullable RecipeHolder<MachineRecipe> choose(Level level) {
        if (selected != null) {
            for (RecipeHolder<MachineRecipe> holder : RecipeSelection.selectable(level, type)) {
                if (holder.id().identifier().equals(selected)) {
                    return runnable(holder.value(), inputsFor(holder.value())) ? holder : null;
                }
            }
            return null;
        }
        for (RecipeHolder<MachineRecipe> holder : stationRecipes(level, type)) {
            MachineRecipe recipe = holder.value();
            List<ItemStack> inputs = inputsFor(recipe);
            if (recipe.isMassRecipe() || isFree(recipe) || !runnable(recipe, inputs)) {
                continue;
            }
            if (type.selectsRecipe()) {
                MachineRecipe.Plan plan = planOf(recipe, inputs);
                // Automatic choice needs exact inputs, and inputs another recipe could also be
                // starting from must first stay unchanged for the settle period.
                if (!RecipeSelection.usesEveryInput(type, inputs, plan)) {
                    return null;
                }
                if (settled < RecipeSelection.SETTLE_TICKS && RecipeSelection.ambiguous(level, type, holder)) {
                    return null;
                }
            }
            return holder;
        }
        return null;
    }

    /**
     * What a recipe runs from: the board when it holds the recipe's layout (as the recipe transfer
     * and androids lay it out), else the input slots.
     */
    private List<ItemStack> inputsFor(MachineRecipe recipe) {
        List<ItemStack> board = assemblyInputs();
        return grid.getSlots() > 0 && recipe.fitsAssemblyBoard() && recipe.assemblyPlan(board) != null
                ? board : inputs();
    }

    /** The plan over {@link #inputsFor}: the board's 21 cells and catalyst by layout, else the slots. */
    private MachineRecipe.@Nullable Plan planOf(MachineRecipe recipe, List<ItemStack> inputs) {
        return inputs.size() > MachineRecipe.BOARD_CELLS ? recipe.assemblyPlan(inputs) : recipe.plan(inputs);
    }

    private boolean runnable(MachineRecipe recipe, List<ItemStack> inputs) {
        if (recipe.minSize() > 0 && structureSize() < recipe.minSize() || planOf(recipe, inputs) == null) {
            return false;
        }
        for (MachineRecipe.FluidInput input : recipe.fluidIngredients()) {
            int held = 0;
            for (int tank = 0; tank < type.fluidInputs(); tank++) {
                if (input.matches(tanks[tank].getFluid())) {
                    held += tanks[tank].getFluidAmount();
                }
            }
            if (held < input.amount()) {
                return false;
            }
        }
        return true;
    }

    /** Whether the slot takes the whole stack under the handler's own limits (one original a slot). */
    private boolean fits(int slot, ItemStack stack) {
        return items.insertItem(slot, stack, true).isEmpty();
    }

    private boolean fluidsFit(MachineRecipe recipe) {
        TransactionalFluidTank out = tanks[tanks.length - 1];
        for (FluidStack stack : recipe.fluidResults()) {
            if (out.fill(stack, IFluidHandler.FluidAction.SIMULATE) < stack.getAmount()) {
                return false;
            }
        }
        return true;
    }

    /** Takes the run's inputs, wears its tools and hands out the products. */
    private void finish(MachineRecipe recipe, MachineRecipe.@Nullable Plan plan, ItemStack product) {
        if (plan == null) {
            return;
        }
        // A board plan covers the 21 cells, then the catalyst.
        ItemStackHandler source = plan.consume().length > MachineRecipe.BOARD_CELLS ? grid : items;
        int cells = source == grid ? grid.getSlots() : type.inputSlots();
        for (int slot = 0; slot < cells; slot++) {
            ItemStack stack = source.getStackInSlot(slot);
            if (plan.consume()[slot] > 0) {
                source.setStackInSlot(slot, stack.copyWithCount(stack.getCount() - plan.consume()[slot]));
            }
            if (plan.uses()[slot] > 0) {
                ItemStack worn = UsesHelper.consume(stack, plan.uses()[slot]);
                boolean spent = !worn.isEmpty() && UsesHelper.remaining(worn) <= 0;
                if (spent) {
                    worn = wornForm(worn);
                }
                source.setStackInSlot(slot, worn);
                if (spent && source == items) {
                    // A worn-out original goes to the output once that is free (on the board it stays
                    // in its cell).
                    returning = worn.copy();
                    returningSlot = slot;
                }
            }
            if (plan.restoreSlot() == slot) {
                source.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
        if (type.hasCatalystSlot() && plan.uses()[cells] > 0) {
            magazine.consume(plan.uses()[cells], items, type.catalystSlot());
        }
        for (MachineRecipe.FluidInput input : recipe.fluidIngredients()) {
            int left = input.amount();
            for (int tank = 0; tank < type.fluidInputs() && left > 0; tank++) {
                if (input.matches(tanks[tank].getFluid())) {
                    left -= tanks[tank].drain(left, IFluidHandler.FluidAction.EXECUTE).getAmount();
                }
            }
        }
        for (FluidStack stack : recipe.fluidResults()) {
            tanks[tanks.length - 1].fill(stack.copy(), IFluidHandler.FluidAction.EXECUTE);
        }
        items.insertItem(type.outputSlot(), product, false);
        items.insertItem(type.byproductSlot(), recipe.byproduct().copy(), false);
        returnSpentOriginal();
    }

    /**
     * What a worn-out original becomes: a tool with a generated worn form turns into it, rebuilt
     * as a repair of the spent tool so that its history goes on; anything else stays as it is.
     */
    private static ItemStack wornForm(ItemStack spent) {
        String form = GeneratedContent.WORN_FORM.get(BuiltInRegistries.ITEM.getKey(spent.getItem()).getPath());
        if (form == null) {
            return spent;
        }
        return UsesHelper.restore(spent, new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(form))));
    }

    /** Puts a stack into the byproduct then the output slot; returns what did not fit. */
    private ItemStack toOutput(ItemStack stack) {
        ItemStack rest = items.insertItem(type.byproductSlot(), stack, false);
        return items.insertItem(type.outputSlot(), rest, false);
    }

    // ---------- report ----------

    /** RUN while a run goes on; when idle, what {@link MachineDiagnosis} finds missing. */
    @Override
    public MachineReport report() {
        MachineReport.State state = switch (status) {
            case RUNNING -> MachineReport.State.RUN;
            case NO_POWER -> MachineReport.State.NO_POWER;
            case OUTPUT_FULL -> MachineReport.State.FULL;
            case IDLE -> MachineReport.State.IDLE;
        };
        List<Component> details = List.of();
        if (status == Status.IDLE && level != null) {
            List<FluidStack> fluids = new ArrayList<>();
            for (int tank = 0; tank < type.fluidInputs(); tank++) {
                fluids.add(tanks[tank].getFluid());
            }
            RecipeHolder<MachineRecipe> configured = selected == null ? null : RecipeSelection.selectable(level, type)
                    .stream().filter(holder -> holder.id().identifier().equals(selected)).findFirst().orElse(null);
            // A board holding items is diagnosed as the board, the way the diagnosis reads 22 entries.
            List<ItemStack> board = assemblyInputs();
            boolean onBoard = board.subList(0, grid.getSlots()).stream().anyMatch(stack -> !stack.isEmpty());
            details = MachineDiagnosis.idle(level, type, onBoard ? board : inputs(), fluids, structureSize(), configured)
                    .lines();
        }
        return new MachineReport(state, Component.translatable("gui.singulo.status." + status.name().toLowerCase(Locale.ROOT)),
                details, progress, runTime, energy.getEnergyStored(), energy.getMaxEnergyStored(),
                status == Status.RUNNING ? draw : 0, 0, catalyst(), type.hasCatalystSlot() ? magazine.fill() : 0,
                List.of(), 0);
    }

    // ---------- sides and eject ----------

    private Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(AbstractMachineBlock.FACING) ? state.getValue(AbstractMachineBlock.FACING) : Direction.NORTH;
    }

    /** Pushes the output, byproduct and a returned original out of every armed face. */
    private void autoEject(ServerLevel level) {
        for (SideConfig.Face face : SideConfig.Face.values()) {
            if (!sides.eject(face) || !sides.canExtract(face)) {
                continue;
            }
            Direction dir = SideConfig.directionOf(facing(), face);
            BlockPos target = worldPosition.relative(dir);
            if (!level.isLoaded(target)) {
                continue;
            }
            IItemHandler handler = ItemResourceView.find(level, target, dir.getOpposite());
            if (handler == null) {
                continue;
            }
            SideConfig.pushOut(items, type.outputSlot(), handler);
            SideConfig.pushOut(items, type.byproductSlot(), handler);
            if (returningSlot >= 0 && items.getStackInSlot(type.outputSlot()).isEmpty()) {
                returnSpentOriginal();
                SideConfig.pushOut(items, type.outputSlot(), handler);
            }
        }
    }

    @Override
    public boolean mayConfigure(Player player) {
        return true;
    }

    @Override
    public boolean validChannel(int channel) {
        return channel == 0;
    }

    /** Turning the master on with no face armed arms every face that lets items out. */
    @Override
    public void setEjectEnabled(int channel, boolean on) {
        if (!validChannel(channel)) {
            return;
        }
        boolean armed = false;
        for (SideConfig.Face face : SideConfig.Face.values()) {
            armed |= sides.eject(face) && sides.canExtract(face);
        }
        if (on && !armed) {
            for (SideConfig.Face face : SideConfig.Face.values()) {
                if (sides.canExtract(face)) {
                    sides.set(face, sides.mode(face), true);
                }
            }
        }
        sides.setEjectEnabled(on);
        setChanged();
    }

    @Override
    public void setSide(int channel, SideConfig.Face face, int mode, boolean eject) {
        if (!validChannel(channel)) {
            return;
        }
        sides.set(face, mode, eject);
        setChanged();
        if (level != null) {
            level.invalidateCapabilities(worldPosition);
        }
    }

    // ---------- automation ----------

    /**
     * What pipes and hoppers see: inputs take items (one original at a time), while outputs, and
     * an original worn out here, can be taken.
     */
    public IItemHandler automationItems() {
        return new ItemResourceView(transferItemsFor(null));
    }

    /** A structure's ports push out what automation may take: the products and a worn-out original. */
    @Override
    public IItemHandler ejectItems() {
        return automationItems();
    }

    /** The item handler for one side: the side's face rules on top of the automation rules. */
    public ResourceHandler<ItemResource> transferItemsFor(@Nullable Direction side) {
        SideConfig.Face face = side == null ? null : SideConfig.faceOf(facing(), side);
        return new ItemTransferView(items,
                (slot, resource) -> slot < type.outputSlot() && (face == null || sides.canInsert(face))
                        && (slot != type.catalystSlot() || io.github.zensavan.singulo.item.CatalystHelper
                                .tierOf(resource.toStack(1)) > 0),
                (slot, resource) -> (face == null || sides.canExtract(face))
                        && (slot >= type.outputSlot() || slot == returningSlot));
    }

    /** The fluid handler for one side: fill the input tanks, drain the output tank. */
    public ResourceHandler<FluidResource> fluidsFor(@Nullable Direction side) {
        SideConfig.Face face = side == null ? null : SideConfig.faceOf(facing(), side);
        boolean in = face == null || sides.canInsert(face);
        boolean out = face == null || sides.canExtract(face);
        return new ResourceHandler<>() {
            @Override
            public int size() {
                return tanks.length;
            }

            @Override
            public FluidResource getResource(int index) {
                return tanks[index].getResource(0);
            }

            @Override
            public long getAmountAsLong(int index) {
                return tanks[index].getAmountAsLong(0);
            }

            @Override
            public long getCapacityAsLong(int index, FluidResource resource) {
                return tanks[index].getCapacityAsLong(0, resource);
            }

            @Override
            public boolean isValid(int index, FluidResource resource) {
                return index < type.fluidInputs() && tanks[index].isValid(0, resource);
            }

            @Override
            public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
                // A fluid already held by one input tank only goes there.
                if (!in || index >= type.fluidInputs()) {
                    return 0;
                }
                for (int tank = 0; tank < type.fluidInputs(); tank++) {
                    if (tank != index && !tanks[tank].isEmpty() && tanks[tank].getResource(0).equals(resource)) {
                        return 0;
                    }
                }
                return tanks[index].insert(0, resource, amount, transaction);
            }

            @Override
            public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
                return out && index == tanks.length - 1 ? tanks[index].extract(0, resource, amount, transaction) : 0;
            }
        };
    }

    /** The classic fluid view of {@link #fluidsFor} without a side. */
    public IFluidHandler automationFluids() {
        return new FluidResourceView(fluidsFor(null));
    }

    // ---------- menu and breaking ----------

    @Override
    public void openMenu(ServerPlayer player) {
        player.openMenu(this, buffer -> buffer.writeBlockPos(worldPosition));
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new MachineMenu(id, inventory, this);
    }

    @Override
    public void onBroken(Level level) {
        for (int slot = 0; slot < items.getSlots(); slot++) {
            Block.popResource(level, worldPosition, items.getStackInSlot(slot));
        }
        for (int cell = 0; cell < grid.getSlots(); cell++) {
            Block.popResource(level, worldPosition, grid.getStackInSlot(cell));
        }
        for (int slot = 0; slot < upgrades.getSlots(); slot++) {
            Block.popResource(level, worldPosition, upgrades.getStackInSlot(slot));
        }
        for (ItemStack held : magazine.contents()) {
            Block.popResource(level, worldPosition, held);
        }
    }

    // ---------- saving ----------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("items", NbtCompat.serialize(items, registries));
        if (grid instanceof AssemblyGrid board) {
            tag.put("grid", board.serializeNBT(registries));
        }
        tag.put("upgrades", NbtCompat.serialize(upgrades, registries));
        for (int i = 0; i < tanks.length; i++) {
            tag.put("tank" + i, NbtCompat.writeTank(tanks[i], registries, new CompoundTag()));
        }
        tag.putInt("energy", energy.getEnergyStored());
        tag.put("magazine", magazine.save(registries));
        tag.putInt("sides", sides.packed());
        tag.putInt("progress", progress);
        if (running != null) {
            tag.putString("running_recipe", running.toString());
        }
        if (selected != null) {
            tag.putString("selected_recipe", selected.toString());
        }
        if (returningSlot >= 0) {
            tag.putInt("returning_slot", returningSlot);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        working = true;
        try {
            NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
            NbtCompat.deserialize(upgrades, registries, tag.getCompoundOrEmpty("upgrades"));
            applyCapacity();
            if (grid instanceof AssemblyGrid board) {
                board.deserializeNBT(registries, tag.getCompoundOrEmpty("grid"));
            }
            for (int i = 0; i < tanks.length; i++) {
                NbtCompat.readTank(tanks[i], registries, tag.getCompoundOrEmpty("tank" + i));
            }
        } finally {
            working = false;
        }
        energy.setEnergy(tag.getIntOr("energy", 0));
        magazine.load(tag.getCompoundOrEmpty("magazine"), registries);
        sides.setPacked(tag.getIntOr("sides", new SideConfig().packed()));
        progress = tag.getIntOr("progress", 0);
        String id = tag.getStringOr("selected_recipe", "");
        selected = id.isEmpty() ? null : LegacyIds.recipe(Identifier.tryParse(id));
        String runningId = tag.getStringOr("running_recipe", "");
        running = runningId.isEmpty() ? null : LegacyIds.recipe(Identifier.tryParse(runningId));
        returningSlot = tag.getIntOr("returning_slot", -1);
        returning = returningSlot >= 0 ? items.getStackInSlot(returningSlot).copy() : ItemStack.EMPTY;
        // Loaded inputs have not been watched settling here.
        settled = 0;
        status = Status.IDLE;
    }
}
