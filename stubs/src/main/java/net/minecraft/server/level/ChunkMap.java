// Stand-in for Minecraft's ChunkMap; the real class ships with the game.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * The chunk storage of a server level. The stand-in level keeps every chunk in memory and never
 * writes chunks to disk, so a read of saved chunk data finds none.
 */
public class ChunkMap {
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
