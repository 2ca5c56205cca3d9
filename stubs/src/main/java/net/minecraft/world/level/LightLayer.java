// Stand-in for Minecraft's LightLayer; the real enum ships with the game.
package net.minecraft.world.level;

/** Sky light or block light. */
public enum LightLayer {
    SKY,
    BLOCK
}
