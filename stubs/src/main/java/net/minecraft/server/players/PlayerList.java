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

    /** The player leaves the server and, with it, its level. */
    public void remove(ServerPlayer player) {
        players.remove(player);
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
