// Stand-in for Minecraft's ParticleOptions (a particle kind with its settings); the real class ships with the game.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
