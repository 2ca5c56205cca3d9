// Stand-in for NeoForge's AddPackFindersEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event fired per pack repository; listeners add sources of extra packs. */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final boolean trusted;
    private final List<RepositorySource> sources = new ArrayList<>();

    public AddPackFindersEvent(PackType packType, boolean trusted) {
        this.packType = packType;
        this.trusted = trusted;
    }

    public PackType getPackType() {
        return packType;
    }

    /** Whether the repository holds only trusted (built-in) packs. */
    public boolean isTrusted() {
        return trusted;
    }

    public void addRepositorySource(RepositorySource source) {
        sources.add(source);
    }

    /** The sources added so far. */
    public List<RepositorySource> getSources() {
        return List.copyOf(sources);
    }
}
