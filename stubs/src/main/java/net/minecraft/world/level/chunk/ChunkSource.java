// Stand-in for Minecraft's ChunkSource; the real class ships with the game.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Hands out a level's chunks. The stand-in level holds every chunk, so all are loaded. */
public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** The chunk if loaded (always, here), without loading it. */
    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }
}
