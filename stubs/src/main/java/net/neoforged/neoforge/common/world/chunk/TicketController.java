// Stand-in for NeoForge's TicketController; the real class ships with NeoForge.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * A mod's chunk-loading tickets. Chunks forced through it stay loaded until released; owners are
 * block positions. It must be registered in {@link RegisterTicketControllersEvent} before use.
 */
public class TicketController {
    private final Identifier id;
    private boolean registered;
    private final Map<ServerLevel, Map<BlockPos, Set<Forced>>> forced = new HashMap<>();

    public TicketController(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    void markRegistered() {
        registered = true;
    }

    /** Adds or removes a ticket; returns whether anything changed. */
    public synchronized boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add,
            boolean ticking) {
        if (!registered) {
            throw new IllegalStateException("Ticket controller " + id + " was not registered");
        }
        Forced chunk = new Forced(new ChunkPos(chunkX, chunkZ), ticking);
        if (add) {
            return forced.computeIfAbsent(level, l -> new HashMap<>())
                    .computeIfAbsent(owner.immutable(), o -> new LinkedHashSet<>()).add(chunk);
        }
        Map<BlockPos, Set<Forced>> byOwner = forced.get(level);
        Set<Forced> chunks = byOwner == null ? null : byOwner.get(owner);
        if (chunks == null || !chunks.remove(chunk)) {
            return false;
        }
        if (chunks.isEmpty()) {
            byOwner.remove(owner);
        }
        return true;
    }

    /** The chunks a level has forced through this controller, by owner. */
    public synchronized Map<BlockPos, Set<Forced>> getForcedChunks(ServerLevel level) {
        return Collections.unmodifiableMap(forced.getOrDefault(level, Map.of()));
    }

    /** One forced chunk. */
    public record Forced(ChunkPos pos, boolean ticking) {
    }
}
