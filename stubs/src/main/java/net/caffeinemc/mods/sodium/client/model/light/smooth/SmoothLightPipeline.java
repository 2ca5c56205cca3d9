// Stand-in for Sodium's SmoothLightPipeline; the real class ships with Sodium.
package net.caffeinemc.mods.sodium.client.model.light.smooth;

import net.caffeinemc.mods.sodium.client.model.light.LightPipeline;
import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;
import net.caffeinemc.mods.sodium.client.model.light.data.QuadLightData;
import net.caffeinemc.mods.sodium.client.model.light.flat.FlatLightPipeline;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Smooth lighting; here the corners are not interpolated, so it lights like the flat pipeline. */
public class SmoothLightPipeline implements LightPipeline {
    private final FlatLightPipeline flat;

    public SmoothLightPipeline(LightDataAccess lightCache) {
        this.flat = new FlatLightPipeline(lightCache);
    }

    @Override
    public void calculate(ModelQuadView quad, BlockPos pos, QuadLightData out, Direction cullFace, Direction lightFace,
            boolean shade, boolean flatBrightness) {
        flat.calculate(quad, pos, out, cullFace, lightFace, shade, flatBrightness);
    }
}
