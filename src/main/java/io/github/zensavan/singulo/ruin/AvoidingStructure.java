package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.zensavan.singulo.registry.SinguloWorldgen;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * A wrapping structure that declines to generate within a given number of
 * chunks of any place where one of the listed structure sets could generate;
 * otherwise it defers to the inner structure.
 *
 * <p>Checks reason over placement geometry: a neighbouring grid cell counts
 * only when its potential chunk lies inside the distance, passes the
 * placement's additional chunk restrictions, and one of the set's structures
 * finds a valid generation point there.</p>
 */
public class AvoidingStructure extends Structure {

    /**
     * chunk_count is limited to 1 to 32 by the codec.
     */
    public record Avoid(Holder<StructureSet> set, int chunks) {
        public static final Codec<Avoid> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryFileCodec.create(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC, false)
                        .fieldOf("set").forGetter(Avoid::set),
                Codec.intRange(1, 32).fieldOf("chunk_count").forGetter(Avoid::chunks)
        ).apply(i, Avoid::new));
    }

    /**
     * Without an "avoid" list, the structure always defers to the inner one.
     */
    public static final MapCodec<AvoidingStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Structure.DIRECT_CODEC.fieldOf("structure").forGetter(AvoidingStructure::inner),
            Avoid.CODEC.listOf().optionalFieldOf("avoid", List.of()).forGetter(AvoidingStructure::avoid)
    ).apply(i, AvoidingStructure::new));

    private final Structure inner;
    private final List<Avoid> avoid;

    public AvoidingStructure(StructureSettings settings, Structure inner, List<Avoid> avoid) {
        super(settings);
        this.inner = inner;
        this.avoid = List.copyOf(avoid);
    }

    public Structure inner() {
        return inner;
    }

    public List<Avoid> avoid() {
        return avoid;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        for (Avoid rule : avoid) {
            // An unbound holder has no placement to consult; skip it.
            if (rule.set().isBound() && generatesNear(rule.set().value(), context, rule.chunks())) {
                return Optional.empty();
            }
        }
        // This also applies the inner structure's own biome check at this chunk.
        return inner.findValidGenerationPoint(context);
    }

    /**
     * Whether any structure of this set could start within {@code chunks}
     * chunks of {@code ctx.chunkPos()}. Only random spread placements are
     * checked; any other placement never counts as near.
     */
    static boolean generatesNear(StructureSet set, GenerationContext ctx, int chunks) {
        // Only RandomSpreadStructurePlacement can be checked cell by cell here.
        if (!(set.placement() instanceof RandomSpreadStructurePlacement placement)) {
            return false;
        }
        int cx = ctx.chunkPos().x();
        int cz = ctx.chunkPos().z();
        int spacing = placement.spacing();
        // floorDiv keeps negative chunks in the right cell. Example: spacing 32, chunks 8, cx -5
        // covers cells -1 and 0.
        for (int gx = Math.floorDiv(cx - chunks, spacing); gx <= Math.floorDiv(cx + chunks, spacing); gx++) {
            for (int gz = Math.floorDiv(cz - chunks, spacing); gz <= Math.floorDiv(cz + chunks, spacing); gz++) {
                // The cell's origin chunk is passed; the placement picks that cell's one candidate
                // chunk from the seed.
                ChunkPos potential = placement.getPotentialStructureChunk(ctx.seed(), gx * spacing, gz * spacing);
                // The distance is a square (Chebyshev), not a circle.
                if (Math.abs(potential.x() - cx) > chunks || Math.abs(potential.z() - cz) > chunks) {
                    continue;
                }
                // Filters such as exclusion zones can veto the candidate chunk.
                if (!placement.applyAdditionalChunkRestrictions(potential.x(), potential.z(), ctx.seed())) {
                    continue;
                }
                for (StructureSet.StructureSelectionEntry entry : set.structures()) {
                    Structure candidate = entry.structure().value();
                    // A nested AvoidingStructure is tested via its inner structure, so its own
                    // rules are not followed recursively.
                    Structure base = candidate instanceof AvoidingStructure nested ? nested.inner() : candidate;
                    // The biome filter comes from the listed candidate's settings, checked at the
                    // potential chunk.
                    if (base.findValidGenerationPoint(new GenerationContext(
                            ctx.registryAccess(), ctx.chunkGenerator(), ctx.biomeSource(),
                            ctx.randomState(), ctx.structureTemplateManager(), ctx.seed(),
                            potential, ctx.heightAccessor(), candidate.biomes()::contains)).isPresent()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public StructureType<?> type() {
        return SinguloWorldgen.AVOIDING.get();
    }
}
