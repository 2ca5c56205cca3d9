// Stand-in for Minecraft's ClientGamePacketListener; the real interface ships with the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's handler of in-game packets. */
public interface ClientGamePacketListener extends PacketListener {
}
