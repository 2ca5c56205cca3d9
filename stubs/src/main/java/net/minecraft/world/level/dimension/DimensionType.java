// Stand-in for Minecraft's DimensionType; the real class ships with the game.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A dimension's fixed traits: sky light, height range. */
public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384);
    public static final DimensionType NETHER = new DimensionType(false, true, 0, 256);
    public static final DimensionType END = new DimensionType(false, false, 0, 256);

    /** Where a dimension's files live under the world folder. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.OVERWORLD) {
            return worldFolder;
        }
        if (dimension == Level.NETHER) {
            return worldFolder.resolve("DIM-1");
        }
        if (dimension == Level.END) {
            return worldFolder.resolve("DIM1");
        }
        return worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }
}
