/*
 * Keeps one light field per level in a weak map. Panel block entities add and remove their
 * positions there and report block changes. Each such event, and each chunk change within reach of
 * a panel, only bumps an invalidation counter; the field is rebuilt by the next light() or
 * takeChangedSections() call on the level's owner thread. light() serves the newest map and
 * LightSnapshot carries the same data for other threads. On the client, each rebuild also records
 * which sections changed, until takeChangedSections() collects them.
 */
package io.github.zensavan.singulo.ruin.lab;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Per-level light field cast by lit Rayleigh panels. Each lit panel lights the
 * open column below it at level 15; from there the light spreads to
 * neighbouring blocks, losing at least one level per step (more through
 * dampening blocks) and stopping at occluding faces. The field is rebuilt
 * lazily on the level's owner thread whenever panels or nearby chunks change.
 */
public final class RayleighSky {
    /**
     * Keyed weakly, so a level with no other references lets its field be collected. The
     * synchronized wrapper also makes computeIfAbsent atomic across threads.
     */
    private static final Map<Level, Field> FIELDS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Cached because values() returns a fresh array on each call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private RayleighSky() {
    }

    /** The most recently built field, readable from any thread. */
    public static LightSnapshot snapshot(Level level) {
        Field field = FIELDS.get(level);
        // With no field, the EMPTY snapshot reports 0 everywhere and near() is always false.
        return field == null ? LightSnapshot.EMPTY : field.snapshot;
    }

    /** An immutable view of one built field plus the sections within one section of any lit block. */
    public static final class LightSnapshot {
        private static final LightSnapshot EMPTY =
                new LightSnapshot(new Long2ByteOpenHashMap());

        private final Long2ByteOpenHashMap light;
        private final LongSet nearbySections;

        private LightSnapshot(Long2ByteOpenHashMap light) {
            this.light = light;
            // Each lit block's section is widened to its 3x3x3 neighbourhood. For example, a lit
            // block in section (2,4,-1) marks sections x 1..3, y 3..5 and z -2..0.
            LongSet occupied = new LongOpenHashSet();
            for (long position : light.keySet()) {
                occupied.add(SectionPos.blockToSection(position));
            }
            nearbySections = new LongOpenHashSet();
            for (long section : occupied) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            nearbySections.add(SectionPos.asLong(
                                    SectionPos.x(section) + dx,
                                    SectionPos.y(section) + dy,
                                    SectionPos.z(section) + dz));
                        }
                    }
                }
            }
        }

        public int light(int x, int y, int z) {
            // A position missing from the map reads as 0, the map's default.
            return light.get(BlockPos.asLong(x, y, z));
        }

        public boolean near(BlockPos position) {
            return nearbySections.contains(SectionPos.asLong(position));
        }
    }

    public static void register(Level level, BlockPos pos) {
        Field field = FIELDS.computeIfAbsent(level, ignored -> new Field());
        synchronized (field) {
            // On the client, the thread that last registered a panel becomes the only one allowed
            // to rebuild. The server instead checks the server thread.
            if (level.isClientSide()) field.ownerThread = Thread.currentThread();
            // add() is false for a position already present, so a duplicate registration is not
            // counted twice in affectedChunks.
            if (field.panels.add(pos.asLong())) {
                index(field, pos, 1);
                field.invalidations.incrementAndGet();
            }
        }
    }

    public static void unregister(Level level, BlockPos pos) {
        Field field = FIELDS.get(level);
        if (field != null) {
            synchronized (field) {
                // Only a position that was actually present is uncounted. An unload followed by
                // removal therefore decrements affectedChunks once, not twice.
                if (field.panels.remove(pos.asLong())) {
                    index(field, pos, -1);
                    field.invalidations.incrementAndGet();
                }
            }
        }
    }

    /** Drops all state kept for the level. */
    public static void forgetLevel(Level level) {
        // Until a panel registers again, light() returns 0 for this level.
        FIELDS.remove(level);
    }

    public static void changed(Level level, BlockPos pos) {
        Field field = FIELDS.get(level);
        if (field == null) return;
        // Shifting by 4 gives chunk coordinates. A change in a chunk that no panel can reach
        // leaves the field valid.
        if (field.affectedChunks.containsKey(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) {
            field.invalidations.incrementAndGet();
        }
    }

    // Counts, per chunk, the panels within 15 blocks horizontally, so changes
    // in chunks no panel can reach don't invalidate the field.
    private static void index(Field field, BlockPos pos, int delta) {
        // The 15-block radius covers the farthest spread, since light starts at 15 and loses at
        // least one per step. Arithmetic shifts floor negative values: a panel at x=20 counts
        // chunks 0..2, and one at x=0 counts chunks -1..0.
        for (int x = (pos.getX() - 15) >> 4; x <= (pos.getX() + 15) >> 4; x++) {
            for (int z = (pos.getZ() - 15) >> 4; z <= (pos.getZ() + 15) >> 4; z++) {
                long chunk = ChunkPos.pack(x, z);
                int value = field.affectedChunks.getOrDefault(chunk, 0) + delta;
                // Entries that reach zero are removed, so containsKey means at least one panel is
                // in range.
                if (value == 0) field.affectedChunks.remove(chunk);
                else field.affectedChunks.put(chunk, value);
            }
        }
    }

    public static void chunkChanged(Level level, ChunkPos chunk) {
        Field field = FIELDS.get(level);
        if (field != null && field.affectedChunks.containsKey(chunk.pack())) {
            field.invalidations.incrementAndGet();
        }
    }

    public static int light(Level level, BlockPos pos) {
        Field field = FIELDS.get(level);
        if (field == null) return 0;
        // builtVersion starts at 0 and invalidations at 1, so the first call on the owner thread
        // always builds.
        if (field.builtVersion != field.invalidations.get()) {
            // Only the level's owner thread rebuilds; other threads read the
            // last built field.
            boolean onOwnerThread = level.isClientSide()
                    ? field.ownerThread == Thread.currentThread()
                    : level.getServer() != null && level.getServer().isSameThread();
            // The lock keeps register and unregister from changing panels while refresh iterates
            // them.
            if (onOwnerThread) synchronized (field) { refresh(level, field); }
        }
        return field.light.get(pos.asLong());
    }

    public static boolean sunlit(Level level, BlockPos pos) {
        // Spread steps give at most 14, so only blocks in an open column below a lit panel reach
        // 15.
        return light(level, pos) == 15;
    }

    /** Sections whose light changed since the previous call. */
    public static LongSet takeChangedSections(Level level) {
        Field field = FIELDS.get(level);
        if (field == null) return LongSets.EMPTY_SET;
        synchronized (field) {
            // Rebuilding first means changes still pending in the counter are included in the
            // returned set.
            refresh(level, field);
            LongSet changed = field.changedSections;
            // A new set is swapped in, so the caller owns the returned one and later rebuilds do
            // not touch it.
            field.changedSections = new LongOpenHashSet();
            return changed;
        }
    }

    private static void refresh(Level level, Field field) {
        // The version is read before building starts. An invalidation that arrives mid-build
        // leaves builtVersion behind, so the next call rebuilds again.
        long version = field.invalidations.get();
        // The synchronized lock is reentrant, so building is what stops a nested refresh on the
        // same thread from starting a second rebuild.
        if (field.builtVersion == version || field.building) return;

        field.building = true;
        try {
            Long2ByteOpenHashMap next = new Long2ByteOpenHashMap();
            LongArrayFIFOQueue pending = new LongArrayFIFOQueue();
            // Caches each chunk lookup for this rebuild, including misses for chunks not loaded.
            Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
            BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
            // Each lit panel lights the open column below it at full strength.
            LongIterator seeds = field.panels.iterator();
            while (seeds.hasNext()) {
                position.set(seeds.nextLong());
                LevelChunk chunk = loadedChunk(level, chunks, position);
                if (chunk == null) continue;
                BlockState source = chunk.getBlockState(position);
                // A registered position may no longer hold a panel, or the panel may be unlit;
                // either way it casts nothing.
                if (!(source.getBlock() instanceof RayleighPanelBlock)
                        || !source.getValue(RayleighPanelBlock.LIT)) continue;
                // Null for the first block under the panel, so the panel's own face never ends the
                // column.
                BlockState shapeOwner = null;
                for (int y = position.getY() - 1; y >= level.getMinY(); y--) {
                    position.setY(y);
                    BlockState state = chunk.getBlockState(position);
                    // The column ends at the first block that dampens light or
                    // whose faces occlude it.
                    if (state.getLightDampening() != 0
                            || occludes(level, position.above(), shapeOwner, position, state, Direction.DOWN)) {
                        break;
                    }
                    // put() returns the old value, 0 if absent. Only blocks not already at 15 are
                    // queued, so where two columns overlap each block is queued once.
                    if (next.put(position.asLong(), (byte) 15) != 15) pending.enqueue(position.asLong());
                    // The next step down tests this block's bottom face against the block below
                    // it.
                    shapeOwner = state;
                }
            }

            BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
            while (!pending.isEmpty()) {
                long current = pending.dequeueLong();
                int currentLight = next.get(current);
                // A neighbour of a block at level 1 would get 0, so such blocks spread nothing.
                if (currentLight <= 1) continue;
                position.set(current);
                LevelChunk sourceChunk = loadedChunk(level, chunks, position);
                if (sourceChunk == null) continue;
                BlockState source = sourceChunk.getBlockState(position);
                for (Direction direction : DIRECTIONS) {
                    neighbor.setWithOffset(position, direction);
                    if (level.isOutsideBuildHeight(neighbor)) continue;
                    long neighborKey = neighbor.asLong();
                    // A neighbour already at currentLight - 1 or more cannot gain, so it is
                    // skipped before any chunk lookup.
                    if (next.get(neighborKey) >= currentLight - 1) continue;
                    LevelChunk chunk = loadedChunk(level, chunks, neighbor);
                    if (chunk == null) continue;
                    BlockState occluder = chunk.getBlockState(neighbor);
                    // For example, light 14 entering a block with dampening 3 gives 11, and
                    // entering one with dampening 0 gives 13. A fully dampening block drives the
                    // candidate to 0 or below, so it is skipped.
                    int loss = Math.max(1, occluder.getLightDampening());
                    int candidate = currentLight - loss;
                    if (candidate <= next.get(neighborKey)
                            || occludes(level, position, source, neighbor, occluder, direction)) continue;
                    next.put(neighborKey, (byte) candidate);
                    // A block raised again is queued again. When dequeued, it spreads its current,
                    // highest value.
                    pending.enqueue(neighborKey);
                }
            }

            // Changed sections are tracked only on the client. The first loop catches positions
            // that lost or changed light; the second catches new ones, and absent keys read as 0.
            if (level.isClientSide()) {
                var oldValues = field.light.long2ByteEntrySet().iterator();
                while (oldValues.hasNext()) {
                    var entry = oldValues.next();
                    if (entry.getByteValue() != next.get(entry.getLongKey())) {
                        field.changedSections.add(SectionPos.blockToSection(entry.getLongKey()));
                    }
                }
                var nextValues = next.long2ByteEntrySet().iterator();
                while (nextValues.hasNext()) {
                    var entry = nextValues.next();
                    if (entry.getByteValue() != field.light.get(entry.getLongKey())) {
                        field.changedSections.add(SectionPos.blockToSection(entry.getLongKey()));
                    }
                }
            }

            // builtVersion is written last, after the new map and snapshot are in place.
            field.light = next;
            field.snapshot = new LightSnapshot(next);
            field.builtVersion = version;
        } finally {
            // Cleared even when reading a chunk throws; otherwise every later refresh would return
            // early.
            field.building = false;
        }
    }

    private static LevelChunk loadedChunk(Level level, Long2ObjectMap<LevelChunk> cache, BlockPos position) {
        long key = ChunkPos.pack(position.getX() >> 4, position.getZ() >> 4);
        // containsKey is used so that a null result for an unloaded chunk is cached too, and the
        // chunk is not requested again.
        if (!cache.containsKey(key)) {
            cache.put(key, level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4));
        }
        return cache.get(key);
    }

    private static boolean occludes(Level level, BlockPos fromPos, BlockState from,
                                    BlockPos toPos, BlockState to, Direction direction) {
        // With no source state, the source side counts as an empty face, so only the target's face
        // can occlude.
        VoxelShape fromFace = from == null ? Shapes.empty()
                : LightEngine.getOcclusionShape(from, direction);
        // The target's facing side is tested. For light moving DOWN, the source's bottom face is
        // paired with the target's top face.
        VoxelShape toFace = LightEngine.getOcclusionShape(to, direction.getOpposite());
        return Shapes.faceShapeOccludes(fromFace, toFace);
    }

    private static final class Field {
        /**
         * Packed positions of registered panels, lit or not; guarded by the field's lock.
         */
        final LongSet panels = new LongOpenHashSet();
        /**
         * Maps a chunk key to a panel count. It is concurrent because changed() and chunkChanged()
         * read it without holding the field's lock.
         */
        final Map<Long, Integer> affectedChunks = new ConcurrentHashMap<>();
        Thread ownerThread;
        /**
         * volatile so threads that read without the lock see the latest published map.
         */
        volatile Long2ByteOpenHashMap light = new Long2ByteOpenHashMap();
        volatile LightSnapshot snapshot = LightSnapshot.EMPTY;
        /**
         * Filled only on the client, and swapped out under the field's lock.
         */
        LongSet changedSections = new LongOpenHashSet();
        /**
         * Starts one above builtVersion, so a new field counts as stale.
         */
        final AtomicLong invalidations = new AtomicLong(1);
        volatile long builtVersion;
        boolean building;
    }
}
