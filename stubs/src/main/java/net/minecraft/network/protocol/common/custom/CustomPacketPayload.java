// Stand-in for Minecraft's CustomPacketPayload; the real interface ships with the game.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's own network message, known by its type id. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id of one kind of payload. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
