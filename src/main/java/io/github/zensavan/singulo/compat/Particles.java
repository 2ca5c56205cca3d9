/*
 * Builds dust particle options from either an RGB float vector or a packed color int.
 */
package io.github.zensavan.singulo.compat;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.ARGB;

import org.joml.Vector3fc;

public final class Particles {
    private Particles() {
    }

    public static DustParticleOptions dust(Vector3fc color, float scale) {
        // Alpha is fixed at fully opaque; the vector's x, y and z become red, green and blue.
        return new DustParticleOptions(ARGB.colorFromFloat(1.0F, color.x(), color.y(), color.z()), scale);
    }

    public static DustParticleOptions dust(int color, float scale) {
        return new DustParticleOptions(color, scale);
    }
}
