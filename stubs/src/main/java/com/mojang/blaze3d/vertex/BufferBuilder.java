// Stand-in for Mojang's BufferBuilder; the real class ships with the game.
package com.mojang.blaze3d.vertex;

/** A vertex sink that counts the vertices it receives and the box they span; nothing is uploaded. */
public class BufferBuilder implements VertexConsumer {
    private int vertices;
    private final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
    private final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        float[] at = {x, y, z};
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(min[i], at[i]);
            max[i] = Math.max(max[i], at[i]);
        }
        return this;
    }

    /** How the launcher shows a drawn batch: its vertex count and the box they span. */
    @Override
    public String toString() {
        return vertices == 0 ? "0 vertices" : String.format("%d vertices from %.1f, %.1f, %.1f to %.1f, %.1f, %.1f",
                vertices, min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }
}
