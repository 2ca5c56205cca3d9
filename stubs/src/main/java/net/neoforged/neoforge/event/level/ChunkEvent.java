// Stand-in for NeoForge's ChunkEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;

/** Base of the game-bus events about one chunk; listeners take Load or Unload. */
public abstract class ChunkEvent extends LevelEvent {
    private final LevelChunk chunk;

    protected ChunkEvent(LevelAccessor level, LevelChunk chunk) {
        super(level);
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    /** A chunk was loaded. */
    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(LevelAccessor level, LevelChunk chunk, boolean newChunk) {
            super(level, chunk);
            this.newChunk = newChunk;
        }
    }

    /** A chunk is being unloaded. */
    public static class Unload extends ChunkEvent {
        public Unload(LevelAccessor level, LevelChunk chunk) {
            super(level, chunk);
        }
    }
}
