// Stand-in for Minecraft's LayerLightEventListener; the real interface ships with the game.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/** One light layer (sky or block) of a level's light engine. */
public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);

    @Nullable DataLayer getDataLayerData(SectionPos pos);

    void checkBlock(BlockPos pos);

    boolean hasLightWork();

    int runLightUpdates();

    void updateSectionStatus(SectionPos pos, boolean sectionIsEmpty);

    void setLightEnabled(ChunkPos pos, boolean lightEnabled);

    void propagateLightSources(ChunkPos pos);
}
