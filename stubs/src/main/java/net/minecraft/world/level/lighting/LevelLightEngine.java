// Stand-in for Minecraft's LevelLightEngine; the real class ships with the game.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/**
 * A level's light, computed on demand without propagation: sky light is 15 where the sky is
 * open above (in dimensions with sky light), block light is the emission of the block itself.
 */
public class LevelLightEngine {
    protected final LevelHeightAccessor levelHeightAccessor;
    private final LayerLightEventListener sky;
    private final LayerLightEventListener block;

    public LevelLightEngine(Level level) {
        this.levelHeightAccessor = level;
        this.sky = new Layer(pos -> level.dimensionType().hasSkyLight() && openAbove(level, pos) ? 15 : 0);
        this.block = new Layer(pos -> level.getBlockState(pos).getLightEmission(level, pos));
    }

    /** Whether nothing that blocks light lies straight above. */
    private static boolean openAbove(Level level, BlockPos pos) {
        for (int y = pos.getY() + 1; y <= level.getMaxY(); y++) {
            if (level.getBlockState(pos.atY(y)).getLightDampening() > 0) {
                return false;
            }
        }
        return true;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? sky : block;
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        int skyLight = getLayerListener(LightLayer.SKY).getLightValue(pos) - skyDarken;
        return Math.max(skyLight, getLayerListener(LightLayer.BLOCK).getLightValue(pos));
    }

    /** A block changed; light here is computed on demand, so nothing is queued. */
    public void checkBlock(BlockPos pos) {
        sky.checkBlock(pos);
        block.checkBlock(pos);
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
        sky.setLightEnabled(pos, enabled);
        block.setLightEnabled(pos, enabled);
    }

    public boolean hasLightWork() {
        return false;
    }

    public int runLightUpdates() {
        return 0;
    }

    private record Layer(java.util.function.ToIntFunction<BlockPos> value) implements LayerLightEventListener {
        @Override
        public int getLightValue(BlockPos pos) {
            return value.applyAsInt(pos);
        }

        @Override
        public @Nullable DataLayer getDataLayerData(SectionPos pos) {
            return null;
        }

        @Override
        public void checkBlock(BlockPos pos) {
        }

        @Override
        public boolean hasLightWork() {
            return false;
        }

        @Override
        public int runLightUpdates() {
            return 0;
        }

        @Override
        public void updateSectionStatus(SectionPos pos, boolean sectionIsEmpty) {
        }

        @Override
        public void setLightEnabled(ChunkPos pos, boolean lightEnabled) {
        }

        @Override
        public void propagateLightSources(ChunkPos pos) {
        }
    }
}
