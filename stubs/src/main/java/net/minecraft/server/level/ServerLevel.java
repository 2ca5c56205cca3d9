// Stand-in for Minecraft's ServerLevel; the real class ships with the game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

/**
 * A server-side level: the stand-in {@link Level} plus its server, chunk source, players and a
 * tick that runs time, scheduled ticks, block entities and entities.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DamageSources damageSources = new DamageSources();
    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return 0L;
    }

    /** The time of day of the level's default clock. */
    public long getDefaultClockTime() {
        return getDayTime();
    }

    /** The server's recipes. */
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() {
        return server.getRecipeManager();
    }

    /** Structure templates (loaded from data files): the server's. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    /** The structures started in this level. */
    public net.minecraft.world.level.StructureManager structureManager() {
        return structureManager;
    }

    /** The nearest entity of the class in the box that the conditions accept for the targeter. */
    public <T extends net.minecraft.world.entity.LivingEntity> @org.jspecify.annotations.Nullable T getNearestEntity(
            Class<? extends T> type, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity targeter,
            double x, double y, double z, net.minecraft.world.phys.AABB box) {
        T best = null;
        double bestDistance = Double.MAX_VALUE;
        for (T candidate : getEntitiesOfClass(type, box, e -> true)) {
            if (!conditions.test(this, targeter, candidate)) continue;
            double distance = candidate.distanceToSqr(x, y, z);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The change goes to the clients of the players here with the chunk's next update. */
    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) out.add(player);
        }
        return out;
    }

    /** Adds the entity unless it was already added; players join the server's list. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this) entity.setLevel(this);
        if (!super.addFreshEntity(entity)) return false;
        if (entity instanceof ServerPlayer player) server.getPlayerList().placeNewPlayer(player);
        entity.onAddedToLevel();
        return true;
    }

    /** Spawns particles for players; the stand-in shows none and reports zero players reached. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** Sends particles to one player only; the stand-in shows none. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    /** One tick: time, scheduled ticks, block entities, then entities; removed entities leave. */
    public void tick() {
        tickTime();
        updateSkyBrightness();
        runScheduledTicks();
        tickBlockEntities();
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            // NeoForge's events around each entity tick; a cancelled Pre skips the tick.
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        }
        removeDeadEntities();
        trackEntities();
        chunkSource.tick();
    }

    /** Which players see which entity: those within its type's tracking range in chunks. */
    private final java.util.Map<Entity, java.util.Set<ServerPlayer>> seenBy = new java.util.WeakHashMap<>();

    /** Tells entities when players come into or leave their tracking range, as the game's tracker does. */
    private void trackEntities() {
        List<ServerPlayer> players = players();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer) continue;
            java.util.Set<ServerPlayer> seen = seenBy.computeIfAbsent(entity, e -> new java.util.HashSet<>());
            double range = Math.max(1, entity.getType().clientTrackingRange()) * 16.0;
            for (ServerPlayer player : players) {
                boolean near = !entity.isRemoved() && Math.abs(player.getX() - entity.getX()) <= range
                        && Math.abs(player.getZ() - entity.getZ()) <= range;
                if (near && seen.add(player)) entity.startSeenByPlayer(player);
                else if (!near && seen.remove(player)) entity.stopSeenByPlayer(player);
            }
            seen.removeIf(player -> {
                if (!player.isRemoved() && player.level() == this) return false;
                entity.stopSeenByPlayer(player);
                return true;
            });
        }
    }
}
