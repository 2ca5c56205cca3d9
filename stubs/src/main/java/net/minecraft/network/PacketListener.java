// Stand-in for Minecraft's PacketListener; the real interface ships with the game.
package net.minecraft.network;

/** Whatever handles the packets of one side of a connection. */
public interface PacketListener {
}
