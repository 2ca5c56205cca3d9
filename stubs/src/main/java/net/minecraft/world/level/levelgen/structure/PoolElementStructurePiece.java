// Stand-in for Minecraft's PoolElementStructurePiece; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A jigsaw piece: one pool element placed at a position with a rotation. */
public class PoolElementStructurePiece extends StructurePiece {
    private final StructureTemplateManager templates;
    private final StructurePoolElement element;
    private final BlockPos position;
    private final int groundLevelDelta;
    private final Rotation rotation;
    private final LiquidSettings liquidSettings;

    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element,
            BlockPos position, int groundLevelDelta, Rotation rotation, BoundingBox box,
            LiquidSettings liquidSettings) {
        // Reloading a saved piece always throws here, whereas Minecraft rebuilds pool pieces from
        // their saved tag.
        super((context, tag) -> {
            throw new IllegalStateException("Pool pieces are not reloaded here");
        }, 0, box);
        this.templates = templates;
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
        this.liquidSettings = liquidSettings;
    }

    public BlockPos getPosition() {
        return position;
    }

    @Override
    public Rotation getRotation() {
        return rotation;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("PosX", position.getX());
        tag.putInt("PosY", position.getY());
        tag.putInt("PosZ", position.getZ());
        tag.putInt("ground_level_delta", groundLevelDelta);
        tag.putString("rotation", rotation.name());
    }

    /** Places the element's template (for single elements) at the piece's position. */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // Only single elements are placed here, and chunkBox and liquidSettings are ignored;
        // Minecraft passes both to any element's own place method.
        if (element instanceof SinglePoolElement single) {
            templates.get(single.getTemplateLocation()).ifPresent(template -> template.placeInWorld(level, position,
                    pivot, new StructurePlaceSettings().setRotation(rotation), random, Block.UPDATE_CLIENTS));
        }
    }
}
