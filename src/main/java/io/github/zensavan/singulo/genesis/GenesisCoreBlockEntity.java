/*
 * Runs the multiblock core of a universe-growing machine through six numbered stages: unformed,
 * cradle, kindling, stabilizing, birth and complete. A server tick rescans the structure every 40
 * ticks, works out whether feeding is allowed, and hands off to one handler for the current stage.
 * The stage handlers take FE from a buffer that the inner Energy journal fills, subject to a limit
 * on how much it accepts per tick. Player actions arrive through useItem, the screen containers
 * and toggleFeed. They change the same fields the tick reads, and each change raises dirtySync so
 * the next tick sends the full saved tag to clients.
 */
package io.github.zensavan.singulo.genesis;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.energy.LongEnergyHandler;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.machine.MachineReport;
import io.github.zensavan.singulo.machine.ShieldTowerBlockEntity;
import io.github.zensavan.singulo.machine.TimeFields;
import io.github.zensavan.singulo.network.EndingPayload;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloDamageTypes;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloSounds;
import io.github.zensavan.singulo.registry.SinguloTriggers;
import io.github.zensavan.singulo.ruin.AncientRecords;
import io.github.zensavan.singulo.ruin.EchoSentinel;
import io.github.zensavan.singulo.ruin.WardenSingularity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStackResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * The heart of the Genesis Engine multiblock, where a universe is grown.
 * <p>
 * A <b>Primordial Seed</b> planted in the formed cradle is charged with FE, then kept under containment for a
 * long stabilization phase. The core goes through <i>surges</i> that raise instability; if instability reaches
 * its limit the universe collapses and rolls back. When stabilization completes, the birth phenomenon plays, a
 * new galaxy is added to the sky, and the core then synthesizes copies of a chosen template item for FE
 * ({@link #synthFraction}). All tunables are {@link ServerConfig} and read live.
 */
public class GenesisCoreBlockEntity extends LegacyBlockEntity implements MachineReport.Source {

    /**
     * The stage numbers are ordered, and the code depends on that order through range tests such
     * as stage >= KINDLING and CRADLE..STABILIZING, so renumbering them changes behaviour.
     */
    public static final int UNFORMED = 0; // no complete multiblock
    public static final int CRADLE = 1;   // formed, empty, waiting for a Primordial Seed
    public static final int KINDLING = 2; // seeded, charging
    public static final int STABILIZING = 3; // running; surges + events
    public static final int BIRTH = 4;    // phenomenon playing
    public static final int COMPLETE = 5; // universe born; synthesis mode

    /** The 8 frame blocks (offsets from the core, at the core's level). */
    public static final BlockPos[] FRAMES = {
            new BlockPos(3, 0, 0), new BlockPos(-3, 0, 0), new BlockPos(0, 0, 3), new BlockPos(0, 0, -3),
            new BlockPos(2, 0, 2), new BlockPos(2, 0, -2), new BlockPos(-2, 0, 2), new BlockPos(-2, 0, -2)};
    /** The 12 pylon blocks (offsets from the core). */
    public static final BlockPos[] PYLONS = new BlockPos[12];
    static {
        // Fills PYLONS in x, then z, then y order: x and z each take -2 and 2 and y runs 1..3,
        // which gives 2·2·3 = 12 entries and fills the array exactly.
        int index = 0;
        for (int x = -2; x <= 2; x += 4) {
            for (int z = -2; z <= 2; z += 4) {
                for (int y = 1; y <= 3; y++) {
                    PYLONS[index++] = new BlockPos(x, y, z);
                }
            }
        }
    }

    /** Height of the containment lens above the core. */
    public static final double LENS_Y = 5.2;

    /** Ticks of clean stabilization needed to birth the universe. */
    public static final int STABILIZE_TICKS = 4_800;
    /** Length of the birth phenomenon. */
    public static final int BIRTH_TICKS = 600;
    /**
     * All birth thresholds are birthTicks ages counted from 1, because tickBirth increments before
     * it compares.
     */
    public static final int BIRTH_COLLAPSE = 100; // inward-streaming motes up to here
    public static final int BIRTH_BANG = 120;
    public static final int BIRTH_EXPAND = 400;   // spiral arms expand over (BANG..EXPAND)
    public static final int BIRTH_SKY = 420;      // galaxy lands in the sky
    public static final int BIRTH_ENDING = 520;   // ending screen (if enabled)
    /** Surge length in ticks: a warning lead-in, then the active phase. */
    public static final int SURGE_WARN = 80;
    /**
     * A surge starts at SURGE_ACTIVE + 80 = 280 ticks. It counts down through the lead-in
     * (280..201) and then the active phase (200..1).
     */
    public static final int SURGE_ACTIVE = 200;
    /**
     * Game ticks between structure rescans. A block broken in the frame is noticed up to 40 ticks
     * later.
     */
    static final int CHECK_INTERVAL = 40;
    /**
     * Period of the throttled client sync and of the overlay status line.
     */
    static final int SYNC_INTERVAL = 10;

    /**
     * Breaking the structure does not reset this value; only formed changes. Stage handlers check
     * formed themselves.
     */
    private int stage = UNFORMED;
    /**
     * The result of the latest checkShape scan. It is kept apart from stage so a broken structure
     * pauses the core without losing its phase.
     */
    private boolean formed;
    /**
     * The game time of the next structure scan. It starts at 0, so the first server tick always
     * scans.
     */
    private long nextCheck;

    // Energy intake, capped per tick.
    private long buffer;
    /**
     * FE accepted so far during receivedTick. insertLong compares it with maxInput() to enforce
     * the per-tick cap.
     */
    private long receivedThisTick;
    /**
     * Starts at -1, which matches no game time, so the first insert always starts a fresh per-tick
     * count.
     */
    private long receivedTick = -1;
    /** Smoothed FE/tick actually consumed. */
    private double intake;

    // Phase state
    private double charge;   // KINDLING: FE banked toward seedEnergy()
    private double progress; // STABILIZING: 0..STABILIZE_TICKS of clean containment
    /**
     * Kept in the 0..100 range by tickStabilizing. When it reaches 100 a collapse follows.
     */
    private float instability;
    /**
     * Counts down from 280. The first 80 ticks are only a warning, and instability rises only when
     * the value is 200 or less.
     */
    private int surgeTicks;  // >0 = ticks until the current surge ends
    /**
     * Countdown in stabilizing ticks that are not part of a surge. Kindling completion sets it to
     * 600, and each surge re-rolls it to 600..899.
     */
    private int nextSurge = 700;
    /**
     * Countdown to the next hostile event. It is re-rolled to 600..899, or to 900..1199 while the
     * core is shielded.
     */
    private int nextEvent = 500;
    /**
     * Counts down from 20 after a gravity wave. slamNearby runs on the tick the value reaches
     * zero.
     */
    private int slamTicks;   // gravity-remnant slam delay
    /**
     * Toggled by toggleFeed. feeding is recomputed from this value together with the redstone
     * signal.
     */
    private boolean manualStop; // player's voluntary pause

    /**
     * On the server this is advanced by tickBirth. On the client clientTick also advances it, so
     * the animation keeps moving between syncs.
     */
    private int birthTicks;

    // Persistent identity written to the galaxy store at BIRTH_SKY.
    private long galaxySeed;
    /**
     * Holds the value returned by GalaxyTraits.apply. tickBirth passes it to GenesisGalaxies.add
     * together with galaxySeed.
     */
    private int galaxyTraits;

    // Set once the core has been reseeded; a reborn universe skips the ending screen.
    private boolean reborn;

    // Mass Synthesis (COMPLETE)
    private ItemStack template = ItemStack.EMPTY;
    /**
     * FE banked toward the cost of the current template. A surplus above one item's cost is
     * carried into the next item.
     */
    private double synthProgress;
    /**
     * The stack returned here is the same object that the output handlers shrink and that setItem
     * replaces.
     */
    private ItemStack output = ItemStack.EMPTY;

    // BE client sync. dirtySync is raised on stage/slot/watched-state changes so feedback is immediate;
    // the timer only throttles packets for slow drift (instability / progress / charge).
    private boolean dirtySync;
    private int syncTimer;
    private int clientTicks; // client-side animation clock

    /** False while stopped by the player or by a redstone signal on the core. */
    private boolean feeding = true;

    /**
     * Only insertLong ever fills buffer. The stage handlers drain it.
     */
    private final Energy energy = new Energy();
    /**
     * The IItemHandler view of output. outputContainer delegates removals to it so that shrinking
     * and syncing happen in one place.
     */
    private final Output outputHandler = new Output();

    public GenesisCoreBlockEntity(final BlockPos pos, final BlockState state) {
        super(SinguloBlockEntities.GENESIS_CORE.get(), pos, state);
    }

    // region -------- config accessors --------

    public static long seedEnergy() {
        // Uses the configured value once the server config is loaded and the built-in default
        // before that; the same pattern holds for maxInput and upkeep.
        return ServerConfig.SPEC.isLoaded()
                ? ServerConfig.GENESIS_SEED_ENERGY.get().longValue()
                : 1_500_000_000_000L;
    }

    public static long maxInput() {
        return ServerConfig.SPEC.isLoaded()
                ? ServerConfig.GENESIS_MAX_INPUT.get().longValue()
                : 1_000_000_000L;
    }

    public static long upkeep() {
        return ServerConfig.SPEC.isLoaded()
                ? ServerConfig.GENESIS_UPKEEP.get().longValue()
                : 100_000_000L;
    }

    /**
     * The ending screen counts as enabled while the config is not loaded.
     */
    static boolean endingScreen() {
        return !ServerConfig.SPEC.isLoaded() || ServerConfig.GENESIS_ENDING_SCREEN.get();
    }

    // endregion

    public int stage() {
        return stage;
    }

    /** What the GUI should render: 0 (the "form it" state) whenever the structure isn't currently complete. */
    public int statusStage() {
        // When the structure is broken, the stored stage is hidden but kept. Rebuilding the
        // structure shows the stored stage again.
        return formed ? stage : UNFORMED;
    }

    @Override
    public MachineReport report() {
        // KINDLING, BIRTH and COMPLETE all map to RUN. STABILIZING maps to WARN for the whole
        // surge, including its 80-tick lead-in.
        final MachineReport.State machineState = switch (statusStage()) {
            case UNFORMED -> MachineReport.State.BROKEN;
            case CRADLE -> MachineReport.State.IDLE;
            case STABILIZING -> surgeTicks() > 0 ? MachineReport.State.WARN : MachineReport.State.RUN;
            default -> MachineReport.State.RUN;
        };
        // The smoothed intake is rounded and capped at Integer.MAX_VALUE, because the report field
        // is an int.
        return new MachineReport(machineState, Component.translatable("gui.singulo.genesis.phase." + statusStage()),
                List.of(), 0, 0, this.buffer, this.energy.capacity(),
                // No flow is reported while the structure is broken.
                formed ? (int) Math.min(Integer.MAX_VALUE, Math.round(this.intake)) : 0, 0,
                ItemStack.EMPTY, 0f, List.of(), 0);
    }

    public boolean formed() {
        return formed;
    }

    public float chargeFraction() {
        // Math.max(1, …) keeps the division defined if seedEnergy is configured as 0. For example,
        // a charge of 7.5e11 against 1.5e12 gives 0.5.
        return (float) Math.min(1, this.charge / (double) Math.max(1, seedEnergy()));
    }

    public float progressFraction() {
        // progress can move in steps of 1.5, so the clamp keeps the fraction at 1 or below.
        return (float) Math.min(1, this.progress / (double) STABILIZE_TICKS);
    }

    public float instability() {
        return this.instability;
    }

    public int surgeTicks() {
        return this.surgeTicks;
    }

    public boolean surging() {
        // True only in the active window of 1..200 ticks. The lead-in ticks from 280 down to 201
        // count as a surge for surgeTicks() but not here.
        return this.surgeTicks > 0 && this.surgeTicks <= SURGE_ACTIVE;
    }

    public boolean feeding() {
        return this.feeding;
    }

    public int birthTicks() {
        return this.birthTicks;
    }

    /** Client-side animation clock for block-entity effects; valid only on the client. */
    public int clientTicks() {
        return this.clientTicks;
    }

    public long galaxySeed() {
        return this.galaxySeed;
    }

    public int galaxyTraits() {
        return this.galaxyTraits;
    }

    public ItemStack template() {
        return this.template;
    }

    public ItemStack output() {
        return this.output;
    }

    public double intake() {
        return this.intake;
    }

    /** Charging fraction for the currently selected template (0 with none). */
    public float synthFraction() {
        final MassSynthesis.Entry entry = MassSynthesis.INSTANCE.entry(this.template);
        // Returns 0 when the template is empty or not synthesizable, because entry() returns null
        // for such a stack.
        return entry == null ? 0f : (float) Math.min(1, this.synthProgress / (double) MassSynthesis.cost(entry));
    }

    /** World point where the containment lens sits. */
    public Vec3 lens() {
        // This is the point at which shields are queried, where collapse and birth particles are
        // centred, and from which push vectors are measured.
        return Vec3.atBottomCenterOf(this.worldPosition).add(0, LENS_Y, 0);
    }

    public LongEnergyHandler energy() {
        return this.energy;
    }

    public IItemHandler items() {
        return this.outputHandler;
    }

    // region -------- shape --------

    /** True iff every frame and pylon position holds the frame/pylon block. */
    public static boolean checkShape(final Level level, final BlockPos pos) {
        // Both blocks are looked up in the SIMPLE registry map each time the method is called.
        final Block frame = SinguloBlocks.SIMPLE.get("genesis_frame").get();
        final Block pylon = SinguloBlocks.SIMPLE.get("genesis_pylon").get();
        // The check stops at the first frame position that holds the wrong block, so a partial
        // frame is rejected without reading any pylon position.
        for (final BlockPos offset : FRAMES) {
            if (!level.getBlockState(pos.offset(offset)).is(frame)) {
                return false;
            }
        }
        for (final BlockPos offset : PYLONS) {
            if (!level.getBlockState(pos.offset(offset)).is(pylon)) {
                return false;
            }
        }
        return true;
    }

    // endregion

    /** Delegates to the instance. */
    public static void serverTick(final Level level, final BlockPos pos, final BlockState state, final GenesisCoreBlockEntity be) {
        // Casts the level to ServerLevel so that tick can use server-only calls such as
        // sendParticles and player lookups.
        be.tick((ServerLevel) level);
    }

    /** Client-side clock for block-entity animation; also plays the birth timeline forward locally. */
    public static void clientTick(final Level level, final BlockPos pos, final BlockState state, final GenesisCoreBlockEntity be) {
        be.clientTicks++;
        // Advances the birth clock only during BIRTH and stops at BIRTH_TICKS. The next server
        // sync overwrites it with the server's value.
        if (be.stage == BIRTH && be.birthTicks < BIRTH_TICKS) {
            be.birthTicks++;
        }
    }

    /**
     * Each tick runs in this order: structure scan, feed state, stage handler, intake smoothing,
     * slam countdown, status line, ambient sound, then client sync.
     */
    private void tick(final ServerLevel level) {
        // Structure check (throttled).
        if (level.getGameTime() >= this.nextCheck) {
            this.nextCheck = level.getGameTime() + CHECK_INTERVAL;
            final boolean scan = checkShape(level, this.worldPosition);
            // Work happens only on a change of state. The cradle sound, message and milestone fire
            // once, when a newly formed structure is still in UNFORMED.
            if (scan != this.formed) {
                this.formed = scan;
                if (this.formed && this.stage == UNFORMED) {
                    this.stage = CRADLE;
                    level.playSound(null, this.worldPosition, SinguloSounds.get("genesis.form"), SoundSource.BLOCKS, 2f, 1f);
                    tellNear(level, "gui.singulo.genesis.formed", 12);
                    SinguloTriggers.milestoneNear(level, this.worldPosition, 16, "genesis_formed");
                }
                // A change in formed alone is enough to sync, because statusStage depends on it.
                markSync();
            }
        }
        // Feeding stops on the player's manual stop or on a redstone signal at the core.
        this.feeding = !this.manualStop && !level.hasNeighborSignal(this.worldPosition);

        // BIRTH and the remaining stages draw no energy, so pulled stays 0 and intake decays
        // toward zero.
        double pulled = 0;
        switch (this.stage) {
            case KINDLING -> pulled = tickKindling(level);
            case STABILIZING -> pulled = tickStabilizing(level);
            case BIRTH -> tickBirth(level);
            case COMPLETE -> pulled = tickSynthesis(level);
            default -> {
            }
        }
        // An exponential moving average. A steady 1e9 FE per tick starting from 0 gives 1e8 after
        // one tick and 1.9e8 after two, and moves ever closer to 1e9.
        this.intake = this.intake * 0.9 + pulled * 0.1;

        // Pre-decrementing means slamNearby runs exactly once, on the tick the countdown reaches
        // zero, which is 20 ticks after randomEvent set it.
        if (this.slamTicks > 0 && --this.slamTicks == 0) {
            slamNearby(level);
        }

        // Status line in the overlay for players within 14 blocks.
        if (level.getGameTime() % SYNC_INTERVAL == 0 && (this.stage == KINDLING || this.stage == STABILIZING)) {
            showStatus(level);
        }
        // The engine hums once it's kindled.
        if (this.stage >= KINDLING && level.getGameTime() % 80 == 0) {
            // The hum plays every 80 game ticks in every stage from KINDLING on, at a lower pitch
            // during STABILIZING.
            level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("genesis.ambient"),
                    SoundSource.BLOCKS, 1.5f, this.stage == STABILIZING ? 0.8f : 1f);
        }

        // A raised dirtySync sends the update on this tick. Otherwise syncTimer sends one every
        // tenth tick at most.
        if (this.dirtySync || ++this.syncTimer >= SYNC_INTERVAL) {
            this.syncTimer = 0;
            this.dirtySync = false;
            setChanged();
            // Sending the block update makes the client receive getUpdatePacket, which carries the
            // full saveWithoutMetadata tag.
            level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void markSync() {
        this.dirtySync = true;
    }

    private double tickKindling(final ServerLevel level) {
        // While kindling is paused or the structure is broken, buffer is left as it is and intake
        // falls.
        if (!this.formed || !this.feeding) {
            return 0;
        }
        // Takes the whole buffer each tick. The buffer never holds more than capacity(), which is
        // four times maxInput with the defaults.
        final long take = this.buffer;
        this.buffer = 0;
        this.charge += take;
        // With the defaults, a charge of 1.5e12 FE at 1e9 FE per tick needs at least 1500 ticks.
        // Any overshoot in the final tick is discarded by the clamp below.
        if (this.charge >= seedEnergy()) {
            this.charge = seedEnergy();
            this.stage = STABILIZING;
            this.instability = 0;
            // The first surge comes 600 stabilizing ticks after ignition, not after the initial
            // 700.
            this.nextSurge = 600;
            level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("genesis.ignite"), SoundSource.BLOCKS, 3f, 0.9f);
            tellNear(level, "gui.singulo.genesis.kindled", 48);
            markSync();
        }
        return take;
    }

    private double tickStabilizing(final ServerLevel level) {
        // A broken structure freezes the whole phase: no upkeep is paid, and no surge, event or
        // progress advances.
        if (!this.formed) {
            return 0;
        }
        // The shield query is made at the lens position. A shield lowers surge growth and slows
        // the event rate.
        final boolean shielded = ShieldTowerBlockEntity.shielded(level, lens(), 1);
        // Upkeep is paid from the buffer even while paused. insertLong refuses energy while
        // paused, so a paused core gradually drains what it holds.
        final long paid = Math.min(this.buffer, upkeep());
        this.buffer -= paid;
        // Being starved does not raise instability. It only stops progress below.
        final boolean starved = paid < upkeep();

        // Instability: surges push it hard; a fed core drifts upward, a paused one settles.
        if (this.surgeTicks > 0) {
            this.surgeTicks--;
            if (this.surgeTicks <= SURGE_ACTIVE) {
                // Over a full 200-tick active phase this adds 60 instability unshielded or 36
                // shielded while feeding, and removes 50 while paused.
                this.instability += this.feeding ? (shielded ? 0.18f : 0.3f) : -0.25f;
                // The surge sound plays every 20 ticks of the active phase, at a higher pitch
                // while feeding.
                if (this.surgeTicks % 20 == 0) {
                    level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("genesis.surge"), SoundSource.BLOCKS, 2.5f,
                            this.feeding ? 1.2f : 0.8f);
                }
            }
            // A surge ends either here or through collapse or birth, which set surgeTicks to 0
            // directly.
            if (this.surgeTicks == 0) {
                tellNear(level, "gui.singulo.genesis.surge_end", 48);
                markSync();
            }
        } else {
            // Between surges a fed core gains 0.008 per tick, which is 100 over 12,500 ticks,
            // while a paused core settles by 0.05 per tick.
            this.instability += this.feeding ? 0.008f : -0.05f;
            // The surge countdown runs only outside surges, including while paused, so a pause
            // does not postpone surges.
            this.nextSurge--;
            if (this.nextSurge <= 0) {
                // A literal 80 sets the lead-in length here. It has the same value as SURGE_WARN.
                this.surgeTicks = SURGE_ACTIVE + 80; // warning lead-in, then active
                this.nextSurge = 600 + level.getRandom().nextInt(300);
                level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("genesis.alarm"), SoundSource.BLOCKS, 3f, 1f);
                tellNear(level, "gui.singulo.genesis.surge", 48);
                markSync();
            }
        }
        // Clamping comes before the collapse test, so instability can never go above 100 and the
        // test fires at exactly 100.
        this.instability = Math.max(0, Math.min(100, this.instability));

        // Collapse: roll the universe back.
        if (this.instability >= 100) {
            // The return skips progress, events and the birth check for this tick.
            collapse(level);
            // The upkeep paid this tick still counts toward the intake readout.
            return paid;
        }

        // Progress needs both feeding and full upkeep. At 1.0 per tick birth takes 4800 such
        // ticks, and inside a time field it takes 3200.
        if (this.feeding && !starved) {
            // A time field at the lens speeds the birth.
            this.progress += TimeFields.state(level, this.worldPosition.above(5)) > 0 ? 1.5 : 1.0;
        }

        // Hostile events on a throttle (less often while shielded).
        this.nextEvent--;
        // The event timer is re-rolled even when randomEvent finds no player nearby and returns
        // without acting.
        if (this.nextEvent <= 0) {
            this.nextEvent = (shielded ? 900 : 600) + level.getRandom().nextInt(300);
            randomEvent(level);
        }

        // Reaching the threshold moves straight to BIRTH and cancels any surge that is running.
        if (this.progress >= STABILIZE_TICKS) {
            this.progress = STABILIZE_TICKS;
            this.stage = BIRTH;
            this.birthTicks = 0;
            this.surgeTicks = 0;
            // Seeded from the core's position and the current game time.
            this.galaxySeed = this.worldPosition.asLong() * 31L + level.getGameTime();
            markSync();
        }
        return paid;
    }

    /**
     * Collapse leaves the stage at STABILIZING. progress drops by 1200, so 3000 becomes 1800, and
     * anything below 1200 becomes 0.
     */
    private void collapse(final ServerLevel level) {
        // Containment fails: the progress rewinds, surges stop, you get a breath.
        this.progress = Math.max(0, this.progress - 1200);
        // Restarting at 40 leaves room below the limit; a second full unshielded surge (+60) is
        // needed to reach 100.
        this.instability = 40;
        this.surgeTicks = 0;
        // The next surge comes 500 ticks after a collapse, sooner than the 600..899 chosen after a
        // normal surge.
        this.nextSurge = 500;
        final Vec3 lens = lens();
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, lens.x, lens.y, lens.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, lens.x, lens.y, lens.z, 200, 3, 3, 3, 1.2);
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), lens.x, lens.y, lens.z, 2, 0.1, 0.1, 0.1, 0);
        level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("genesis.collapse"), SoundSource.BLOCKS, 4f, 0.6f);
        // Targets only players that are alive, not creative and not spectators, within a 16-block
        // cube.
        for (final Player p : players(level, 16)) {
            // Tidal damage is built with a null source argument.
            p.hurtOrSimulate(SinguloDamageTypes.tidal(level, null), 8.0F);
            // The push is horizontal and points away from the lens. A player standing directly
            // under or over it, with almost zero horizontal distance, gets the damage but no push.
            final Vec3 pushVec = p.position().subtract(lens).multiply(1, 0, 1);
            if (pushVec.lengthSqr() > 0.0001) {
                p.push(pushVec.normalize().x * 1.4, 0.6, pushVec.normalize().z * 1.4);
                // Setting hurtMarked sends the new velocity to the client.
                p.hurtMarked = true;
            }
        }
        // A collapse spawns three WardenSingularity entities. A leak event spawns two.
        for (int i = 0; i < 3; i++) {
            spawnLeak(level);
        }
        tellNear(level, "gui.singulo.genesis.collapse", 48);
        markSync();
    }

    /** One random flavour of trouble during stabilization, aimed at players near the core. */
    private void randomEvent(final ServerLevel level) {
        final List<Player> near = players(level, 24);
        // With no eligible player within 24 blocks, nothing happens, and the caller has already
        // reset the timer.
        if (near.isEmpty()) {
            return;
        }
        // Each of the three cases has a one-in-three chance.
        switch (level.getRandom().nextInt(3)) {
            case 0 -> { // containment leak: singularities spawn around the core
                spawnLeak(level);
                spawnLeak(level);
                tellNear(level, "gui.singulo.genesis.event.leak", 48);
            }
            case 1 -> { // echo wake: sentinels appear around random nearby players
                for (int i = 0; i < 3; i++) {
                    // Targets are drawn at random with replacement, so one player can receive all
                    // three sentinels.
                    final Player target = near.get(level.getRandom().nextInt(near.size()));
                    // create may return null, in which case that sentinel is skipped and the loop
                    // carries on.
                    final EchoSentinel sentinel = SinguloEntities.ECHO_SENTINEL.get().create(level, EntitySpawnReason.TRIGGERED);
                    if (sentinel != null) {
                        sentinel.makeMinion();
                        final double a = level.getRandom().nextDouble() * Math.PI * 2;
                        // The sentinel is placed on a 6-block circle around its target at a random
                        // angle, 2 blocks above the target's feet.
                        sentinel.snapTo(target.getX() + Math.cos(a) * 6, target.getY() + 2, target.getZ() + Math.sin(a) * 6, 0, 0);
                        sentinel.setTarget(target);
                        level.addFreshEntity(sentinel);
                        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                                sentinel.getX(), sentinel.getY() + 1.2, sentinel.getZ(), 1, 0, 0, 0, 0);
                    }
                }
                level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("echo_sentinel.summon"), SoundSource.HOSTILE, 2.5f, 0.8f);
                tellNear(level, "gui.singulo.genesis.event.echoes", 48);
            }
            default -> { // gravity wave: everyone's getting lifted, slammed a moment later
                for (final Player p : near) {
                    // Horizontal speed drops to 30 percent and vertical speed is set to 1.1. The
                    // slam 20 ticks later drives the player back down.
                    p.setDeltaMovement(p.getDeltaMovement().x * 0.3, 1.1, p.getDeltaMovement().z * 0.3);
                    p.hurtMarked = true;
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.getX(), p.getY() + 0.5, p.getZ(), 20, 0.4, 0.4, 0.4, 0.05);
                }
                // Another event before this countdown finishes would restart it at 20. Events are
                // at least 600 ticks apart, so that cannot happen.
                this.slamTicks = 20;
                level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("gravity_remnant.lift"), SoundSource.HOSTILE, 2.5f, 0.8f);
                tellNear(level, "gui.singulo.genesis.event.wave", 48);
            }
        }
    }

    private void spawnLeak(final ServerLevel level) {
        final double angle = level.getRandom().nextDouble() * Math.PI * 2;
        // Leaks spawn on a ring 4 to 8 blocks out from the core, 1.2 blocks above its base.
        final double dist = 4 + level.getRandom().nextDouble() * 4;
        final Vec3 spawnPos = Vec3.atBottomCenterOf(this.worldPosition)
                .add(Math.cos(angle) * dist, 1.2, Math.sin(angle) * dist);
        // The WardenSingularity is constructed with a null second argument.
        level.addFreshEntity(new WardenSingularity(level, null, spawnPos));
    }

    private void slamNearby(final ServerLevel level) {
        // Uses a 26-block radius, wider than the 24 used when lifting, so players who drifted
        // outward while in the air are still caught.
        for (final Player p : players(level, 26)) {
            // Only airborne players are slammed. Setting fallDistance to at least 6 means landing
            // deals fall damage.
            if (!p.onGround()) {
                p.setDeltaMovement(p.getDeltaMovement().x, -2.6, p.getDeltaMovement().z);
                p.fallDistance = Math.max(p.fallDistance, 6);
                p.hurtMarked = true;
            }
        }
        level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("gravity_remnant.slam"), SoundSource.HOSTILE, 2.5f, 0.8f);
    }

    private void tickBirth(final ServerLevel level) {
        // Pre-increment makes the first tick age 1. BIRTH_TICKS therefore ends the phase after
        // exactly 600 server ticks.
        final int age = ++this.birthTicks;
        final Vec3 lens = lens();

        if (age == 1) {
            level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("genesis.birth_collapse"), SoundSource.BLOCKS, 4f, 0.7f);
            tellNear(level, "gui.singulo.genesis.birth_1", 64);
            for (final ServerPlayer p : serverPlayers(level, 48)) {
                // Darkness lasts 140 ticks, which covers the collapse and the bang at age 120. It
                // has no particles or icon.
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, false));
            }
        }
        // Collapse phase: particles stream toward the lens.
        if (age < BIRTH_COLLAPSE) {
            // During ages 1..99, eight motes per tick appear on a random sphere 6 to 16 blocks
            // from the lens.
            for (int i = 0; i < 8; i++) {
                final double a = level.getRandom().nextDouble() * Math.PI * 2;
                final double elevation = (level.getRandom().nextDouble() - 0.5) * Math.PI;
                final double dist = 6 + level.getRandom().nextDouble() * 10;
                final Vec3 p = new Vec3(Math.cos(a) * Math.cos(elevation), Math.sin(elevation), Math.sin(a) * Math.cos(elevation));
                // With a count of 0, sendParticles treats the offsets as a velocity direction. The
                // negated unit vector times 0.8 moves each mote toward the lens.
                level.sendParticles(ParticleTypes.END_ROD, lens.x + p.x * dist, lens.y + p.y * dist, lens.z + p.z * dist,
                        0, -p.x, -p.y, -p.z, 0.8);
            }
        }
        // Whiteout + shockwave push.
        if (age == BIRTH_BANG) {
            // Each player within 96 blocks gets a flash 1.5 blocks in front of their eyes, sent
            // only to that player and with force-visible set.
            for (final ServerPlayer p : serverPlayers(level, 96)) {
                final Vec3 at = p.getEyePosition().add(p.getLookAngle().scale(1.5));
                level.sendParticles(p, ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                        true, false, at.x, at.y, at.z, 4, 0.2, 0.2, 0.2, 0);
            }
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, lens.x, lens.y, lens.z, 2, 0.5, 0.5, 0.5, 0);
            level.sendParticles(ParticleTypes.END_ROD, lens.x, lens.y, lens.z, 400, 0.2, 0.2, 0.2, 1.2);
            level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("genesis.big_bang"), SoundSource.BLOCKS, 6f, 0.8f);
            // The shockwave push skips creative and spectator players, unlike the flash above.
            for (final Player p : players(level, 24)) {
                final Vec3 pushVec = p.position().subtract(lens).multiply(1, 0, 1);
                if (pushVec.lengthSqr() > 0.0001) {
                    p.push(pushVec.normalize().x * 0.9, 0.4, pushVec.normalize().z * 0.9);
                    p.hurtMarked = true;
                }
            }
        }
        // Spiral arms widen out of the lens from the bang on.
        if (age > BIRTH_BANG && age < BIRTH_EXPAND && age % 2 == 0) {
            // t runs from 0 to 1 over the arm window. At age 200, t = 80/280 ≈ 0.29, so the arms
            // sit about 3.0 blocks from the lens.
            final double t = (age - BIRTH_BANG) / (double) (BIRTH_EXPAND - BIRTH_BANG);
            for (int arm = 0; arm < 3; arm++) {
                // The three arms are 120° apart. The angle advances with both age and t, so the
                // arms spiral as they widen.
                final double a = age * 0.08 + arm * (Math.PI * 2 / 3) + t * 4;
                final double dist = 1 + t * 7;
                level.sendParticles(ParticleTypes.END_ROD,
                        lens.x + Math.cos(a) * dist,
                        lens.y + (level.getRandom().nextDouble() - 0.5) * 0.5,
                        lens.z + Math.sin(a) * dist, 1, 0.1, 0.1, 0.1, 0.01);
            }
        }
        if (age == 200) {
            tellNear(level, "gui.singulo.genesis.birth_2", 64);
        }
        if (age == 300) {
            tellNear(level, "gui.singulo.genesis.birth_3", 64);
        }
        // The galaxy lands in the sky.
        if (age == BIRTH_SKY) {
            // The galaxy is added once, at age 420, with the seed from the stabilizing handler and
            // the traits stamped during earlier stages.
            GenesisGalaxies.add(level.getServer(), this.galaxySeed, this.galaxyTraits);
            level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("genesis.sky"), SoundSource.BLOCKS, 3f, 1f);
            tellNear(level, "gui.singulo.genesis.birth_sky", 64);
            SinguloTriggers.milestoneNear(level, this.worldPosition, 64, "genesis_birth");
            // The universe is born: nearby players learn the closing records.
            for (final ServerPlayer sp : serverPlayers(level, 64)) {
                // Every server player within 64 blocks learns "x02". Those who already decoded
                // "x01" also learn "x03".
                AncientRecords.learn(sp, "x02");
                if (AncientRecords.decoded(sp).contains("x01")) {
                    AncientRecords.learn(sp, "x03");
                }
            }
        }
        // The ending screen is skipped for a reborn universe or when the config disables it.
        if (age == BIRTH_ENDING && endingScreen() && !this.reborn) {
            for (final ServerPlayer p : serverPlayers(level, 64)) {
                // The payload is sent only to players whose connection has the EndingPayload
                // channel.
                if (p.connection != null && p.connection.hasChannel(EndingPayload.TYPE)) {
                    PacketDistributor.sendToPlayer(p, new EndingPayload(
                            AncientRecords.decoded(p).contains("x01")));
                }
            }
        }
        // Only the server reaches COMPLETE. clientTick stops at BIRTH_TICKS and waits for the
        // synced stage.
        if (age >= BIRTH_TICKS) {
            this.stage = COMPLETE;
            tellNear(level, "gui.singulo.genesis.complete", 64);
            markSync();
        }
    }

    private double tickSynthesis(final ServerLevel level) {
        // With no template, or a template that cannot be synthesized, the handler returns 0 and no
        // energy is used.
        final MassSynthesis.Entry entry = MassSynthesis.INSTANCE.entry(this.template);
        if (!this.formed || !this.feeding || entry == null) {
            return 0;
        }
        // Synthesis stops while the hatch holds a different item or a full stack. buffer then
        // fills to capacity, after which insertLong accepts nothing.
        if (!this.output.isEmpty() && (!ItemStack.isSameItemSameComponents(this.output, this.template)
                || this.output.getCount() >= this.output.getMaxStackSize())) {
            return 0;
        }
        // The whole buffer goes into synthProgress, the same way kindling consumes it.
        final long take = this.buffer;
        this.buffer = 0;
        this.synthProgress += take;
        final double needed = MassSynthesis.cost(entry);
        // At most one item is made per tick, and any surplus carries over. With a cost of 5e8 and
        // 1e9 taken, one item is made and 5e8 remains for the next tick.
        if (this.synthProgress >= needed) {
            this.synthProgress -= needed;
            if (this.output.isEmpty()) {
                // template is already a plain count-1 stack, so the first output copies it and
                // later items grow it.
                this.output = this.template.copyWithCount(1);
            } else {
                this.output.grow(1);
            }
            // Reward scales with tier: bigger flash and a chime pitched by rarity.
            final Vec3 lens = lens();
            // Particles are 12 + 10·tier. Sound volume rises by 0.3 per tier, and pitch falls by
            // 0.15 per tier.
            level.sendParticles(ParticleTypes.END_ROD, lens.x, lens.y + 2.0, lens.z, 12 + entry.tier() * 10,
                    0.2, 0.2, 0.2, 0.05 + entry.tier() * 0.05);
            level.playSound(null, this.worldPosition.above(6), SinguloSounds.get("genesis.synth"), SoundSource.BLOCKS,
                    1.0f + entry.tier() * 0.3f, 1.4f - entry.tier() * 0.15f);
            // Tier 4 and above also fire the legendary milestone for players within 16 blocks.
            if (entry.tier() >= 4) {
                SinguloTriggers.milestoneNear(level, this.worldPosition, 16, "synth_legendary");
            }
            markSync();
        }
        return take;
    }

    // region -------- player interaction --------

    /** Routes a right-hand use by phase. Returns {@code true} if it consumed the action. */
    public boolean useItem(final ServerPlayer player, final ItemStack stack) {
        // An empty hand is left to useEmpty, which opens the control panel.
        if (stack.isEmpty()) {
            return false;
        }
        final ServerLevel level = (ServerLevel) getLevel();
        // This check comes before the trait check, so in CRADLE a seed always plants and is never
        // tested as a trait.
        if (this.stage == CRADLE && stack.is(primordialSeed())) {
            // The action counts as consumed even when the structure is unformed, so the player
            // gets the message and not the default use.
            if (!this.formed) {
                tell(player, "gui.singulo.genesis.unformed");
                return true;
            }
            // Creative players keep the item, and so do players in instabuild mode.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            this.stage = KINDLING;
            this.charge = 0;
            level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("genesis.seed"), SoundSource.BLOCKS, 2.5f, 1f);
            tellNear(level, "gui.singulo.genesis.seeded", 32);
            markSync();
            return true;
        }
        // Galaxy traits: a trait item stamps the galaxy before it's born.
        if ((this.stage >= CRADLE && this.stage <= STABILIZING)) {
            // A negative result means the stack is not a trait item. It falls through, and outside
            // COMPLETE it returns false.
            final int traits = GalaxyTraits.apply(this.galaxyTraits, stack);
            if (traits >= 0) {
                // Stamping the trait that is already set costs nothing. It shows the current
                // traits and still consumes the action.
                if (traits == this.galaxyTraits) {
                    player.sendOverlayMessage(Component.translatable(
                            "gui.singulo.genesis.trait_same", GalaxyTraits.describe(this.galaxyTraits)));
                    return true;
                }
                // Traits can change up to the end of STABILIZING. BIRTH is excluded, because
                // tickBirth reads galaxyTraits at age 420.
                this.galaxyTraits = traits;
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                level.playSound(null, this.worldPosition.above(5), SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.BLOCKS, 1.5f, 1.2f);
                level.sendParticles(ParticleTypes.END_ROD, this.worldPosition.getX() + 0.5,
                        this.worldPosition.getY() + LENS_Y, this.worldPosition.getZ() + 0.5, 24, 0.6, 0.6, 0.6, 0.02);
                player.sendSystemMessage(Component.translatable("gui.singulo.genesis.trait",
                        GalaxyTraits.describe(this.galaxyTraits)).withStyle(ChatFormatting.LIGHT_PURPLE));
                markSync();
                return true;
            }
        }
        // Reseeding needs COMPLETE. In BIRTH every item falls through to false.
        if (this.stage == COMPLETE && stack.is(primordialSeed())) {
            // Start over: a new universe, while this core's galaxy stays in the sky.
            if (!this.formed) {
                // The same rule as planting: an unformed structure blocks reseeding but still
                // consumes the action.
                tell(player, "gui.singulo.genesis.unformed");
                return true;
            }
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            // Template, output and synthProgress are left as they are here. nextSurge and
            // nextEvent keep their old countdowns, and kindling completion resets nextSurge to
            // 600.
            this.stage = KINDLING;
            this.charge = 0;
            this.progress = 0;
            this.instability = 0;
            this.surgeTicks = 0;
            this.birthTicks = 0;
            this.galaxyTraits = 0; // the old galaxy keeps its traits in the sky; this one is a fresh draw
            this.reborn = true;    // the reborn universe skips the ending screen
            level.playSound(null, this.worldPosition.above(5), SinguloSounds.get("genesis.seed"), SoundSource.BLOCKS, 2.5f, 1f);
            tellNear(level, "gui.singulo.genesis.reseeded", 32);
            markSync();
            return true;
        }
        if (this.stage == COMPLETE) {
            // Anything else in hand becomes the synthesis template.
            chooseTemplate(player, stack);
            // Returns true even when chooseTemplate rejected the item, so in COMPLETE every
            // non-empty stack counts as used.
            return true;
        }
        return false;
    }

    /** Select what it synthesizes by holding an item. No consumption; overlay feedback. */
    public boolean chooseTemplate(final ServerPlayer player, final ItemStack stack) {
        // The stage is checked again, so screen callers outside COMPLETE get false.
        if (this.stage != COMPLETE || stack.isEmpty()) {
            return false;
        }
        final MassSynthesis.Entry entry = MassSynthesis.INSTANCE.entry(stack);
        if (entry == null) {
            tell(player, "gui.singulo.genesis.not_synthesizable");
            return false;
        }
        // Only the item is kept: count 1 and no components. A stack with custom data picks the
        // plain item as its template.
        final ItemStack next = new ItemStack(stack.getItem());
        // Choosing the same item again keeps progress, but the overlay message and sync still go
        // out.
        if (!ItemStack.isSameItemSameComponents(this.template, next)) {
            this.template = next;
            this.synthProgress = 0; // progress doesn't carry over to another item
        }
        // The message shows the FE cost formatted by formatFe and the tier of the entry.
        player.sendOverlayMessage(Component.translatable("gui.singulo.genesis.template",
                stack.getHoverName(), formatFe(MassSynthesis.cost(entry)), entry.tier()));
        markSync();
        return true;
    }

    /** Screen button: forget the synthesis selection. */
    public void clearTemplate() {
        // Has no effect when nothing is selected, so repeated button presses do not sync.
        if (!this.template.isEmpty()) {
            this.template = ItemStack.EMPTY;
            this.synthProgress = 0;
            markSync();
        }
    }

    /** The template slot as a one-slot inventory for the screen. Read-only; {@link #chooseTemplate} writes it. */
    public Container templateContainer() {
        // A new wrapper is built on each call. Every read returns the live template field, so the
        // screen shows later changes.
        return new SimpleContainer(1) {
            @Override
            public ItemStack getItem(final int slot) {
                // Both slot indexes return the same template, because the container has only one
                // slot.
                return GenesisCoreBlockEntity.this.template;
            }

            @Override
            public void setItem(final int slot, final ItemStack stack) {
                // Selection goes through chooseTemplate's rules (synthesizable check + progress reset).
            }
        };
    }

    // endregion

    // region -------- universe memory --------

    public boolean remembersUniverse() {
        // Only COMPLETE cores write universe data into their drop.
        return this.stage == COMPLETE;
    }

    /**
     * A completed core keeps its galaxy, traits and template on the dropped item; other stages leave the
     * stack unchanged.
     */
    public ItemStack memoryItem(final ItemStack drop) {
        // Other stages return the drop unchanged, with no data or glint added.
        if (!remembersUniverse()) {
            return drop;
        }
        final CompoundTag data = new CompoundTag();
        // These keys match the ones loadAdditional reads, so the tag restores stage, galaxy and
        // traits. Fields not written fall back to their load defaults.
        data.putInt("stage", COMPLETE);
        data.putLong("galaxy", this.galaxySeed);
        data.putInt("galaxy_traits", this.galaxyTraits);
        // The template is written only when a level is present to supply registry access. Output
        // contents and synthesis progress are not written.
        if (!this.template.isEmpty() && this.level != null) { // a chosen synthesis recipe is part of its knowledge
            data.put("template", NbtCompat.save(this.template, this.level.registryAccess()));
        }
        drop.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(SinguloBlockEntities.GENESIS_CORE.get(), data));
        // The glint override marks the drop as a matured core, separate from its block-entity
        // data.
        drop.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true); // it has matured
        return drop;
    }

    /** Did this inventory stack carry a completed universe? */
    public static boolean remembersUniverse(final ItemStack stack) {
        final TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // A stack without a stage key reads as UNFORMED and so counts as not remembering.
        return data != null && data.copyTagWithoutId().getIntOr("stage", UNFORMED) == COMPLETE;
    }

    /** Whether right-clicking with this item would be consumed by {@link #useItem}. */
    public boolean wouldUseItem(final ItemStack stack) {
        // Java binds && tighter than ||, so any non-empty stack in COMPLETE returns true, which
        // matches useItem.
        return !stack.isEmpty()
                && (this.stage == CRADLE && stack.is(primordialSeed())
                || this.stage == COMPLETE
                || this.stage >= CRADLE && this.stage <= STABILIZING
                        && GalaxyTraits.apply(this.galaxyTraits, stack) >= 0);
    }

    /** Empty-hand right-click opens the control panel: the template picker, the output hatch, and the feed toggle. */
    public void useEmpty(final ServerPlayer player) {
        // The menu gets fresh output and template containers. The extra data writes only the core
        // position for the client to resolve.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, who) -> new GenesisCoreMenu(id, inv, this.worldPosition, outputContainer(), templateContainer()),
                Component.translatable("multiblock.singulo.genesis_engine")),
                (RegistryFriendlyByteBuf buffer) -> buffer.writeBlockPos(this.worldPosition));
    }

    /** The player's kill switch is useful only while energy can enter; CRADLE has no feeding path. */
    public boolean canToggleFeed() {
        // BIRTH also has no feeding path, and in CRADLE and UNFORMED insertLong already refuses
        // energy.
        return this.stage == KINDLING || this.stage == STABILIZING || this.stage == COMPLETE;
    }

    /** Server-side feed toggle for the screen button; redstone is still read again on the next tick. */
    public void toggleFeed(final ServerPlayer player) {
        // Presses made in other stages do nothing: no sound, no message, no change to manualStop.
        if (!canToggleFeed()) {
            return;
        }
        final ServerLevel level = (ServerLevel) getLevel();
        this.manualStop = !this.manualStop;
        // Recomputing here instead of waiting for the tick lets insertLong and the screen see the
        // new state at once.
        this.feeding = !this.manualStop && !level.hasNeighborSignal(this.worldPosition);
        // The lever sound plays at a lower pitch when stopping and a higher pitch when resuming.
        level.playSound(null, this.worldPosition, SinguloSounds.get("genesis.lever"), SoundSource.BLOCKS,
                1.2f, this.manualStop ? 0.7f : 1.2f);
        tell(player, this.manualStop ? "gui.singulo.genesis.stopped" : "gui.singulo.genesis.resumed");
        markSync();
    }

    /** The player's manual pause, so the screen's button can show the right state and label. */
    public boolean manualStop() {
        return this.manualStop;
    }

    /** The synthesized-item hatch as a {@link Container} for the screen: take-only. */
    public Container outputContainer() {
        // A new take-only view is created on each call. Every slot index reads and writes the same
        // output field.
        return new Container() {
            @Override
            public int getContainerSize() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return GenesisCoreBlockEntity.this.output.isEmpty();
            }

            @Override
            public ItemStack getItem(final int slot) {
                return GenesisCoreBlockEntity.this.output;
            }

            @Override
            public ItemStack removeItem(final int slot, final int amount) {
                // Removals go through Output.extractItem, which shrinks the stored stack, clears
                // it when empty and raises a sync.
                return GenesisCoreBlockEntity.this.outputHandler.extractItem(0, amount, false);
            }

            @Override
            public ItemStack removeItemNoUpdate(final int slot) {
                // Takes the whole stack, because the amount passed is the current count.
                return GenesisCoreBlockEntity.this.outputHandler.extractItem(0, GenesisCoreBlockEntity.this.output.getCount(), false);
            }

            @Override
            public void setItem(final int slot, final ItemStack stack) {
                // Stores the stack object passed in, not a copy. An empty stack is stored as the
                // EMPTY constant.
                GenesisCoreBlockEntity.this.output = stack.isEmpty() ? ItemStack.EMPTY : stack;
                markSync();
            }

            @Override
            public void setChanged() {
                markSync();
            }

            @Override
            public boolean stillValid(final Player player) {
                // 64 is 8 squared, so the menu closes beyond 8 blocks from the core centre or
                // after the block entity is removed.
                return !isRemoved() && player.distanceToSqr(Vec3.atCenterOf(GenesisCoreBlockEntity.this.worldPosition)) <= 64;
            }

            @Override
            public void clearContent() {
                // Clears the hatch completely and syncs.
                GenesisCoreBlockEntity.this.output = ItemStack.EMPTY;
                markSync();
            }
        };
    }

    // endregion

    private void showStatus(final ServerLevel level) {
        // The bar key depends on the stage, and then on whether a surge is under way.
        Component line;
        if (this.stage == KINDLING) {
            line = Component.translatable("gui.singulo.genesis.bar.kindling",
                    percent(chargeFraction()), formatFe(this.intake));
        } else if (this.surgeTicks > 0) {
            // The surge bar uses a red key while feeding and an aqua "held" key while paused. Both
            // show instability as a percentage.
            line = Component.translatable(this.feeding ? "gui.singulo.genesis.bar.surge" : "gui.singulo.genesis.bar.surge_held",
                            percent(this.instability / 100f))
                    .withStyle(this.feeding ? ChatFormatting.RED : ChatFormatting.AQUA);
        } else {
            line = Component.translatable("gui.singulo.genesis.bar.stabilizing",
                    percent(progressFraction()), percent(this.instability / 100f));
        }
        // A surge-held line already shows the pause, so only the other lines get the paused
        // wrapper.
        if (!this.feeding && !(this.stage == STABILIZING && this.surgeTicks > 0)) {
            line = Component.translatable("gui.singulo.genesis.bar.paused", line);
        }
        // Uses serverPlayers, which does not filter, so creative and spectator players within 14
        // blocks see the bar too.
        for (final ServerPlayer p : serverPlayers(level, 14)) {
            p.sendOverlayMessage(line);
        }
    }

    public static Item primordialSeed() {
        // Looked up by id each time it is called.
        return BuiltInRegistries.ITEM.getValue(Singulo.id("primordial_seed"));
    }

    static String percent(final float fraction) {
        // Rounds to a whole percent: 0.505 becomes "50%" or "51%" depending on how the format
        // rounds.
        return String.format("%.0f%%", fraction * 100f);
    }

    /** "1.5 TFE"-style SI formatting for the intake readout (kilo-prefix steps). */
    public static String formatFe(double value) {
        // Stops at the last prefix, P. Larger values stay in P with more digits.
        final String[] prefixes = {"", "k", "M", "G", "T", "P"};
        int index = 0;
        // Divides by 1000 while the value is at least 1000. 1.5e12 passes through k, M and G, and
        // ends at 1.5 with index 4, "T".
        while (value >= 1000 && index < prefixes.length - 1) {
            value /= 1000;
            index++;
        }
        // Values of 100 or more drop the decimal. 250,000 becomes "250 kFE", and 1,500 becomes
        // "1.5 kFE".
        return String.format(value >= 100 ? "%.0f %sFE" : "%.1f %sFE", value, prefixes[index]);
    }

    private List<Player> players(final ServerLevel level, final double radius) {
        // The area is a cube around the core block, not a sphere. It keeps only living players who
        // are neither creative nor spectators, so those modes avoid damage and events.
        return level.getEntitiesOfClass(Player.class, new AABB(this.worldPosition).inflate(radius),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
    }

    private List<ServerPlayer> serverPlayers(final ServerLevel level, final double radius) {
        // Returns every server player in the cube, with no mode filter. It is used for messages,
        // effects and unlocks.
        return level.getEntitiesOfClass(ServerPlayer.class, new AABB(this.worldPosition).inflate(radius));
    }

    private void tellNear(final ServerLevel level, final String key, final double radius) {
        // Messages go to chat in gold, unlike tell, which uses the overlay.
        final Component msg = Component.translatable(key).withStyle(ChatFormatting.GOLD);
        for (final ServerPlayer p : serverPlayers(level, radius)) {
            p.sendSystemMessage(msg);
        }
    }

    private static void tell(final ServerPlayer player, final String key) {
        // Overlay messages replace one another and do not pile up in chat.
        player.sendOverlayMessage(Component.translatable(key));
    }

    // region -------- transactional FE endpoint --------

    private final class Energy extends SnapshotJournal<long[]> implements LongEnergyHandler {
        /**
         * Capacity is four times maxInput. When that product would overflow (maxInput above
         * Long.MAX_VALUE >> 2) it is capped at Long.MAX_VALUE. The default 1e9 gives 4e9.
         */
        private long capacity() {
            return maxInput() > Long.MAX_VALUE >> 2 ? Long.MAX_VALUE : maxInput() * 4;
        }

        private boolean accepting() {
            // Same conditions as canToggleFeed plus formed and feeding. When this is false,
            // insertLong returns 0 before any snapshot is taken.
            return GenesisCoreBlockEntity.this.formed
                    && GenesisCoreBlockEntity.this.feeding
                    && (GenesisCoreBlockEntity.this.stage == KINDLING
                    || GenesisCoreBlockEntity.this.stage == STABILIZING
                    || GenesisCoreBlockEntity.this.stage == COMPLETE);
        }

        @Override
        protected long[] createSnapshot() {
            // All three fields insertLong changes are captured, so an aborted transaction restores
            // the buffer and the per-tick count together.
            return new long[]{GenesisCoreBlockEntity.this.buffer,
                    GenesisCoreBlockEntity.this.receivedThisTick,
                    GenesisCoreBlockEntity.this.receivedTick};
        }

        @Override
        protected void revertToSnapshot(final long[] snapshot) {
            GenesisCoreBlockEntity.this.buffer = snapshot[0];
            GenesisCoreBlockEntity.this.receivedThisTick = snapshot[1];
            GenesisCoreBlockEntity.this.receivedTick = snapshot[2];
        }

        @Override
        protected void onRootCommit(final long[] snapshot) {
            // Marks the chunk dirty only when the outer transaction commits, not on each nested
            // insert.
            GenesisCoreBlockEntity.this.setChanged();
        }

        @Override
        public long insertLong(final long maxAmount, final TransactionContext transaction) {
            // A negative amount is rejected with an exception rather than treated as zero.
            if (maxAmount < 0) {
                throw new IllegalArgumentException("Negative energy insertion");
            }
            // A zero request, or no level, returns before updateSnapshots, so no journal entry is
            // recorded.
            if (!accepting() || maxAmount == 0 || GenesisCoreBlockEntity.this.level == null) {
                return 0;
            }
            // The snapshot must be taken before any field is written. Otherwise a rollback would
            // restore values that had already been changed.
            updateSnapshots(transaction);
            final long now = GenesisCoreBlockEntity.this.level.getGameTime();
            // The first insert of a new game tick resets the per-tick count. Inserts within the
            // same tick share one maxInput allowance.
            if (now != GenesisCoreBlockEntity.this.receivedTick) {
                GenesisCoreBlockEntity.this.receivedTick = now;
                GenesisCoreBlockEntity.this.receivedThisTick = 0;
            }
            // The amount accepted is the least of the request, the remaining per-tick allowance
            // and the free buffer space, floored at 0. With maxInput 1e9, two 6e8 inserts in one
            // tick accept 6e8 and then 4e8.
            final long accepted = Math.max(0, Math.min(maxAmount, Math.min(
                    maxInput() - GenesisCoreBlockEntity.this.receivedThisTick,
                    capacity() - GenesisCoreBlockEntity.this.buffer)));
            GenesisCoreBlockEntity.this.buffer += accepted;
            GenesisCoreBlockEntity.this.receivedThisTick += accepted;
            return accepted;
        }

        @Override
        public long extractLong(final long maxAmount, final TransactionContext transaction) {
            if (maxAmount < 0) {
                throw new IllegalArgumentException("Negative energy extraction");
            }
            // Nothing is ever extracted once the argument check passes.
            return 0;
        }

        @Override
        public long getAmountAsLong() {
            // Reports the raw buffer, which can stay full while synthesis is blocked by the hatch.
            return GenesisCoreBlockEntity.this.buffer;
        }

        @Override
        public long getCapacityAsLong() {
            // Reads the config live, so a config change alters capacity at once.
            return capacity();
        }

        public boolean canReceive() {
            // Reflects feeding state and stage, not how full the buffer is.
            return accepting();
        }

        public boolean canExtract() {
            return false;
        }
    }

    // endregion

    /** Single-slot, take-only output. */
    private final class Output implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(final int slot) {
            return GenesisCoreBlockEntity.this.output;
        }

        @Override
        public ItemStack insertItem(final int slot, final ItemStack stack, final boolean simulate) {
            // The whole stack is returned unchanged, meaning nothing was inserted.
            return stack;
        }

        @Override
        public ItemStack extractItem(final int slot, final int amount, final boolean simulate) {
            // A non-positive amount or an empty hatch returns EMPTY without changing anything.
            if (GenesisCoreBlockEntity.this.output.isEmpty() || amount <= 0) {
                return ItemStack.EMPTY;
            }
            // The copy is capped at the current count. A request for 64 from a stack of 10 returns
            // 10.
            final ItemStack taken = GenesisCoreBlockEntity.this.output.copyWithCount(
                    Math.min(amount, GenesisCoreBlockEntity.this.output.getCount()));
            // A simulated extract returns the copy but leaves output untouched and does not sync.
            if (!simulate) {
                GenesisCoreBlockEntity.this.output.shrink(taken.getCount());
                // Once drained, the stack is swapped for the EMPTY constant so later isEmpty and
                // same-item checks see the canonical empty stack.
                if (GenesisCoreBlockEntity.this.output.isEmpty()) {
                    GenesisCoreBlockEntity.this.output = ItemStack.EMPTY;
                }
                markSync();
            }
            return taken;
        }

        @Override
        public int getSlotLimit(final int slot) {
            // Reports 64 whatever the item's own maximum stack size. Synthesis stops at the item's
            // own maximum.
            return 64;
        }

        @Override
        public boolean isItemValid(final int slot, final ItemStack stack) {
            // No item is valid, which matches insertItem refusing everything.
            return false;
        }
    }

    // region -------- NBT --------

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider lookup) {
        // receivedThisTick, receivedTick, slamTicks and the client-only counters are not saved.
        // The per-tick cap therefore starts over after a load.
        super.saveAdditional(tag, lookup);
        tag.putInt("stage", this.stage);
        tag.putBoolean("formed", this.formed);
        tag.putLong("buffer", this.buffer);
        tag.putDouble("intake", this.intake);
        tag.putDouble("charge", this.charge);
        tag.putDouble("progress", this.progress);
        tag.putFloat("instability", this.instability);
        tag.putInt("surge", this.surgeTicks);
        tag.putInt("next_surge", this.nextSurge);
        tag.putInt("next_event", this.nextEvent);
        tag.putBoolean("manual_stop", this.manualStop);
        // feeding is saved for the client copy of the tag, but the server recomputes it on its
        // next tick.
        tag.putBoolean("feeding", this.feeding);
        tag.putInt("birth", this.birthTicks);
        tag.putLong("galaxy", this.galaxySeed);
        tag.putInt("galaxy_traits", this.galaxyTraits);
        tag.putBoolean("reborn", this.reborn);
        tag.putDouble("synth", this.synthProgress);
        // Empty stacks are left out rather than written, and loadAdditional reads a missing key as
        // EMPTY.
        if (!this.template.isEmpty()) {
            tag.put("template", NbtCompat.save(this.template, lookup));
        }
        if (!this.output.isEmpty()) {
            tag.put("output", NbtCompat.save(this.output, lookup));
        }
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // A missing stage reads as UNFORMED. formed also defaults to false, so a fresh tag waits
        // for the first scan.
        this.stage = tag.getIntOr("stage", UNFORMED);
        this.formed = tag.getBooleanOr("formed", false);
        this.buffer = tag.getLongOr("buffer", 0L);
        this.intake = tag.getDoubleOr("intake", 0);
        this.charge = tag.getDoubleOr("charge", 0);
        this.progress = tag.getDoubleOr("progress", 0);
        this.instability = tag.getFloatOr("instability", 0);
        this.surgeTicks = tag.getIntOr("surge", 0);
        // Missing countdowns fall back to the field initializers, 700 and 500. A saved 0 is kept
        // as 0 and fires on the next stabilizing tick.
        this.nextSurge = tag.contains("next_surge") ? tag.getIntOr("next_surge", 0) : 700;
        this.nextEvent = tag.contains("next_event") ? tag.getIntOr("next_event", 0) : 500;
        this.manualStop = tag.getBooleanOr("manual_stop", false);
        // When the key is present its stored value is used. This runs on the client through the
        // update tag as well.
        this.feeding = !tag.contains("feeding") || tag.getBooleanOr("feeding", false); // saves without the key default to feeding
        this.birthTicks = tag.getIntOr("birth", 0);
        this.galaxySeed = tag.getLongOr("galaxy", 0L);
        this.galaxyTraits = tag.getIntOr("galaxy_traits", 0);
        this.reborn = tag.getBooleanOr("reborn", false);
        this.synthProgress = tag.getDoubleOr("synth", 0);
        // A template tag that does not parse gives an empty stack, which leaves no template
        // selected.
        final ItemStack saved = tag.contains("template")
                ? NbtCompat.parseOptional(lookup, tag.getCompoundOrEmpty("template")) : ItemStack.EMPTY;
        // The synthesis template is a recipe, not stored matter: however it was stored, load a plain
        // count-1 stack of the item without components.
        this.template = saved.isEmpty() ? ItemStack.EMPTY : new ItemStack(saved.getItem());
        // Output is restored as stored, with count and components, unlike the template.
        this.output = tag.contains("output")
                ? NbtCompat.parseOptional(lookup, tag.getCompoundOrEmpty("output")) : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider lookup) {
        // The update tag is the full save data, so clients see stage, progress, traits, template
        // and output.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // Sent by sendBlockUpdated in tick. It carries the tag from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // endregion

    /** The same single output slot, exposed through the transfer API. */
    private final ItemStackResourceHandler transferOutput =
            new ItemStackResourceHandler() {
                // Reads the same live output field as the other two handlers, so all three views
                // share one slot.
                protected ItemStack getStack() { return GenesisCoreBlockEntity.this.output; }
                // The transfer API writes through this method during transactions. On rollback it
                // restores the original stack here.
                protected void setStack(final ItemStack s) { GenesisCoreBlockEntity.this.output = s; }
                // Syncs once when the outer transaction commits, not on each step inside it.
                @Override protected void onRootCommit(final ItemStack original) { markSync(); }
                // Take-only: never accept inserts.
                @Override public int insert(final int index, final ItemResource resource, final int amount,
                        final TransactionContext transaction) {
                    // Arguments are still checked, so an empty resource or a negative amount fails
                    // as it would for any other handler, and then nothing is inserted.
                    TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
                    return 0;
                }
            };

    /**
     * Returns the one handler instance that the field initializer creates.
     */
    public ResourceHandler<ItemResource> transferItems() {
        return this.transferOutput;
    }
}
