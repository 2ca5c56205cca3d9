// Stand-in for Minecraft's DustParticleOptions (coloured dust of a size); the real class ships with the game.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
