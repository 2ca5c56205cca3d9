// Stand-in for Minecraft's StructurePlacement; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.placement;

/** Where in the world the structures of a set may start. */
public abstract class StructurePlacement {
    /** Further filters (such as exclusion zones) on a candidate chunk; none here. */
    public boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long seed) {
        return true;
    }
}
