// Stand-in for NeoForge's ServerStoppingEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired when the server is stopping. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
