// Stand-in for Minecraft's ColorParticleOption (a particle tinted with an ARGB colour); the real class ships with the game.
package net.minecraft.core.particles;

public record ColorParticleOption(ParticleType<ColorParticleOption> type, int color) implements ParticleOptions {
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) {
        return new ColorParticleOption(type, color);
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float red, float green, float blue) {
        return create(type, net.minecraft.util.ARGB.colorFromFloat(1.0F, red, green, blue));
    }

    @Override
    public ParticleType<ColorParticleOption> getType() {
        return type;
    }
}
