// Stand-in for Minecraft's RandomState; the real class ships with the game.
package net.minecraft.world.level.levelgen;

/** The seeded noise state of world generation; no noise runs here. */
public class RandomState {
}
