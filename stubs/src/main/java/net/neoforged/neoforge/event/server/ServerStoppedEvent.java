// Stand-in for NeoForge's ServerStoppedEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired when the server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
