// Stand-in for Minecraft's ServerTickRateManager; the real class ships with the game.
package net.minecraft.server;

/**
 * The server's tick rate. The stand-in only records it: its server ticks as fast as it is driven,
 * with no wall clock, so a higher rate changes nothing.
 */
public class ServerTickRateManager {
    private float tickRate = 20.0F;

    public void setTickRate(float tickRate) {
        this.tickRate = Math.max(tickRate, 1.0F);
    }
}
