/*
 * Clears runtime state that other classes keep per level, per chunk, per player and per server,
 * each time that world, chunk, player or server goes away. It also drops recipe alternatives when
 * tags reload and forwards the end of each server tick to the boss combat log. Every handler is a
 * static event listener registered for the mod id, so none of them needs an instance.
 */
package io.github.zensavan.singulo.data;

import io.github.zensavan.singulo.android.work.RecipeData;
import io.github.zensavan.singulo.gravity.ZeroGravity;
import io.github.zensavan.singulo.item.GravitonManipulatorItem;
import io.github.zensavan.singulo.machine.InertialStabilizerBlockEntity;
import io.github.zensavan.singulo.machine.MachineRecipeIndex;
import io.github.zensavan.singulo.machine.RecipeSelection;
import io.github.zensavan.singulo.machine.ShieldTowerBlockEntity;
import io.github.zensavan.singulo.machine.TimeFields;
import io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity;
import io.github.zensavan.singulo.multiblock.FormationEffect;
import io.github.zensavan.singulo.reactor.PenroseReactorBlockEntity;
import io.github.zensavan.singulo.recipe.RecipeTweaks;
import io.github.zensavan.singulo.ruin.ArenaShield;
import io.github.zensavan.singulo.ruin.BossCombatLog;
import io.github.zensavan.singulo.ruin.lab.RayleighSky;
import io.github.zensavan.singulo.wormhole.WormholeMouthBlockEntity;
import io.github.zensavan.singulo.wormhole.WormholePortBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "singulo")
public final class RuntimeLifecycle {
    private RuntimeLifecycle() {}

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Unload events can carry a level accessor that is not a Level, and those are ignored.
        if (!(event.getLevel() instanceof Level level)) return;
        // Runs before the client-side check, so sky state is forgotten on both sides; every call
        // below runs only on the server.
        RayleighSky.forgetLevel(level);
        if (level.isClientSide()) return;
        ZeroGravity.forgetLevel(level);
        InertialStabilizerBlockEntity.forgetLevel(level);
        ShieldTowerBlockEntity.forgetLevel(level);
        PenroseReactorBlockEntity.forgetLevel(level);
        WormholeMouthBlockEntity.forgetLevel(level);
        WormholePortBlockEntity.forgetLevel(level);
        WorldlineAnchorBlockEntity.forgetLevel(level);
        TimeFields.forgetLevel(level);
        FormationEffect.forgetLevel(level);
        ArenaShield.forgetLevel(level);
        BossCombatLog.forgetLevel(level);
    }

    @SubscribeEvent
    public static void chunkUnloaded(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof Level level && !level.isClientSide()) {
            // Only zero-gravity state is tracked per chunk, keyed by the chunk's position.
            ZeroGravity.forgetChunk(level, ((LevelChunk) event.getChunk()).getPos());
        }
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) { forget(event); }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) { forget(event); }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) { forget(event); }

    /**
     * Shared by logout, dimension change and respawn, which all reset the manipulator's per-player
     * state. Client-side players fail the ServerPlayer check, so those events do nothing.
     */
    private static void forget(PlayerEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GravitonManipulatorItem.forgetPlayer(player);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Server-wide recipe and item caches are static, so they are emptied when a server stops;
        // a later server in the same process then starts with none of them.
        RecipeData.clearAlternatives();
        GravitonManipulatorItem.clearRuntime();
        MachineRecipeIndex.clear();
        RecipeSelection.clear();
        RecipeTweaks.invalidate();
    }

    @SubscribeEvent
    public static void tagsUpdated(TagsUpdatedEvent event) { RecipeData.clearAlternatives(); }

    /**
     * Uses the Post phase, so the combat log sees each tick after the server's own tick work.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) { BossCombatLog.onServerTick(event); }
}
