package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.block.GlassJoin;
import io.github.zensavan.singulo.block.MixedGlassSlab;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Wraps the glass block models (and the variants shaped from them, and the mixed glass slabs) so that a face
 * touching a neighbour which only partly covers it is replaced by join quads, one per face quadrant, textured
 * with {@code <glass>_join_<bits>}.
 */
final class GlassJoinModel extends GlassModelBase {
    /** One glass layer: which glass it belongs to, its shape state and its texture basename. */
    private record Layer(Block glass, BlockState shape, String texture) {
        Layer(Block glass, BlockState shape) {
            this(glass, shape, BuiltInRegistries.BLOCK.getKey(glass).getPath());
        }

        /** Quadrants of this layer's own face on {@code side}; all four for the full glass block. */
        int own(Direction side) {
            // A full glass block always fills its whole face. Shaped variants are sampled with
            // whole=true, on this block's own side of the face.
            return shape.is(glass) ? 15 : quarters(shape, side, true);
        }

        /**
         * The quadrants of this layer's face on {@code side} left uncovered by the neighbour in {@code state},
         * or {@code -1} when the neighbour covers none of them, or when a non-matching neighbour covers the
         * face completely or not at all.
         */
        int clipped(BlockState state, Direction side) {
            BlockState part = GlassJoin.matchingPart(state, glass);
            int own = own(side);
            int there;
            if (part != null) {
                // A matching neighbour is sampled with whole=false, on its half nearest this
                // block, because side points from this block towards it.
                there = part.is(glass) ? 15 : quarters(part, side, false);
            } else {
                there = PanelJoinModel.coverage(state, side);
                // A non-matching neighbour that covers nothing or everything leaves the face to
                // the wrapped model.
                if (there == 0 || there == 15) return -1;
            }
            // Gives -1 when none of this face is covered. Otherwise gives the uncovered quadrants,
            // which is 0 when a matching neighbour covers them all.
            return (own & there) == 0 ? -1 : own & ~there;
        }
    }

    /**
     * Twelve masks per shape state, indexed side.ordinal()*2 + (whole ? 1 : 0).
     */
    private static final Map<BlockState, int[]> FACE_MASKS = new ConcurrentHashMap<>();

    /** The layer of a full block, or the lower half of a mixed slab. */
    private final Layer first;
    /** The upper half for a mixed slab; {@code null} for every full block. */
    private final @Nullable Layer second;
    /**
     * Keyed side.ordinal()*256 + key. A key is at most 255, so keys of different sides never
     * collide.
     */
    private final Map<Integer, List<BakedQuad>> quads = new ConcurrentHashMap<>();

    private GlassJoinModel(BlockStateModel original, Layer first, @Nullable Layer second) {
        super(original);
        this.first = first;
        this.second = second;
    }

    /** Wraps every state of every joining glass block and its shaped variants, and every mixed slab state. */
    static void wrap(ModelEvent.ModifyBakingResult event) {
        for (var glass : new Block[]{
                SinguloBlocks.WHITE_GLASS_PANEL.get(), SinguloBlocks.BLACK_REINFORCED_GLASS.get(),
                SinguloBlocks.COLLAPSAR_REINFORCED_GLASS.get(), SinguloBlocks.WHITE_STAR_GLASS_PANEL.get(),
                SinguloBlocks.BLACK_STAR_GLASS.get(), SinguloBlocks.COLLAPSAR_STAR_GLASS.get(),
                SinguloBlocks.ANDROID_GATE_GLASS_PATTERNED.get(),
                SinguloBlocks.ANDROID_BARRIER_GLASS_PATTERNED.get()}) {
            // Variants shaped from this glass join with its layer.
            var members = new ArrayList<Block>();
            members.add(glass);
            for (var deferred : SinguloBlocks.VARIANTS.values()) {
                var variant = deferred.get();
                if (GlassJoin.shapedOf(variant.defaultBlockState(), glass)) members.add(variant);
            }
            for (var block : members) {
                for (var state : block.getStateDefinition().getPossibleStates()) {
                    // Shaped variants keep the base glass's layer, so they join with it and use
                    // its texture.
                    result(event, state, model -> new GlassJoinModel(model, new Layer(glass, state), null));
                }
            }
        }

        var slabStates = new ArrayList<BlockState>();
        slabStates.addAll(SinguloBlocks.MIXED_GLASS_SLAB.get().getStateDefinition().getPossibleStates());
        slabStates.addAll(SinguloBlocks.MIXED_COLLAPSAR_GLASS_SLAB.get().getStateDefinition().getPossibleStates());
        for (var target : slabStates) {
            var lower = MixedGlassSlab.half(target, false);
            var upper = MixedGlassSlab.half(target, true);
            // half must return a block implementing GlassJoin.Shaped, or this cast throws.
            var firstLayer = new Layer(((GlassJoin.Shaped) lower.getBlock()).base(), lower);
            var secondLayer = new Layer(((GlassJoin.Shaped) upper.getBlock()).base(), upper);
            result(event, target, model -> new GlassJoinModel(model, firstLayer, secondLayer));
        }
    }

    private static void result(
            ModelEvent.ModifyBakingResult event, BlockState state, Function<BlockStateModel, GlassJoinModel> wrap) {
        // States without a baked model are left untouched.
        event.getBakingResult().blockStateModels().computeIfPresent(state, (key, model) -> wrap.apply(model));
    }

    /**
     * Per face, {@code firstMask + (secondMask << 4) + 1} for faces that join a neighbour and {@code 0} for the
     * rest, or null when no face joins. A layer that does not join on a face keeps its whole own face there.
     */
    private int[] geometry(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        int[] faces = null;
        for (var side : Direction.values()) {
            var other = level.getBlockState(pos.relative(side));
            int own = first.clipped(other, side);
            int second = this.second == null ? -1 : this.second.clipped(other, side);
            if (own < 0 && second < 0) continue;
            if (faces == null) faces = new int[6];
            if (own < 0) own = this.first.own(side);
            // A full block has no second layer, so its upper nibble is always 0.
            if (second < 0) second = this.second == null ? 0 : this.second.own(side);
            // The +1 separates a face that joins but keeps no quadrant (1) from a face that does
            // not join (0). Example: first 0b0101 and second 0b0011 give 5 + 48 + 1 = 54.
            faces[side.ordinal()] = own + (second << 4) + 1;
        }
        return faces;
    }

    /**
     * Which of the four quadrants of the {@code side} face {@code shape} fills, sampled at each quadrant's
     * centre; {@code whole} picks the sampling plane on the near side of {@code side} instead of the far side.
     * Results are cached per state.
     */
    static int quarters(BlockState shape, Direction side, boolean whole) {
        var masks = FACE_MASKS.computeIfAbsent(shape, state -> {
            int[] m = new int[12];
            for (var d : Direction.values()) {
                m[d.ordinal() * 2] = computeQuarters(state, d, false);
                m[d.ordinal() * 2 + 1] = computeQuarters(state, d, true);
            }
            return m;
        });
        return masks[side.ordinal() * 2 + (whole ? 1 : 0)];
    }

    private static int computeQuarters(BlockState shape, Direction side, boolean whole) {
        // The shape is taken with an empty getter at the origin, so the masks depend only on the
        // state and can be cached per state.
        var boxes = shape.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
        int mask = 0;
        for (var pattern : cells(side)) {
            // Quadrant centre, moved along the face axis to a quarter block in from the chosen side.
            var point = new double[]{0.25 + pattern[0] / 16.0, 0.25 + pattern[1] / 16.0, 0.25 + pattern[2] / 16.0};
            // Example: for EAST, whole=true samples x=0.75 inside this block, and whole=false
            // samples x=0.25, the neighbour's half that touches it.
            point[side.getAxis().ordinal()] = whole == (side.getAxisDirection() == Direction.AxisDirection.POSITIVE) ? 0.75 : 0.25;
            for (var box : boxes) {
                if (box.contains(point[0], point[1], point[2])) {
                    mask |= quarter(side, pattern);
                    break;
                }
            }
        }
        return mask;
    }

    /** The four 8×8 quadrants of a face as min-corners in block pixels, on the face's own plane. */
    static List<int[]> cells(Direction side) {
        var result = new ArrayList<int[]>(4);
        int axis = side.getAxis().ordinal();
        // Positive faces put the min-corner at 8, so the 8-pixel box from cell to cell+8 ends on
        // the face plane at 16.
        int fixed = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 8 : 0;
        for (int s = 0; s <= 8; s += 8) {
            for (int t = 0; t <= 8; t += 8) {
                var pattern = new int[3];
                int slot = 0;
                // The two axes other than the face axis take s then t, in x, y, z order.
                for (int a = 0; a < 3; a++) pattern[a] = a == axis ? fixed : slot++ == 0 ? s : t;
                result.add(pattern);
            }
        }
        return result;
    }

    /** The mask bit of a quadrant, chosen by where its texture coordinates lie on the face. */
    static int quarter(Direction side, int[] cell) {
        var uv = uv(side, cell);
        // + binds tighter than <<, so the shift is the sum: the upper u half gives 1 and the upper
        // v half adds 2. Example: u0=8, v0=0 gives 1 << 1 = 2.
        return 1 << (uv[0] >= 8 ? 1 : 0) + (uv[1] >= 8 ? 2 : 0);
    }

    /** The quadrant's texture rectangle {@code u0, v0, u1, v1} in pixels for the given face. */
    static float[] uv(Direction side, int[] cell) {
        // Each quadrant spans 8 pixels in u and in v. Mirrored axes use 16 - x, which swaps which
        // end is the minimum.
        var hi = new int[]{cell[0] + 8, cell[1] + 8, cell[2] + 8};
        return switch (side) {
            case DOWN -> new float[]{cell[0], 16 - hi[2], hi[0], 16 - cell[2]};
            case UP -> new float[]{cell[0], cell[2], hi[0], hi[2]};
            case NORTH -> new float[]{16 - hi[0], 16 - hi[1], 16 - cell[0], 16 - cell[1]};
            case SOUTH -> new float[]{cell[0], 16 - hi[1], hi[0], 16 - cell[1]};
            case WEST -> new float[]{cell[2], 16 - hi[1], hi[2], 16 - cell[1]};
            case EAST -> new float[]{16 - hi[2], 16 - hi[1], 16 - cell[2], 16 - cell[1]};
        };
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> outputParts) {
        int[] faces = geometry(level, pos, state);
        if (faces == null) {
            original.collectParts(level, pos, state, random, outputParts);
            return;
        }
        var originals = new ArrayList<BlockStateModelPart>();
        original.collectParts(level, pos, state, random, originals);
        // With no original parts there is nothing to replace, so no join part is added.
        if (originals.isEmpty()) return;
        // One part replaces all original parts, so the quads of every original part on a side are
        // merged.
        outputParts.add(part(side -> {
            var faceQuads = originals.stream().flatMap(part -> part.getQuads(side).stream()).toList();
            // Unculled quads and faces that do not join keep the original quads.
            if (side == null || faces[side.ordinal()] == 0 || faceQuads.isEmpty()) return faceQuads;
            int key = faces[side.ordinal()] - 1;
            // Key 0 means every layer joined and kept nothing, so the face draws no quads.
            if (key == 0) return List.of();
            // first and second are fixed per model, so side and key alone decide the quads.
            return quads.computeIfAbsent(side.ordinal() * 256 + key, k -> {
                var bars = new ArrayList<BakedQuad>(4);
                // The low nibble belongs to the first layer and the high nibble to the second.
                if ((key & 0xF) != 0) bake(side, key & 0xF, first.texture(), bars);
                if (second != null && key >>> 4 != 0) bake(side, key >>> 4, second.texture(), bars);
                return List.copyOf(bars);
            });
        }));
    }

    /** Bakes one quad per quadrant set in {@code mask}, textured with the {@code _join_<bits>} sprite. */
    static void bake(Direction side, int mask, String glassTexture, List<BakedQuad> output) {
        // The sprite name carries the mask in decimal, e.g. mask 5 gives <texture>_join_5, so each
        // of the 15 non-empty masks needs its own texture.
        var sprite = sprite(Singulo.id("block/" + glassTexture + "_join_" + mask));
        for (var cell : cells(side)) {
            if ((mask & quarter(side, cell)) == 0) continue;
            output.add(bakeQuad(
                    new Vector3f(cell[0], cell[1], cell[2]), new Vector3f(cell[0] + 8, cell[1] + 8, cell[2] + 8),
                    uv(side, cell), sprite, side));
        }
    }
}
