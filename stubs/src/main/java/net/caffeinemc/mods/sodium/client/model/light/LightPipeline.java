// Stand-in for Sodium's LightPipeline; the real interface ships with Sodium.
package net.caffeinemc.mods.sodium.client.model.light;

import net.caffeinemc.mods.sodium.client.model.light.data.QuadLightData;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Computes the light of a quad's corners into {@code out}. */
public interface LightPipeline {
    void calculate(ModelQuadView quad, BlockPos pos, QuadLightData out, Direction cullFace, Direction lightFace,
            boolean shade, boolean flatBrightness);
}
