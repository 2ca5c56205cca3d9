// Stand-in for Minecraft's Level; the real class ships with the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

import org.jspecify.annotations.Nullable;

/**
 * A level held in memory: block states, block entities (with their tickers), entities,
 * scheduled ticks and neighbour updates. Unset positions are air.
 */
public class Level extends net.neoforged.neoforge.attachment.AttachmentHolder implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /** How deep shape updates may chain before they stop. */
    private static final int MAX_UPDATE_DEPTH = 512;

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final RegistryAccess registryAccess;
    private final DimensionType dimensionType;
    protected final RandomSource random = RandomSource.create();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<TickingBlockEntity> tickers = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final PriorityQueue<ScheduledTick> scheduled = new PriorityQueue<>();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(this);
    private final Data levelData = new Data();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final Map<Long, Integer> auxLight = new HashMap<>();
    private long tickOrder;
    private float rainLevel;
    private float thunderLevel;
    private int skyDarken;

    public Level(ResourceKey<Level> dimension, boolean isClientSide, RegistryAccess registryAccess,
            DimensionType dimensionType) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
    }

    /** A level over the built-in registries, with the default dimension type for its key. */
    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, isClientSide, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY),
                dimension == NETHER ? DimensionType.NETHER : dimension == END ? DimensionType.END : DimensionType.OVERWORLD);
    }

    /** A client-side overworld level; the client's own level builds on this. */
    protected Level() {
        this(OVERWORLD, true);
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public @Nullable MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getGameTime() {
        return levelData.gameTime;
    }

    public long getDayTime() {
        return levelData.dayTime;
    }

    public void setDayTime(long time) {
        levelData.dayTime = time;
    }

    /** The time of day of the level's default clock. */
    public long getDefaultClockTime() {
        return getDayTime();
    }

    /** Advances game and day time by one tick. */
    public void tickTime() {
        levelData.gameTime++;
        levelData.dayTime++;
    }

    /** The level's time and weather data (a {@link ServerLevelData}). */
    public LevelData getLevelData() {
        return levelData;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    /**
     * Fixed at NORMAL in this stub; the game's level reads the difficulty from its level data.
     */
    public Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    /** Environment attributes (such as the sun's angle) worked out from the time of day. */
    public EnvironmentAttributeReader environmentAttributes() {
        return new EnvironmentAttributeSystem(this);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    // ---------------------------------------------------------------- height and chunks

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // True for any chunk in this stub; the game answers true only for chunks its chunk source
        // has loaded.
        return true;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    /** The chunk column; every chunk of the stand-in level is loaded. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        return getChunk(chunkX, chunkZ);
    }

    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Only the build height counts here; the game's level also needs the position's chunk to be
     * loaded.
     */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    /** Whether block entities and scheduled ticks run at the position (its chunk is loaded). */
    public boolean shouldTickBlocksAt(BlockPos pos) {
        return isLoaded(pos);
    }

    // ---------------------------------------------------------------- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = blocks.get(pos.asLong());
        if (state == null) return pos.getY() <= flatTop ? flatGround : Blocks.AIR.defaultBlockState();
        return state;
    }

    /** The top of the flat ground under every position no block was set at; none by default. */
    private int flatTop = Integer.MIN_VALUE;
    private BlockState flatGround = Blocks.AIR.defaultBlockState();

    /** Gives the level a flat ground of {@code ground} up to {@code top}, as a superflat world has. */
    public void setFlatGround(int top, BlockState ground) {
        this.flatTop = top;
        this.flatGround = ground;
    }

    /** The positions of the blocks set in this level (all its chunks' blocks but the flat ground), as a chunk packet carries them. */
    public List<BlockPos> blockPositions() {
        return blocks.keySet().stream().map(BlockPos::of).toList();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, MAX_UPDATE_DEPTH);
    }

    /**
     * Stores the state, replaces or updates the block entity, runs onPlace, then tells the
     * neighbours (with UPDATE_NEIGHBORS) and lets their shapes follow (unless UPDATE_KNOWN_SHAPE).
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        long key = pos.asLong();
        if (state.isAir() && pos.getY() > flatTop) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        // The light engine hears of each change, as the game's chunk tells it.
        lightEngine.checkBlock(pos);
        BlockEntity oldEntity = blockEntities.get(key);
        if (oldEntity != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            if (!isClientSide) {
                oldEntity.preRemoveSideEffects(pos, old);
            }
            removeBlockEntity(pos);
            oldEntity = null;
        }
        if (state.hasBlockEntity()) {
            if (oldEntity == null) {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (created != null) {
                    setBlockEntity(created);
                }
            } else {
                oldEntity.setBlockState(state);
                refreshTicker(oldEntity);
            }
        }
        if (!isClientSide && old.getBlock() != state.getBlock() && this instanceof ServerLevel server) {
            old.affectNeighborsAfterRemoval(server, pos, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0 && !isClientSide) {
            sendBlockUpdated(pos, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
            if (state.hasAnalogOutputSignal()) {
                updateNeighbourForOutputSignal(pos, state.getBlock());
            }
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int next = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                BlockState updated = neighbor.updateShape(this, this, neighborPos, direction.getOpposite(), pos, state,
                        random);
                if (updated != neighbor) {
                    // A neighbour the change leaves without support breaks and drops its loot.
                    if (updated.isAir() && !neighbor.isAir() && (flags & Block.UPDATE_SUPPRESS_DROPS) == 0) {
                        Block.dropResources(neighbor, this, neighborPos, getBlockEntity(neighborPos), null,
                                net.minecraft.world.item.ItemStack.EMPTY);
                    }
                    setBlock(neighborPos, updated, next, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        BlockState air = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, air, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Tells the six neighbours that the block at {@code pos} changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            neighborChanged(pos.relative(direction), block, pos);
        }
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, BlockPos fromPos) {
        if (!isClientSide) {
            getBlockState(pos).handleNeighborChanged(this, pos, neighborBlock, null, false);
        }
    }

    /** Tells comparators around a container that its contents changed. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        // Every loaded horizontal neighbour is told in this stub. The game tells only comparators,
        // either right beside the block or just behind a redstone conductor next to it.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(direction);
            if (isLoaded(next)) {
                neighborChanged(next, block, pos);
            }
        }
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    @Override
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void levelEvent(@Nullable Entity entity, int type, BlockPos pos, int data) {
    }

    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    /** The strongest strong signal that a neighbour gives the block at {@code pos}. */
    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getBlockState(pos.relative(direction)).getDirectSignal(this, pos.relative(direction), direction));
        }
        return best;
    }

    /** Whether any neighbour powers the block at {@code pos}. */
    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
            if (best >= 15) {
                break;
            }
        }
        return best;
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    // ---------------------------------------------------------------- block entities

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** Puts a block entity in place, replacing any there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        BlockEntity old = blockEntities.put(pos.asLong(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
            tickers.removeIf(t -> t.entity == old);
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        refreshTicker(blockEntity);
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos.asLong());
        if (old != null) {
            old.setRemoved();
            tickers.removeIf(t -> t.entity == old);
        }
    }

    public Collection<BlockEntity> getAllBlockEntities() {
        return List.copyOf(blockEntities.values());
    }

    private void refreshTicker(BlockEntity blockEntity) {
        tickers.removeIf(t -> t.entity == blockEntity);
        BlockEntityTicker<BlockEntity> ticker = blockEntity.getBlockState().getTicker(this, castType(blockEntity));
        if (ticker != null) {
            tickers.add(new TickingBlockEntity(blockEntity, ticker));
        }
    }

    @SuppressWarnings("unchecked")
    private static net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity> castType(BlockEntity be) {
        return (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType();
    }

    /** Runs every block-entity ticker once. */
    public void tickBlockEntities() {
        for (TickingBlockEntity t : List.copyOf(tickers)) {
            if (!t.entity.isRemoved() && t.entity.getLevel() == this) {
                t.ticker.tick(this, t.entity.getBlockPos(), t.entity.getBlockState(), t.entity);
            }
        }
    }

    private record TickingBlockEntity(BlockEntity entity, BlockEntityTicker<BlockEntity> ticker) {
    }

    // ---------------------------------------------------------------- scheduled ticks

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduled.add(new ScheduledTick(pos.immutable(), block, null, getGameTime() + delay, tickOrder++));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduled.add(new ScheduledTick(pos.immutable(), null, fluid, getGameTime() + delay, tickOrder++));
    }

    /** Runs the block ticks that are due (server levels only). */
    public void runScheduledTicks() {
        if (!(this instanceof ServerLevel server)) {
            return;
        }
        while (!scheduled.isEmpty() && scheduled.peek().time <= getGameTime()) {
            ScheduledTick t = scheduled.poll();
            BlockState state = getBlockState(t.pos);
            // Only block ticks run here. A due fluid tick is polled and dropped, where the game
            // would tick the fluid state at that position.
            if (t.block != null && state.is(t.block)) {
                state.tick(server, t.pos, random);
            }
        }
    }

    private record ScheduledTick(BlockPos pos, @Nullable Block block, @Nullable Fluid fluid, long time, long order)
            implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick o) {
            int c = Long.compare(time, o.time);
            return c != 0 ? c : Long.compare(order, o.order);
        }
    }

    // ---------------------------------------------------------------- entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) {
            return false;
        }
        // NeoForge's join event: a cancelling listener keeps the entity out of the level.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** Drops entities that were removed. */
    public void removeDeadEntities() {
        entities.removeIf(Entity::isRemoved);
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public @Nullable Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public @Nullable Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !entity.isRemoved()) {
                out.add(player);
            }
        }
        return out;
    }

    public @Nullable Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public @Nullable Player getNearestPlayer(double x, double y, double z, double distance,
            @Nullable Predicate<Entity> predicate) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player player : players()) {
            if (predicate != null && !predicate.test(player)) {
                continue;
            }
            double d = player.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && d < bestDist) {
                best = player;
                bestDist = d;
            }
        }
        return best;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) {
                    out.add(cast);
                }
            }
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && predicate.test(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    public List<Player> getPlayers(Predicate<? super Player> predicate) {
        List<Player> out = new ArrayList<>();
        for (Player player : players()) {
            if (predicate.test(player)) {
                out.add(player);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- collision

    /** Whether no block shape meets the box. */
    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // Only block collision shapes count in this stub; the game's check also weighs colliding
        // entities and the world border.
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = (int) Math.floor(box.minX);
        int y0 = (int) Math.floor(box.minY);
        int z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.floor(box.maxX);
        int y1 = (int) Math.floor(box.maxY);
        int z1 = (int) Math.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context);
                    for (AABB part : shape.move(pos).toAabbs()) {
                        // Overlaps under 1e-7 are rounding, which the game's shapes ignore too.
                        if (part.intersects(box.deflate(1.0E-7))) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- light and weather

    /** The light engine: sky light where the sky is open above, block light from emitters. */
    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** How brightly each face of a block is drawn in this dimension. */
    public CardinalLighting cardinalLighting() {
        return dimensionType.hasSkyLight() ? CardinalLighting.DEFAULT : CardinalLighting.NETHER;
    }

    /** NeoForge: light that blocks (such as lit covers) set at their own position. */
    @Override
    public AuxiliaryLightManager getAuxLightManager(BlockPos pos) {
        return new AuxiliaryLightManager() {
            @Override
            public void setLightAt(BlockPos at, int light) {
                if (light <= 0) {
                    auxLight.remove(at.asLong());
                } else {
                    auxLight.put(at.asLong(), Math.min(15, light));
                }
            }

            @Override
            public int getLightAt(BlockPos at) {
                return auxLight.getOrDefault(at.asLong(), 0);
            }
        };
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        return getRawBrightness(pos, skyDarken);
    }

    /** Gameplay brightness at a position, 0 (dark) to 1 (full light). */
    public float getLightLevelDependentMagicValue(BlockPos pos) {
        return getMaxLocalRawBrightness(pos) / 15.0F;
    }

    public int getEffectiveSkyBrightness(BlockPos pos) {
        return Math.max(0, getBrightness(LightLayer.SKY, pos) - skyDarken);
    }

    /** Whether the sky light here is full, as under the open sky. */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        return getBrightness(LightLayer.SKY, pos) >= 15;
    }

    public int getSkyDarken() {
        return skyDarken;
    }

    public void updateSkyBrightness() {
        double day = Math.cos(getSunAngle());
        // Rain and thunder play no part here, unlike the game, which scales the daylight term down
        // by both levels. At noon (day time 6000) the angle is 0 and the cosine is 1, clamped to
        // 0.25, so 1 - (0.5 + 0.5) gives 0. At midnight (18000) the cosine is -1, clamped to
        // -0.25, so (1 - 0) * 11 gives 11.
        skyDarken = (int) ((1.0 - (0.5 + 2.0 * Math.clamp(day, -0.25, 0.25))) * 11);
    }

    /** The sun's angle in radians at a partial tick; 0 at noon. */
    public float getSunAngle(float partialTick) {
        return getSunAngle();
    }

    /** The sun's angle in radians; 0 at noon. */
    public float getSunAngle() {
        return (float) (((getDayTime() % 24000L) - 6000L) / 24000.0 * Math.PI * 2);
    }

    public boolean isBrightOutside() {
        return dimensionType.hasSkyLight() && skyDarken < 4;
    }

    public boolean isDarkOutside() {
        return !isBrightOutside();
    }

    /**
     * The partial tick is ignored here; the game blends the previous and current rain level by it.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float level) {
        // Stored as given in this stub, where the game clamps the value to 0..1 and sets the
        // previous level to it too.
        this.rainLevel = level;
    }

    /**
     * The partial tick is ignored here as well; the game blends the previous and current thunder
     * level by it.
     */
    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    public void setThunderLevel(float level) {
        // Not clamped to 0..1 here, unlike the game's setter.
        this.thunderLevel = level;
    }

    public boolean isRaining() {
        return rainLevel > 0.2f;
    }

    public boolean isThundering() {
        // No dimension check in this stub; the game reports thunder only in dimensions with sky
        // light and no ceiling.
        return thunderLevel > 0.9f;
    }

    /** Saved time and weather of the level. */
    private static final class Data implements ServerLevelData {
        private long gameTime;
        private long dayTime;
        private boolean raining;
        private boolean thundering;

        @Override
        public long getGameTime() {
            return gameTime;
        }

        @Override
        public long getDayTime() {
            return dayTime;
        }

        @Override
        public boolean isRaining() {
            return raining;
        }

        @Override
        public boolean isThundering() {
            return thundering;
        }

        @Override
        public void setRaining(boolean raining) {
            this.raining = raining;
        }

        @Override
        public void setThundering(boolean thundering) {
            this.thundering = thundering;
        }

        @Override
        public void setGameTime(long time) {
            this.gameTime = time;
        }

        @Override
        public void setDayTime(long time) {
            this.dayTime = time;
        }
    }

    public boolean isRainingAt(BlockPos pos) {
        // Only rain and full sky light count here. The game also needs the position to be at or
        // above the motion-blocking heightmap and in a biome where it rains rather than snows.
        return isRaining() && canSeeSky(pos);
    }

    // ---------------------------------------------------------------- effects (no output here)

    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(@Nullable Entity except, Entity at, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** NeoForge's capability lookup at a position, through the capability's providers. */
    public <T, C> @Nullable T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    /** The lookup for capabilities without a context, with the state and block entity already known. */
    public <T> @Nullable T getCapability(BlockCapability<T, @Nullable Void> capability, BlockPos pos,
            @Nullable BlockState state, @Nullable BlockEntity blockEntity) {
        return capability.getCapability(this, pos, state, blockEntity, null);
    }

    /** Tells capability caches at a position to look again; lookups here are never cached. */
    public void invalidateCapabilities(BlockPos pos) {
    }

    /** What an explosion set off through {@link #explode} may do to blocks. */
    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }

    /**
     * Sets off an explosion, on a server level: NeoForge's {@code ExplosionEvent.Start} may cancel
     * it; then it breaks blocks and hurts entities as {@link ServerExplosion#explode} does. Client
     * levels do nothing here (the server tells them what happened).
     */
    public void explode(@Nullable Entity source, double x, double y, double z, float radius,
            ExplosionInteraction interaction) {
        if (!(this instanceof ServerLevel server)) return;
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
            // Block, TNT and griefing mob explosions always decay their drops in this stub. The
            // game picks DESTROY or DESTROY_WITH_DECAY from the matching explosion-drop-decay game
            // rule.
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case MOB -> source == null || canGrief(server, source) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY
                    : Explosion.BlockInteraction.KEEP;
        };
        ServerExplosion explosion = new ServerExplosion(server, source, new net.minecraft.world.phys.Vec3(x, y, z), radius, blocks);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.ExplosionEvent.Start(this, explosion)).isCanceled()) return;
        explosion.explode();
    }

    /** Whether the mob may change blocks: the mob-griefing rule, as NeoForge's {@code EntityMobGriefingEvent} leaves it. */
    private static boolean canGrief(ServerLevel level, Entity entity) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityMobGriefingEvent(
                level, entity, level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.MOB_GRIEFING))).canGrief();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
