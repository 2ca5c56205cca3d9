// Stand-in for NeoForge's RegisterCommandsEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Game-bus event fired when the server builds its command tree; listeners add their commands. */
public class RegisterCommandsEvent extends Event {
}
