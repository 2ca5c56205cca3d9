package io.github.zensavan.singulo.forge;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TankFluidAccess;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.data.ConfiguredFluidTank;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.LongEnergyHandler;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.DeviceMenu;
import io.github.zensavan.singulo.machine.MachineReport;
import io.github.zensavan.singulo.multiblock.FormationEffect;
import io.github.zensavan.singulo.multiblock.MultiblockPortBlockEntity;
import io.github.zensavan.singulo.multiblock.PortLinks;
import io.github.zensavan.singulo.multiblock.ShapeSpec;
import io.github.zensavan.singulo.reactor.EventHorizon;
import io.github.zensavan.singulo.reactor.EventHorizonTargets;
import io.github.zensavan.singulo.reactor.PenroseReactorBlockEntity;
import io.github.zensavan.singulo.reactor.RogueBlackHoleBlockEntity;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.RecipeNumbers;
import io.github.zensavan.singulo.recipe.RecipeTweaks;
import io.github.zensavan.singulo.recipe.SyncedRecipes;
import io.github.zensavan.singulo.registry.LegacyIds;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloDamageTypes;
import io.github.zensavan.singulo.registry.SinguloRecipes;
import io.github.zensavan.singulo.registry.SinguloSounds;
import io.github.zensavan.singulo.registry.SinguloTriggers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * Accretion Jet Forge controller: re-verifies the multiblock hull in slices,
 * runs the black-hole ignition sequence, the six-phase forge cycle and the
 * gravity field around the core.
 *
 * <p>Recipes are {@code MachineRecipe}s of station {@value #STATION}, read
 * from {@code SinguloRecipes.MACHINE} like every other machine.
 *
 * <p>Phases: PRIME, IGNITE, FOCUS, IRRADIATE (the recipe's time), FINISH and
 * COOL. The fixed phases are scaled by the forge phase time multiplier bound
 * at start. A new run is attempted every {@value #START_INTERVAL} ticks while
 * idle.
 */
public class JetForgeBlockEntity extends LegacyBlockEntity
        implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener,
        MachineReport.Source, MultiblockPortBlockEntity.Outputs,
        DeviceMenu.Host {
    /** The {@code MachineRecipe.station} this machine finds its recipes under. */
    public static final String STATION = "accretion_jet_forge";

    // --- Phases --------------------------------------------------------------

    public static final int IDLE = 0, PRIME = 1, IGNITE = 2, FOCUS = 3,
            IRRADIATE = 4, FINISH = 5, COOL = 6;
    public static final int PRIME_TICKS = 60, IGNITE_TICKS = 80,
            FOCUS_TICKS = 90, FINISH_TICKS = 40, COOL_TICKS = 100;

    // --- Hold causes ---------------------------------------------------------

    /** Running, or idle and ready to start. */
    public static final int OK = 0;
    /** Demand unmet: the buffer holds less than this tick's phase demand. */
    public static final int NO_POWER = 1;
    /** Structure not formed. */
    public static final int BROKEN = 2;
    /** The result would overflow the output slot. */
    public static final int OUTPUT_FULL = 3;
    /**
     * No black hole: no phase can run without one, so the redstone signal
     * is ignored entirely and the seed compartment stays unlocked.
     */
    public static final int NO_CORE = 4;
    /**
     * Part of the hull lies in chunks that cannot be read, so nothing
     * advances. Distinct from {@link #BROKEN} because the hull is still
     * assumed present until its chunks can be read again.
     */
    public static final int UNLOADED = 5;
    /** Idle and held by a redstone signal. */
    public static final int HELD = 6;
    /**
     * Black-hole ignition under way: the faces feed FE into the ignition
     * charge, phase demand is suspended, and the core slot stays locked until
     * the ignition completes or aborts. Redstone is ignored, like
     * {@link #NO_CORE}.
     */
    public static final int IGNITING = 7;

    // --- Black-hole lifecycle ------------------------------------------------

    /** No black hole. */
    public static final int BH_NONE = 0;
    /** Igniting: the seed (core) is locked in and faces feed FE. */
    public static final int BH_IGNITING = 1;
    /** Ignited: the seed is consumed, the black hole exists. */
    public static final int BH_ACTIVE = 2;
    /** Length of the ignition sequence, 16 s (320 t). */
    public static final int IGNITION_SEQUENCE_TICKS = 320;

    // --- The singularity -----------------------------------------------------

    public static final double CORE_MASS = 500.0;
    public static final double HORIZON = 0.33;
    public static final double PULL_INNER = 4.5;
    public static final double PULL_SCALE = 0.6;
    public static final double PULL_RADIUS = 10.0;
    public static final float BEAM_DAMAGE = 40, JET_DAMAGE = 16;

    // --- Inventory layout (public so the menu can address it) ----------------

    // Slot 0 holds a singularity seed or core, locked while igniting.
    public static final int SLOT_CORE = 0, SLOT_IN = 1, INPUTS = 3,
            SLOT_OUT = 4, SLOT_EMPTY = 5, SLOTS = 6;
    static final int DRAIN_INTERVAL = 5;

    /** Dedicated jet-forge coolant buffer (mB). */
    public static final int TANK_CAPACITY = 16000;

    // --- Tick budget ----------------------------------------------------------

    static final int VERIFY_PER_TICK = 256; // hull cells verified per tick
    static final int FIND_INTERVAL = 40;    // rescan cadence while not formed
    static final int START_INTERVAL = 10;   // recipe start scan cadence
    static final int SYNC_INTERVAL = 20;

    public static final long DEFAULT_MAX_INPUT = 1_000_000_000L;

    /** Per-tick FE intake cap, config option {@code jet_forge_max_input}, read live. */
    public static long maxInput() {
        // Read on every call, so config changes apply at once; the default is used until the
        // config loads.
        return ServerConfig.SPEC.isLoaded() ? ServerConfig.JET_FORGE_MAX_INPUT.get() : DEFAULT_MAX_INPUT;
    }

    /** The FE the faces must deliver during the ignition window, with the difficulty preset's multiplier. */
    public static long ignitionEnergy() {
        return (long) ((ServerConfig.SPEC.isLoaded()
                ? ServerConfig.JET_FORGE_IGNITION_ENERGY.get() : 25_000_000_000L)
                * io.github.zensavan.singulo.data.Difficulty.ignitionEnergy());
    }

    /**
     * The window the faces have to deliver {@link #ignitionEnergy()} before
     * the ignition fails. Config {@code ignition_window_seconds}.
     */
    static int ignitionWindowTicks() {
        // Seconds to ticks: the default 10 s is 200 ticks.
        return (ServerConfig.SPEC.isLoaded()
                ? ServerConfig.IGNITION_WINDOW_SECONDS.get() : 10) * 20;
    }

    // --- Inventory, tank and energy -------------------------------------------

    private final TransactionalItemStackHandler items =
            new TransactionalItemStackHandler(SLOTS) {
                @Override
                public boolean isItemValid(int slot, ItemStack stack) {
                    if (slot == SLOT_CORE) {
                        return isCore(stack);
                    }
                    // Input slots take recipe ingredients or containers holding a recipe fluid.
                    return slot >= SLOT_IN && slot < SLOT_IN + INPUTS
                            && (isIngredient(stack) || holdsCoolant(stack));
                }

                @Override
                public int getSlotLimit(int slot) {
                    // The core compartment holds a single seed or core.
                    return slot == SLOT_CORE ? 1 : 64;
                }

                @Override
                protected void onContentsChanged(int slot) {
                    setChanged();
                    // Only the core slot matters to the client rig.
                    if (slot == SLOT_CORE) {
                        // Only the core slot triggers a client update; other slot changes just
                        // mark the block dirty.
                        markSync();
                    }
                }
            };

    private final TransactionalFluidTank tank =
            new ConfiguredFluidTank(() -> PackBalance.dedicatedTank(TANK_CAPACITY), this::isCoolant) {
                @Override
                protected void onContentsChanged() {
                    setChanged();
                }
            };

    private final Energy energy = new Energy();

    private long buffer;             // FE
    private long receivedThisTick;   // for the per-tick intake cap
    private long receivedTick = -1;
    private double intake;           // smoothed FE/t, for the gauge

    /** FE withdrawn from the buffer by phase demand since this forge was built. */
    private long consumedTotal;

    // --- Process state --------------------------------------------------------

    private int phase = IDLE;
    private int phaseTicks;
    private int hold = IDLE;

    /** One item of the first ingredient of the running recipe. */
    private ItemStack working = ItemStack.EMPTY;
    private ItemStack result = ItemStack.EMPTY;
    /** Everything extracted at start, returned on breakage before FINISH. */
    private final List<ItemStack> charged = new ArrayList<>();
    private int energyPerTick;
    /** The phase time multiplier bound at start, so a run keeps its speed. */
    private double phaseTimeMultiplier = 1.0;
    private int irradiateTicks = 1_200;
    /** Parallel batch of the running cycle, bound at start. */
    private int batchSize = 1;
    /** The Collapsar Parallel Cassette is seated in the menu slot. */
    private boolean parallelUpgrade;
    private @Nullable Identifier recipeId;

    /** The batch multiplier of the running cycle. */
    public int batchSize() {
        return batchSize;
    }

    public boolean parallelUpgrade() {
        return parallelUpgrade;
    }

    /** The configured batch limit with the cassette (default 4), else 1. */
    private int parallelLimit() {
        // Without the cassette every run is a single batch.
        return parallelUpgrade
                ? (ServerConfig.SPEC.isLoaded() ? ServerConfig.PARALLEL_BATCH_LIMIT.get() : 4)
                : 1;
    }

    // --- Singularity ----------------------------------------------------------

    /** Black-hole lifecycle state; gravity only runs on {@link #BH_ACTIVE}. */
    private int bh = BH_NONE;
    private double bhMass = CORE_MASS;
    /**
     * FE accumulated into the ignition charge, and the countdown of the
     * ignition window. Only meaningful on {@link #BH_IGNITING}.
     */
    private long ignitionStored;
    private int ignitionLeft;
    /**
     * Ticks since ignition (up to {@link #IGNITION_SEQUENCE_TICKS}).
     * Server-authoritative and synced; the client predicts it between updates.
     */
    private int ignitionElapsed;
    /** The ignition charge is complete; the sequence finishes and the core forms. */
    private boolean ignitionCharged;

    // --- The jet forge --------------------------------------------------------

    private boolean formed;
    /** The field side of the formed structure; null until first formed. */
    private @Nullable Direction back;
    private final PortLinks ports = new PortLinks();

    /** The structure is re-verified in cursor-bounded slices of the cell spec. */
    private int verifyCursor;
    /** Port cells harvested across a sweep; they replace the links only if the
        WHOLE hull verifies. */
    private final List<BlockPos> sweepPorts = new ArrayList<>();

    /**
     * Server-side: part of the hull cannot be read, so its shape can be
     * neither confirmed nor denied. While set nothing advances. Cleared the
     * moment a verification slice reads the hull again.
     */
    private boolean unloaded;

    /** Rescan throttling while not formed. */
    private long nextFind;
    /** Recipe scan throttling ({@link #START_INTERVAL}). */
    private long nextStart;
    /**
     * Set on load: the first formation check after loading plays no
     * formation sound. Cleared by the first check.
     */
    private boolean firstCheck;

    // --- Change-driven block sync ----------------------------------------------

    private boolean dirtySync;
    private int syncTimer;

    // --- Client rendering (never serialized) ----------------------------------

    private int clientTicks;

    static final double BEAM_RADIUS = 0.8;

    // --- Constructor ----------------------------------------------------------

    public JetForgeBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.JET_FORGE.get(), pos, state);
    }

    // --- Progress -------------------------------------------------------------

    @Override
    public int remainingTicks() {
        if (phase() == IDLE) {
            return -1;
        }
        // While running the countdown never drops below 1. Idle reports -1.
        return Math.clamp(exactTotalTicks() - exactElapsed(), 1, Integer.MAX_VALUE);
    }

    public int phase() {
        return phase;
    }

    // --- The common report (MachineReport.Source) ------------------------------
    // Holds and the ignition become the main status; the phase countdown
    // becomes a detail line.

    @Override
    public MachineReport report() {
        long stored = buffer, capacity = energy.capacity();
        int draw = (int) Math.min(Integer.MAX_VALUE, Math.round(intake));
        // An unreadable hull is reported as unloaded, not as not formed, because the hull may
        // still be there.
        if (!formed && hold != UNLOADED) {
            return MachineReport.simple(MachineReport.State.BROKEN, forgeText("not_formed"), stored, capacity);
        }
        String status = switch (hold) {
            case NO_POWER -> "forge.no_power";
            case OUTPUT_FULL -> "forge.output_full";
            case NO_CORE -> "forge.no_core";
            case UNLOADED -> "forge.unloaded";
            case HELD -> "forge.held";
            default -> null;
        };
        MachineReport.State held = switch (hold) {
            case NO_POWER -> MachineReport.State.NO_POWER;
            case OUTPUT_FULL -> MachineReport.State.FULL;
            case HELD -> MachineReport.State.OFF;
            default -> MachineReport.State.WARN;
        };
        // Ignition: charge percentage and seconds left.
        if (bh == BH_IGNITING) {
            // Percent of the ignition charge. Dividing by at least 1 keeps a zero configured
            // energy from dividing by zero.
            int pct = ignitionCharged ? 100
                    : (int) Math.min(100.0, 100.0 * ignitionStored / Math.max(1L, ignitionEnergy()));
            // Seconds left: the rest of the 320-tick sequence once charged, otherwise the rest of
            // the ignition window.
            int left = ignitionCharged
                    ? Math.max(0, IGNITION_SEQUENCE_TICKS - ignitionElapsed) / 20
                    : Math.max(0, ignitionLeft) / 20;
            return new MachineReport(MachineReport.State.RUN, forgeText("forge.igniting", pct, left), List.of(), 0, 0,
                    stored, capacity, draw, 0, ItemStack.EMPTY, 0f, List.of(), 0);
        }
        if (phase == IDLE) {
            return status != null
                    ? MachineReport.simple(held, forgeText(status), stored, capacity)
                    : MachineReport.simple(MachineReport.State.IDLE, forgeText("forge.idle"), stored, capacity);
        }
        long totalWide = exactTotalTicks(), elapsedWide = exactElapsed();
        int total = (int) Math.min(Integer.MAX_VALUE, totalWide);
        // A total past the int range is scaled down, and elapsed is scaled by the same factor so
        // the progress ratio holds.
        int elapsed = totalWide > Integer.MAX_VALUE ? (int) (elapsedWide * (double) total / totalWide) : (int) elapsedWide;
        Component time = forgeText("forge.running", forgeText("forge.phase." + phase), elapsedWide / 20, totalWide / 20);
        if (status != null) {
            return new MachineReport(held, forgeText(status), List.of(time), elapsed, total, stored, capacity,
                    0, 0, ItemStack.EMPTY, 0f, List.of(), 0);
        }
        return new MachineReport(MachineReport.State.RUN, time, List.of(), elapsed, total, stored, capacity,
                draw, 0, ItemStack.EMPTY, 0f, List.of(), 0);
    }

    private static Component forgeText(String key, Object... args) {
        return Component.translatable("gui.singulo.device." + key, args);
    }

    public int phaseTicks() {
        return phaseTicks;
    }

    public int hold() {
        return hold;
    }

    public boolean formed() {
        return formed;
    }

    public @Nullable Direction back() {
        return back;
    }

    /** A black hole exists and can drive the phases. */
    public boolean hasCore() {
        return bh == BH_ACTIVE;
    }

    /** A singularity seed or core occupies its dedicated compartment. */
    public boolean hasSeed() {
        return isCore(items.getStackInSlot(SLOT_CORE));
    }

    public int blackHole() {
        return bh;
    }

    public double blackHoleMass() {
        return bhMass;
    }

    public int ignitionElapsed() {
        return ignitionElapsed;
    }

    public boolean ignitionCharged() {
        return ignitionCharged;
    }

    /** Accumulated charge FE ({@code 0..ignitionEnergy}); meaningful while igniting. */
    public long ignitionStored() {
        return ignitionStored;
    }

    public float ignitionProgress() {
        return Math.min(1f, ignitionElapsed / (float) IGNITION_SEQUENCE_TICKS);
    }

    public ItemStack working() {
        return working;
    }

    public ItemStack result() {
        return result;
    }

    public int irradiateTicks() {
        return irradiateTicks;
    }

    public int energyPerTick() {
        return energyPerTick;
    }

    public long buffer() {
        return buffer;
    }

    /** Lifetime FE withdrawn from this forge's buffer. */
    public long consumedTotal() {
        return consumedTotal;
    }

    public double intake() {
        return intake;
    }

    /** The items extracted at start of the running cycle. */
    public List<ItemStack> charged() {
        return charged;
    }

    public ItemStackHandler items() {
        return items;
    }

    public TransactionalFluidTank tank() {
        return tank;
    }

    /** Client-side tick counter for rendering. */
    public int clientTicks() {
        return clientTicks;
    }

    // --- Per-phase recipe numbers ---------------------------------------------

    /**
     * This phase's length in ticks. IRRADIATE takes the recipe's time
     * ({@code irradiateTicks}); the fixed phases take their canonical counts
     * scaled by the phase time multiplier.
     */
    public int duration(int phase) {
        // The fixed phases follow the live config while idle and the multiplier bound at start
        // while running. IRRADIATE always uses the recipe's time.
        return phase == IRRADIATE
                ? irradiateTicks
                // While a run is active the multiplier bound at start is
                // used; when idle the live config value.
                : fixedDuration(phase, this.phase == IDLE ? PackBalance.value(ServerConfig.FORGE_PHASE_TIME_MULTIPLIER) : phaseTimeMultiplier);
    }

    /** A canonical phase count scaled by the given phase time multiplier. */
    private static int fixedDuration(int phase, double phaseTimeMultiplier) {
        int canonical = switch (phase) {
            case PRIME -> PRIME_TICKS;
            case IGNITE -> IGNITE_TICKS;
            case FOCUS -> FOCUS_TICKS;
            case FINISH -> FINISH_TICKS;
            case COOL -> COOL_TICKS;
            default -> 0;
        };
        // A non-phase (0 canonical ticks) stays 0 under any multiplier.
        return canonical == 0 ? 0 : PackBalance.scaled(canonical, phaseTimeMultiplier);
    }

    public int totalTicks() {
        return (int) Math.min(Integer.MAX_VALUE, exactTotalTicks());
    }

    /**
     * Total cycle time for a given irradiation time, using the live phase
     * time multiplier.
     */
    public static long recipeTicks(int irradiateTicks) {
        double multiplier = PackBalance.value(ServerConfig.FORGE_PHASE_TIME_MULTIPLIER);
        long total = irradiateTicks;
        for (int p = PRIME; p <= COOL; p++) {
            total += fixedDuration(p, multiplier);
        }
        return total;
    }

    private long exactTotalTicks() {
        long total = 0;
        for (int p = PRIME; p <= COOL; p++) {
            total += duration(p);
        }
        return total;
    }

    public int elapsed() {
        return (int) Math.min(Integer.MAX_VALUE, exactElapsed());
    }

    private long exactElapsed() {
        long done = phaseTicks;
        for (int p = PRIME; p < phase; p++) {
            done += duration(p);
        }
        // An idle machine has no elapsed time, whatever phaseTicks holds.
        return phase == IDLE ? 0 : done;
    }

    /** FE drawn per tick in this phase. */
    public long demand(int phase) {
        return switch (phase) {
            // Example: energyPerTick 1000 → IGNITE draws 250, FOCUS 500, IRRADIATE 1000, and the
            // other phases nothing.
            case IGNITE -> energyPerTick / 4L;
            case FOCUS -> energyPerTick / 2L;
            case IRRADIATE -> energyPerTick;
            default -> 0;
        };
    }

    /**
     * FE of one run: IGNITE at quarter demand, FOCUS at half demand, plus the
     * full-demand irradiation.
     */
    public long energyPerRun() {
        // Example at multiplier 1 with 1000 FE/t and 1200 irradiation ticks: 250·80 + 500·90 +
        // 1000·1200 = 1,265,000 FE. demand() returns long, so the products are long.
        return demand(IGNITE) * duration(IGNITE) + demand(FOCUS) * duration(FOCUS)
                + demand(IRRADIATE) * irradiateTicks;
    }

    // --- Rendering ------------------------------------------------------------

    /** The field's center, or null while no back side is known. */
    public @Nullable Vec3 core() {
        return back == null ? null : JetForgeLayout.core(worldPosition, back);
    }

    // --- Capabilities ---------------------------------------------------------

    public LongEnergyHandler energy() {
        return energy;
    }

    public TankFluidAccess coolant() {
        return coolantHandler;
    }

    /** Insertion below the output slots, extraction from the output slots. */
    public IItemHandler automationItems() {
        return automation;
    }

    /** The output and empty-container slots, for ejection. */
    @Override
    public IItemHandler ejectItems() {
        return output;
    }

    public static boolean isCore(ItemStack stack) {
        return stack.is(BuiltInRegistries.ITEM.getValue(Singulo.id("singularity_seed")))
                || stack.is(BuiltInRegistries.ITEM.getValue(Singulo.id("singularity_core")));
    }

    // --- Recipes --------------------------------------------------------------

    private List<RecipeHolder<MachineRecipe>> recipes() {
        if (level == null) {
            return List.of();
        }
        List<RecipeHolder<MachineRecipe>> out = new ArrayList<>();
        // The server reads its own recipe map; a client reads the synced copy.
        for (RecipeHolder<MachineRecipe> holder : (level instanceof ServerLevel serverLevel
                ? serverLevel.recipeAccess().recipeMap()
                : SyncedRecipes.recipes()).byType(SinguloRecipes.MACHINE.get())) {
            if (STATION.equals(holder.value().station())) {
                out.add(holder);
            }
        }
        return RecipeTweaks.adjustAll(out);
    }

    boolean isIngredient(ItemStack stack) {
        for (RecipeHolder<MachineRecipe> recipe : recipes()) {
            for (MachineRecipe.ItemInput input : recipe.value().ingredients()) {
                if (input.ingredient().test(stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean holdsCoolant(ItemStack stack) {
        // Probes a one-item copy, so the slot's stack is left as it is.
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack.copyWithCount(1)).orElse(null);
        if (handler == null) {
            return false;
        }
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            FluidStack fluid = handler.getFluidInTank(tank);
            if (!fluid.isEmpty() && isCoolant(fluid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drains one coolant container from the input slots into the tank once
     * its fluid and the emptied container both fit. The emptied container
     * goes to {@link #SLOT_EMPTY}.
     */
    private void drainContainers() {
        for (int slot = SLOT_IN; slot < SLOT_IN + INPUTS; slot++) {
            ItemStack container = items.getStackInSlot(slot);
            // A stack that is also a recipe ingredient is never drained; it stays available to
            // recipes.
            if (container.isEmpty() || isIngredient(container) || !holdsCoolant(container)) {
                continue;
            }

            IFluidHandlerItem handler = FluidUtil.getFluidHandler(container.copyWithCount(1)).orElse(null);
            if (handler == null) {
                continue;
            }

            // Simulate first: the whole content must fit in the tank.
            FluidStack offered = handler.drain(Integer.MAX_VALUE,
                    IFluidHandler.FluidAction.SIMULATE);
            if (offered.isEmpty()
                    || tank.fill(offered, IFluidHandler.FluidAction.SIMULATE) < offered.getAmount()) {
                continue;
            }
            FluidStack drained = handler.drain(offered.getAmount(),
                    IFluidHandler.FluidAction.EXECUTE);
            ItemStack empty = handler.getContainer();
            // The drain runs on the copy, so when the full amount did not come out or the emptied
            // container has no room, the inventory and tank stay unchanged.
            if (drained.getAmount() == offered.getAmount()
                    && (empty.isEmpty() || fitsEmpty(empty))) {
                tank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
                items.extractItem(slot, 1, false);
                if (!empty.isEmpty()) {
                    ItemStack current = items.getStackInSlot(SLOT_EMPTY);
                    if (current.isEmpty()) {
                        items.setStackInSlot(SLOT_EMPTY, empty.copy());
                    } else {
                        current.grow(empty.getCount());
                        items.setStackInSlot(SLOT_EMPTY, current);
                    }
                }
                // At most one container per call.
                return;
            }
        }
    }

    private boolean fitsEmpty(ItemStack empty) {
        ItemStack current = items.getStackInSlot(SLOT_EMPTY);
        // The emptied container may go into an empty slot or stack onto an identical one within
        // the stack and slot limits.
        return current.isEmpty()
                || ItemStack.isSameItemSameComponents(current, empty)
                        && current.getCount() + empty.getCount() <= Math.min(
                                current.getMaxStackSize(), items.getSlotLimit(SLOT_EMPTY));
    }

    boolean isCoolant(FluidStack stack) {
        for (RecipeHolder<MachineRecipe> recipe : recipes()) {
            for (MachineRecipe.FluidInput fluid : recipe.value().fluidIngredients()) {
                if (stack.getFluid().isSame(fluid.fluid())) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- Ticking --------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, JetForgeBlockEntity be) {
        be.tick((ServerLevel) level);
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state,
                                  JetForgeBlockEntity be) {
        be.clientTicks++;
        // Predict the ignition sequence between server updates.
        if (be.bh == BH_IGNITING && be.hold == IGNITING) {
            be.ignitionElapsed++;
        }
        // Predict phase progress the same way the server advances it.
        if (be.phase != IDLE && be.hold == OK && be.phaseTicks < be.duration(be.phase)) {
            be.phaseTicks++;
        }
    }

    private void tick(ServerLevel level) {
        updateShape(level);

        // Every 5 ticks, offset by position so neighbouring forges drain on different ticks.
        if ((level.getGameTime() + worldPosition.asLong()) % 5 == 0) {
            drainContainers();
        }

        // Smoothed intake: decays toward zero when faces disconnect.
        intake = intake * 0.9
                + (receivedTick == level.getGameTime() - 1 ? receivedThisTick : 0) * 0.1;

        int previousHold = hold;
        // Order matters: an unformed or unreadable hull overrides everything, then ignition, then
        // a missing hole, and only then idle or running.
        if (!formed) {
            hold = unloaded ? UNLOADED : BROKEN;
        } else if (unloaded) {
            // Nothing runs against a hull that cannot be read this tick.
            hold = UNLOADED;
        } else if (bh == BH_IGNITING) {
            hold = IGNITING;
            tickIgnition(level);
        } else if (!hasCore()) {
            // No black hole, no phase: the redstone signal is ignored and
            // advance() is not called; ignite() starts the ignition.
            hold = NO_CORE;
        } else if (phase == IDLE) {
            // The redstone signal only holds an idle forge; a running cycle finishes regardless.
            hold = level.hasNeighborSignal(worldPosition) ? HELD : OK;
            if (hold == OK && level.getGameTime() >= nextStart) {
                nextStart = level.getGameTime() + START_INTERVAL;
                tryStart(level);
            }
        } else {
            advance(level);
        }
        if (hold != previousHold) {
            markSync();
        }

        // Beam hazards every 10 ticks while a cycle runs.
        if (phase != IDLE && level.getGameTime() % 10 == 0) {
            hazards(level);
        }

        // Gravity runs every tick while the black hole exists, even when idle.
        if (bh == BH_ACTIVE) {
            gravity(level);
        }

        // The hull broke mid-ignition: abort it.
        if (bh == BH_IGNITING && !formed && !unloaded) {
            abortIgnition(level, "gui.singulo.jet_forge.ignition_broken");
        }

        // Change-driven sync: immediately when marked, otherwise every
        // SYNC_INTERVAL ticks while running or igniting.
        if (phase != IDLE || bh == BH_IGNITING) {
            // Marked dirty every tick while running or igniting, so the saved progress stays
            // current.
            setChanged();
        }
        // A pending change syncs at once; otherwise a running or igniting forge syncs every
        // SYNC_INTERVAL ticks.
        if (dirtySync || ((phase != IDLE || bh == BH_IGNITING) && ++syncTimer >= SYNC_INTERVAL)) {
            syncTimer = 0;
            dirtySync = false;
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }

        // The LIT state follows whether a cycle is running.
        boolean lit = phase != IDLE;
        BlockState state = getBlockState();
        // The block state is only rewritten when LIT differs, so steady ticks cause no block
        // updates.
        if (state.hasProperty(AbstractMachineBlock.LIT)
                && state.getValue(AbstractMachineBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractMachineBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /** Sends a block update on the next tick. */
    private void markSync() {
        dirtySync = true;
    }

    // --- Shape ----------------------------------------------------------------

    private void updateShape(ServerLevel level) {
        ShapeSpec spec = JetForgeLayout.SPEC;
        Block controller = getBlockState().getBlock();
        // While unformed, all four horizontal directions are scanned, at most once per
        // FIND_INTERVAL ticks.
        if (!formed) {
            if (level.getGameTime() < nextFind) {
                return;
            }
            nextFind = level.getGameTime() + FIND_INTERVAL;
            boolean unknown = false;
            for (Direction horizontal : Direction.Plane.HORIZONTAL) {
                // With an active black hole only the known back side can form.
                if (bh == BH_ACTIVE && back != null && horizontal != back) {
                    continue;
                }
                List<BlockPos> cells = new ArrayList<>();
                Boolean ok = spec.matchesCells(level, worldPosition, horizontal,
                        controller, 0, spec.cellCount(), cells);
                if (ok == Boolean.TRUE && !centerClear(level, horizontal)) {
                    ok = Boolean.FALSE;
                }
                // null means some cells could not be read. That direction is neither formed nor
                // broken, and the next one is still tried.
                if (ok == null) {
                    unknown = true;
                    continue;
                }
                if (ok) {
                    formed = true;
                    back = horizontal;
                    unloaded = false;
                    verifyCursor = 0;
                    sweepPorts.clear();
                    ports.update(level, worldPosition, cells);
                    // Formation first absorbs any rogue black hole sitting in the core cell.
                    absorbRemnant(level);
                    FormationEffect
                            .onChange(level, worldPosition, false, true, firstCheck,
                                    24, 1, 16);
                    // firstCheck suppresses the sound only on the first check after a load.
                    if (!firstCheck) {
                        // No sound for the first check after load.
                        SinguloSounds
                                .playAt(level, worldPosition, "jet_forge.formed", 2.0f, 1.0f);
                    }
                    firstCheck = false;
                    markSync();
                    return;
                }
            }
            // Unreadable cells in any direction count as unloaded.
            unloaded = unknown;
            firstCheck = false;
            return;
        }
        // Unloaded hull chunks: restart the sweep once they load.
        if (!shapeChunksLoaded(level)) {
            unloaded = true;
            sweepPorts.clear();
            verifyCursor = 0;
            return;
        }
        // Each tick checks at most VERIFY_PER_TICK cells from the cursor. A full sweep takes
        // cellCount / 256 ticks, rounded up.
        int end = verifyCursor + VERIFY_PER_TICK;
        Boolean ok = spec.matchesCells(level, worldPosition, back, controller,
                verifyCursor, end, sweepPorts);
        if (ok == null) {
            // Cells could not be read: not a break, restart from a clean sweep.
            unloaded = true;
            sweepPorts.clear();
            verifyCursor = 0;
            return;
        }
        unloaded = false;
        // Each new sweep also checks that the core cell is clear.
        if (ok && verifyCursor == 0 && !centerClear(level, back)) {
            ok = false;
        }
        // Any mismatched cell unforms the hull and unlinks every port at once. The next full scan
        // follows after FIND_INTERVAL ticks.
        if (!ok) {
            formed = false;
            sweepPorts.clear();
            verifyCursor = 0;
            ports.update(level, worldPosition, List.of());
            nextFind = level.getGameTime() + FIND_INTERVAL;
            markSync();
            return;
        }
        verifyCursor = end;
        // Ports harvested during the sweep replace the links only after the whole hull has
        // verified.
        if (verifyCursor >= spec.cellCount()) {
            verifyCursor = 0;
            ports.update(level, worldPosition, List.copyOf(sweepPorts));
            sweepPorts.clear();
        }
    }

    /** Whether every chunk of the hull is loaded. */
    protected boolean shapeChunksLoaded(ServerLevel level) {
        return JetForgeLayout.SPEC.chunksLoaded(level, worldPosition, back);
    }

    /** The core cell is air or a rogue black hole. */
    private boolean centerClear(Level level, Direction back) {
        BlockPos core = BlockPos.containing(JetForgeLayout.core(worldPosition, back));
        // An unloaded core cell cannot be confirmed empty, so it counts as blocked.
        if (!level.isLoaded(core)) {
            // An unloaded core cell does not count as clear.
            return false;
        }
        BlockState at = level.getBlockState(core);
        return at.isAir() || at.is(SinguloBlocks.ROGUE_BLACK_HOLE.get());
    }

    /** Absorbs a rogue black hole standing in the core cell. */
    private void absorbRemnant(ServerLevel level) {
        BlockPos core = BlockPos.containing(JetForgeLayout.core(worldPosition, back));
        if (!(level.getBlockEntity(core) instanceof RogueBlackHoleBlockEntity rogue)) {
            return;
        }
        double mass = rogue.mass();
        level.removeBlock(core, false);
        // A running ignition is dropped in favour of the absorbed hole.
        if (bh == BH_IGNITING) {
            bh = BH_NONE;
        }
        // An existing black hole gains the absorbed mass.
        bhMass = bh == BH_ACTIVE ? bhMass + mass : mass;
        bh = BH_ACTIVE;
        level.playSound(null, core, SinguloSounds.get("black_hole.open"),
                SoundSource.BLOCKS, 3f, 1f);
        tellNear(level, "gui.singulo.jet_forge.absorbed");
        markSync();
        setChanged();
    }

    /** Forces a shape check on the next tick. */
    public void recheckNow() {
        // Zeroing nextFind makes an unformed forge scan on its next tick; a formed one restarts
        // its sweep.
        nextFind = 0;
        if (formed) {
            verifyCursor = 0;
            sweepPorts.clear();
        }
    }

    // --- Black-hole ignition (player-driven) -------------------------------

    /**
     * Starts the ignition: locks the seed in its compartment, zeroes the
     * charge and starts the ignition window. Server-side only; needs a formed
     * hull, no black hole and a seed.
     */
    public boolean ignite() {
        // Server-side only. It requires a formed hull, no black hole in any state, and a seed or
        // core in the compartment.
        if (!formed || bh != BH_NONE || !hasSeed()
                || level == null || level.isClientSide()) {
            return false;
        }
        bh = BH_IGNITING;
        ignitionStored = 0;
        ignitionElapsed = 0;
        ignitionCharged = false;
        ignitionLeft = ignitionWindowTicks();
        markSync();
        setChanged();
        return true;
    }

    /**
     * One ignition tick: advances the sequence clock, marks the charge
     * complete once enough FE arrived, forms the black hole at the end of the
     * sequence, or fails when the window runs out uncharged.
     */
    private void tickIgnition(ServerLevel level) {
        ignitionElapsed++;
        // The ignition sound plays once, on the first sequence tick.
        if (ignitionElapsed == 1) {
            Vec3 center = core();
            level.playSound(null, center.x, center.y, center.z,
                    SinguloSounds.get("penrose_reactor_ignition"),
                    SoundSource.BLOCKS, 3f, 1f);
        }
        // Checked before the completion test, so a charge that arrives on the sequence's last tick
        // still completes it this tick.
        if (!ignitionCharged && ignitionStored >= ignitionEnergy()) {
            ignitionCharged = true;
            markSync();
        }
        // The sequence finishes only when the charge is complete and all 320 ticks have passed. A
        // charge delivered early still waits out the sequence.
        if (ignitionCharged && ignitionElapsed >= IGNITION_SEQUENCE_TICKS) {
            // The seed is consumed and the black hole forms.
            items.extractItem(SLOT_CORE, 1, false);
            bh = BH_ACTIVE;
            bhMass = CORE_MASS;
            ignitionStored = 0;
            Vec3 center = core();
            level.playSound(null, center.x, center.y, center.z,
                    SinguloSounds.get("black_hole.open"),
                    SoundSource.BLOCKS, 3f, 1f);
            SinguloTriggers.milestoneNear(
                    level, worldPosition, 64, "jet_forge_ignite");
            tellNear(level, "gui.singulo.jet_forge.ignited");
            markSync();
            setChanged();
            return;
        }
        // The window only counts down while uncharged. Example: the default 10 s window is 200
        // ticks, and a charge completed by then lets the sequence run on to 320 without failing.
        if (!ignitionCharged && --ignitionLeft <= 0) {
            // The charge was not delivered inside the window; the seed stays.
            abortIgnition(level, "gui.singulo.jet_forge.ignition_failed");
        }
    }

    /**
     * Cancels the ignition: resets the charge, stops the ignition sound for
     * nearby players and optionally tells them why.
     */
    private void abortIgnition(ServerLevel level, @Nullable String reason) {
        bh = BH_NONE;
        ignitionStored = 0;
        ignitionElapsed = 0;
        ignitionCharged = false;
        Identifier id = Singulo.id("penrose_reactor_ignition");
        Vec3 center = back == null
                ? Vec3.atCenterOf(worldPosition) : core();
        for (ServerPlayer player : level.players()) {
            // Stop-sound reaches players within 96 blocks of the core, or of the controller when
            // no back side is known.
            if (player.distanceToSqr(center) < 96 * 96) {
                player.connection.send(new ClientboundStopSoundPacket(
                        id, SoundSource.BLOCKS));
            }
        }
        if (reason != null) {
            tellNear(level, reason);
        }
        markSync();
        setChanged();
    }

    private void tellNear(ServerLevel level, String key) {
        Component message = Component.translatable(key).withStyle(ChatFormatting.GOLD);
        // Messages go to players within 48 blocks of the controller.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(worldPosition).inflate(48))) {
            player.sendSystemMessage(message);
        }
    }

    // --- Gravity ----------------------------------------------------------------

    private void gravity(ServerLevel level) {
        if (back == null) {
            return;
        }
        Vec3 center = core();
        // With event_horizon_kill off nothing is consumed at the horizon.
        boolean kill = !ServerConfig.SPEC.isLoaded()
                || ServerConfig.EVENT_HORIZON_KILL.get();
        for (Entity entity : level.getEntitiesOfClass(Entity.class,
                new AABB(center, center).inflate(PULL_RADIUS), EventHorizonTargets::affected)) {
            // The query box is a cube; this narrows it to a sphere of PULL_RADIUS around the core.
            if (entity.getBoundingBox().getCenter().distanceTo(center) > PULL_RADIUS) {
                continue;
            }
            // An entity is consumed once its bounding box, grown by HORIZON on every side,
            // contains the core point.
            if (kill && entity.getBoundingBox().inflate(HORIZON).contains(center)) {
                EventHorizon.consume(level, entity);
                continue;
            }
            if (entity instanceof Player) {
                continue;
            }
            Vec3 pulled = PenroseReactorBlockEntity
                    .pulledVelocity(entity.getDeltaMovement(),
                            entity.getBoundingBox().getCenter(), center,
                            PULL_INNER, PULL_SCALE);
            if (pulled != null) {
                entity.setDeltaMovement(pulled);
                entity.hurtMarked = true;
            }
        }
    }

    // --- State machine ------------------------------------------------------------

    private void tryStart(ServerLevel level) {
        for (RecipeHolder<MachineRecipe> holder : recipes()) {
            MachineRecipe recipe = holder.value();
            // Recipes without an item result are skipped.
            ItemStack output = recipe.result();
            if (output.isEmpty()) {
                continue;
            }
            // Per-tick FE of one craft; the batch multiplies it.
            int craftEnergy = RecipeNumbers.energy(recipe.energy());
            // The largest batch that the parallel limit and the output
            // space allow; smaller batches are tried down to one.
            int largestBatch = Math.min(parallelLimit(),
                    (Math.min(items.getSlotLimit(SLOT_OUT), output.getMaxStackSize())
                            - items.getStackInSlot(SLOT_OUT).getCount()) / output.getCount());
            for (int batch = largestBatch; batch >= 1; batch--) {
                // Widened to long so the range checks below see the true product. energyPerTick is
                // an int, so the batch's FE per tick must fit into one.
                long energy_wide = Math.multiplyExact((long) craftEnergy, batch);
                long result_wide = Math.multiplyExact((long) output.getCount(), batch);
                if (energy_wide < 0 || energy_wide > Integer.MAX_VALUE
                        || result_wide < 1 || result_wide > output.getMaxStackSize()) {
                    continue;
                }
                int[] inputUse = plan(recipe, batch);
                ItemStack scaled_result = output.copyWithCount((int) result_wide);
                if (inputUse == null || !fluidsReady(recipe, batch) || !fits(scaled_result)
                        || buffer < energy_wide) {
                    continue;
                }

            // plan() proved every count, so the extractions cannot come up short.
            charged.clear();
            for (int slot = 0; slot < INPUTS; slot++) {
                if (inputUse[slot] > 0) {
                    charged.add(items.extractItem(SLOT_IN + slot, inputUse[slot], false));
                }
            }
            for (MachineRecipe.FluidInput fluid : recipe.fluidIngredients()) {
                tank.drain(Math.multiplyExact(fluid.amount(), batch), IFluidHandler.FluidAction.EXECUTE);
            }
            // One item of the first ingredient, whichever slot it came from.
            working = recipe.ingredients().isEmpty() ? ItemStack.EMPTY
                    : charged.stream().filter(c -> recipe.ingredients().get(0).ingredient().test(c))
                            .findFirst()
                            .map(c -> c.copyWithCount(1))
                            .orElse(ItemStack.EMPTY);
            result = scaled_result;
            batchSize = batch;
            // Cannot overflow: energy_wide was checked to be at most Integer.MAX_VALUE.
            energyPerTick = Math.multiplyExact(craftEnergy, batch);
            // Bound here so a config change mid-run does not change this run's phase lengths.
            phaseTimeMultiplier = PackBalance.value(ServerConfig.FORGE_PHASE_TIME_MULTIPLIER);
            // At least one tick, so a zero recipe time still passes through IRRADIATE.
            irradiateTicks = Math.max(1, recipe.time());
            recipeId = holder.id().identifier();
            phase = PRIME;
            phaseTicks = 0;
            hold = OK;

            SinguloSounds.playAt(level, worldPosition, "jet_forge.warning", 2.5f, 1.0f);
            markSync();
            return;
            }
        }
    }

    /**
     * Distributes each ingredient's count times the batch over the input
     * slots that match it.
     *
     * @return units drawn per input slot, or {@code null} when any ingredient
     *     cannot be met.
     */
    private @Nullable int[] plan(MachineRecipe recipe, int batch) {
        int[] left = new int[INPUTS];
        int[] take = new int[INPUTS];
        for (int slot = 0; slot < INPUTS; slot++) {
            left[slot] = items.getStackInSlot(SLOT_IN + slot).getCount();
        }
        for (MachineRecipe.ItemInput line : recipe.ingredients()) {
            long require = (long) line.count() * (long) batch;
            // Three input slots of at most 64 items hold 192 at most, so a larger requirement can
            // never be met.
            if (require < 0 || require > 192) {
                return null;
            }
            int need = (int) require;
            for (int slot = 0; slot < INPUTS && need > 0; slot++) {
                ItemStack stack = items.getStackInSlot(SLOT_IN + slot);
                // The left[] counts are shared across ingredient lines, so a unit claimed by one
                // line is not counted again for the next. Slots are filled greedily in slot order.
                if (left[slot] > 0 && line.ingredient().test(stack)) {
                    int draw = Math.min(need, left[slot]);
                    left[slot] -= draw;
                    take[slot] += draw;
                    need -= draw;
                }
            }
            if (need > 0) {
                return null;
            }
        }
        return take;
    }

    private boolean fluidsReady(MachineRecipe recipe, int batch) {
        long need = 0;
        for (MachineRecipe.FluidInput fluid : recipe.fluidIngredients()) {
            // The tank holds one fluid, so every fluid input has to match it. Their amounts times
            // the batch are summed against the single amount in the tank.
            if (!fluid.matches(tank.getFluid())) {
                return false;
            }
            need += (long) fluid.amount() * (long) batch;
        }
        return need <= tank.getFluidAmount();
    }

    private boolean fits(ItemStack output) {
        if (output.isEmpty()) {
            return true;
        }
        ItemStack current = items.getStackInSlot(SLOT_OUT);
        return output.getCount() <= Math.min(output.getMaxStackSize(), items.getSlotLimit(SLOT_OUT))
                && (current.isEmpty() || ItemStack.isSameItemSameComponents(current, output)
                && current.getCount() + output.getCount()
                <= Math.min(current.getMaxStackSize(), items.getSlotLimit(SLOT_OUT)));
    }

    private void advance(ServerLevel level) {
        int length = duration(phase);

        // A phase already at its end moves on first; at the end of COOL
        // the result waits for output space.
        if (phaseTicks >= length) {
            if (phase == COOL) {
                if (!fits(result)) {
                    hold = OUTPUT_FULL;
                    return;
                }
                complete(level);
            } else {
                enter(level, phase + 1);
            }
            return;
        }

        // This phase's per-tick demand must be in the buffer to advance.
        long demand = demand(phase);
        if (demand > 0) {
            if (buffer < demand) {
                hold = NO_POWER;
                return;
            }
            buffer -= demand;
            consumedTotal += demand;
        }
        hold = OK;
        phaseTicks++;
        events(level);

        // The next phase is entered on the same tick the current one reaches its length. The end
        // of COOL instead delivers the result if it fits, or holds.
        if (phaseTicks >= length && phase != COOL) {
            enter(level, phase + 1);
        } else if (phaseTicks >= length) {
            // With no room the result waits in COOL; the next ticks retry through the at-end
            // branch above.
            if (fits(result)) {
                complete(level);
            } else {
                hold = OUTPUT_FULL;
            }
        }
    }

    /** Enters {@code next} at tick 0 and plays its start cue. */
    private void enter(ServerLevel level, int next) {
        phase = next;
        phaseTicks = 0;

        switch (next) {
            case IGNITE -> SinguloSounds.playAt(level, worldPosition, "jet_forge.spool", 3.0f, 1.0f);
            case IRRADIATE -> SinguloSounds.playAt(level, worldPosition, "jet_forge.beam_start", 3.5f, 1.0f);
            case FINISH -> {
                SinguloSounds.playAt(level, worldPosition, "jet_forge.finish", 6.0f, 1.0f);
                shockwave(level);
            }
            case COOL -> SinguloSounds.playAt(level, worldPosition, "jet_forge.cool", 2.0f, 1.0f);
            default -> {
            }
        }
        markSync();
    }

    /** Periodic cues inside a phase. */
    private void events(ServerLevel level) {
        // PRIME warns every 20 ticks, except on its final tick.
        if (phase == PRIME && phaseTicks % 20 == 0 && phaseTicks < duration(PRIME)) {
            SinguloSounds.playAt(level, worldPosition, "jet_forge.warning", 2.5f, 1.0f);
        }
        // FOCUS cues at its first tick and at one and two thirds. Example with 90 ticks: ticks 1,
        // 30 and 60, with pitch 0.85, 1.0 and 1.15, since phaseTicks·3/90 gives 0, 1 and 2.
        if (phase == FOCUS && (phaseTicks == 1 || phaseTicks == duration(FOCUS) / 3
                || phaseTicks == duration(FOCUS) * 2L / 3L)) {
            SinguloSounds.playAt(level, worldPosition, "jet_forge.focus", 2.5f,
                    0.85f + 0.15f * (phaseTicks * 3L / duration(FOCUS)));
        }
        if (phase == IRRADIATE && phaseTicks % 40 == 0) {
            // Pitch rises from 0.9 toward 1.1 across the irradiation, one pulse every 40 ticks.
            SinguloSounds.playAt(level, worldPosition, "jet_forge.pulse", 2.0f,
                    0.9f + 0.2f * phaseTicks / irradiateTicks);
        }
    }

    private void complete(ServerLevel level) {
        if (!result.isEmpty()) {
            ItemStack output = items.getStackInSlot(SLOT_OUT);
            if (output.isEmpty()) {
                items.setStackInSlot(SLOT_OUT, result.copy());
            } else {
                output.grow(result.getCount());
                items.setStackInSlot(SLOT_OUT, output);
            }
        }
        SinguloSounds.playAt(level, worldPosition, "jet_forge.collect", 1.5f, 1.0f);

        working = ItemStack.EMPTY;
        result = ItemStack.EMPTY;
        charged.clear();
        recipeId = null;
        phase = IDLE;
        phaseTicks = 0;
        hold = OK;
        // After a delivery the next start scan waits START_INTERVAL ticks.
        nextStart = level.getGameTime() + START_INTERVAL;
        markSync();
        setChanged();
    }

    // --- Hazards -------------------------------------------------------------------

    /** Damage, knockback and fire along the beam during IGNITE to IRRADIATE. */
    private void hazards(ServerLevel level) {
        // Called every 10 ticks. It only harms while the cycle actually advances, from IGNITE
        // through IRRADIATE.
        if (back == null || hold != OK || phase < IGNITE || phase > IRRADIATE) {
            return;
        }
        Vec3 start = JetForgeLayout.at(worldPosition, back,
                1.0, 8, 8);
        Vec3 end = JetForgeLayout.at(worldPosition, back,
                43.0, 8, 8);
        Vec3 axis = end.subtract(start);
        double length = axis.length();
        Vec3 unit = axis.scale(1 / length);

        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, end).inflate(1.5), LivingEntity::isAlive)) {
            Vec3 center = living.getBoundingBox().getCenter();
            // Projects the entity's center onto the beam axis, and skips it when that point lies
            // beyond either end.
            double along = center.subtract(start).dot(unit);
            if (along < 0 || along > length) {
                continue;
            }
            Vec3 radial = center.subtract(start.add(unit.scale(along)));
            // Hit when the distance from the axis is within BEAM_RADIUS plus half the entity's
            // width.
            if (radial.length() > BEAM_RADIUS + living.getBbWidth() / 2.0f) {
                continue;
            }
            // An entity exactly on the axis has no sideways direction, so it is pushed straight
            // up.
            Vec3 push = radial.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 1.0, 0.0) : radial.normalize();
            living.push(push.x * 0.6, 0.25, push.z * 0.6);
            living.hurtMarked = true;
            living.hurtOrSimulate(
                    SinguloDamageTypes.jetBeam(level), phase == IRRADIATE ? BEAM_DAMAGE : JET_DAMAGE);
            living.igniteForSeconds(8);
        }
    }

    private void shockwave(ServerLevel level) {
        if (back == null) {
            return;
        }
        Vec3 target = JetForgeLayout.target(worldPosition, back);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(target, target).inflate(10), LivingEntity::isAlive)) {
            Vec3 outward = living.position().subtract(target);
            double distance = outward.length();
            // Near-zero distance is skipped because it would divide by zero in the push direction.
            if (distance < 1.0E-3 || distance > 10) {
                continue;
            }
            // Linear falloff: 1.2 at the target, 0.6 at 5 blocks, 0 at 10.
            double strength = 1.2 * (1.0 - distance / 10);
            living.push(outward.x / distance * strength, 0.3 * strength, outward.z / distance * strength);
            living.hurtMarked = true;
        }
    }

    // --- Menu -----------------------------------------------------------------

    /** Opens the forge's device screen. */
    @Override
    public void openMenu(ServerPlayer player) {
        DeviceMenu.open(player, this,
                DeviceMenu.Kind.JET_FORGE, menuItems,
                slot -> switch (slot) {
                    case 0 -> phase;
                    case 1 -> elapsed();
                    case 2 -> totalTicks();
                    case 3 -> hold;
                    case 4 -> formed ? 1 : 0;
                    case 5 -> hasCore() ? 1 : 0;
                    case 6 -> tank.getFluidAmount();
                    // Menu data slots are ints, so FE values go in millions, capped at
                    // Integer.MAX_VALUE.
                    case 7 -> (int) Math.min(Integer.MAX_VALUE, buffer / 1_000_000);
                    case 8 -> (int) Math.min(Integer.MAX_VALUE, energy.capacity() / 1_000_000);
                    case 9 -> (int) Math.min(Integer.MAX_VALUE, Math.round(intake / 1_000_000));
                    case 10 -> (int) Math
                            .min(Integer.MAX_VALUE, demand(phase == IDLE ? IRRADIATE : phase) / 1_000_000);
                    case 11 -> bh;
                    // A seed in the compartment, independent of a live black hole.
                    case 12 -> isCore(items.getStackInSlot(SLOT_CORE)) ? 1 : 0;
                    case 13 -> ignitionCharged ? 100
                            : (int) Math.min(100.0, 100.0 * ignitionStored / Math.max(1L, ignitionEnergy()));
                    case 14 -> bh != BH_IGNITING ? 0 : ignitionCharged
                            ? Math.max(0, IGNITION_SEQUENCE_TICKS - ignitionElapsed) / 20
                            : Math.max(0, ignitionLeft) / 20;
                    // The ignition energy goes in billions of FE.
                    case 15 -> (int) Math.min(Integer.MAX_VALUE, ignitionEnergy() / 1_000_000_000L);
                    // Idle shows the batch limit available; running shows the batch bound at
                    // start.
                    case 16 -> phase == IDLE ? parallelLimit() : batchSize;
                    case 17 -> phaseTicks;
                    case 18 -> energyPerTick;
                    // Fields from 19 on are the phase durations, PRIME first.
                    default -> duration(slot - 18);
                }, this);
    }

    /** Button 0 starts the ignition; server-side. */
    @Override
    public boolean onButton(ServerPlayer player, int id) {
        if (id == 0 && ignite()) {
            SinguloSounds.playAt(level, worldPosition, "jet_forge.warning", 2.0f, 0.8f);
            return true;
        }
        return false;
    }

    @Override
    public boolean useItem(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        if (parallelUpgrade || !stack.is(item("collapsar_parallel_cassette"))) {
            return false;
        }
        parallelUpgrade = true;
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        setChanged();
        markSync();
        return true;
    }

    /**
     * The screen's view of the inventory: the six machine slots plus slot 6
     * for the parallel cassette. The core slot is locked while igniting and
     * the output slots take no insertion.
     */
    private final IItemHandlerModifiable menuItems = new IItemHandlerModifiable() {
        @Override public void setStackInSlot(int slot, ItemStack stack) {
            // Slot 6 is virtual: it stands for the cassette flag, not a stack in items.
            if (slot == SLOT_EMPTY + 1) {
                setCassette(!stack.isEmpty());
                return;
            }
            // The core compartment takes no changes while igniting.
            if (slot == SLOT_CORE && bh == BH_IGNITING) {
                return;
            }
            items.setStackInSlot(slot, stack);
        }

        @Override public int getSlots() {
            return 7;
        }

        @Override public ItemStack getStackInSlot(int slot) {
            return slot == SLOT_EMPTY + 1
                    ? parallelUpgrade ? new ItemStack(item("collapsar_parallel_cassette"))
                    : ItemStack.EMPTY : items.getStackInSlot(slot);
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot == SLOT_EMPTY + 1) {
                if (parallelUpgrade || !isItemValid(slot, stack)) {
                    return stack;
                }
                if (!simulate) {
                    setCassette(true);
                }
                // Takes a single cassette and hands back the rest of the stack.
                return stack.copyWithCount(stack.getCount() - 1);
            }
            // Output and empty-container slots accept nothing from the screen.
            return slot >= SLOT_OUT ? stack : items.insertItem(slot, stack, simulate);
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot == SLOT_EMPTY + 1) {
                if (!parallelUpgrade || amount <= 0) return ItemStack.EMPTY;
                ItemStack result = getStackInSlot(slot);
                if (!simulate) setCassette(false);
                return result;
            }
            if (slot == SLOT_CORE && bh == BH_IGNITING) return ItemStack.EMPTY;
            return items.extractItem(slot, amount, simulate);
        }

        @Override public int getSlotLimit(int slot) { return slot == SLOT_EMPTY + 1 ? 1 : items.getSlotLimit(slot); }

        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return slot == SLOT_EMPTY + 1
                    ? stack.is(item("collapsar_parallel_cassette"))
                    : slot < SLOT_OUT && items.isItemValid(slot, stack);
        }
    };

    public IItemHandlerModifiable screenItems() {
        return menuItems;
    }

    private void setCassette(boolean present) {
        parallelUpgrade = present;
        setChanged();
        markSync();
    }

    /** The core compartment is locked while igniting. */
    public boolean coreLocked() {
        return bh == BH_IGNITING;
    }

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
            // Automation inserts only below SLOT_OUT and extracts only from SLOT_OUT and up.
            return slot >= SLOT_OUT ? stack : items.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot >= SLOT_OUT ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return items.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot < SLOT_OUT && items.isItemValid(slot, stack);
        }
    };

    /** The output and empty-container slots, extraction only. */
    private final IItemHandler output = new IItemHandler() {
        @Override
        public int getSlots() {
            return 2;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Slot 0 maps to SLOT_OUT and slot 1 to SLOT_EMPTY; any other index is empty.
            return slot != 0 && slot != 1 ? ItemStack.EMPTY : items.getStackInSlot(SLOT_OUT + slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot != 0 && slot != 1 ? ItemStack.EMPTY : items.extractItem(SLOT_OUT + slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    };

    private final TankFluidAccess coolantHandler = new TankFluidAccess() {
        @Override
        public TransactionalFluidTank tankAt(int slot) {
            return tank;
        }

        @Override
        public boolean allowsExtract(int slot) {
            // Coolant can be filled from outside but never drained back out; both drain overloads
            // return empty.
            return false;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return JetForgeBlockEntity.this.tank.getFluid();
        }

        @Override
        public int getTankCapacity(int tank) {
            return JetForgeBlockEntity.this.tank.getCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return isCoolant(stack);
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            return tank.fill(resource, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            return FluidStack.EMPTY;
        }
    };

    private boolean clientCore;
    private boolean clientSynchronized;

    /** The FE buffer; insertion only, extraction never happens. */
    private final class Energy extends SnapshotJournal<long[]> implements LongEnergyHandler {
        long capacity() {
            long max = maxInput();
            // The buffer holds four ticks of maximum intake, e.g. the default 1,000,000,000 FE/t
            // gives 4,000,000,000 FE. A cap above Long.MAX_VALUE / 4 would overflow when
            // multiplied, so it saturates instead.
            return max > Long.MAX_VALUE / 4 ? Long.MAX_VALUE : max * 4;
        }

        /** Power is accepted only while formed and with a black hole igniting or active. */
        private boolean accepting() {
            // FE is refused while unformed or without a seed ignition or active hole.
            return formed && bh != BH_NONE;
        }

        @Override
        protected long[] createSnapshot() {
            // The per-tick counters are part of the snapshot so that a rolled-back insertion does
            // not use up this tick's intake allowance.
            return new long[]{buffer, ignitionStored, receivedThisTick, receivedTick};
        }

        @Override
        protected void revertToSnapshot(long[] snapshot) {
            buffer = snapshot[0];
            ignitionStored = snapshot[1];
            receivedThisTick = snapshot[2];
            receivedTick = snapshot[3];
        }

        @Override
        protected void onRootCommit(long[] originalState) {
            setChanged();
        }

        @Override
        public long insertLong(long amount, TransactionContext transaction) {
            if (amount < 0) {
                throw new IllegalArgumentException("Negative energy insertion");
            }
            if (!accepting() || amount == 0 || level == null) {
                return 0;
            }
            // The snapshot is taken before any field changes, so an aborted transaction restores
            // the buffer, the charge and the per-tick counters together.
            updateSnapshots(transaction);
            long currentTick = level.getGameTime();
            // The intake cap is shared by every face and port: the counter resets only when the
            // game time moves on, not per call.
            if (currentTick != receivedTick) {
                receivedTick = currentTick;
                receivedThisTick = 0;
            }
            // While igniting, accepted FE goes to the ignition charge.
            boolean igniting = bh == BH_IGNITING;
            // Accepted FE is the least of the offer, what is left of this tick's intake cap, and
            // the room left in the target. The target is the ignition charge while igniting
            // (nothing once charged) and the buffer otherwise. Example: cap 1,000,000,000,
            // 700,000,000 already taken this tick, offer 500,000,000 → 300,000,000 accepted. The
            // outer max(0, …) keeps the result non-negative when the live cap has dropped below
            // what was already received.
            long accepted = Math.max(0, Math.min(amount, Math.min(
                    maxInput() - receivedThisTick,
                    igniting ? (ignitionCharged ? 0 : ignitionEnergy() - ignitionStored)
                            : capacity() - buffer)));
            if (accepted > 0) {
                if (igniting) {
                    ignitionStored += accepted;
                } else {
                    buffer += accepted;
                }
                receivedThisTick += accepted;
            }
            return accepted;
        }

        @Override
        public long extractLong(long amount, TransactionContext transaction) {
            if (amount < 0) {
                throw new IllegalArgumentException("Negative energy extraction");
            }
            return 0;
        }

        @Override
        public long getAmountAsLong() {
            return buffer;
        }

        @Override
        public long getCapacityAsLong() {
            return capacity();
        }

        public boolean canExtract() {
            return false;
        }

        public boolean canReceive() {
            return accepting();
        }
    }

    // --- Lifecycle ----------------------------------------------------------------

    /**
     * Drops the cassette, all slots and the running cycle's items (the result
     * from FINISH on, the extracted inputs before). An ignition is aborted;
     * an active black hole is left behind as a rogue black hole.
     */
    @Override
    public void onBroken(Level level) {
        // The cassette drops only server-side, and only once because the flag is cleared.
        if (parallelUpgrade && !level.isClientSide()) {
            parallelUpgrade = false;
            Block.popResource(level, worldPosition, new ItemStack(item("collapsar_parallel_cassette")));
        }

        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < SLOTS; slot++) {
            stacks.add(items.getStackInSlot(slot).copy());
            items.setStackInSlot(slot, ItemStack.EMPTY);
        }
        if (phase != IDLE) {
            // From FINISH on the run counts as done, so the result drops. Before that the
            // extracted inputs are returned.
            if (phase >= FINISH) {
                stacks.add(result.copy());
            } else {
                for (ItemStack in : charged) {
                    stacks.add(in.copy());
                }
            }
        }

        working = ItemStack.EMPTY;
        result = ItemStack.EMPTY;
        charged.clear();
        phase = IDLE;

        if (level instanceof ServerLevel serverLevel) {
            // An ignition is cancelled with the seed among the dropped slots. An active hole with
            // a known core becomes a rogue hole instead.
            if (bh == BH_IGNITING) {
                abortIgnition(serverLevel, null);
            } else if (bh == BH_ACTIVE && back != null) {
                leaveRemnant(serverLevel);
            }
        }
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                Block.popResource(level, worldPosition, stack);
            }
        }
    }

    /**
     * Places a stable rogue black hole with the current mass in the core cell.
     */
    private void leaveRemnant(ServerLevel level) {
        BlockPos core = BlockPos.containing(JetForgeLayout.core(worldPosition, back));
        level.setBlock(core, SinguloBlocks.ROGUE_BLACK_HOLE.get().defaultBlockState(), Block.UPDATE_ALL);
        // The remnant carries the current mass, including any absorbed mass.
        if (level.getBlockEntity(core) instanceof RogueBlackHoleBlockEntity rogue) {
            rogue.setCore(bhMass, 0);
            rogue.setStable(true);
        }
        bh = BH_NONE;
        tellNear(level, "gui.singulo.jet_forge.remnant");
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Client-side index of loaded forges.
        if (level != null && level.isClientSide()) {
            JetForgeClientIndex.add(this);
        }
    }

    @Override
    public void onChunkUnloaded() {
        ports.onChunkUnloaded();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        ports.onRemoved(level);
        if (level != null && level.isClientSide()) {
            JetForgeClientIndex.remove(this);
        }
        super.setRemoved();
    }

    // --- Persistence -----------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("items", NbtCompat.serialize(items, registries));
        tag.put("tank", NbtCompat.writeTank(tank, registries, new CompoundTag()));
        tag.putLong("buffer", buffer);
        tag.putLong("consumed", consumedTotal);
        tag.putLong("ignition_stored", ignitionStored);
        tag.putInt("ignition_left", ignitionLeft);
        tag.putDouble("bh_mass", bhMass);
        writeProcess(tag, registries);

        ListTag charged = new ListTag();
        for (ItemStack stack : this.charged) {
            if (!stack.isEmpty()) {
                charged.add(NbtCompat.save(stack, registries));
            }
        }
        tag.put("charged", charged);
        if (recipeId != null) {
            tag.putString("recipe", recipeId.toString());
        }
    }

    /** The process state shared by saves and client updates. */
    private void writeProcess(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("parallel_upgrade", parallelUpgrade);
        tag.putInt("batch_size", batchSize);
        tag.putInt("phase", phase);
        tag.putInt("phase_ticks", phaseTicks);
        tag.putInt("hold", hold);
        tag.putInt("energy_per_tick", energyPerTick);
        tag.putDouble("phase_time_multiplier", phaseTimeMultiplier);
        tag.putInt("irradiate_ticks", irradiateTicks);
        tag.putInt("bh", bh);
        tag.putInt("ignition_elapsed", ignitionElapsed);
        tag.putBoolean("ignition_charged", ignitionCharged);
        tag.putInt("back", back == null ? -1 : back.get3DDataValue());
        if (!working.isEmpty()) {
            tag.put("working", NbtCompat.save(working, registries));
        }
        if (!result.isEmpty()) {
            tag.put("result", NbtCompat.save(result, registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // Full saves only; client update tags carry no items.
        if (tag.contains("items")) {
            ItemStackHandler saved = new ItemStackHandler();
            NbtCompat.deserialize(saved, registries, tag.getCompoundOrEmpty("items"));
            for (int slot = 0; slot < SLOTS; slot++) {
                items.setStackInSlot(slot, slot < saved.getSlots()
                        ? saved.getStackInSlot(slot) : ItemStack.EMPTY);
            }
            NbtCompat.readTank(tank, registries, tag.getCompoundOrEmpty("tank"));
            buffer = tag.getLongOr("buffer", 0);
            consumedTotal = tag.getLongOr("consumed", 0);
            charged.clear();
            for (Tag element : tag.getListOrEmpty("charged")) {
                ItemStack stack = NbtCompat.parseOptional(registries, (CompoundTag) element);
                if (!stack.isEmpty()) {
                    charged.add(stack);
                }
            }
            recipeId = tag.contains("recipe")
                    ? LegacyIds
                            .recipe(Identifier.tryParse(tag.getStringOr("recipe", "")))
                    : null;
            ignitionStored = tag.getLongOr("ignition_stored", 0);
            ignitionLeft = tag.getIntOr("ignition_left", 0);
            // A save without a mass gets the standard core mass.
            bhMass = tag.contains("bh_mass") ? tag.getDoubleOr("bh_mass", 0) : CORE_MASS;
            // The first formation check after load plays no sound.
            firstCheck = true;
        }

        phase = tag.getIntOr("phase", IDLE);
        parallelUpgrade = tag.getBooleanOr("parallel_upgrade", false);
        // A batch size is never below one.
        batchSize = tag.contains("batch_size")
                ? Math.max(1, tag.getIntOr("batch_size", 0)) : 1;
        phaseTicks = tag.getIntOr("phase_ticks", 0);
        hold = tag.getIntOr("hold", 0);
        energyPerTick = tag.getIntOr("energy_per_tick", 0);
        // Without a saved multiplier the unscaled 1.0 applies.
        phaseTimeMultiplier = tag.contains("phase_time_multiplier")
                ? tag.getDoubleOr("phase_time_multiplier", 0.0D) : 1.0;
        irradiateTicks = tag.contains("irradiate_ticks")
                ? Math.max(1, tag.getIntOr("irradiate_ticks", 0)) : 1_200;
        working = tag.contains("working")
                ? NbtCompat.parseOptional(registries, tag.getCompoundOrEmpty("working")) : ItemStack.EMPTY;
        result = tag.contains("result")
                ? NbtCompat.parseOptional(registries, tag.getCompoundOrEmpty("result")) : ItemStack.EMPTY;
        int previousBh = bh;
        bh = tag.getIntOr("bh", BH_NONE);
        // Becoming active after the first client sync starts the formation
        // animation; the initial load does not.
        if (level != null && level.isClientSide() && clientSynchronized
                && previousBh != BH_ACTIVE && bh == BH_ACTIVE) {
            clientFormedAt = clientTicks;
        }
        ignitionElapsed = tag.getIntOr("ignition_elapsed", 0);
        ignitionCharged = tag.getBooleanOr("ignition_charged", false);
        int backIndex = tag.contains("back") ? tag.getIntOr("back", 0) : -1;
        // Only the horizontal 3D data values 2 to 5 are accepted; -1 or anything else leaves back
        // unknown.
        back = backIndex >= 2 && backIndex < 6 ? Direction.from3DDataValue(backIndex) : null;
        // Client update tags carry formation and core state.
        if (tag.contains("sync")) {
            clientSynchronized = true;
            formed = tag.getBooleanOr("formed", false);
            clientCore = tag.getBooleanOr("core", false);
        }
    }

    /** Far in the past, so an already-formed forge never replays the intro. */
    private int clientFormedAt = Integer.MIN_VALUE / 2;

    /** Formation age for the entrance animation (huge once long formed). */
    public int formedAge() {
        return clientTicks - clientFormedAt;
    }

    /** On the client the synced core flag; on the server {@link #hasCore()}. */
    public boolean shownCore() {
        return level != null && level.isClientSide() ? clientCore : hasCore();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Update tags leave out items, tank and buffer; clients get process and formation state
        // only.
        tag.putBoolean("sync", true);
        tag.putBoolean("formed", formed);
        tag.putBoolean("core", hasCore());
        writeProcess(tag, registries);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // --- Test hooks --------------------------------------------------------------

    public void forceBlackHole() {
        bh = BH_ACTIVE;
        bhMass = CORE_MASS;
        markSync();
    }

    public void forcePhase(int phase, int ticks) {
        this.phase = phase;
        phaseTicks = ticks;
        markSync();
    }

    static Item item(String path) {
        return BuiltInRegistries.ITEM
                .getValue(Singulo.id(path));
    }

    public ResourceHandler<ItemResource>
            transferItems() {
        // Insertion below the outputs, extraction from the outputs.
        return new ItemTransferView(items,
                (slot, resource) -> slot < SLOT_OUT,
                (slot, resource) -> slot >= SLOT_OUT);
    }
}
