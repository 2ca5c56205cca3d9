// Stand-in for NeoForge's TagsUpdatedEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event;

import net.minecraft.core.HolderLookup;
import net.neoforged.bus.api.Event;

/** Fired after tags were (re)bound, on the server after a reload or on a client from a packet. */
public class TagsUpdatedEvent extends Event {
    /** Why the tags changed. */
    public enum UpdateCause {
        SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED
    }

    private final HolderLookup.Provider lookupProvider;
    private final UpdateCause updateCause;

    public TagsUpdatedEvent(HolderLookup.Provider lookupProvider, UpdateCause updateCause) {
        this.lookupProvider = lookupProvider;
        this.updateCause = updateCause;
    }
}
