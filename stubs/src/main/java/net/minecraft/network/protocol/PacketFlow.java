// Stand-in for Minecraft's PacketFlow; the real enum ships with the game.
package net.minecraft.network.protocol;

/** Which way packets travel. */
public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
