// Stand-in for Minecraft's LevelReader; the real interface ships with the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.Registry;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

/** Read access to a level: blocks, light, chunks, registries. */
public interface LevelReader extends BlockAndLightGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    boolean canSeeSky(BlockPos pos);

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    default <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess().lookupOrThrow(key);
    }

    /** One above the top block of the column that counts for the heightmap type; the bottom if none does. */
    default int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, getMaxY(), z);
        for (int y = getMaxY(); y >= getMinY(); y--) {
            pos.setY(y);
            if (type.isOpaque().test(getBlockState(pos))) {
                return y + 1;
            }
        }
        return getMinY();
    }
}
