// Stand-in for Minecraft's MinecraftServer; the real class ships with the game.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.CachedUserNameToIdResolver;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import org.jspecify.annotations.Nullable;

/**
 * The in-process server: its levels (the overworld is made on construction), players, scoreboard
 * and tick counter. {@link #tickServer} ticks every level once.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess;
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final Services services = new Services(new CachedUserNameToIdResolver());
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplates =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    private final java.nio.file.Path worldDir;

    public MinecraftServer() {
        this(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }

    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.worldDir = worldDirectory();
        createLevel(Level.OVERWORLD);
        // A server runs the three vanilla dimensions.
        createLevel(Level.NETHER);
        createLevel(Level.END);
    }

    /** Makes (or returns) the level of the given dimension; a new one is announced by NeoForge's {@code LevelEvent.Load}. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel level = levels.get(dimension);
        if (level == null) {
            level = new ServerLevel(this, dimension);
            levels.put(dimension, level);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Load(level));
        }
        return level;
    }

    /** Whether {@link #stopServer} ran. */
    private boolean stopped;

    /**
     * Stops the server as the game does: {@code ServerStoppingEvent}, then each level's
     * {@code LevelEvent.Unload}, then {@code ServerStoppedEvent}; the running-server hook is
     * cleared if it pointed at this server. Runs once.
     */
    public void stopServer() {
        if (stopped) return;
        stopped = true;
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        bus.post(new net.neoforged.neoforge.event.server.ServerStoppingEvent(this));
        for (ServerLevel level : List.copyOf(levels.values())) {
            bus.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(level));
        }
        bus.post(new net.neoforged.neoforge.event.server.ServerStoppedEvent(this));
        if (net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer() == this) {
            net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();

    /** The loot tables and other reloadable data. */
    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** The world folder: {@code -Dsingulo.world=DIR}, else a fresh temporary folder. */
    private static java.nio.file.Path worldDirectory() {
        String configured = System.getProperty("singulo.world");
        try {
            return configured != null ? java.nio.file.Files.createDirectories(java.nio.file.Path.of(configured))
                    : java.nio.file.Files.createTempDirectory("singulo-world");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    /** Structure templates (loaded from data files), shared by every level. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return structureTemplates;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Services services() {
        return services;
    }

    public RegistryAccess.Frozen registryAccess() {
        return (RegistryAccess.Frozen) registryAccess;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public boolean isSingleplayer() {
        return false;
    }

    public boolean isPublished() {
        return false;
    }

    /** Whether the player owns this singleplayer world; a dedicated server has no owner. */
    public boolean isSingleplayerOwner(net.minecraft.server.players.NameAndId player) {
        return false;
    }

    /** One server tick: every level ticks once. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }
}
