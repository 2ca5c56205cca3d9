// Stand-in for Minecraft's ItemInHandRenderer; the real class ships with the game.
package net.minecraft.client.renderer;

/** Draws the items held in first person; nothing is drawn here. */
public class ItemInHandRenderer {
}
