// Stand-in for NeoForge's ServerStartingEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired when the server is about to load its levels. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
