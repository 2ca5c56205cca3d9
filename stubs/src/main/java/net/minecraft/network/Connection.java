// Stand-in for Minecraft's Connection; the real class ships with the game.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * One end of a network connection. Here nothing goes over a wire: packets sent are kept in order,
 * so a run can see what a player was sent. It is a netty handler so a channel can hold it.
 */
public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private final List<Packet<?>> sent = new ArrayList<>();

    public Connection(final PacketFlow receiving) {
        this.receiving = receiving;
    }

    public void send(final Packet<?> packet) {
        sent.add(packet);
    }
}
