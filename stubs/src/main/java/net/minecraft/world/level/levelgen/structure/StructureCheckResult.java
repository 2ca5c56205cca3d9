// Stand-in for Minecraft's StructureCheckResult; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure;

/** What a cheap presence check knows about a structure start in a chunk. */
public enum StructureCheckResult {
    START_PRESENT,
    START_NOT_PRESENT,
    CHUNK_LOAD_NEEDED
}
