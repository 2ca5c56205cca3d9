// Stand-in for Minecraft's StructureStart; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

import org.jspecify.annotations.Nullable;

/** A structure started in a chunk, with its pieces. */
public class StructureStart {
    /** The start of nothing: no structure, no pieces. */
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0,
            new PiecesContainer(List.of()));

    private final @Nullable Structure structure;
    private final ChunkPos chunkPos;
    private final PiecesContainer pieceContainer;
    private int references;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references,
            PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }

    public BoundingBox getBoundingBox() {
        return pieceContainer.calculateBoundingBox();
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public @Nullable Structure getStructure() {
        return structure;
    }

    public int getReferences() {
        return references;
    }

    /** Lets every piece that meets {@code box} write its blocks there. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos) {
        if (pieceContainer.isEmpty()) {
            return;
        }
        // The pivot is the first piece's box centre, Y included; the game's class keeps the
        // centre's X and Z but uses that box's minimum Y, and calls the structure's afterPlace
        // once the pieces are placed.
        BlockPos pivot = pieceContainer.pieces().getFirst().getBoundingBox().getCenter();
        for (StructurePiece piece : pieceContainer.pieces()) {
            if (piece.getBoundingBox().intersects(box)) {
                piece.postProcess(level, structureManager, generator, random, box, chunkPos, pivot);
            }
        }
    }
}
