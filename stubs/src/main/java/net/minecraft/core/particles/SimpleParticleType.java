// Stand-in for Minecraft's SimpleParticleType (a particle with no settings); the real class ships with the game.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    protected SimpleParticleType(String name, boolean overrideLimiter) {
        super(name, overrideLimiter);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
