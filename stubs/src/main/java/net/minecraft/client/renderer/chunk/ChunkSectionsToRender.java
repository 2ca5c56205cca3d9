// Stand-in for Minecraft's ChunkSectionsToRender; the real class ships with the game.
package net.minecraft.client.renderer.chunk;

/** The compiled terrain sections of a frame, drawn one layer group at a time; drawing is a no-op here. */
public class ChunkSectionsToRender {
    /** Draws the sections' layers of one group into the group's output target. */
    public void renderGroup(ChunkSectionLayerGroup group) {
    }
}
