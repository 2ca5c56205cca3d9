// Stand-in for NeoForge's OnDatapackSyncEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.Event;
import org.jspecify.annotations.Nullable;

/**
 * Fired when data packs are sent to players: to one joining player, or to all after a reload.
 * Listeners name the recipe types whose recipes go to clients.
 */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final @Nullable ServerPlayer player;
    private final Set<RecipeType<?>> recipeTypes = new LinkedHashSet<>();

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The joining player, or null when every player is synced after a reload. */
    public @Nullable ServerPlayer getPlayer() {
        return player;
    }

    public void sendRecipes(RecipeType<?>... types) {
        Collections.addAll(recipeTypes, types);
    }

    /** The recipe types listeners asked to send. */
    public List<RecipeType<?>> getRecipeTypes() {
        return List.copyOf(recipeTypes);
    }
}
