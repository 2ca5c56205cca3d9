// Stand-in for Minecraft's RenderShape; the real enum ships with the game.
package net.minecraft.world.level.block;

/** How a block is drawn. */
public enum RenderShape {
    INVISIBLE,
    MODEL
}
