package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.block.MixedPanelSlab;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;
import net.neoforged.neoforge.registries.DeferredBlock;

import org.jspecify.annotations.Nullable;

/** Panel models whose faces react to a partly covering neighbour: where an occluding slab or
 *  stair covers only some quarters of a face, the quarters left uncovered are drawn with a join
 *  texture of the panel's material instead of the plain face. */
final class PanelJoinModel extends DelegateBlockStateModel {
    /** One layer of surface: its texture family, its own shape, and whether it covers whole
     *  faces (the panel block or a double slab) or only the quarters of its shape. */
    private record Layer(String texture, BlockState shape, boolean full) {
        /**
         * A full layer claims all four quarters (0xf); a partial one claims only the quarters its
         * shape reaches on this face.
         */
        int own(final Direction face) {
            return this.full ? 0xf : GlassJoinModel.quarters(this.shape, face, true);
        }

        /** @return this layer's quarters left uncovered by a partly covering neighbour, else -1 */
        int clipped(final BlockState neighbour, final Direction face) {
            // Example: own quarters 0b0011 and a neighbour covering 0b0110 leave 0b0001. A result
            // of 0 means every quarter of this layer is covered, while -1 means the layer is
            // unaffected.
            final int touching = coverage(neighbour, face);
            if (touching == 0 || touching == 0xf) {
                return -1; // no cover, or the whole face covered
            }
            final int bits = this.own(face);
            if ((bits & touching) == 0) {
                return -1; // the cover does not overlap this layer
            }
            return bits & ~touching;
        }
    }

    /** The face quarters a neighbour covers: only occluding slabs and stairs count. */
    static int coverage(final BlockState neighbour, final Direction face) {
        final net.minecraft.world.level.block.Block block = neighbour.getBlock();
        // Non-occluding blocks and every other block shape count as no cover, so they never bring
        // in join tiles.
        if (!neighbour.canOcclude()
            || !(block instanceof net.minecraft.world.level.block.SlabBlock || block instanceof net.minecraft.world.level.block.StairBlock)) {
            return 0;
        }
        return GlassJoinModel.quarters(neighbour, face, false);
    }

    private final Layer first;
    private final @Nullable Layer second; // a mixed double slab has two materials

    private PanelJoinModel(final BlockStateModel model, final Layer first, final @Nullable Layer second) {
        super(model);
        this.first = first;
        this.second = second;
    }

    /**
     * Wraps every state of each panel and of its "_stairs" and "_slab" variants where those are
     * registered. Only the panel block itself and double slabs are full layers. computeIfPresent
     * leaves states without a baked model alone.
     */
    static void wrap(final ModelEvent.ModifyBakingResult event) {
        for (final net.minecraft.world.level.block.Block material : new net.minecraft.world.level.block.Block[]{
            SinguloBlocks.WHITE_PANEL.get(),
            SinguloBlocks.BLACK_REINFORCED_PANEL.get(),
            SinguloBlocks.COLLAPSAR_REINFORCED_PANEL.get(),
        }) {
            final String panel = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(material).getPath();
            final java.util.List<net.minecraft.world.level.block.Block> family = new java.util.ArrayList<>(java.util.List.of(material));
            for (final String suffix : new String[]{"_stairs", "_slab"}) {
                final DeferredBlock<?> variant = SinguloBlocks.VARIANTS.get(panel + suffix);
                if (variant != null) {
                    family.add(variant.get());
                }
            }
            for (final net.minecraft.world.level.block.Block block : family) {
                for (final BlockState state : block.getStateDefinition().getPossibleStates()) {
                    final boolean full = block == material || state.hasProperty(net.minecraft.world.level.block.SlabBlock.TYPE)
                        && state.getValue(net.minecraft.world.level.block.SlabBlock.TYPE) == net.minecraft.world.level.block.state.properties.SlabType.DOUBLE;
                    event.getBakingResult().blockStateModels().computeIfPresent(state,
                        (shape, model) -> new PanelJoinModel(model, new Layer(panel, state, full), null));
                }
            }
        }
        // Mixed slabs get one layer per half, each with its own material.
        for (final BlockState state : SinguloBlocks.MIXED_PANEL_SLAB.get().getStateDefinition().getPossibleStates()) {
            // A mixed slab with the same material in both halves keeps its plain model.
            if (state.getValue(MixedPanelSlab.LOWER) == state.getValue(MixedPanelSlab.UPPER)) {
                continue; // same material in both halves: left as is
            }
            final BlockState lowerShape = MixedPanelSlab.half(state, false);
            final BlockState upperShape = MixedPanelSlab.half(state, true);
            final Layer lower = new Layer(state.getValue(MixedPanelSlab.LOWER).base, lowerShape, false);
            final Layer upper = new Layer(state.getValue(MixedPanelSlab.UPPER).base, upperShape, false);
            event.getBakingResult().blockStateModels().computeIfPresent(state,
                (shape, model) -> new PanelJoinModel(model, lower, upper));
        }
    }

    /** @return per side 1 + lower quarters + (upper quarters << 4), 0 for untouched sides,
     *  or null when no side is partly covered */
    private int[] geometry(final BlockAndTintGetter level, final BlockPos pos) {
        // Stays null for the common case of no partly covered side, so nothing is allocated.
        int[] bits = null;
        for (final Direction face : Direction.values()) {
            final BlockState neighbour = level.getBlockState(pos.relative(face));
            final int down = this.first.clipped(neighbour, face);
            final int up = this.second == null ? -1 : this.second.clipped(neighbour, face);
            if (down < 0 && up < 0) {
                continue;
            }
            if (bits == null) {
                bits = new int[6];
            }
            // When only one layer is clipped, the other layer keeps all its own quarters. The
            // face's original quads are replaced wholesale, so that layer must be redrawn as join
            // tiles too.
            final int lower = down >= 0 ? down : this.first.own(face);
            final int upper = up >= 0 ? up : this.second == null ? 0 : this.second.own(face);
            // Example: lower 0b0011 and upper 0b1100 give 1 + 3 + 192 = 196. The +1 keeps a side
            // whose quarters are all covered (0) apart from an untouched side.
            bits[face.ordinal()] = 1 + lower + (upper << 4); // 0 keeps "unmarked"
        }
        return bits;
    }

    @Override
    public void collectParts(final BlockAndTintGetter level, final BlockPos pos, final BlockState state, final RandomSource random, final List<BlockStateModelPart> parts) {
        final int[] geometry = this.geometry(level, pos);
        if (geometry == null) {
            super.collectParts(level, pos, state, random, parts);
            return;
        }
        // Parts are gathered into a separate list so their quads can be merged and replaced face
        // by face.
        final List<BlockStateModelPart> original = new ArrayList<>();
        super.collectParts(level, pos, state, random, original);
        if (original.isEmpty()) {
            return;
        }
        // All original parts are folded into one wrapper. Ambient occlusion, particle and flags
        // come from the first part only.
        parts.add(mapPart(original.getFirst(), face -> {
            final List<BakedQuad> raw = original.stream().flatMap(part -> part.getQuads(face).stream()).toList();
            if (face == null || geometry[face.ordinal()] == 0 || raw.isEmpty()) {
                return raw; // untouched or general faces keep their own quads
            }
            final int bits = geometry[face.ordinal()] - 1;
            if (bits == 0) {
                return List.of(); // fully covered; nothing to draw
            }
            // Tiles are cached per face, quarter bits and the first raw quad's material. The map
            // is concurrent so simultaneous calls can share it.
            return this.quads.computeIfAbsent(new Key(face, bits, raw.getFirst().materialInfo()),
                key -> {
                    final List<BakedQuad> mask = new ArrayList<>(4);
                    if ((bits & 0xf) != 0) { // the first layer (the whole shape on a single panel)
                        bake(face, bits & 0xf, this.first.texture(), key.material(), mask);
                    }
                    if (this.second != null && bits >>> 4 != 0) { // the upper half
                        bake(face, bits >>> 4, this.second.texture(), key.material(), mask);
                    }
                    // Stored as an immutable list, because the same cached list is handed out on
                    // every call.
                    return List.copyOf(mask);
                });
        }));
    }

    /** Wraps a part, taking its per-face quads from the given function. */
    static BlockStateModelPart mapPart(final BlockStateModelPart original, final java.util.function.Function<Direction, List<BakedQuad>> map) {
        return new BlockStateModelPart() {
            @Override
            public List<BakedQuad> getQuads(final @Nullable Direction direction) {
                return map.apply(direction);
            }

            @Override
            public boolean useAmbientOcclusion() {
                return original.useAmbientOcclusion();
            }

            @Override
            public net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial() {
                return original.particleMaterial();
            }

            @Override
            public int materialFlags() {
                return original.materialFlags();
            }
        };
    }

    /** Baked tiles, keyed by face, quarter bits and material. */
    private record Key(Direction face, int bits, BakedQuad.MaterialInfo material) {
    }

    private final Map<Key, List<BakedQuad>> quads = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Returns every vector and material as given, so baked tiles share nothing through interning.
     */
    private static final net.minecraft.client.resources.model.ModelBaker.Interner INTERNER =
        new net.minecraft.client.resources.model.ModelBaker.Interner() {
            @Override
            public org.joml.Vector3fc vector(final org.joml.Vector3fc vector) {
                return vector;
            }

            @Override
            public BakedQuad.MaterialInfo materialInfo(final BakedQuad.MaterialInfo materialInfo) {
                return materialInfo;
            }
        };

    /**
     * Bakes one 8x8 quad per set quarter, using the sprite "block/<texture>_join_<bits>". For
     * example, texture "foo" with bits 5 loads "block/foo_join_5". Every material field except the
     * sprite is copied from the original quad.
     */
    static void bake(final Direction face, final int bits, final String texture, final BakedQuad.MaterialInfo material, final List<BakedQuad> out) {
        final TextureAtlasSprite sprite = GlassModelBase.sprite(Singulo.id("block/" + texture + "_join_" + bits));
        final BakedQuad.MaterialInfo drawn = new BakedQuad.MaterialInfo(sprite, material.layer(),
            material.itemRenderType(), material.tintIndex(), material.shade(),
            material.lightEmission(), material.ambientOcclusion());
        for (final int[] cell : GlassJoinModel.cells(face)) {
            if ((bits & GlassJoinModel.quarter(face, cell)) == 0) {
                continue;
            }
            final float[] uv = GlassJoinModel.uv(face, cell);
            // The quad spans an 8-unit cube from the cell corner, and the face picks which side of
            // it is emitted.
            out.add(FaceBakery.bakeQuad(INTERNER,
                new org.joml.Vector3f(cell[0], cell[1], cell[2]),
                new org.joml.Vector3f(cell[0] + 8, cell[1] + 8, cell[2] + 8),
                new net.minecraft.client.resources.model.cuboid.CuboidFace.UVs(uv[0], uv[1], uv[2], uv[3]),
                com.mojang.math.Quadrant.R0, drawn, face, new ModelState() {
                    // identity rotation: the face stays where it is
                }, null));
        }
    }
}
