/*
 * Runs the ruin's reactor console through three states: idle, starting and powered. start() arms a
 * 100-tick countdown. serverTick counts it down with sound and spark cues, ignites the facility
 * halfway and calls powerUp at zero. finishNow jumps straight to powerUp. powerUp lights the
 * facility area, rewards nearby players, flips the block's POWERED property and broadcasts
 * messages. The area is the stored facility box, or a box around the console when none is stored.
 * Chat and milestones reach players within 8 blocks of that area, and all three fields persist so
 * a countdown resumes after a reload.
 */
package io.github.zensavan.singulo.ruin.lab;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloTriggers;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The ruin's power switch. Starting it runs a five-second startup, after
 * which power-up lights the facility.
 */
public class ReactorConsoleBlockEntity extends LegacyBlockEntity {
    /** Five-second startup with a sound cue per second. */
    public static final int STARTUP = 100;

    /** Radius used when no facility bounds are stored. */
    static final int FALLBACK = 16;

    /** The facility whose lights this console controls. */
    private @Nullable BoundingBox facility;

    /**
     * Set only by powerUp and by loading; nothing in this class clears it, so once true, start()
     * only reports the online status.
     */
    private boolean powered;

    /** Ticks until power-up; zero when idle. */
    private int startup;

    public ReactorConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.REACTOR_CONSOLE.get(), pos, state);
    }

    public void setFacility(BoundingBox facility) {
        this.facility = facility;
        this.setChanged();
    }

    public @Nullable BoundingBox facility() {
        return this.facility;
    }

    public boolean powered() {
        return this.powered;
    }

    public boolean starting() {
        return this.startup > 0;
    }

    /**
     * Throws the switch. While the facility is already running or already
     * starting, only reports the current status to the player.
     */
    public void start(ServerLevel level, @Nullable ServerPlayer player) {
        if (this.powered || this.startup > 0) {
            // Mashing the switch answers with current status instead of
            // restarting a countdown that is already running.
            if (player != null) {
                player.sendOverlayMessage(Component.translatable(
                        this.powered ? "lab.singulo.reactor.online" : "lab.singulo.reactor.starting"));
            }
            return;
        }
        // Marking the entity changed makes the saved startup value include the new countdown, so a
        // chunk unload mid-startup resumes it.
        this.startup = STARTUP;
        this.setChanged();
        this.broadcast(level, Component.translatable("lab.singulo.reactor.start")
                .withStyle(ChatFormatting.YELLOW));
        level.playSound(null, this.worldPosition, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.5f, 0.6f);
    }

    /**
     * Skips any remaining startup and powers up immediately.
     */
    public void finishNow(ServerLevel level) {
        // Zeroing startup before powerUp keeps serverTick from continuing the countdown and
        // calling powerUp again; the halfway ignite step is skipped on this path.
        this.startup = 0;
        this.powerUp(level);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ReactorConsoleBlockEntity console) {
        if (console.startup <= 0) {
            return;
        }
        final ServerLevel serverLevel = (ServerLevel) level;
        // Elapsed is taken before the decrement, so it runs 0 to 99 across the 100 ticks. Bells
        // fall at 0, 20, 40, 60 and 80 with pitch 0.5, 0.7, 0.9, 1.1 and 1.3. Sparks appear on 25
        // ticks (0, 4, …, 96), and ignition happens at 50.
        final int elapsed = STARTUP - console.startup;
        console.startup--;

        // One cue per second while the reactor spins up, plus a spark flare
        // every few ticks.
        if (elapsed % 20 == 0) {
            serverLevel.playSound(null, pos, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS,
                    1.2f, 0.5f + elapsed / 100f);
        }
        if (elapsed % 4 == 0) {
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 4, 0.3, 0.2, 0.3, 0.1);
        }
        // Halfway through the startup the facility ignites.
        if (elapsed == STARTUP / 2) {
            serverLevel.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS,
                    2f, 0.6f);
            serverLevel.playSound(null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS,
                    3f, 0.5f);
            LabPower.ignite(serverLevel, console.area());
        }

        // Startup reaches zero on the tick where elapsed is 99, so power-up lands exactly STARTUP
        // ticks after start().
        if (console.startup == 0) {
            console.powerUp(serverLevel);
        }
    }

    private BoundingBox area() {
        // Without stored bounds, the console's single-block box grows by 16 on every side, giving
        // a 33-block cube centred on the console.
        return this.facility != null ? this.facility
                : new BoundingBox(this.worldPosition).inflatedBy(FALLBACK);
    }

    private void powerUp(ServerLevel level) {
        this.powered = true;
        this.setChanged();

        // The count of lit blocks is only used for the debug log below.
        final int lit = LabPower.restore(level, this.area());

        // Every surviving player near the facility earns the milestone.
        for (ServerPlayer nearby : this.players(level)) {
            if (nearby.isAlive() && !nearby.isCreative() && !nearby.isSpectator()) {
                SinguloTriggers.milestone(nearby, "lab_power");
            }
        }

        final BlockState state = level.getBlockState(this.worldPosition);
        // The instanceof check skips the update if the console block has been replaced. The
        // POWERED check avoids sending a redundant block change when the state is already set.
        if (state.getBlock() instanceof ReactorConsoleBlock && !state.getValue(ReactorConsoleBlock.POWERED)) {
            level.setBlock(this.worldPosition, state.setValue(ReactorConsoleBlock.POWERED, true), Block.UPDATE_CLIENTS);
        }

        level.playSound(null, this.worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 3f, 0.7f);
        level.playSound(null, this.worldPosition, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.BLOCKS, 2f, 0.8f);
        this.broadcast(level, Component.translatable("lab.singulo.reactor.restored")
                .withStyle(ChatFormatting.AQUA));
        this.broadcast(level, Component.translatable("lab.singulo.reactor.ai")
                .withStyle(ChatFormatting.RED));

        Singulo.LOGGER.debug("Lab power restored at {}: {} blocks", this.worldPosition, lit);
    }

    private List<ServerPlayer> players(ServerLevel level) {
        final BoundingBox box = this.area();
        // BoundingBox maxima are inclusive block coordinates, so adding 1 covers the last block
        // fully before the 8-block margin is added. For the fallback box around x, this gives x−24
        // to x+25.
        final AABB bounds = new AABB(box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1).inflate(8);
        return level.getEntitiesOfClass(ServerPlayer.class, bounds);
    }

    private void broadcast(ServerLevel level, Component message) {
        for (ServerPlayer player : this.players(level)) {
            player.sendSystemMessage(message);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (this.facility != null) {
            // The bounds are written only when set; loading treats a missing array, or one whose
            // length is not 6, as no facility.
            tag.putIntArray("facility", LabPower.write(this.facility));
        }
        tag.putBoolean("powered", this.powered);
        // The countdown is saved as well, so a console saved mid-startup keeps ticking down after
        // loading.
        tag.putInt("startup", this.startup);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        final int[] raw = tag.getIntArray("facility").orElseGet(() -> new int[0]);
        this.facility = raw.length == 6 ? LabPower.read(raw) : null;
        // Older or empty tags load as idle and unpowered.
        this.powered = tag.getBooleanOr("powered", false);
        this.startup = tag.getIntOr("startup", 0);
    }
}
