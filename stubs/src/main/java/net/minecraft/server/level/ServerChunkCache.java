// Stand-in for Minecraft's ServerChunkCache; the real class ships with the game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;

/**
 * A server level's chunk source. The stand-in level keeps every block in memory, so chunks are
 * always there; tickets are only recorded (with their expiry) so callers can see them.
 */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();
    public final ChunkMap chunkMap = new ChunkMap();
    private final ChunkGenerator generator;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.level = level;
        this.generator = new ChunkGenerator(level.getMinY());
    }

    /** The level's generator; the stand-in generates no terrain, so its ground is the bottom. */
    public ChunkGenerator getGenerator() {
        return generator;
    }

    /**
     * The seed and the placements of the level's structure sets, per structure (the stand-in
     * generates no structures by itself, so a search by these placements finds no start).
     */
    public ChunkGeneratorStructureState getGeneratorState() {
        java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
                List<net.minecraft.world.level.levelgen.structure.placement.StructurePlacement>> placements = new java.util.HashMap<>();
        for (var set : level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE_SET)) {
            for (var entry : set.structures()) {
                placements.computeIfAbsent(entry.structure().value(), s -> new ArrayList<>()).add(set.placement());
            }
        }
        return new ChunkGeneratorStructureState(level.getSeed(), placements);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius, type.hasTimeout() ? level.getGameTime() + type.timeout() : Long.MAX_VALUE));
    }

    /** Positions whose block or block entity changed since the client last took them, in order. */
    private final java.util.Set<net.minecraft.core.BlockPos> changed = new java.util.LinkedHashSet<>();

    /** Marks a changed block for the players' clients (only while a player is in the level). */
    public void blockChanged(net.minecraft.core.BlockPos pos) {
        if (!level.players().isEmpty()) changed.add(pos.immutable());
    }

    /** The changed positions since the last call, which the clients are sent; the set is emptied. */
    public List<net.minecraft.core.BlockPos> takeChangedBlocks() {
        List<net.minecraft.core.BlockPos> taken = List.copyOf(changed);
        changed.clear();
        return taken;
    }

    /** Drops expired tickets. */
    public void tick() {
        long now = level.getGameTime();
        tickets.removeIf(t -> t.expiry <= now);
    }

    private record Ticket(TicketType type, ChunkPos pos, int radius, long expiry) {
    }
}
