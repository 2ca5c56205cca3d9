// Stand-in for Minecraft's ChunkStatus; the real class ships with the game.
package net.minecraft.world.level.chunk.status;

/** How far a chunk has been generated. Chunks of the stand-in level are always complete. */
public final class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
