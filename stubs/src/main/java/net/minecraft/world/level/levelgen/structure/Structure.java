// Stand-in for Minecraft's Structure; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of structure with its settings: finds where it starts in a chunk and lays out its pieces. */
public abstract class Structure {
    /** A structure in full, dispatched on its type's registry name. */
    public static final Codec<Structure> DIRECT_CODEC = BuiltInRegistries.STRUCTURE_TYPE.byNameCodec()
            .dispatch(Structure::type, StructureType::codec);

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** The settings fields for a structure's own codec. */
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(
            RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.settings);
    }

    /** A codec for structures that have nothing but their settings. */
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(settingsCodec(instance)).apply(instance, factory));
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    /** Where the structure would start in the context's chunk, if anywhere. */
    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The start found by {@link #findGenerationPoint}; the stand-in world has no biome checks. */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context);
    }

    public abstract StructureType<?> type();

    /**
     * The structure's start in the context's chunk: its generation point and the pieces it lays
     * out there, or {@link StructureStart#INVALID_START} where it does not start.
     */
    public StructureStart generate(GenerationContext context, int references) {
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        StructureStart start = new StructureStart(this, context.chunkPos(), references, builder.build());
        return start.isValid() ? start : StructureStart.INVALID_START;
    }

    /** Biomes and generation step of a structure. */
    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
        /**
         * Biomes named by a tag ({@code "#minecraft:is_overworld"}). The stand-in has no biomes, so the
         * tag is kept by name and never filled.
         */
        private static final Codec<HolderSet<Biome>> BIOMES_CODEC = Codec.STRING.flatXmap(name -> {
            Identifier tag = name.startsWith("#") ? Identifier.tryParse(name.substring(1)) : null;
            return tag == null ? DataResult.error(() -> "Biomes are named by a tag here: " + name)
                    : DataResult.success(new HolderSet.Named<>(TagKey.create(Registries.BIOME, tag)));
        }, biomes -> biomes.unwrapKey().map(tag -> DataResult.success("#" + tag.location()))
                .orElseGet(() -> DataResult.error(() -> "Only a biome tag can be written here")));
        /** The settings as structure files hold them; spawn overrides and terrain adaptation are not read. */
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                BIOMES_CODEC.fieldOf("biomes").forGetter(StructureSettings::biomes),
                GenerationStep.Decoration.CODEC.fieldOf("step").forGetter(StructureSettings::step))
                .apply(instance, StructureSettings::new));

        public StructureSettings(HolderSet<Biome> biomes) {
            this(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES);
        }
    }

    /** What a structure may consult while it looks for its start. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
            BiomeSource biomeSource, RandomState randomState, StructureTemplateManager structureTemplateManager,
            RandomSource random, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
            Predicate<Holder<Biome>> validBiome) {
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
                BiomeSource biomeSource, RandomState randomState, StructureTemplateManager structureTemplateManager,
                long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeSource, randomState, structureTemplateManager,
                    RandomSource.create(seed ^ chunkPos.pack()), seed, chunkPos, heightAccessor, validBiome);
        }
    }

    /** A found start: its position and how to lay out its pieces. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
