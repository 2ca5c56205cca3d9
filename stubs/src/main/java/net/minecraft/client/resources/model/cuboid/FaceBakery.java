// Stand-in for Minecraft's FaceBakery; the real class ships with the game.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.math.Quadrant;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.geometry.BakedColors;
import net.minecraft.client.resources.model.geometry.BakedNormals;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

import org.jspecify.annotations.Nullable;

/** Bakes one face of a cuboid into a quad. */
public final class FaceBakery {
    private FaceBakery() {
    }

    /**
     * Bakes the face of the box {@code from}..{@code to} (0..16 block units) that looks towards
     * {@code facing}, its corners counter-clockwise seen from outside, with UVs mapped into the
     * material's sprite and turned by {@code uvRotation}. The model state and cuboid rotation are
     * taken as identity.
     */
    public static BakedQuad bakeQuad(ModelBaker.Interner interner, Vector3fc from, Vector3fc to, CuboidFace.UVs uvs,
            Quadrant uvRotation, BakedQuad.MaterialInfo material, Direction facing, ModelState modelState,
            CuboidFace.@Nullable Rotation rotation) {
        float x0 = from.x() / 16.0F;
        float y0 = from.y() / 16.0F;
        float z0 = from.z() / 16.0F;
        float x1 = to.x() / 16.0F;
        float y1 = to.y() / 16.0F;
        float z1 = to.z() / 16.0F;
        float[][] corners = switch (facing) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        TextureAtlasSprite sprite = material.sprite();
        float[][] uv = {
                {uvs.minU(), uvs.minV()}, {uvs.minU(), uvs.maxV()}, {uvs.maxU(), uvs.maxV()}, {uvs.maxU(), uvs.minV()}};
        int shift = uvRotation.ordinal();
        Vector3fc[] positions = new Vector3fc[4];
        long[] packed = new long[4];
        for (int i = 0; i < 4; i++) {
            positions[i] = interner.vector(new Vector3f(corners[i][0], corners[i][1], corners[i][2]));
            float[] corner = uv[(i + shift) % 4];
            packed[i] = UVPair.pack(sprite.getU(corner[0] / 16.0F), sprite.getV(corner[1] / 16.0F));
        }
        return new BakedQuad(positions[0], positions[1], positions[2], positions[3],
                packed[0], packed[1], packed[2], packed[3], facing, interner.materialInfo(material),
                BakedNormals.UNSPECIFIED, BakedColors.WHITE);
    }
}
