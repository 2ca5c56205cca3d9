package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.cable.ConduitCover;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/// [Wrapper][DelegateBlockStateModel] for the conduit states whose cover is inlaid. With a cover present the conduit draws the cover's
/// model in its place; a glass cover instead keeps the conduit's own parts and adds the cover's quads as a shrunken pane.
final class CoverModel extends DelegateBlockStateModel {
    /// How far each pane quad is shrunk toward its centre, in position and UV.
    private static final float PANE_SCALE = 0.75f;
    /// How far each pane quad is moved inward along its face normal.
    private static final float PANE_INSET = 1f / 16f;

    /**
     * Only wrap creates these, so every instance wraps a conduit state whose cover is inlaid.
     */
    private CoverModel(final BlockStateModel delegate) {
        super(delegate);
    }

    /// Wraps every conduit state whose cover is inlaid, then drops the panes memoised from the previous bake.
    static void wrap(final ModelEvent.ModifyBakingResult event) {
        // computeIfPresent wraps only states that already have a baked model and never adds an
        // entry for a state without one.
        for (final var block : conduits()) {
            for (final var state : block.getStateDefinition().getPossibleStates())
                if (ConduitCover.inlaid(state))
                    event.getBakingResult()
                            .blockStateModels()
                            .computeIfPresent(state, (s, delegate) -> new CoverModel(delegate));
        }

        // The keys are quads from the previous bake. Without clearing, those entries would stay in
        // the map after a reload alongside the new ones.
        PANES.clear();
    }

    /// The paned quad for each cover quad, memoised by the cover's own quad.
    private static final Map<BakedQuad, BakedQuad> PANES = new ConcurrentHashMap<>();

    private static boolean glassIn(final BlockState state) {
        return ConduitCover.of(state) == ConduitCover.State.GLASS;
    }

    /// Shrinks a quad toward its own centre and sinks it along its normal by [#PANE_INSET]. The UVs shrink the same way, so the
    /// texture is cropped rather than squashed.
    private static BakedQuad pane(final BakedQuad quad) {
        // The same cover quad always maps to one pane, so each pane is built once and then reused
        // on every later draw.
        return PANES.computeIfAbsent(quad, original -> {
            final var centre = new Vector3f();
            var u = 0f;
            var v = 0f;

            // Averages the four corners. For example, corner u values 0, 1, 1 and 0 give a centre
            // u of 0.5.
            for (var i = 0; i < 4; i++) {
                centre.add(original.position(i));
                u += UVPair.unpackU(original.packedUV(i)) * 0.25f;
                v += UVPair.unpackV(original.packedUV(i)) * 0.25f;
            }
            centre.mul(0.25f);

            final var normal = original.direction().getUnitVec3i();
            final var lift = new Vector3f(normal.getX(), normal.getY(), normal.getZ()).mul(PANE_INSET);
            final var position = new Vector3f[4];
            final var packedUV = new long[4];

            for (var i = 0; i < 4; i++) {
                // Scales each corner about the centre, then moves it against the normal. For
                // example, x = 1 with a centre of 0.5 becomes 0.5 + 0.5 × 0.75 = 0.875. An
                // up-facing quad at y = 1 drops to 15/16.
                position[i] = new Vector3f(original.position(i)).sub(centre).mul(PANE_SCALE).add(centre).sub(lift);
                // UVs scale about their own centre by the same factor. For example, u from 0 to 1
                // becomes 0.125 to 0.875, so only the middle of the texture shows.
                packedUV[i] = UVPair.pack(
                        u + (UVPair.unpackU(original.packedUV(i)) - u) * PANE_SCALE,
                        v + (UVPair.unpackV(original.packedUV(i)) - v) * PANE_SCALE);
            }

            // Direction, material, normals and colours are carried over unchanged. Scaling and
            // moving along the normal leave the quad's orientation as it was.
            return new BakedQuad(
                    position[0], position[1], position[2], position[3],
                    packedUV[0], packedUV[1], packedUV[2], packedUV[3],
                    original.direction(), original.materialInfo(),
                    original.bakedNormals(), original.bakedColors());
        });
    }

    /// Registers one tint source per tint layer, as many layers as the widest block uses, each forwarding to the cover's own tint
    /// source for that layer.
    static void registerColors(final RegisterColorHandlersEvent.BlockTintSources event) {
        final var layers = new ArrayList<BlockTintSource>();

        // The number of layers is the most any registered block has, and at least one.
        var width = 1;
        // The width is the largest tint-source count over every block's default state, with a
        // floor of one.
        for (final var block : BuiltInRegistries.BLOCK) {
            final var count = event.getBlockColors().getTintSources(block.defaultBlockState()).size();
            if (width < count) width = count;
        }

        for (var layer = 0; layer < width; layer++) {
            // The lambda needs an effectively final copy of the loop index.
            final var layerIndex = layer;
            layers.add(new BlockTintSource() {
                public int color(final BlockState state) {
                    // Outside a level there is no cover to ask, so no tint.
                    return -1;
                }

                @Override
                public int colorInWorld(final BlockState state, final BlockAndTintGetter level, final BlockPos pos) {
                    final var cover = cover(level, pos);
                    if (cover == null)
                        return -1;
                    // Asks the cover's source for the same layer, passing the cover state rather
                    // than the conduit. A cover with fewer layers gets null here, which means no
                    // tint.
                    final var source = event.getBlockColors().getTintSource(cover, layerIndex);
                    return source == null ? -1 : source.colorInWorld(cover, level, pos);
                }
            });
        }

        // All conduits share this one list of layers.
        event.register(layers, conduits());
    }

    /// The cover a conduit is wearing, or `null` if its model data carries none.
    private static @Nullable BlockState cover(final BlockAndTintGetter level, final BlockPos pos) {
        return level.getModelData(pos).get(ConduitCover.MODEL_STATE);
    }

    private static BlockStateModel modelOf(final BlockState state) {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
    }

    @Override
    public void collectParts(
            final BlockAndTintGetter level,
            final BlockPos pos,
            final BlockState state,
            final RandomSource random,
            final List<BlockStateModelPart> output) {
        final var cover = cover(level, pos);
        if (cover == null) {
            super.collectParts(level, pos, state, random, output);
            return;
        }
        // A solid cover replaces the conduit completely, so none of the conduit's own parts are
        // drawn.
        if (!glassIn(state)) {
            modelOf(cover).collectParts(level, pos, cover, random, output);
            return;
        }

        // With glass, the conduit's parts go first, then the cover's quads are added as shrunken
        // panes.
        super.collectParts(level, pos, state, random, output);
        final var inlaid = new ArrayList<BlockStateModelPart>();
        modelOf(cover).collectParts(random, inlaid);
        for (final var part : inlaid)
            output.add(PanelJoinModel.mapPart(part, direction -> part.getQuads(direction)
                    .stream().map(CoverModel::pane).toList()));
    }

    @Override
    public Material.Baked particleMaterial(final BlockAndTintGetter level, final BlockPos pos, final BlockState state) {
        final var cover = cover(level, pos);
        // Particles come from the cover only when the cover replaces the conduit.
        return cover == null || glassIn(state) ? super.particleMaterial(level, pos, state) : modelOf(cover).particleMaterial(level, pos, cover);
    }

    @Override
    public int materialFlags(final BlockAndTintGetter level, final BlockPos pos, final BlockState state) {
        final var cover = cover(level, pos);
        final var host = super.materialFlags(level, pos, state);
        if (cover == null)
            return host;
        final var inlaid = modelOf(cover).materialFlags(level, pos, cover);
        // With glass, both models' quads are drawn, so their flags are combined. A solid cover
        // draws only its own quads, so only its flags count.
        return glassIn(state) ? host | inlaid : inlaid;
    }

    /// The conduit blocks that can carry a cover.
    private static Block[] conduits() {
        return new Block[] {
            // energy
            SinguloBlocks.COPPER_WIRE.get(),
            SinguloBlocks.SUPERCONDUCTING_CABLE.get(),
            SinguloBlocks.TOPOLOGICAL_WIRE.get(),
            SinguloBlocks.HORIZON_BUS.get(),
            // fluid
            SinguloBlocks.FLUID_PIPE.get(),
            SinguloBlocks.VACUUM_JACKETED_PIPE.get(),
            SinguloBlocks.SUPERFLUID_CONDUIT.get(),
            SinguloBlocks.HORIZON_DUCT.get()
        };
    }
}
