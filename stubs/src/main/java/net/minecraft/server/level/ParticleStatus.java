// Stand-in for Minecraft's ParticleStatus; the real enum ships with the game.
package net.minecraft.server.level;

/** How many particles the client option asks for. */
public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
