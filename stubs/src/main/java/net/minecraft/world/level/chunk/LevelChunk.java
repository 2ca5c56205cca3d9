// Stand-in for Minecraft's LevelChunk; the real class ships with the game.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/**
 * A 16-block column of a level. Blocks and block entities live in the level; the chunk holds
 * the structure starts and references recorded for it.
 */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private final Map<Structure, LongSet> references = new HashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    /** The block entities inside this column, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // Builds a fresh map from the level's block entities on every call, so changes to it are
        // not kept, unlike Minecraft, whose chunk returns its own live map.
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.getAllBlockEntities()) {
            BlockPos at = be.getBlockPos();
            if (at.getX() >> 4 == pos.x() && at.getZ() >> 4 == pos.z()) {
                out.put(at, be);
            }
        }
        return out;
    }

    public @Nullable StructureStart getStartForStructure(Structure structure) {
        return starts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
        unsaved = true;
    }

    public LongSet getReferencesForStructure(Structure structure) {
        return references.getOrDefault(structure, new LongOpenHashSet());
    }

    public void addReferenceForStructure(Structure structure, long startChunk) {
        references.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunk);
        unsaved = true;
    }

    public void markUnsaved() {
        unsaved = true;
    }
}
