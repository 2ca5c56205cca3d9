// Stand-in for Minecraft's ModelPart; the real class ships with the game.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Vector3f;

/** A posed node of an entity model: boxes of its own and named children, drawn as quads. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private PartPose initialPose = PartPose.ZERO;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    /** The pose the part was baked with; {@link #resetPose} returns to it. */
    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    /** Back to the baked pose, at scale 1. */
    public void resetPose() {
        setPose(initialPose);
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    /** Sets the offset and rotation from a pose. */
    public void setPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
    }

    /** This part and every descendant, parents first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> parts = new ArrayList<>();
        parts.add(this);
        for (ModelPart child : children.values()) {
            parts.addAll(child.getAllParts());
        }
        return parts;
    }

    /** Applies this part's offset (in 1/16 block), rotation (Z, then Y, then X) and scale. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            pose.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack pose, VertexConsumer buffer, int lightCoords, int overlayCoords) {
        render(pose, buffer, lightCoords, overlayCoords, -1);
    }

    /** Draws the visible boxes of this part and its children in the part's pose. */
    public void render(PoseStack pose, VertexConsumer buffer, int lightCoords, int overlayCoords, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        for (Cube cube : cubes) {
            cube.compile(last, buffer, lightCoords, overlayCoords, color);
        }
        for (ModelPart child : children.values()) {
            child.render(pose, buffer, lightCoords, overlayCoords, color);
        }
        pose.popPose();
    }

    /** A textured box, drawn as six quads. */
    public static final class Cube {
        private final float[][] faces;
        private final Vector3f[] normals;

        /** A box at (x, y, z) of the given size, grown on each side, with its texture at (u, v). */
        public Cube(int u, int v, float x, float y, float z, float width, float height, float depth,
                float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            float x0 = x - growX;
            float y0 = y - growY;
            float z0 = z - growZ;
            float x1 = x + width + growX;
            float y1 = y + height + growY;
            float z1 = z + depth + growZ;
            // Mirroring here only swaps the two x bounds, so the box's extent stays the same. The
            // game's own cube also reverses each face's corner order and negates the x of that
            // face's normal when mirrored. This stub keeps the unmirrored corner order and the
            // normals set below.
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            float[] p000 = {x0, y0, z0};
            float[] p100 = {x1, y0, z0};
            float[] p110 = {x1, y1, z0};
            float[] p010 = {x0, y1, z0};
            float[] p001 = {x0, y0, z1};
            float[] p101 = {x1, y0, z1};
            float[] p111 = {x1, y1, z1};
            float[] p011 = {x0, y1, z1};
            float u0 = u;
            float u1 = u + depth;
            float u2 = u + depth + width;
            float u3 = u + depth + width + width;
            float u4 = u + depth + width + depth;
            float u5 = u + depth + width + depth + width;
            float v0 = v;
            float v1 = v + depth;
            float v2 = v + depth + height;
            float[][][] corners = {
                    {p101, p001, p000, p100}, {p110, p010, p011, p111}, {p000, p001, p011, p010},
                    {p100, p000, p010, p110}, {p101, p100, p110, p111}, {p001, p101, p111, p011}};
            float[][] uvs = {
                    {u1, v0, u2, v1}, {u2, v1, u3, v0}, {u0, v1, u1, v2},
                    {u1, v1, u2, v2}, {u2, v1, u4, v2}, {u4, v1, u5, v2}};
            normals = new Vector3f[] {
                    new Vector3f(0, -1, 0), new Vector3f(0, 1, 0), new Vector3f(-1, 0, 0),
                    new Vector3f(0, 0, -1), new Vector3f(1, 0, 0), new Vector3f(0, 0, 1)};
            faces = new float[6][];
            for (int f = 0; f < 6; f++) {
                float[] face = new float[20];
                float[] uv = uvs[f];
                float[][] us = {{uv[2], uv[1]}, {uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}};
                for (int i = 0; i < 4; i++) {
                    face[i * 5] = corners[f][i][0] / 16.0F;
                    face[i * 5 + 1] = corners[f][i][1] / 16.0F;
                    face[i * 5 + 2] = corners[f][i][2] / 16.0F;
                    face[i * 5 + 3] = us[i][0] / texWidth;
                    face[i * 5 + 4] = us[i][1] / texHeight;
                }
                faces[f] = face;
            }
        }

        void compile(PoseStack.Pose pose, VertexConsumer buffer, int lightCoords, int overlayCoords, int color) {
            for (int f = 0; f < 6; f++) {
                float[] face = faces[f];
                Vector3f n = normals[f];
                for (int i = 0; i < 4; i++) {
                    buffer.addVertex(pose, face[i * 5], face[i * 5 + 1], face[i * 5 + 2])
                            .setColor(color)
                            .setUv(face[i * 5 + 3], face[i * 5 + 4])
                            .setOverlay(overlayCoords)
                            .setLight(lightCoords)
                            .setNormal(pose, n.x(), n.y(), n.z());
                }
            }
        }
    }
}
