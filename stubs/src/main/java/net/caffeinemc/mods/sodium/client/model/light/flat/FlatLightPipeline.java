// Stand-in for Sodium's FlatLightPipeline; the real class ships with Sodium.
package net.caffeinemc.mods.sodium.client.model.light.flat;

import net.caffeinemc.mods.sodium.client.model.light.LightPipeline;
import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;
import net.caffeinemc.mods.sodium.client.model.light.data.QuadLightData;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Gives every corner the light of the block the face looks into. */
public class FlatLightPipeline implements LightPipeline {
    private final LightDataAccess lightCache;

    public FlatLightPipeline(LightDataAccess lightCache) {
        this.lightCache = lightCache;
    }

    @Override
    public void calculate(ModelQuadView quad, BlockPos pos, QuadLightData out, Direction cullFace, Direction lightFace,
            boolean shade, boolean flatBrightness) {
        int word = lightCache.get(pos.getX() + lightFace.getStepX(), pos.getY() + lightFace.getStepY(),
                pos.getZ() + lightFace.getStepZ());
        int packed = (word & 0xF) << 4 | (word >>> 4 & 0xF) << 20;
        for (int i = 0; i < 4; i++) {
            out.lm[i] = packed;
            // Brightness is always 1 here, ignoring shade; Sodium fills it from the level's
            // directional shade for the face.
            out.br[i] = 1.0F;
        }
    }
}
