/*
 * Wraps an already baked block-state model and passes its random-only part collection and particle
 * material through, while adding flag bit 1 to its flags. Subclasses build replacement parts with
 * part(), which takes quads per face from a function and reports the wrapper's flags. They make
 * extra quads with bakeQuad, using sprites that sprite() looks up in the block atlas.
 */
package io.github.zensavan.singulo.client;

import com.mojang.math.Quadrant;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.joml.Vector3fc;

/**
 * Base for glass models that wrap a baked {@link BlockStateModel}, forwarding to it and providing helpers to
 * build parts and bake single quads.
 */
abstract class GlassModelBase implements BlockStateModel {
    /**
     * The wrapped model; GlassJoinModel collects its parts and returns them unchanged when no face
     * joins.
     */
    protected final BlockStateModel original;

    GlassModelBase(BlockStateModel original) {
        this.original = original;
    }

    /**
     * Forwards only the overload without level and position; GlassJoinModel overrides the
     * level-aware one.
     */
    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> outputParts) {
        original.collectParts(random, outputParts);
    }

    @Override
    public Material.Baked particleMaterial() {
        return original.particleMaterial();
    }

    @Override
    public int materialFlags() {
        // Adds flag bit 1 to the wrapped model's flags.
        return original.materialFlags() | 1;
    }

    /** A part whose quads per face come from {@code faces}, with ambient occlusion and this model's flags. */
    protected BlockStateModelPart part(Function<Direction, List<BakedQuad>> faces) {
        return new BlockStateModelPart() {
            @Override
            public List<BakedQuad> getQuads(Direction side) {
                // The function is also called with null for unculled quads; GlassJoinModel returns
                // the original unculled quads then.
                return faces.apply(side);
            }

            @Override
            public boolean useAmbientOcclusion() {
                return true;
            }

            @Override
            public Material.Baked particleMaterial() {
                return original.particleMaterial();
            }

            @Override
            public int materialFlags() {
                // Calls through the outer instance, so a subclass override of materialFlags also
                // reaches these parts.
                return GlassModelBase.this.materialFlags();
            }
        };
    }

    protected static TextureAtlasSprite sprite(Identifier texture) {
        // Takes a texture path such as block/<glass>_join_<bits>, as GlassJoinModel.bake builds
        // it.
        return Minecraft.getInstance().getAtlasManager().get(new SpriteId(TextureAtlas.LOCATION_BLOCKS, texture));
    }

    /** An interner that returns its inputs unchanged. */
    private static final ModelBaker.Interner INTERNER = new ModelBaker.Interner() {
        @Override
        public Vector3fc vector(Vector3fc value) {
            return value;
        }

        @Override
        public BakedQuad.MaterialInfo materialInfo(BakedQuad.MaterialInfo info) {
            return info;
        }
    };

    /** Bakes one translucent quad facing {@code direction} between the corners {@code from} and {@code to}. */
    protected static BakedQuad bakeQuad(
            Vector3fc from, Vector3fc to, float[] uv, TextureAtlasSprite sprite, Direction direction) {
        var info = new BakedQuad.MaterialInfo(
                sprite, ChunkSectionLayer.TRANSLUCENT, RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS),
                -1, true, 0, true);
        // Quadrant.R0 leaves the UV rectangle unrotated; from and to are in block pixels, e.g. a
        // south quadrant from (0,0,8) to (8,8,16).
        return FaceBakery.bakeQuad(
                INTERNER, from, to, new CuboidFace.UVs(uv[0], uv[1], uv[2], uv[3]), Quadrant.R0, info, direction,
                new ModelState() {}, null);
    }
}
