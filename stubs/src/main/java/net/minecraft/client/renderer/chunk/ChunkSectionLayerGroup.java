// Stand-in for Minecraft's ChunkSectionLayerGroup; the real enum ships with the game.
package net.minecraft.client.renderer.chunk;

/** Groups of terrain layers drawn together, each into its target. */
public enum ChunkSectionLayerGroup {
    OPAQUE, TRANSLUCENT, TRIPWIRE;
}
