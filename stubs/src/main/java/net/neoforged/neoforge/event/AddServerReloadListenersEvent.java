// Stand-in for NeoForge's AddServerReloadListenersEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

/** Fired when server data is (re)loaded; listeners add their data reload listeners by id. */
public class AddServerReloadListenersEvent extends Event {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Duplicate reload listener " + id);
        }
    }

    /** The listeners added, in order. */
    public Map<Identifier, PreparableReloadListener> getListeners() {
        return Collections.unmodifiableMap(listeners);
    }
}
