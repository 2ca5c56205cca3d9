package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.ruin.lab.RayleighSky;

import net.caffeinemc.mods.sodium.client.model.light.LightMode;
import net.caffeinemc.mods.sodium.client.model.light.LightPipeline;
import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;
import net.caffeinemc.mods.sodium.client.model.light.data.QuadLightData;
import net.caffeinemc.mods.sodium.client.model.light.flat.FlatLightPipeline;
import net.caffeinemc.mods.sodium.client.model.light.smooth.SmoothLightPipeline;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Per-quad light pipeline for Sodium terrain. Runs the regular pipeline, then, for non-emissive
 * blocks near the current {@link RayleighSky} sunlight snapshot, recomputes the corner sky light
 * from that snapshot and stores it in the top byte of each corner's light value.
 */
public final class SodiumRayleighPipeline implements LightPipeline {

    private final LightDataAccess source;
    private final LightMode mode;
    private final LightPipeline natural;
    /**
     * Scratch output reused for every quad. Only its lm values are read.
     */
    private final QuadLightData noon = new QuadLightData();
    private LightPipeline artificial;
    /**
     * The cached pipeline captures the snapshot from the call that built it. An epoch change must
     * drop it, or stale sunlight would be used.
     */
    private long epoch = Long.MIN_VALUE;

    public SodiumRayleighPipeline(LightDataAccess source, LightMode mode, LightPipeline natural) {
        this.source = source;
        this.mode = mode;
        this.natural = natural;
    }

    @Override
    public void calculate(ModelQuadView quad, BlockPos pos, QuadLightData out,
                          Direction cullFace, Direction face, boolean shade, boolean flatBrightness) {
        // Regular lighting first; the snapshot light is added on top of it.
        natural.calculate(quad, pos, out, cullFace, face, shade, flatBrightness);

        // Levels without the snapshot view keep only the regular light.
        if (!(source.getLevel() instanceof SodiumRayleighView view)) {
            return;
        }
        RayleighSky.LightSnapshot sky = view.singulo$sunlight();
        long epoch = view.singulo$lightEpoch();
        if (this.epoch != epoch) {
            artificial = null;
            this.epoch = epoch;
        }
        // Outside the snapshot's range, the regular result is left unchanged.
        if (sky == null || !sky.near(pos)) {
            return;
        }
        int state = source.get(pos);
        if (LightDataAccess.unpackEM(state)) {
            return; // emissive blocks keep their regular light
        }

        if (artificial == null) {
            // Same light data, with sky light taken from the snapshot and the emissive flag cleared.
            LightDataAccess hybrid = new LightDataAccess() {
                { level = SodiumRayleighPipeline.this.source.getLevel(); }

                @Override
                public int get(int x, int y, int z) {
                    int raw = SodiumRayleighPipeline.this.source.get(x, y, z);
                    // Corners where unpackFO holds with luminance 0 get no sky light. All others
                    // take the snapshot value at that position.
                    int corner = unpackFO(raw) && unpackLU(raw) == 0 ? 0 : sky.light(x, y, z);
                    // Clears the 0xF0 bits that packSL fills, and the emissive flag, before
                    // writing the snapshot light.
                    return raw & ~(0xF0 | packEM(true)) | packSL(corner);
                }
            };
            // Matches the smooth or flat mode of the regular pipeline, so corners interpolate the
            // same way.
            artificial = this.mode == LightMode.SMOOTH
                    ? new SmoothLightPipeline(hybrid)
                    : new FlatLightPipeline(hybrid);
        }
        // Writes into noon so that out keeps the regular result.
        artificial.calculate(quad, pos, noon, cullFace, face, shade, flatBrightness);
        // keep the low three bytes of the regular result, store the snapshot sky light in the top byte
        for (int i = 0; i < 4; i++) {
            // Bits 16–23 of each snapshot corner move to bits 24–31. For example, noon 0x00F00000
            // over out 0x00A000F0 gives 0xF0A000F0.
            out.lm[i] = (out.lm[i] & 0xFFFFFF) | (noon.lm[i] >>> 16 & 0xFF) << 24;
        }
    }
}
