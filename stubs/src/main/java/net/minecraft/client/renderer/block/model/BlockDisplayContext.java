// Stand-in for Minecraft's BlockDisplayContext; the real class ships with the game.
package net.minecraft.client.renderer.block.model;

/** The context a block model is resolved in (for drawing outside the world). */
public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
