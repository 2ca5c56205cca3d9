// Stand-in for NeoForge's IPayloadContext; the real interface ships with NeoForge.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload it received, and how it answers. */
public interface IPayloadContext {
    /** On the server, the sender; on a client, the local player. */
    Player player();

    /** Runs the work on the receiving side's main thread; the future completes after it ran. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);
}
