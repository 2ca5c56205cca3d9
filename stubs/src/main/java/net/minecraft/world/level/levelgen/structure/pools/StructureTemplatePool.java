// Stand-in for Minecraft's StructureTemplatePool; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.pools;

/** A pool of jigsaw elements. */
public final class StructureTemplatePool {
    private StructureTemplatePool() {
    }

    /** How an element meets the terrain: kept as built, or following the ground. */
    public enum Projection {
        TERRAIN_MATCHING,
        RIGID
    }
}
