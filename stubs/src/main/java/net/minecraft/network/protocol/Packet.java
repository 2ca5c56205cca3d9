// Stand-in for Minecraft's Packet; the real interface ships with the game.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message for the listener of one side of a connection. */
public interface Packet<T extends PacketListener> {
}
