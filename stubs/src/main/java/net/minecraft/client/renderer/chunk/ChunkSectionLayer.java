// Stand-in for Minecraft's ChunkSectionLayer; the real enum ships with the game.
package net.minecraft.client.renderer.chunk;

/** The terrain layers a section's geometry is sorted into. */
public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT;

    public boolean translucent() {
        return this == TRANSLUCENT;
    }
}
