// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket; the real class ships with the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** How long a title fades in, stays and fades out, in ticks. */
public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {
}
