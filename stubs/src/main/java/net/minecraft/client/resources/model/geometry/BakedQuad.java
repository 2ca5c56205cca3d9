// Stand-in for Minecraft's BakedQuad; the real record ships with the game.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** A baked quad: four corners with packed UVs, its facing and material, and baked normals and colours. */
public record BakedQuad(
        Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3,
        Direction direction, MaterialInfo materialInfo, BakedNormals bakedNormals, BakedColors bakedColors) {

    public Vector3fc position(int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    public long packedUV(int vertex) {
        return switch (vertex) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    /** How the quad is drawn: sprite, terrain layer, item render type, tint slot, shading and light. */
    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
            int tintIndex, boolean shade, int lightEmission, boolean ambientOcclusion) {

        public boolean isTinted() {
            return tintIndex != -1;
        }
    }
}
