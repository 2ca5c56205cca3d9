// Stand-in for Minecraft's BlockModelRotation; the real enum ships with the game.
package net.minecraft.client.renderer.block.dispatch;

/** The whole-block rotations a model can be baked with. */
public enum BlockModelRotation implements ModelState {
    IDENTITY
}
