// Stand-in for NeoForge's ClientPacketDistributor; the real class ships with NeoForge.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads from the client to the server. With client and server in one process here, the
 * payload goes (through its codec) to the server's player that has the client player's id.
 */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = serverPlayer();
        NetworkRegistry.sendToServer(sender, payload);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.sendToServer(sender, more);
        }
    }

    private static ServerPlayer serverPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (minecraft.player == null || server == null) {
            throw new IllegalStateException("No client player connected to a server");
        }
        ServerPlayer player = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        if (player == null) {
            throw new IllegalStateException("The client player is not on the server");
        }
        return player;
    }
}
