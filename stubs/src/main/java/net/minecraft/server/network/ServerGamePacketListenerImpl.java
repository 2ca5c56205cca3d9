// Stand-in for Minecraft's ServerGamePacketListenerImpl; the real class ships with the game.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection; the stand-in has no client and keeps the packets sent. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Whether the client listens on the payload's channel: the stand-in's client has every registered channel. */
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
        return net.neoforged.neoforge.network.registration.NetworkRegistry.hasChannel(type);
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }
}
