// Stand-in for Minecraft's StructureManager; the real class ships with the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Finds the structure starts recorded in a level's chunks. */
public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    /**
     * The start of the structure whose pieces cover {@code pos}, looked up through the chunk's
     * references; {@link StructureStart#INVALID_START} if none does.
     */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        LevelChunk chunk = level.getChunk(pos);
        for (long startChunk : chunk.getReferencesForStructure(structure)) {
            ChunkPos at = ChunkPos.unpack(startChunk);
            StructureStart start = level.getChunk(at.x(), at.z()).getStartForStructure(structure);
            if (start != null && start.isValid() && start.getBoundingBox().isInside(pos)) {
                for (StructurePiece piece : start.getPieces()) {
                    if (piece.getBoundingBox().isInside(pos)) {
                        return start;
                    }
                }
            }
        }
        return StructureStart.INVALID_START;
    }

    /** Whether the chunk holds a start of the structure (chunks here are always loaded). */
    public StructureCheckResult checkStructurePresence(ChunkPos chunk, Structure structure,
            StructurePlacement placement, boolean skipKnownStructures) {
        StructureStart start = level.getChunk(chunk.x(), chunk.z()).getStartForStructure(structure);
        return start != null && start.isValid() ? StructureCheckResult.START_PRESENT
                : StructureCheckResult.START_NOT_PRESENT;
    }
}
