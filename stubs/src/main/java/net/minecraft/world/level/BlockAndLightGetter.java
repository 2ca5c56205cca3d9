// Stand-in for Minecraft's BlockAndLightGetter; the real interface ships with the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Blocks plus the light the light engine reports for them. */
public interface BlockAndLightGetter extends BlockGetter {
    LevelLightEngine getLightEngine();

    default int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    /** The larger of sky light less the darkening and block light. */
    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return getLightEngine().getRawBrightness(pos, skyDarken);
    }
}
