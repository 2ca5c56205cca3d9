// Stand-in for Minecraft's ParticleEngine; the real class ships with the game.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

/** Holds the live particles; they are kept in a list and never drawn. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }
}
