// Stand-in for Minecraft's ChunkGenerator; the real class ships with the game.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Shapes new chunks. The stand-in generates flat ground with its surface at one height. */
public class ChunkGenerator {
    private final int surfaceY;

    public ChunkGenerator(int surfaceY) {
        this.surfaceY = surfaceY;
    }

    /** The height of the first free block above the generated ground (the same for every type on flat dry land). */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return Math.max(level.getMinY(), Math.min(surfaceY, level.getMaxY() + 1));
    }
}
