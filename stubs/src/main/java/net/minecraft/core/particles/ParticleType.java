// Stand-in for Minecraft's ParticleType (a kind of particle); the real class ships with the game.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final String name;
    private final boolean overrideLimiter;

    protected ParticleType(String name, boolean overrideLimiter) {
        this.name = name;
        this.overrideLimiter = overrideLimiter;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
