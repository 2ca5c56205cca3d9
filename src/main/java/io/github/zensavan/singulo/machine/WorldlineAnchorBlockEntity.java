package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Keeps the chunks around it loaded while it runs. Each owner may run
 * {@link #anchorLimit()} anchors at once (0 = no limit); the earliest to start keep their place,
 * the rest wait as {@link CatalystDeviceBlockEntity.Status#LIMITED}, and a lowered limit stops the
 * latest at once.
 */
public class WorldlineAnchorBlockEntity extends CatalystDeviceBlockEntity {
    /** The chunk tickets of all anchors; registered on the mod bus when controllers are collected. */
    public static final TicketController TICKETS = new TicketController(Singulo.id("worldline_anchor"));
    /** FE per tick for each chunk kept loaded. */
    public static final int COST_PER_CHUNK = 16;
    /** Each owner's running anchors in the order they started. */
    private static final Map<UUID, LinkedHashSet<WorldlineAnchorBlockEntity>> ACTIVE = new HashMap<>();

    /** Chunk radius of the tickets held now; -1 for none. */
    private int loaded = -1;

    public WorldlineAnchorBlockEntity(BlockPos pos, BlockState state) {
        this(SinguloBlockEntities.WORLDLINE_ANCHOR.get(), Kind.WORLDLINE_ANCHOR, pos, state);
    }

    protected WorldlineAnchorBlockEntity(BlockEntityType<?> type, Kind kind, BlockPos pos, BlockState state) {
        super(type, kind, 200_000, pos, state);
    }

    /** Anchors one owner may run at once; 0 means no limit. */
    public static int anchorLimit() {
        return PackBalance.value(ServerConfig.MAX_ANCHORS_PER_PLAYER);
    }

    /** How many of the owner's anchors run now. */
    public static int activeCount(UUID owner) {
        LinkedHashSet<WorldlineAnchorBlockEntity> running = ACTIVE.get(owner);
        return running == null ? 0 : running.size();
    }

    /** Drops the quota entries of anchors in a level that closes. */
    public static void forgetLevel(Level level) {
        ACTIVE.values().forEach(running -> running.removeIf(anchor -> anchor.getLevel() == level));
        ACTIVE.values().removeIf(LinkedHashSet::isEmpty);
    }

    /** The chunk radius of the tickets this anchor holds, -1 when it holds none. */
    public int loadedRadius() {
        return loaded;
    }

    /** The chunk radius this anchor loads when it runs: one ring, within the server's maximum. */
    protected int radius() {
        return Math.min(1, PackBalance.value(ServerConfig.MAX_ANCHOR_CHUNK_RADIUS));
    }

    @Override
    protected int energyPerTick() {
        int side = 2 * radius() + 1;
        return side * side * COST_PER_CHUNK;
    }

    @Override
    protected boolean permitted(ServerLevel level) {
        if (owner() == null) {
            return true;
        }
        LinkedHashSet<WorldlineAnchorBlockEntity> running = ACTIVE.computeIfAbsent(owner(), id -> new LinkedHashSet<>());
        int limit = anchorLimit();
        if (running.contains(this)) {
            // The place in the start order decides, so a lowered limit stops the latest first.
            int place = running.stream().toList().indexOf(this);
            if (limit <= 0 || place < limit) {
                return true;
            }
            running.remove(this);
            return false;
        }
        if (limit <= 0 || running.size() < limit) {
            running.add(this);
            return true;
        }
        return false;
    }

    @Override
    protected void apply(ServerLevel level, boolean running) {
        if (!running) {
            release(level);
        } else if (loaded != radius()) {
            unforce(level);
            force(level, radius(), true);
            loaded = radius();
            setChanged();
        }
    }

    private void force(ServerLevel level, int radius, boolean add) {
        int cx = worldPosition.getX() >> 4;
        int cz = worldPosition.getZ() >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                TICKETS.forceChunk(level, worldPosition, cx + dx, cz + dz, add, true);
            }
        }
    }

    private void unforce(ServerLevel level) {
        if (loaded >= 0) {
            force(level, loaded, false);
            loaded = -1;
            setChanged();
        }
    }

    /** Gives back the tickets and the owner's quota place. */
    private void release(ServerLevel level) {
        unforce(level);
        if (owner() != null && ACTIVE.containsKey(owner())) {
            ACTIVE.get(owner()).remove(this);
        }
    }

    /** Before the wrench packs it: the old position's tickets and the quota place go. */
    public void prepareForRelocation() {
        if (level instanceof ServerLevel serverLevel) {
            release(serverLevel);
        }
    }

    @Override
    public void onBroken(Level level) {
        super.onBroken(level);
        if (level instanceof ServerLevel serverLevel) {
            release(serverLevel);
        }
    }

    @Override
    protected int extraValue(int i) {
        return i == 0 ? loaded : i == 1 ? radius() : 0;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Tickets outlive a restart, so the anchor remembers that it holds them.
        tag.putInt("radius", loaded);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        loaded = tag.getIntOr("radius", -1);
    }
}
