// Stand-in for Minecraft's ClientboundStopSoundPacket; the real class ships with the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

/** Stops a sound (or all, when the name is null) for one client. */
public record ClientboundStopSoundPacket(@Nullable Identifier name, @Nullable SoundSource source) implements Packet<ClientGamePacketListener> {
}
