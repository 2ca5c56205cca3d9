/*
 * Decodes a template id and an optional sink, then places that template as one rigidly projected,
 * randomly rotated piece anchored at the chunk's minimum corner. The footprint is first measured
 * at y 0 only to find where its corners fall. The lowest world-surface height over those corners,
 * less the sink, becomes the piece's y. The bounding box is then rebuilt at that final position.
 */
package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.zensavan.singulo.registry.SinguloWorldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

/**
 * One rigid template set on graded ground: the footprint's four corners are sampled and the
 * template sits at the lowest of them (less {@code sink}), so it never hangs over a slope. The
 * start is a single pool-element piece, the form facility reconstruction reads back.
 */
public class GradedStructure extends Structure {
    /**
     * Missing "sink" decodes as 0, and a value outside 0 to 64 fails to decode instead of being
     * clamped.
     */
    public static final MapCodec<GradedStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Identifier.CODEC.fieldOf("template").forGetter(GradedStructure::template),
            Codec.intRange(0, 64).optionalFieldOf("sink", 0).forGetter(GradedStructure::sink)
    ).apply(i, GradedStructure::new));

    private final Identifier template;
    private final int sink;

    public GradedStructure(StructureSettings settings, Identifier template, int sink) {
        super(settings);
        this.template = template;
        this.sink = sink;
    }

    /** The structure template placed. */
    public Identifier template() {
        return template;
    }

    /** Blocks the template is set below the graded ground. */
    public int sink() {
        return sink;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        Rotation rotation = Rotation.getRandom(context.random());
        StructurePoolElement element = StructurePoolElement.single(template.toString())
                .apply(StructureTemplatePool.Projection.RIGID);
        // The y of 0 is only a placeholder for measuring the box; the heightmap samples below use
        // just its x and z, which depend on the chunk corner and the rotation.
        BlockPos corner = new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ());
        var box = element.getBoundingBox(context.structureTemplateManager(), corner, rotation);
        // Starting at Integer.MAX_VALUE lets the first sample always win. Example: corner heights
        // 70, 68, 72 and 69 give 68, and a sink of 2 then puts the template at y 66.
        int ground = Integer.MAX_VALUE;
        for (int x : new int[] {box.minX(), box.maxX()}) {
            for (int z : new int[] {box.minZ(), box.maxZ()}) {
                ground = Math.min(ground, context.chunkGenerator().getFirstOccupiedHeight(x, z,
                        Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState()));
            }
        }
        // Only y changes, so the piece keeps the same x and z as the measured footprint.
        BlockPos at = corner.atY(ground - sink);
        // The box is computed again at the final position because the first one was measured at y
        // 0; the piece starts at depth 0.
        return Optional.of(new GenerationStub(at, builder -> builder.addPiece(new PoolElementStructurePiece(
                context.structureTemplateManager(), element, at, 0, rotation,
                element.getBoundingBox(context.structureTemplateManager(), at, rotation),
                LiquidSettings.APPLY_WATERLOGGING))));
    }

    @Override
    public StructureType<?> type() {
        return SinguloWorldgen.GRADED.get();
    }
}
