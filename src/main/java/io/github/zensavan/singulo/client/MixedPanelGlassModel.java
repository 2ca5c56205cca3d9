/*
 * Wraps the baked model of every mixed panel/glass slab state so that neighbours can hide each
 * half's faces quarter by quarter. geometry encodes, for each of the six sides, how much of the
 * glass half and of the panel half stays visible. collectParts then filters the delegate quads by
 * that code: it keeps them, drops them, or swaps them for inset quads baked by PanelJoinModel and
 * cached per model. When no side is affected, the delegate's parts pass through unchanged.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.block.GlassJoin;
import io.github.zensavan.singulo.block.MixedPanelGlassSlab;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

final class MixedPanelGlassModel extends DelegateBlockStateModel {
    /**
     * Cache key for inset quads; bits is the mask of visible quarters, which is the face code
     * minus 2.
     */
    private record Key(Direction side, int bits, boolean glass, BakedQuad.MaterialInfo material) {
    }

    private final String glassTexture;
    private final String panelTexture;
    /**
     * Filled lazily by computeIfAbsent; each value is an immutable copy, so one list serves every
     * position that needs it.
     */
    private final Map<Key, List<BakedQuad>> quads = new ConcurrentHashMap<>();

    private MixedPanelGlassModel(BlockStateModel delegate, BlockState state) {
        super(delegate);
        boolean glassOnTop = state.getValue(MixedPanelGlassSlab.GLASS_ON_TOP);
        // Each half takes the registry path of its base block as its texture; GLASS_ON_TOP decides
        // which half is glass.
        glassTexture = textureOf(MixedPanelGlassSlab.half(state, glassOnTop));
        panelTexture = textureOf(MixedPanelGlassSlab.half(state, !glassOnTop));
    }

    private static String textureOf(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(((MixedPanelGlassSlab.Stackable) state.getBlock()).base()).getPath();
    }

    static void wrap(ModelEvent.ModifyBakingResult event) {
        for (BlockState state : SinguloBlocks.MIXED_PANEL_GLASS_SLAB.get().getStateDefinition().getPossibleStates()) {
            // computeIfPresent wraps only the states that already have a baked model.
            event.getBakingResult().blockStateModels().computeIfPresent(state,
                    (original, delegate) -> new MixedPanelGlassModel(delegate, state));
        }
    }

    /**
     * Quarters of the given side that a neighbour hides. For a mixed slab only its non-glass half
     * counts; other blocks count only when they can occlude.
     */
    private static int opaque(BlockState state, Direction side) {
        if (state.getBlock() instanceof MixedPanelGlassSlab) {
            return GlassJoinModel.quarters(MixedPanelGlassSlab.half(state,
                    !state.getValue(MixedPanelGlassSlab.GLASS_ON_TOP)), side, false);
        }
        return state.canOcclude() ? GlassJoinModel.quarters(state, side, false) : 0;
    }

    /** 0 keeps the face, 1 hides it fully, 2 + bits marks the quarters still shown. */
    private static int face(BlockState state, boolean mixed, BlockState neighbor, Direction side) {
        // Example: a support of 0b1111 with quarters 0b0011 suppressed leaves 0b1100, so the
        // result is 14. Any partial result is at least 3, so it never clashes with 0 or 1.
        int support = GlassJoinModel.quarters(state, side, true);
        if (support == 0) {
            return 0;
        }
        int suppressed = opaque(neighbor, side);
        if (mixed) {
            // For the glass half, a matching part that GlassJoin finds for the same base block
            // also hides quarters.
            BlockState plainState = GlassJoin.matchingPart(neighbor, ((MixedPanelGlassSlab.Stackable) state.getBlock()).base());
            if (plainState != null) {
                suppressed |= GlassJoinModel.quarters(plainState, side, false);
            }
        }
        int contributed = support & ~suppressed;
        return contributed == support ? 0 : contributed == 0 ? 1 : 2 + contributed;
    }

    /**
     * Returns null when no side changes, so the common case allocates nothing. Otherwise it holds
     * two codes per direction ordinal: glass at even indices and panel at odd ones.
     */
    private int[] geometry(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        boolean glassOnTop = state.getValue(MixedPanelGlassSlab.GLASS_ON_TOP);
        BlockState glass = MixedPanelGlassSlab.half(state, glassOnTop);
        BlockState panel = MixedPanelGlassSlab.half(state, !glassOnTop);
        int[] result = null;
        for (Direction side : Direction.values()) {
            BlockState neighbor = level.getBlockState(pos.relative(side));
            int glassFace = face(glass, true, neighbor, side);
            int panelFace = face(panel, false, neighbor, side);
            if (glassFace == 0 && panelFace == 0) {
                continue;
            }
            if (result == null) {
                result = new int[12];
            }
            result[side.ordinal() * 2] = glassFace;
            result[side.ordinal() * 2 + 1] = panelFace;
        }
        return result;
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> output) {
        int[] result = geometry(level, pos, state);
        if (result == null) {
            super.collectParts(level, pos, state, random, output);
            return;
        }
        List<BlockStateModelPart> delegates = new ArrayList<>();
        super.collectParts(level, pos, state, random, delegates);
        for (BlockStateModelPart source : delegates) {
            output.add(PanelJoinModel.mapPart(source, side -> {
                List<BakedQuad> original = source.getQuads(side);
                // Unculled quads (null side) are never filtered.
                if (side == null || original.isEmpty()) {
                    return original;
                }
                List<BakedQuad> kept = new ArrayList<>();
                boolean translucent = false;
                boolean solid = false;
                for (BakedQuad quad : original) {
                    // Quads on a translucent layer belong to the glass half; all others belong to
                    // the panel half.
                    boolean glass = quad.materialInfo().layer().translucent();
                    int bits = result[side.ordinal() * 2 + (glass ? 0 : 1)];
                    if (bits == 0) {
                        kept.add(quad);
                    }
                    // The flags make the inset set be added once per half on this side, keyed by
                    // the material of that half's first quad. Quads with a code of 1 are dropped,
                    // and those above 1 are replaced.
                    if (bits > 1 && (glass ? !translucent : !solid)) {
                        if (glass) {
                            translucent = true;
                        } else {
                            solid = true;
                        }
                        kept.addAll(quads.computeIfAbsent(new Key(side, bits - 2, glass, quad.materialInfo()), key -> {
                            List<BakedQuad> inset = new ArrayList<>();
                            PanelJoinModel.bake(side, key.bits(), key.glass() ? glassTexture : panelTexture, key.material(), inset);
                            return List.copyOf(inset);
                        }));
                    }
                }
                return kept;
            }));
        }
    }
}
