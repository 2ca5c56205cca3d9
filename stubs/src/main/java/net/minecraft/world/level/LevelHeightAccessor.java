// Stand-in for Minecraft's LevelHeightAccessor; the real interface ships with the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The vertical extent of a level. */
public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }
}
