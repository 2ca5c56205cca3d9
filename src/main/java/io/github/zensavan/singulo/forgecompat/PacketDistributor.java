/*
 * Static entry points for sending custom payloads to the server, to one player or to all players.
 * Each one forwards its payload unchanged to the matching Net method.
 */
package io.github.zensavan.singulo.forgecompat;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Static payload send helpers, delegating to {@code Net}. */
public final class PacketDistributor {

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        Net.sendToServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Net.sendToPlayer(player, payload);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        Net.sendToAllPlayers(payload);
    }
}
