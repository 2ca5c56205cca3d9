// Stand-in for Minecraft's PlayerList; the real class ships with the game.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jspecify.annotations.Nullable;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** The permission level an operator gets (the server's default, also a single-player owner's). */
    public static final int OPERATOR_LEVEL = 4;
    /** The operators, by profile id. */
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();
    /** Each player's advancement progress, kept while the server runs (the stand-in saves no player files). */
    private final java.util.Map<UUID, net.minecraft.server.PlayerAdvancements> advancements = new java.util.HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Adds the player and records its name in the server's name cache. */
    public void placeNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        server.services().nameToIdCache().add(new NameAndId(player.getUUID(), player.getGameProfile().name()));
    }

    /** A player joins over a connection: it gets its packet listener and is added. */
    public void placeNewPlayer(net.minecraft.network.Connection connection, ServerPlayer player,
            net.minecraft.server.network.CommonListenerCookie cookie) {
        player.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(player);
        player.onJoin();
        placeNewPlayer(player);
        // A joining player enters its level, as a login does.
        player.level().addFreshEntity(player);
    }

    /** The player's advancement progress, made on its first join, handed back when it joins again. */
    public net.minecraft.server.PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        net.minecraft.server.PlayerAdvancements progress = advancements.computeIfAbsent(player.getUUID(),
                id -> new net.minecraft.server.PlayerAdvancements());
        progress.setPlayer(player);
        return progress;
    }

    /**
     * A system message to every player; the dedicated server's console shows it too (printed,
     * prefixed {@code [Server]}).
     */
    public void broadcastSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        System.out.println("[Server] " + message.getString());
        for (ServerPlayer player : players) {
            if (overlay) player.sendOverlayMessage(message);
            else player.sendSystemMessage(message);
        }
    }

    /** The player leaves the server and, with it, its level. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.getAdvancements().stopListening();
        if (!player.isRemoved()) player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /** Makes the player an operator, as the {@code op} command does. */
    public void op(NameAndId player) {
        ops.add(player.id());
    }

    public boolean isOp(UUID player) {
        return ops.contains(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
