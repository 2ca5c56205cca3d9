// Stand-in for Minecraft's LevelRenderer; the real class ships with the game.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.LightLayer;

/** Draws the level; here it only tracks which sections were marked for re-meshing. */
public class LevelRenderer {
    private final Set<Long> dirtySections = new HashSet<>();

    /** The separate target item entities draw into under "fabulous" graphics; none here. */
    public com.mojang.blaze3d.pipeline.@org.jspecify.annotations.Nullable RenderTarget getItemEntityTarget() {
        return null;
    }

    /** Packs the sky light (bits 20-23) and block light (bits 4-7) at a position. */
    public static int getLightCoords(BlockAndLightGetter level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        return sky << 20 | block << 4;
    }

    /** Marks a section and its 26 neighbours for re-meshing. */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    dirtySections.add(SectionPos.asLong(sectionX + dx, sectionY + dy, sectionZ + dz));
                }
            }
        }
    }
}
