// Stand-in for Minecraft's GraphicsPreset; the real enum ships with the game.
package net.minecraft.client;

/** The graphics quality chosen in the options. */
public enum GraphicsPreset {
    FAST, FANCY, FABULOUS
}
